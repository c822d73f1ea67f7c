/*
 * Connects to a contactless IsoDep card that Android foreground dispatch delivers. It reads
 * offline values and runs the card side of a PBOC online trade: select by PPSE, GPO, record reads,
 * a first GENERATE AC for an ARQC, then external authentication, issuer scripts and a second
 * GENERATE AC from the host reply. The last card tapped is held in one static IsoDep shared by all
 * instances, and every card exchange runs under one static lock. Calls must come in order:
 * initNfcEnvironment, then getMapForOnlineStartTrade, then getMapForHostTradeResponse on the same
 * card, linked by m_mapTrade and m_tradeCard. Failures travel as CardException messages drawn from
 * NFCCardDef.ERR_STRARRAY and are returned as data, while the remaining trade calls are forwarded
 * to UnionPayMiniPayDirection.
 */
package com.pelledex.util.nfccardmanager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;

import com.pelledex.minipaynfc.direction.UnionPayMiniPayDirection;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * NFC卡片操作：读卡、PBOC联机交易的卡片部分，交易处理交给UnionPayMiniPay
 */
public class NFCCardManager {

    /**
     * The hex of these ASCII bytes is the name in the first SELECT sent by selectApplication; the
     * card's answer lists application identifiers under tag 4F.
     */
    private static final String PPSE = "2PAY.SYS.DDF01";

    // 最近一次刷的卡，所有实例共用
    private static IsoDep s_isoDep;
    /**
     * Every public method that talks to the card, and every read or change of s_isoDep, m_mapTrade
     * and m_tradeCard, holds this lock, so two instances never interleave APDUs on the shared
     * card.
     */
    private static final Object s_lock = new Object();

    /**
     * Built with a reference back to this manager; the forwarding methods near the end of the
     * class pass their calls to it.
     */
    private UnionPayMiniPayDirection m_direction;
    // 本实例上一笔联机交易的数据和卡片
    private HashMap<String, String> m_mapTrade;
    /**
     * The IsoDep that was current when the first GENERATE AC succeeded. A reference comparison
     * with s_isoDep tells whether another card has been tapped since; if so, m_mapTrade is not
     * used.
     */
    private IsoDep m_tradeCard;

    /**
     * The direction gets this manager and nHost at once; a host outside 1 to 3 leaves its fields
     * unset by setHost.
     */
    public NFCCardManager(int nHost) {
        m_direction = new UnionPayMiniPayDirection(this);
        m_direction.setHost(nHost);
    }

