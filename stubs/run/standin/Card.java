/*
 * Answers APDUs from a per-card session state. SELECT clears the session. GPO moves SELECTED to
 * READY. The first GENERATE AC moves to ONLINE on an ARQC or to DONE otherwise, and only the ARQC
 * path allows issuer-script PUT DATA. On a purse card, every command except SELECT goes to the
 * purse handler.
 */
package standin;

import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.security.MessageDigest;
import java.util.Arrays;
import org.json.JSONObject;

/**
 * Stand-in for a contactless card (a device): a plain card model that computes its own APDU answers.
 * A PBOC debit/credit application (PPSE, SELECT, GPO, READ RECORD, GET DATA, GENERATE AC 1/2,
 * EXTERNAL AUTHENTICATE, issuer script PUT DATA of the EC balance) or the YueTong toll purse
 * (SELECT 1001, READ BINARY, GET BALANCE, INITIALIZE / CREDIT FOR LOAD). Data from stubs/data/cards.json.
 * Cryptograms, MACs and TACs are hashes, not real ones.
 */
public class Card {
    static final String PDOL = "9F66049F02069F03069F1A0295055F2A029A039C019F3704";
    static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F37049F21039F4E14";
    static final String CDOL2 = "8A0295059F3704";
    private static final String PPSE = JWBaseUtil.byte2hex("2PAY.SYS.DDF01".getBytes());

    // session states of the PBOC application
    private static final int IDLE = 0, SELECTED = 1, READY = 2, ONLINE = 3, DONE = 4;

    final String name;
    private final String aid, label, pan, expiry, psn; // PBOC; aid null on a toll card
    private final boolean declines; // answers AAC to the first GENERATE AC
    private final long ecLimit;
    public volatile long ecBalance; // fen
    private volatile int atc;
    private final String purseNo; // YueTong; null on a bank card
    public volatile long purseBalance; // fen
    private volatile int loadCounter;

    private int state;
    private boolean issuerAuthDone, scriptsAllowed, purseSelected;
    private long pendingLoad = -1;

    Card(String name, JSONObject j) {
        this.name = name;
        aid = j.optString("aid", null);
        label = j.optString("label", "PBOC");
        pan = j.optString("pan", null);
        expiry = j.optString("expiry", null);
        psn = j.optString("psn", "01");
        declines = j.optBoolean("declines", false);
        ecBalance = j.optLong("ecBalance", 0);
        ecLimit = j.optLong("ecLimit", 0);
        purseNo = j.optString("purseNo", null);
        purseBalance = j.optLong("purseBalance", 0);
    }

    /** Power-on (connect): nothing is selected, no transaction is open. */
    synchronized void powerOn() {
        state = IDLE;
        purseSelected = false;
        pendingLoad = -1;
        scriptsAllowed = false;
    }

    synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw("6700");
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        String d = JWBaseUtil.byte2hex(data);
        if (ins == 0xA4 && cla == 0x00) {
            return select(p1, d);
        }
        if (purseNo != null) {
            return purse(cla, ins, p1, p2, data);
        }
        if (state == IDLE) { // no application selected
            return sw(ins == 0xA8 || ins == 0xB2 || ins == 0xCA || ins == 0xAE || ins == 0x82 || ins == 0xDA ? "6985" : "6D00");
        }
        switch (ins) {
            case 0xA8: // GET PROCESSING OPTIONS
                if (cla != 0x80 || state != SELECTED) return sw("6985");
                if (!d.startsWith("83") || data.length != 2 + dolLength(PDOL)) return sw("6700");
                atc++;
                state = READY;
                return ok(tlv("77", tlv("82", "7C00") + tlv("94", "08010200")));
            case 0xB2: // READ RECORD, SFI 1 records 1-2
                if (p2 >> 3 != 1 || p1 < 1 || p1 > 2) return sw("6A83");
                if (p1 == 1) {
                    String track2 = pan + "D" + expiry.substring(0, 4) + "2201000000000";
                    return ok(tlv("70", tlv("57", padF(track2)) + tlv("9F1F", "3030")));
                }
                return ok(tlv("70", tlv("5A", padF(pan)) + tlv("5F24", expiry) + tlv("5F34", psn)
                        + tlv("8C", CDOL1) + tlv("8D", CDOL2) + tlv("9F08", "0030")));
            case 0xCA: // GET DATA
                String tag = String.format("%02X%02X", p1, p2);
                if (tag.equals("9F79")) return ok(tlv(tag, String.format("%012d", ecBalance)));
                if (tag.equals("9F77")) return ok(tlv(tag, String.format("%012d", ecLimit)));
                if (tag.equals("9F36")) return ok(tlv(tag, String.format("%04X", atc)));
                return sw("6A88");
            case 0xAE:
                return generateAc(p1, data);
            case 0x82: // EXTERNAL AUTHENTICATE with the issuer's 91
                // Any 8 to 16 bytes are accepted once per online session without being checked,
                // whereas a real card verifies the ARPC in the issuer authentication data.
                if (state != ONLINE || issuerAuthDone) return sw("6985");
                if (data.length < 8 || data.length > 16) return sw("6700");
                issuerAuthDone = true;
                return sw("9000");
            case 0xDA: // PUT DATA by issuer script: 9F79 <balance 6><MAC 4>
                if (cla != 0x04) return sw("6982");
                if (!scriptsAllowed) return sw("6985");
                if (p1 != 0x9F || p2 != 0x79) return sw("6A88");
                // The 4 trailing MAC bytes are only counted here, whereas a real card verifies the
                // MAC of an issuer-script command before writing.
                if (data.length != 10 || !d.substring(0, 12).matches("[0-9]{12}")) return sw("6700");
                long balance = Long.parseLong(d.substring(0, 12));
                if (balance > ecLimit) return sw("6A80");
                ecBalance = balance;
                return sw("9000");
            default:
                return sw("6D00");
        }
    }

    private byte[] select(int p1, String name) {
        powerOnSelection();
        if (p1 == 0x04 && aid != null && name.equals(PPSE)) {
            String entry = tlv("61", tlv("4F", aid) + tlv("50", JWBaseUtil.byte2hex(label.getBytes())) + tlv("87", "01"));
            return ok(tlv("6F", tlv("84", PPSE) + tlv("A5", tlv("BF0C", entry))));
        }
        if (p1 == 0x04 && aid != null && name.equals(aid)) {
            state = SELECTED;
            return ok(tlv("6F", tlv("84", aid) + tlv("A5", tlv("50", JWBaseUtil.byte2hex(label.getBytes())) + tlv("87", "01")
                    + tlv("9F38", PDOL) + tlv("5F2D", "7A68"))));
        }
        if (p1 == 0x00 && purseNo != null && name.equals("1001")) {
            purseSelected = true;
            return sw("9000");
        }
        return sw("6A82");
    }

    private void powerOnSelection() {
        state = IDLE;
        issuerAuthDone = false;
        scriptsAllowed = false;
        purseSelected = false;
    }

    // First GENERATE AC: ARQC unless the card declines or AAC is asked; second: TC only for 8A "3030" and P1 40.
    private byte[] generateAc(int p1, byte[] data) {
        String cid;
        if (state == READY) {
            if (data.length != dolLength(CDOL1)) return sw("6700");
            if ((p1 & 0xC0) == 0xC0) return sw("6A86");
            cid = declines || (p1 & 0xC0) == 0x00 ? "00" : "80";
            state = cid.equals("80") ? ONLINE : DONE;
            scriptsAllowed = cid.equals("80");
        } else if (state == ONLINE) {
            if (data.length != dolLength(CDOL2)) return sw("6700");
            if ((p1 & 0xC0) == 0x80 || (p1 & 0xC0) == 0xC0) return sw("6A86");
            boolean approved = JWBaseUtil.byte2hex(data).startsWith("3030") && (p1 & 0xC0) == 0x40;
            cid = approved ? "40" : "00";
            state = DONE;
        } else {
            return sw("6985");
        }
        String atcHex = String.format("%04X", atc);
        String ac = hash(name + atcHex + cid + JWBaseUtil.byte2hex(data)).substring(0, 16);
        String cvr = cid.equals("80") ? "A00000" : cid.equals("40") ? "600000" : "200000";
        return ok(tlv("77", tlv("9F27", cid) + tlv("9F36", atcHex) + tlv("9F26", ac) + tlv("9F10", "07010103" + cvr + "00")));
    }

    private byte[] purse(int cla, int ins, int p1, int p2, byte[] data) {
        if (!purseSelected) return sw("6985");
        if (cla == 0x00 && ins == 0xB0 && p1 == 0x95) { // READ BINARY: card number 8 bytes BCD
            return ok(purseNo);
        }
        if (cla == 0x80 && ins == 0x5C && p2 == 0x02) { // GET BALANCE
            return ok(String.format("%08X", purseBalance));
        }
        if (cla == 0x80 && ins == 0x50 && p2 == 0x02) { // INITIALIZE FOR LOAD
            if (data.length != 11) return sw("6700");
            pendingLoad = Long.parseLong(JWBaseUtil.byte2hex(Arrays.copyOfRange(data, 1, 5)), 16);
            String random = hash(purseNo + loadCounter).substring(0, 8);
            String mac1 = hash(purseNo + loadCounter + pendingLoad).substring(0, 8);
            return ok(String.format("%08X%04X", purseBalance, loadCounter) + "0100" + random + mac1);
        }
        if (cla == 0x80 && ins == 0x52) { // CREDIT FOR LOAD
            if (pendingLoad < 0) return sw("6985");
            if (data.length != 11) return sw("6700");
            purseBalance += pendingLoad;
            loadCounter++;
            pendingLoad = -1;
            return ok(hash(purseNo + loadCounter + purseBalance).substring(0, 8));
        }
        return sw("6D00");
    }

    static int dolLength(String dol) {
        byte[] b = JWBaseUtil.hex2byte(dol);
        int n = 0;
        for (int i = 0; i < b.length; ) {
            i += (b[i] & 0x1F) == 0x1F ? 2 : 1;
            n += b[i++] & 0xFF;
        }
        return n;
    }

    static String tlv(String tag, String value) {
        int len = value.length() / 2;
        String l = len < 0x80 ? String.format("%02X", len) : len < 0x100 ? String.format("81%02X", len) : String.format("82%04X", len);
        return tag + l + value;
    }

    private static String padF(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    private static byte[] ok(String hex) {
        return JWBaseUtil.hex2byte(hex + "9000");
    }

    private static byte[] sw(String sw) {
        return JWBaseUtil.hex2byte(sw);
    }

    private static String hash(String s) {
        try {
            return JWBaseUtil.byte2hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
