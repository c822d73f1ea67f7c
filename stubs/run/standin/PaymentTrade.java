package standin;

import com.google.gson.JsonObject;
import com.pelledex.minipaynfc.paytask.IntegrateUtils;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in: the payment host's script for one trade (one connection of PaymentHost). It
 * reads the trade start ("CMD" + 2-byte code + "k=v&k=v..."), sends the terminal commands that
 * UnionPayMiniPay.tradeProcess serves round by round, checks every result, keeps the accounts and
 * ends with end status 2 and the conclusion the pay task reads, or 3 and a message.
 */
class PaymentTrade {

    /** YueTong charge limits in yuan, as the screen shows them. */
    static final String YT_LOW = "10";
    static final String YT_UP = "500";
    /** The smallest EC load, in fen. */
    static final String MIN_LOAD = "000000000100";
    static final String TERMINAL = "440100000001";

    private static final String[] T0 = cmd("", "7E100000", "");
    private static final String[] T1 = cmd("正在读取卡片信息", "7E100001", "");
    private static final String YT_SELECT = "00A40000021001";
    private static final String YT_READ_NO = "00B0950008";
    private static final String YT_BALANCE = "805C000204";

    private final PaymentHost.Session session;
    private Map<String, String> fields;

    PaymentTrade(PaymentHost.Session session) {
        this.session = session;
    }