    // -------------------NFC环境------------------------
    public static boolean isNfcSupported(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    public static boolean isNfcEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static void enableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            return;
        }
        // 刷卡的intent回到当前界面的onNewIntent
        Intent intent = new Intent(activity, activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 (API S) a PendingIntent must state its mutability; FLAG_MUTABLE lets the
        // system add the tag extra that initNfcEnvironment reads.
        int nFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, nFlags);
        // While the activity is in front, only TECH_DISCOVERED intents for IsoDep tags are
        // dispatched to it.
        IntentFilter[] filters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
        String[][] techLists = new String[][] { new String[] { IsoDep.class.getName() } };
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techLists);
    }

    public static void disableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * 连接intent中的卡片，成功返回0，否则返回错误在NFCCardDef.ERR_STRARRAY中的序号加1
     */
    public static int initNfcEnvironment(Intent intent) {
        // A null intent or one without a tag gives 1 (index 0 plus one); ERR_NFCENVIRONMENT gives
        // 2 and ERR_NFCCONNECT gives 3.
        Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return NFCCardDef.ERR_STRARRAY.indexOf("ERR_NFCINIT") + 1;
        }
        synchronized (s_lock) {
            // 新卡进场，旧卡作废
            if (s_isoDep != null) {
                try {
                    // The old card is dropped before the new one is tried. If the steps below
                    // fail, s_isoDep stays null, so card calls fail with ERR_NFCINIT instead of
                    // reaching the old card.
                    s_isoDep.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                s_isoDep = null;
            }
            IsoDep isoDep = IsoDep.get(tag);
            if (isoDep == null) {
                return NFCCardDef.ERR_STRARRAY.indexOf("ERR_NFCENVIRONMENT") + 1;
            }
            try {
                isoDep.connect();
            } catch (IOException e) {
                return NFCCardDef.ERR_STRARRAY.indexOf("ERR_NFCCONNECT") + 1;
            }
            // Set only after connect succeeds. From here any instance's m_tradeCard differs from
            // it, so a trade started on the previous card can no longer be continued.
            s_isoDep = isoDep;
        }
        return 0;
    }

    // -------------------脱机读卡------------------------
    /**
     * 1 电子现金余额，2 卡号，9 电子现金余额上限
     */
    public String getCardOffLineInfo(int nType) {
        // A value is treated as an error only if it is one of the ERR_STRARRAY strings, which gets
        // outCode 2; anything else, such as a balance, gets 0x9000 (36864).
        String szValue = getCardOffLineInfoSimple(nType);
        if (NFCCardDef.ERR_STRARRAY.contains(szValue)) {
            return NFCCardManagerUtil.getJsonResultString(2, szValue);
        }
        return NFCCardManagerUtil.getJsonResultString(0x9000, szValue);
    }

    public String getCardOffLineInfoSimple(int nType) {
        synchronized (s_lock) {
            try {
                if (nType == 2) {
                    // 交易进行中不重选应用，卡号取自本笔交易
                    if (m_mapTrade != null && m_tradeCard == s_isoDep) {
                        return trimPan(m_mapTrade.get("5A"));
                    }
                    // Without a trade, a full select, GPO and record read runs with type 3
                    // terminal data (9C = 31) and no caller tags, just to take tag 5A.
                    HashMap<String, String> mapCard = readApplication(terminalData("3", new HashMap<String, String>()));
                    return trimPan(mapCard.get("5A"));
                } else if (nType == 1 || nType == 9) {
                    // GET DATA 80CA plus the tag returns TLV, e.g. 9F7906000000001050 gives
                    // 000000001050. Type 1 reads 9F79 and type 9 reads 9F77.
                    selectApplication();
                    String szTag = nType == 1 ? "9F79" : "9F77";
                    String szValue = findTag(parseTlv(exchange("80CA" + szTag + "00", "ERR_GETDATA")), szTag);
                    if (szValue == null) {
                        throw new CardException("ERR_GETDATA");
                    }
                    return szValue;
                }
                // Any other type, including 0, returns the error string instead of throwing.
                return "ERR_PARAMESVALUE";
            } catch (CardException e) {
                return e.getMessage();
            }
        }
    }

    // -------------------原始APDU------------------------
    /**
     * 复位卡片：断开后重新连接
     */
    public boolean atr() {
        // Returns false when no card is held or the reconnect fails. On success the same IsoDep
        // stays in s_isoDep, so a pending trade can still be continued.
        synchronized (s_lock) {
            if (s_isoDep == null) {
                return false;
            }
            try {
                s_isoDep.close();
                s_isoDep.connect();
                return s_isoDep.isConnected();
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * 发送APDU，返回响应数据加状态字
     */
    public String sendData(String szApdu) {
        synchronized (s_lock) {
            try {
                // The status word stays on the result. A non-hex APDU, or no card, gives an ERR_
                // string instead.
                return JWBaseUtil.byte2hex(transceive(szApdu));
            } catch (CardException e) {
                return e.getMessage();
            }
        }
    }

    // -------------------PBOC联机交易------------------------
    /**
     * 参数"类型&TLV"：类型1圈存，2消费，3余额查询，4转账；TLV含9F02、9A、9F21、9F4E
     */
    public HashMap<String, String> getMapForOnlineStartTrade(String szParames) {
        // Example: "2&9F0206000000001050" sets 9C to 00 and replaces the zero amount 9F02 with
        // 000000001050.
        HashMap<String, String> mapTrade = new HashMap<String, String>();
        synchronized (s_lock) {
            // Any earlier trade of this instance is dropped first, so a failed start leaves
            // nothing for getMapForHostTradeResponse.
            m_mapTrade = null;
            try {
                int nPos = szParames.indexOf('&');
                if (nPos < 0) {
                    throw new CardException("ERR_PARAMESVALUE");
                }
                HashMap<String, String> mapParames = new HashMap<String, String>();
                for (Tlv tlv : parseTlv(szParames.substring(nPos + 1))) {
                    mapParames.put(tlv.tag, tlv.value);
                }
                mapTrade.putAll(terminalData(szParames.substring(0, nPos), mapParames));
                // Card tags are merged after terminal tags, so the card value wins where both
                // exist. The map then fills CDOL1 below.
                mapTrade.putAll(readApplication(mapTrade));

                // 第一次GENERATE AC，请求ARQC
                String szCdol1 = dolData(mapTrade.get("8C"), mapTrade);
                // P1 80 asks for an ARQC. Lc is the CDOL1 length in bytes and the trailing 00 is
                // Le.
                String szResp = exchange("80AE8000" + lc(szCdol1) + szCdol1 + "00", "ERR_GENERATEAC");
                putAcResponse(szResp, mapTrade);
                mapTrade.put("ResultCode", "9000");
                // Stored only on success, together with the card, as the input to the
                // host-response step.
                m_mapTrade = mapTrade;
                m_tradeCard = s_isoDep;
            } catch (CardException e) {
                // On failure the map keeps whatever tags were gathered before the error, plus
                // ResultCode set to the error string.
                mapTrade.put("ResultCode", e.getMessage());
            }
        }
        return mapTrade;
    }

    /**
     * 主机响应：发卡行认证(91)，脚本71，第二次GENERATE AC(8A)，脚本72，结果DF31
     */
    public HashMap<String, String> getMapForHostTradeResponse(String szHostData) {
        HashMap<String, String> mapTrade = new HashMap<String, String>();
        synchronized (s_lock) {
            try {
                // Refused when no successful start is stored, or when another card has been tapped
                // since.
                if (m_mapTrade == null || m_tradeCard != s_isoDep) {
                    throw new CardException("ERR_CARDDATA");
                }
                // Works on a copy, so m_mapTrade keeps the first-AC data if a later step throws;
                // it is cleared only after success.
                mapTrade.putAll(m_mapTrade);
                List<Tlv> host = parseTlv(szHostData);
                // The authorisation response code 8A is required: it sets P1 of the second
                // GENERATE AC and feeds CDOL2.
                String sz8A = findTag(host, "8A");
                if (sz8A == null) {
                    throw new CardException("ERR_PARAMESVALUE");
                }
                mapTrade.put("8A", sz8A);

                String sz91 = findTag(host, "91");
                if (sz91 != null) {
                    mapTrade.put("91", sz91);
                    // EXTERNAL AUTHENTICATE with the issuer authentication data; any status but
                    // 9000 ends the step with ERR_EXTERNALAUTH.
                    exchange("00820000" + lc(sz91) + sz91, "ERR_EXTERNALAUTH");
                }

                String szScriptResult = runScripts(host, "71", null);

                String szCdol2 = dolData(mapTrade.get("8D"), mapTrade);
                // 8A of 3030 (ASCII "00", approved) asks for a TC with P1 40; any other code asks
                // for an AAC with P1 00.
                String szP1 = "3030".equals(sz8A) ? "40" : "00";
                String szResp = exchange("80AE" + szP1 + "00" + lc(szCdol2) + szCdol2 + "00", "ERR_GENERATEAC");
                putAcResponse(szResp, mapTrade);

                // The 72 scripts receive the 71 result, so an earlier failure is kept. DF31 is
                // absent when the host sent no scripts.
                szScriptResult = runScripts(host, "72", szScriptResult);
                if (szScriptResult != null) {
                    mapTrade.put("DF31", szScriptResult);
                }
                mapTrade.put("ResultCode", "9000");
                // Clearing after success means a second host reply for the same start is refused
                // with ERR_CARDDATA.
                m_mapTrade = null;
            } catch (CardException e) {
                mapTrade.put("ResultCode", e.getMessage());
            }
        }
        return mapTrade;
    }

    // -------------------交给UnionPayMiniPay------------------------
    public String startTrade(String szParames, int nHost) {
        // The host is set on every start, so the one passed here replaces the one given to the
        // constructor.
        m_direction.setHost(nHost);
        return m_direction.startTrade(szParames);
    }

    public String tradeProcess(String szIndata) {
        return m_direction.tradeProcess(szIndata);
    }

    public String setPin(String szPinData) {
        return m_direction.setPin(szPinData);
    }

    public String getUserConFirm() {
        return m_direction.UserConfirm();
    }

    public void setHost(int nHost) {
        m_direction.setHost(nHost);
    }

    public String getHostInfo(String szParame) {
        return m_direction.getHostInfo(szParame);
    }

    // -------------------内部函数------------------------
    private static class CardException extends Exception {
        /**
         * Every message thrown in this class is one of the ERR_STRARRAY strings, which the public
         * methods return as data.
         */
        CardException(String szErr) {
            super(szErr);
        }
    }

    /**
     * tag and value are upper-case hex. children is set only for constructed tags (bit 0x20 of the
     * first tag byte) and holds the parsed value.
     */
    private static class Tlv {
        String tag;
        String value;
        List<Tlv> children;
    }

    private static byte[] transceive(String szApdu) throws CardException {
        // Read once into a local, so the null check and the exchange use the same card.
        IsoDep isoDep = s_isoDep;
        if (isoDep == null) {
            throw new CardException("ERR_NFCINIT");
        }
        byte[] apdu = JWBaseUtil.hex2byte(szApdu);
        // A command needs at least CLA INS P1 P2; shorter or non-hex input fails before it reaches
        // the card.
        if (apdu == null || apdu.length < 4) {
            throw new CardException("ERR_PARAMESVALUE");
        }
        try {
            // A card left closed, e.g. by a failed reconnect in atr, is connected again here
            // before sending.
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            byte[] resp = isoDep.transceive(apdu);
            // At least the two status bytes are required, since exchange and runScripts read them
            // from the end.
            if (resp == null || resp.length < 2) {
                throw new CardException("ERR_NFCCONNECT");
            }
            return resp;
        } catch (IOException e) {
            throw new CardException("ERR_NFCCONNECT");
        }
    }

    // 响应数据(不含状态字)，状态字非9000时抛出szErr
    private static String exchange(String szApdu, String szErr) throws CardException {
        String szResp = JWBaseUtil.byte2hex(transceive(szApdu));
        // Only 9000 is success; e.g. 6A82 throws szErr.
        if (!szResp.endsWith("9000")) {
            throw new CardException(szErr);
        }
        return szResp.substring(0, szResp.length() - 4);
    }

    private static String selectApplication() throws CardException {
        String szPpse = JWBaseUtil.byte2hex(PPSE.getBytes());
        // The first 4F found, searching depth-first, is the application selected by identifier;
        // its FCI is returned.
        String sz4F = findTag(parseTlv(exchange("00A40400" + lc(szPpse) + szPpse + "00", "ERR_SELECTAPP")), "4F");
        if (sz4F == null) {
            throw new CardException("ERR_SELECTAPP");
        }
        return exchange("00A40400" + lc(sz4F) + sz4F + "00", "ERR_SELECTAPP");
    }

    // 选应用，GPO，按AFL读记录
    private static HashMap<String, String> readApplication(HashMap<String, String> mapTerminal)
            throws CardException {
        HashMap<String, String> mapCard = new HashMap<String, String>();
        List<Tlv> fci = parseTlv(selectApplication());
        // The FCI must carry 84, the DF name; it is kept for the trade map.
        if (findTag(fci, "84") == null) {
            throw new CardException("ERR_SELECTAPP");
        }
        mapCard.put("84", findTag(fci, "84"));
        // The PDOL (9F38) is filled from terminal data and wrapped in tag 83; with no PDOL the
        // command data is 8300.
        String szPdol = dolData(findTag(fci, "9F38"), mapTerminal);
        szPdol = "83" + lc(szPdol) + szPdol;

        String szGpo = exchange("80A80000" + lc(szPdol) + szPdol + "00", "ERR_GPO");
        List<Tlv> gpo = parseTlv(szGpo);
        String szAip = findTag(gpo, "82");
        String szAfl = findTag(gpo, "94");
        // Example: value 180008010100 gives AIP 1800 and AFL 08010100.
        if (gpo.size() == 1 && "80".equals(gpo.get(0).tag) && gpo.get(0).value.length() >= 4) {
            // 格式1：AIP加AFL
            szAip = gpo.get(0).value.substring(0, 4);
            szAfl = gpo.get(0).value.substring(4);
        }
        // Each AFL entry is 4 bytes (8 hex characters). An empty AFL passes here but reads no
        // records, so the tag check below fails.
        if (szAip == null || szAfl == null || szAfl.length() % 8 != 0) {
            throw new CardException("ERR_GPO");
        }
        mapCard.put("82", szAip);

        byte[] afl = JWBaseUtil.hex2byte(szAfl);
        for (int nI = 0; nI < afl.length; nI += 4) {
            // The top 5 bits of the byte hold the SFI; keeping them and setting 0x04 gives P2 for
            // READ RECORD by SFI, e.g. 08 gives 0C.
            int nSfi = (afl[nI] & 0xF8) | 0x04;
            // Records run from the first to the last number inclusive, and a first greater than
            // the last reads none. The fourth byte of each entry is not used here.
            for (int nRec = afl[nI + 1] & 0xFF; nRec <= (afl[nI + 2] & 0xFF); nRec++) {
                // Record 1 of SFI 1 sends 00B2010C00.
                String szRec = exchange(String.format("00B2%02X%02X00", nRec, nSfi), "ERR_READRECORD");
                // Templates are flattened, so a tag read later overwrites the same tag read
                // earlier.
                putLeaves(parseTlv(szRec), mapCard);
            }
        }
        // PAN 5A, track 2 57, CDOL1 8C and CDOL2 8D are all needed by the later trade steps.
        if (mapCard.get("5A") == null || mapCard.get("57") == null
                || mapCard.get("8C") == null || mapCard.get("8D") == null) {
            throw new CardException("ERR_CARDDATA");
        }
        return mapCard;
    }

    // 终端数据：类型决定9C
    private static HashMap<String, String> terminalData(String szType, HashMap<String, String> mapParames)
            throws CardException {
        // Pairs of trade type and 9C value: 1 gives 60, 2 gives 00, 3 gives 31 and 4 gives 40.
        String[] types = { "1", "60", "2", "00", "3", "31", "4", "40" };
        HashMap<String, String> mapTerminal = new HashMap<String, String>();
        for (int nI = 0; nI < types.length; nI += 2) {
            if (types[nI].equals(szType)) {
                mapTerminal.put("9C", types[nI + 1]);
            }
        }
        if (mapTerminal.get("9C") == null) {
            throw new CardException("ERR_PARAMESVALUE");
        }
        byte[] random = new byte[4];
        // 9F37 is a fresh 4-byte unpredictable number on every call.
        new SecureRandom().nextBytes(random);
        mapTerminal.put("9F37", JWBaseUtil.byte2hex(random));
        mapTerminal.put("9F02", "000000000000");
        mapTerminal.put("9F03", "000000000000");
        // 9A is YYMMDD, cut from yyyyMMdd.
        mapTerminal.put("9A", JWBaseUtil.getCurDate().substring(2));
        mapTerminal.put("9F21", JWBaseUtil.getCurTime());
        mapTerminal.put("9F1A", "0156");
        mapTerminal.put("5F2A", "0156");
        mapTerminal.put("95", "0000000000");
        mapTerminal.put("9F66", "46000000");
        mapTerminal.put("9F33", "E0E1C8");
        mapTerminal.put("9F35", "34");
        // Caller tags go in last, so they override these defaults, e.g. the zero amount in 9F02.
        mapTerminal.putAll(mapParames);
        return mapTerminal;
    }

    // 按DOL组数据，缺少的补0，数字型左补左截
    private static String dolData(String szDol, HashMap<String, String> mapData)
            throws CardException {
        StringBuilder szbData = new StringBuilder();
        byte[] dol = szDol == null ? new byte[0] : JWBaseUtil.hex2byte(szDol);
        int nOffset = 0;
        while (nOffset < dol.length) {
            int nTagEnd = tagEnd(dol, nOffset);
            // A tag with no length byte after it means a cut-off DOL.
            if (nTagEnd >= dol.length) {
                throw new CardException("ERR_CARDDATA");
            }
            String szTag = JWBaseUtil.toHexString(dol, nOffset, nTagEnd - nOffset);
            int nLen = dol[nTagEnd] & 0xFF;
            nOffset = nTagEnd + 1;

            String szValue = mapData.get(szTag);
            if (szValue == null) {
                szValue = "";
            }
            // Numeric tags are right-aligned: 9F02 of length 6 with 1050 gives 000000001050, and a
            // value that is too long keeps its last digits. Other tags are left-aligned: 9F66
            // 46000000 asked for as 2 bytes gives 4600. A missing tag gives all zeros.
            boolean isNumeric = " 9F02 9F03 9A 9F21 9C 5F2A 9F1A ".contains(" " + szTag + " ");
            while (szValue.length() < nLen * 2) {
                szValue = isNumeric ? "0" + szValue : szValue + "0";
            }
            szbData.append(isNumeric ? szValue.substring(szValue.length() - nLen * 2)
                    : szValue.substring(0, nLen * 2));
        }
        return szbData.toString();
    }

    // GENERATE AC响应：格式1(80)或格式2(77)
    private static void putAcResponse(String szResp, HashMap<String, String> mapTrade)
            throws CardException {
        List<Tlv> ac = parseTlv(szResp);
        // Format 1 packs 1 byte 9F27, 2 bytes 9F36 and 8 bytes 9F26 (22 hex characters together),
        // then 9F10 for the rest.
        if (ac.size() == 1 && "80".equals(ac.get(0).tag) && ac.get(0).value.length() >= 22) {
            String szValue = ac.get(0).value;
            mapTrade.put("9F27", szValue.substring(0, 2));
            mapTrade.put("9F36", szValue.substring(2, 6));
            mapTrade.put("9F26", szValue.substring(6, 22));
            mapTrade.put("9F10", szValue.substring(22));
        } else {
            HashMap<String, String> mapAc = new HashMap<String, String>();
            putLeaves(ac, mapAc);
            if (mapAc.get("9F27") == null || mapAc.get("9F36") == null || mapAc.get("9F26") == null) {
                throw new CardException("ERR_GENERATEAC");
            }
            // A missing 9F10 is stored as empty, so a 9F10 from the first AC is overwritten rather
            // than kept.
            mapAc.put("9F10", mapAc.get("9F10") == null ? "" : mapAc.get("9F10"));
            mapTrade.putAll(mapAc);
        }
    }

    /**
     * 执行发卡行脚本，返回DF31："20"加脚本标识，失败为"1"加命令序号加脚本标识
     */
    private static String runScripts(List<Tlv> host, String szScriptTag, String szResult)
            throws CardException {
        List<Tlv> scripts = new ArrayList<Tlv>();
        findTemplates(host, szScriptTag, scripts);
        for (Tlv script : scripts) {
            // A missing 9F18 script identifier, or one not 4 bytes long, is reported as 00000000.
            String szId = findTag(script.children, "9F18");
            if (szId == null || szId.length() != 8) {
                szId = "00000000";
            }
            String szStatus = "20";
            int nSeq = 0;
            for (Tlv command : script.children) {
                if (!"86".equals(command.tag)) {
                    continue;
                }
                nSeq++;
                // Commands are sent as given. A transceive error such as a lost card ends the
                // whole host step, not just this script.
                String szResp = JWBaseUtil.byte2hex(transceive(command.value));
                String szSw1 = szResp.substring(szResp.length() - 4, szResp.length() - 2);
                // SW1 of 90, 62 or 63 is success. Otherwise the number of the failed command,
                // capped at F, follows the 1; e.g. a failure at the third command gives 13 plus
                // the identifier.
                if (!szSw1.equals("90") && !szSw1.equals("62") && !szSw1.equals("63")) {
                    szStatus = String.format("1%X", Math.min(nSeq, 15));
                    break;
                }
            }
            // 已有失败的脚本时保留其结果
            if (szResult == null || szResult.startsWith("2")) {
                szResult = szStatus + szId;
            }
        }
        return szResult;
    }

    private static String trimPan(String sz5A) throws CardException {
        if (sz5A == null) {
            throw new CardException("ERR_CARDDATA");
        }
        // The PAN is padded with F to whole bytes, so 1234567890123F gives 1234567890123.
        int nPos = sz5A.toUpperCase().indexOf('F');
        return nPos < 0 ? sz5A : sz5A.substring(0, nPos);
    }

    private static String lc(String szData) {
        // The byte count of hex data as hex digits, e.g. 8 characters give 04.
        return String.format("%02X", szData.length() / 2);
    }

    // tag结束位置：首字节低5位全1时后续字节最高位为1则继续
    private static int tagEnd(byte[] data, int nOffset) {
        // 5A ends after 1 byte; 9F02 continues because its low 5 bits are all 1 and ends after 2
        // bytes. The returned index is that of the length byte and may lie past the data, which
        // callers check.
        int nEnd = nOffset + 1;
        if ((data[nOffset] & 0x1F) == 0x1F) {
            while (nEnd < data.length && (data[nEnd] & 0x80) != 0) {
                nEnd++;
            }
            nEnd++;
        }
        return nEnd;
    }

    private static List<Tlv> parseTlv(String szData) throws CardException {
        byte[] data = JWBaseUtil.hex2byte(szData);
        if (data == null) {
            throw new CardException("ERR_PARAMESVALUE");
        }
        return parseTlv(data, 0, data.length);
    }

    private static List<Tlv> parseTlv(byte[] data, int nOffset, int nEnd) throws CardException {
        List<Tlv> list = new ArrayList<Tlv>();
        while (nOffset < nEnd) {
            // 跳过填充字节
            if (data[nOffset] == 0x00 || data[nOffset] == (byte) 0xFF) {
                nOffset++;
                continue;
            }
            int nTagEnd = tagEnd(data, nOffset);
            if (nTagEnd >= nEnd) {
                throw new CardException("ERR_CARDDATA");
            }
            Tlv tlv = new Tlv();
            tlv.tag = JWBaseUtil.toHexString(data, nOffset, nTagEnd - nOffset);
            int nLen = data[nTagEnd] & 0xFF;
            int nValue = nTagEnd + 1;
            // 0x81、0x82：后跟1、2字节长度
            if (nLen > 0x80) {
                int nLenLen = nLen - 0x80;
                nLen = 0;
                for (int nI = 0; nI < nLenLen && nValue < nEnd; nI++) {
                    nLen = (nLen << 8) | (data[nValue++] & 0xFF);
                }
            }
            // A value running past its parent ends parsing with ERR_CARDDATA; nLen < 0 catches a
            // 4-byte length that overflows int.
            if (nValue + nLen > nEnd || nLen < 0) {
                throw new CardException("ERR_CARDDATA");
            }
            tlv.value = JWBaseUtil.toHexString(data, nValue, nLen);
            // Constructed templates such as 70 and 77 have bit 0x20 set, so their value is parsed
            // again as children.
            if ((data[nOffset] & 0x20) != 0) {
                tlv.children = parseTlv(data, nValue, nValue + nLen);
            }
            list.add(tlv);
            nOffset = nValue + nLen;
        }
        return list;
    }

    private static String findTag(List<Tlv> list, String szTag) {
        // Depth-first, returning the first match; a constructed tag that matches returns its whole
        // value.
        for (Tlv tlv : list) {
            if (tlv.tag.equals(szTag)) {
                return tlv.value;
            }
            if (tlv.children != null) {
                String szValue = findTag(tlv.children, szTag);
                if (szValue != null) {
                    return szValue;
                }
            }
        }
        return null;
    }

    private static void findTemplates(List<Tlv> list, String szTag, List<Tlv> found) {
        for (Tlv tlv : list) {
            // Only constructed tags are searched. A match is collected and not searched further,
            // so nested templates with the same tag are not run twice.
            if (tlv.children == null) {
                continue;
            }
            if (tlv.tag.equals(szTag)) {
                found.add(tlv);
            } else {
                findTemplates(tlv.children, szTag, found);
            }
        }
    }

    private static void putLeaves(List<Tlv> list, HashMap<String, String> map) {
        for (Tlv tlv : list) {
            // Only primitive tags are stored; template tags themselves are dropped, and a
            // duplicate keeps its last value.
            if (tlv.children != null) {
                putLeaves(tlv.children, map);
            } else {
                map.put(tlv.tag, tlv.value);
            }
        }
    }
}