    /** Ends a trade with end status 3 and the message the screen shows. */
    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    void run(byte[] start) throws IOException {
        String conclusion;
        try {
            if (start.length < 5 || !new String(start, 0, 3, StandardCharsets.US_ASCII).equals("CMD")) {
                throw new Refusal("交易报文错误");
            }
            fields = new HashMap<String, String>();
            for (String field : new String(start, 5, start.length - 5, StandardCharsets.UTF_8).split("&")) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    fields.put(field.substring(0, eq), field.substring(eq + 1));
                }
            }
            String code = JWBaseUtil.toHexString(start, 3, 2);
            String opType = fields.get("opType");
            if (code.equals("0400")) {
                conclusion = balance();
            } else if (code.equals("0500")) {
                conclusion = purchase();
            } else if (code.equals("0300")) {
                conclusion = load();
            } else if (code.equals("0900")) {
                conclusion = transfer();
            } else if (code.equals("1000") && "validate".equals(opType)) {
                conclusion = validate();
            } else if (code.equals("1000") && "charge".equals(opType)) {
                conclusion = charge();
            } else {
                throw new Refusal("不支持的交易类型");
            }
        } catch (Refusal r) {
            session.finish(3, r.getMessage());
            return;
        }
        session.finish(2, conclusion);
    }

    /** "03": the balance of the account kept for the card's PAN. */
    private String balance() throws IOException, Refusal {
        List<PaymentHost.Result> r = round(T0, T1, cmd("", "7E430000", amount12(0) + dateTime()),
                cmd("", "7E430001", ""));
        String pan = pan(r);
        arqc(ok(r.get(2)));
        pin(ok(r.get(3)), pan);
        JsonObject json = new JsonObject();
        String avl;
        String tail;
        synchronized (PaymentHost.accountsLock()) {
            PaymentHost.Account a = account(pan);
            avl = amount12(a.available);
            tail = (a.debit ? "FF010101" : "FF010102") + "FF0206" + amount12(a.ledger);
            json.addProperty("deb", a.debit);
            json.addProperty("avl", avl);
            json.addProperty("ldg", amount12(a.ledger));
        }
        r = round(cmd("正在完成交易", "7E430100", "00" + avl + approval("") + tail));
        completed(r.get(0));
        return json.toString();
    }

    /** "01": a purchase of orderAmount from the card's account. */
    private String purchase() throws IOException, Refusal {
        long amount = number(fields.get("orderAmount"));
        List<PaymentHost.Result> r = round(T0, T1, cmd("", "7E410000", amount12(amount) + dateTime()),
                cmd("", "7E410001", ""));
        String pan = pan(r);
        checkAmount(arqc(ok(r.get(2))), amount);
        pin(ok(r.get(3)), pan);
        funds(pan, amount);
        r = round(cmd("正在完成交易", "7E410100", "00" + approval("")));
        completed(r.get(0));
        book(pan, -amount);
        JsonObject json = new JsonObject();
        json.addProperty("at", amount);
        json.addProperty("orderNumber", fields.get("orderNumber"));
        return json.toString();
    }

    /** "02": an EC load; the issuer script writes the new offline balance, read back after. */
    private String load() throws IOException, Refusal {
        long amount = number(fields.get("orderNumber"));
        List<PaymentHost.Result> r = round(T0, T1, cmd("", "7E420000", ""),
                cmd("", "7E400000", amount12(amount) + dateTime() + "000000" + MIN_LOAD), cmd("", "7E400001", ""));
        String pan = pan(r);
        long ecBalance = number(ok(r.get(2)));
        String request = ok(r.get(3));
        checkAmount(arqc(request.substring(12)), amount);
        pin(ok(r.get(4)), pan);
        funds(pan, amount);
        long newBalance = ecBalance + amount;
        String script = "9F180400000000" + "860F04DA9F790A" + amount12(newBalance) + IntegrateUtils.getRandomString(8);
        r = round(cmd("正在圈存", "7E400100", "00" + approval("72" + len(script) + script)),
                cmd("", "7E420000", ""));
        completed(r.get(0));
        if (number(ok(r.get(1))) != newBalance) {
            throw new Refusal("圈存失败，电子现金余额未写入");
        }
        book(pan, -amount);
        JsonObject json = new JsonObject();
        json.addProperty("at", amount);
        json.addProperty("bal", newBalance);
        return json.toString();
    }

    /** "04": a transfer to transferInCardNo, confirmed by the user. */
    private String transfer() throws IOException, Refusal {
        String inPan = fields.get("transferInCardNo");
        String name;
        synchronized (PaymentHost.accountsLock()) {
            PaymentHost.Account in = inPan == null ? null : PaymentHost.account(inPan);
            if (in == null) {
                throw new Refusal("转入账户不存在");
            }
            name = in.name;
        }
        String cardNo = JWBaseUtil.StringToAsciiString(inPan);
        String holder = JWBaseUtil.byte2hex(name.getBytes(Charset.forName("GBK")));
        String dt = dateTime();
        List<PaymentHost.Result> r = round(T0, T1,
                cmd("", "7E4B0000", "9A03" + dt.substring(0, 6) + "9F2103" + dt.substring(6)
                        + "FF05" + len(cardNo) + cardNo + "FF06" + len(holder) + holder),
                cmd("", "7E4B0001", ""));
        String pan = pan(r);
        long amount = number(arqc(ok(r.get(2))).get("9F02"));
        pin(ok(r.get(3)), pan);
        funds(pan, amount);
        r = round(cmd("正在完成交易", "7E4B0100", "00" + approval("")));
        completed(r.get(0));
        book(pan, -amount);
        book(inPan, amount);
        JsonObject json = new JsonObject();
        json.addProperty("at", amount);
        return json.toString();
    }

    /** "05": reads the toll card's number and balance. */
    private String validate() throws IOException, Refusal {
        List<PaymentHost.Result> r = round(T0,
                cmd("正在读取粤通卡", "7E160100", edep(YT_SELECT, YT_READ_NO, YT_BALANCE)));
        ok(r.get(0));
        List<String> resp = edepResults(ok(r.get(1)), 3);
        JsonObject json = new JsonObject();
        json.addProperty("ytNo", resp.get(1));
        json.addProperty("bal", Long.parseLong(resp.get(2), 16));
        json.addProperty("low", YT_LOW);
        json.addProperty("up", YT_UP);
        return json.toString();
    }

    /** "06": the bank card pays chargeAt, then the toll card is loaded with it. */
    private String charge() throws IOException, Refusal {
        long amount = number(fields.get("chargeAt"));
        String ytNo = fields.get("ytCardNo");
        if (amount < number(YT_LOW) * 100 || amount > number(YT_UP) * 100) {
            throw new Refusal("充值金额应在" + YT_LOW + "~" + YT_UP + "元");
        }
        List<PaymentHost.Result> r = round(cmd("", "7E140500", ""), T0, T1,
                cmd("", "7E410000", amount12(amount) + dateTime()), cmd("", "7E410001", ""));
        swapped(r.get(0), 0x9005);
        String pan = pan(r.subList(1, r.size()));
        checkAmount(arqc(ok(r.get(3))), amount);
        pin(ok(r.get(4)), pan);
        funds(pan, amount);
        String initLoad = "805000020B01" + String.format("%08X", amount) + TERMINAL + "10";
        r = round(cmd("正在完成交易", "7E410100", "00" + approval("")), cmd("", "7E140400", ""),
                cmd("正在充值", "7E160100", edep(YT_SELECT, YT_READ_NO, initLoad)));
        completed(r.get(0));
        swapped(r.get(1), 0x9004);
        List<String> resp = edepResults(ok(r.get(2)), 3);
        if (!resp.get(1).equals(ytNo)) {
            throw new Refusal("粤通卡卡号不符");
        }
        long before = Long.parseLong(resp.get(2).substring(0, 8), 16);
        String dt = JWBaseUtil.getCurDate() + JWBaseUtil.getCurTime();
        r = round(cmd("正在充值", "7E160100", edep("805200000B" + dt + IntegrateUtils.getRandomString(8) + "04", YT_BALANCE)));
        long after = Long.parseLong(edepResults(ok(r.get(0)), 2).get(1), 16);
        if (after != before + amount) {
            throw new Refusal("粤通卡充值失败");
        }
        book(pan, -amount);
        JsonObject json = new JsonObject();
        json.addProperty("at", amount);
        json.addProperty("at1", before);
        json.addProperty("at2", after);
        return json.toString();
    }

    // ---------------------------------------------------------------- steps

    private List<PaymentHost.Result> round(String[]... commands) throws IOException, Refusal {
        List<PaymentHost.Result> results = session.exchange(Arrays.asList(commands));
        if (results.size() != commands.length) {
            throw new Refusal("交易中断");
        }
        return results;
    }

    private static String ok(PaymentHost.Result r) throws Refusal {
        if (r.sw != 0x9000) {
            throw new Refusal("终端处理失败：" + String.format("%04X", r.sw));
        }
        return r.data;
    }

    private static void swapped(PaymentHost.Result r, int sw) throws Refusal {
        if (r.sw != sw) {
            throw new Refusal("换卡失败");
        }
    }

    /** The PAN in the terminal info (tag 04, ASCII) that 7E10 00 01, the second result, gives. */
    private static String pan(List<PaymentHost.Result> r) throws Refusal {
        if (!ok(r.get(0)).equals("5F")) {
            throw new Refusal("终端状态错误");
        }
        String hex = tlv(ok(r.get(1))).get("04");
        if (hex == null) {
            throw new Refusal("读卡号失败");
        }
        String pan = new String(JWBaseUtil.hex2byte(hex), StandardCharsets.US_ASCII);
        synchronized (PaymentHost.accountsLock()) {
            account(pan);
        }
        return pan;
    }

    /** The card's request package ("02" + TLV): the card must ask to go online (9F27 80). */
    private static Map<String, String> arqc(String pkg) throws Refusal {
        Map<String, String> map = pkg.startsWith("02") ? tlv(pkg.substring(2)) : null;
        // Only the presence of the cryptogram in 9F26 and the online request in 9F27 are checked
        // here; an EMV issuer also verifies the ARQC with the card's keys before it approves.
        if (map == null || !"80".equals(map.get("9F27")) || map.get("9F26") == null) {
            throw new Refusal("卡片拒绝联机");
        }
        return map;
    }

    private static void checkAmount(Map<String, String> arqc, long amount) throws Refusal {
        if (number(arqc.get("9F02")) != amount) {
            throw new Refusal("交易金额不符");
        }
    }

    /** The PIN package: the encrypted PIN block (99) must be there, on the same card. */
    private static void pin(String pkg, String pan) throws Refusal {
        Map<String, String> map = tlv(pkg);
        String block = map.get("99");
        // The PIN block is checked only for being present and non-empty and is never decrypted; an
        // issuer verifies the enciphered PIN against the card's PIN before it approves.
        if (block == null || block.isEmpty()) {
            throw new Refusal("请输入密码");
        }
        if (map.get("5A") == null || !map.get("5A").replace("F", "").equals(pan)) {
            throw new Refusal("交易卡号不符");
        }
    }

    /** The card's answer to the host response: "00" + TLV when it approved (TC), scripts done. */
    private static void completed(PaymentHost.Result r) throws Refusal {
        String pkg = ok(r);
        String df31 = tlv(pkg.substring(Math.min(2, pkg.length()))).get("DF31");
        if (df31 != null && !df31.startsWith("20")) {
            throw new Refusal("发卡行脚本执行失败");
        }
        if (!pkg.startsWith("00")) {
            throw new Refusal("卡片拒绝交易");
        }
    }

    private static PaymentHost.Account account(String pan) throws Refusal {
        PaymentHost.Account a = PaymentHost.account(pan);
        if (a == null) {
            throw new Refusal("无此账户");
        }
        return a;
    }

    private static void funds(String pan, long amount) throws Refusal {
        synchronized (PaymentHost.accountsLock()) {
            if (account(pan).available < amount) {
                throw new Refusal("余额不足");
            }
        }
    }

    private static void book(String pan, long amount) throws Refusal {
        synchronized (PaymentHost.accountsLock()) {
            PaymentHost.Account a = account(pan);
            a.available += amount;
            a.ledger += amount;
        }
    }

    /** The host response: approved (8A "00") with the ARPC (91), then any scripts. */
    private String approval(String scripts) {
        // Tag 91 gets a random string from IntegrateUtils, whereas under EMV the issuer computes
        // the ARPC from the card's ARQC with the card's keys.
        return "8A023030" + "910A" + IntegrateUtils.getRandomString(16) + "3030" + scripts;
    }

    // ---------------------------------------------------------------- formats

    static String[] cmd(String tip, String head, String data) {
        return new String[]{tip, head + len(data) + data};
    }

    /** 7E16 data: sub-tags 01.. each with one leading byte (dropped by the app) and the APDU. */
    private static String edep(String... apdus) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < apdus.length; i++) {
            sb.append(String.format("%02X", i + 1)).append(len("00" + apdus[i])).append("00").append(apdus[i]);
        }
        return sb.toString();
    }

    /** The card's answers to the count 7E16 APDUs, each without its status word, which must be 9000. */
    private static List<String> edepResults(String data, int count) throws Refusal {
        List<String> list = new ArrayList<String>();
        int i = 0;
        while (i + 4 <= data.length()) {
            int n = Integer.parseInt(data.substring(i + 2, i + 4), 16) * 2;
            String resp = data.substring(i + 4, Math.min(i + 4 + n, data.length()));
            if (n < 4 || !resp.endsWith("9000")) {
                throw new Refusal("粤通卡读写失败，请刷粤通卡");
            }
            list.add(resp.substring(0, n - 4));
            i += 4 + n;
        }
        if (list.size() != count) {
            throw new Refusal("粤通卡读写失败，请刷粤通卡");
        }
        return list;
    }

    /** A flat BER-TLV reading: two-byte tags when the low five bits are set, 81/82 lengths. */
    static Map<String, String> tlv(String hex) {
        Map<String, String> map = new HashMap<String, String>();
        byte[] b = JWBaseUtil.hex2byte(hex);
        int i = 0;
        while (b != null && i < b.length) {
            int tagLen = (b[i] & 0x1F) == 0x1F ? 2 : 1;
            if (i + tagLen >= b.length) {
                break;
            }
            String tag = JWBaseUtil.toHexString(b, i, tagLen);
            i += tagLen;
            int n = b[i++] & 0xFF;
            if (n > 0x80) {
                int lenLen = n - 0x80;
                n = 0;
                for (int k = 0; k < lenLen && i < b.length; k++) {
                    n = (n << 8) | (b[i++] & 0xFF);
                }
            }
            if (i + n > b.length) {
                break;
            }
            map.put(tag, JWBaseUtil.toHexString(b, i, n));
            i += n;
        }
        return map;
    }

    private static String len(String hex) {
        return String.format("%02X", hex.length() / 2);
    }

    private static String amount12(long amount) {
        return String.format("%012d", amount);
    }

    private static long number(String digits) throws Refusal {
        try {
            return Long.parseLong(digits);
        } catch (RuntimeException e) {
            throw new Refusal("交易金额错误");
        }
    }

    /** yyMMdd + HHmmss now. */
    private static String dateTime() {
        return JWBaseUtil.getCurDate().substring(2) + JWBaseUtil.getCurTime();
    }
}
