/*
 * Acts as the terminal side of a relay between a contactless card and a payment server. A host
 * passes in hex command frames and gets back JSON result strings built by NFCCardManagerUtil.
 * startTrade first builds the opening server request and records the amount, merchant name and
 * expected card. Debit, load, balance and transfer commands then run in three P1/P2 steps: 00/00
 * starts the card's online transaction, 00/01 returns card and PIN data, and 01/00 applies the
 * server reply. These steps share m_mapTrade, m_nStep, m_isHasPin and m_szPinBlock, so setPin
 * works whether it comes before or after the 00/01 step.
 */
package com.pelledex.minipaynfc.direction;

import android.util.Log;

import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.pelledex.util.nfccardmanager.NFCCardDef;
import com.pelledex.util.nfccardmanager.NFCCardManager;
import com.pelledex.util.nfccardmanager.NFCCardManagerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 银联minipay
 * 交易处理主要是和minipay服务端相互交换数据的透传
 *
 */
public abstract class UnionPayMiniPay {

    // 以下是定义内部状态
    /**
     * MINIPAY
     */
    private final int MINIPAY_STARTTRADE = 0; // minipay交易开始
    private final int MINIPAY_GETTERMINAL_STATUS = 1; // 获取终端状态
    private final int MINIPAY_GETTERMINAL_INFO = 2; // 读取终端参数
    private final int MINIPAY_EXCHANGE_STATUS = 3; // 交换状态
    private final int MINIPAY_DEBITFORPURCHASE_START = 4; // 消费或余额查询
    private final int MINIPAY_WAIT_PIN = 5; // 输PIN

    /**
     * 联机处理类型
     */
    private final int ONLINE_TYPE_REQUEST_TRADE = 0; // 请求交易
    private final int ONLINE_TYPE_SUCCESS_TRADE = 1; // 成功交易
    private final int ONLINE_TYPE_REFUSED_TRADE = 2; // 拒绝交易

    // NFC卡片管理实例
    private NFCCardManager m_CardManager; // 底层NFC卡片操作

    // minipay状态值
    private int m_nStep;
    // 终端交易对象
    private HashMap<String, String> m_mapTrade;

    // 是否有PIN
    private boolean m_isHasPin;
    // PIN块
    private String m_szPinBlock;
    // 终端交易类型
    private int m_nTradeType;

    // 以下是商户信息
    /** 商户号 */
    protected String m_szMerId;
    /** 商户名称 */
    private String m_szMerName;
    /** 交易金额 */
    protected String m_szAmount;
    /** 终端号 */
    protected String m_szTerminalData;
    /** 终端版本号 */
    protected String m_szTerminalVersion;
    /** 公钥证书版本号 */
    protected String m_szPubkeyVersion;
    /** 终端型号 */
    protected String m_szTerminalModel;
    /** 纠错标识 */
    protected String m_szCorrectionFlag;
    /** PIN证书序列号 */
    protected String m_szPinCertSerialIdHex;
    /** CA证书序列号 */
    protected String m_szCACertSerialIdHex;
    /** 获取给使用者的唯一标识 */
    protected String m_szUserId;
    /** VPN秘钥的Exp */
    protected String m_szVPNKeyExp;
    /** VPN秘钥的Mod */
    protected String m_szVPNKeyMod;
    /**
     * pack_PackOnlineTradePackage appends these fixed values behind hard-coded lengths of 3, 8, 1
     * and 2 bytes for 9F34, 9F1E, 9F35 and 9F09. Each string must therefore keep exactly twice
     * that many hex characters, or the card sees a tag whose length and value disagree.
     */
    private final String m_sz9F34 = "020300"; // 持卡人验证结果
    private final String m_sz9F1E = "3032303030303034"; // IFD序列号
    private final String m_sz9F35 = "34"; // 终端类型
    private final String m_sz9F09 = "008C"; // 应用版本号
    /**
     * packOnlineTradeNot55FieldData appends this as-is after the PIN block. It already holds its
     * own tag and length bytes, so no length is computed for it.
     */
    private final String m_szFF04 = "FF04020510"; // 联机公钥加密算法索引参数
    /**
     * Load, host-balance and transfer requests encode this as GBK and fit it to the 20-byte 9F4E
     * field. Purchases use m_szMerName instead and leave 9F4E out when that field is null.
     */
    private final String MERCHANT_NAME = "MiniPayNFC终端"; // 商户名称
    /**
     * startTrade sets this from the optional expectPan field, padded to an even length. While it
     * is non-null, packOnlineTradeNot55FieldData rejects any card whose 5A value differs. Nothing
     * in this class clears it, so a value set for one trade still applies to later trades that
     * send no expectPan.
     */
    private String mAppointPan;// 指定卡号
    /**
     * Only the host-balance reply step writes this. It holds 'D' or 'C' plus the twelve-digit
     * amount, and for 'C' also the last twelve characters of the reply. Nothing in this class
     * reads it.
     */
    protected String m_szPrimaryAmount; // 主账户金额
    /**
     * Holds the card-bound transfer package, the request package plus 9000, between the transfer
     * 00/00 step and UserConfirm. Only UserConfirm returns it to the caller.
     */
    private String mLastResponse; // 上次交易返回

    /**
     * Every APDU exchange, offline card read and online-data parse below goes through this card
     * manager. The methods call it directly and keep no other handle to the card.
     */
    protected UnionPayMiniPay(NFCCardManager cardInstance) {

        m_CardManager = cardInstance;
    }

    /**
     * 按指令码分发终端指令
     * 
     * @param szIndata
     * @return
     */
    protected String tradeProcess(String szIndata) {

        // The frame is hex text. Characters 0-4 select the command, 4-6 are P1, 6-8 are P2, 8-10
        // are skipped and the rest is the data field, so ten characters is the shortest frame that
        // can be split. Example: '7E41000018' followed by 24 data characters reaches
        // debitForPurchase with P1 '00', P2 '00' and those 24 characters as data.
        if (szIndata.length() < 10) {
            return NFCCardManagerUtil.getJsonResultString(2, "ERR_TRADEAPDU");
        }

        String szCmdString = szIndata.substring(0, 4);
        String szP1 = szIndata.substring(4, 6);
        String szP2 = szIndata.substring(6, 8);
        String szData = szIndata.substring(10);

        // Each command code is matched in exactly two spellings, all upper-case and all
        // lower-case. A mixed spelling such as '7E4b' matches nothing and falls through to the
        // final error.
        if (szCmdString.equals("7E10") || szCmdString.equals("7e10")) {
            return readTerminalInfo(szP1, szP2);
        } else if (szCmdString.equals("7E14") || szCmdString.equals("7e14")) {
            return exchangeStatus(szP1, szP2);
        } else if (szCmdString.equals("7E41") || szCmdString.equals("7e41")) {
            return debitForPurchase(szP1, szP2, szData);
        } else if (szCmdString.equals("7E43") || szCmdString.equals("7e43")) {
            return queryHostBalance(szP1, szP2, szData);
        } else if (szCmdString.equals("7E40") || szCmdString.equals("7e40")) {
            return debitForLoad(szP1, szP2, szData);
        } else if (szCmdString.equals("7E42") || szCmdString.equals("7e42")) {
            return queryECCBalance();
        } else if (szCmdString.equals("7E21") || szCmdString.equals("7e21")) {
            return updateCert();
        } else if (szCmdString.equals("7E4B") || szCmdString.equals("7e4b")) {
            return transfer(szP1, szP2, szData);
        } else if (szCmdString.equals("7E16") || szCmdString.equals("7e16")) {
            return edep(szP1, szP2, szData);
        }

        // Unknown command codes end here with result code 2. Most failures in this class use code
        // 2, with the error text as payload.
        return NFCCardManagerUtil.getJsonResultString(2, "ERR_APDUPARAMESCLAINS");
    }

    private String updateCert() {

        // Certificate update involves no card or server work here; it answers with status 9000 and
        // no data.
        return NFCCardManagerUtil.getJsonResultString(
                7, "9000");
    }

    private String edep(String szP1, String szP2, String szData) {

        // Only P1 01 is handled. Any other P1, or a failed ATR in the CC branch below, makes the
        // method return null rather than a JSON string.
        if (szP1.equals("01")) // 从机具发送给卡片的响应报文
        {
            // The data field holds numbered TLV entries 01, 02 and so on. The first byte of each
            // value is dropped and the rest is sent to the card as one command. Each card reply is
            // packed back under the same number, with its byte length.
            HashMap<String, String> datas = getMiniPayTlv(szData);
            Log.i("edep", datas.toString());

            StringBuffer sb = new StringBuffer();
            // Without a CC entry, the commands are expected as tags 01 to N, where N is the map
            // size. Example: keys 01 and 02 send two commands and build
            // '01'+len+reply1+'02'+len+reply2. If the keys were 01 and 03, tag 02 would be looked
            // up and found null, and the method would return ERR_PARAMESVALUE.
            if (!datas.containsKey("CC")) {
                int nCount = datas.size();
                for (int nI = 0; nI < nCount; nI++) {
                    String tlvTag = String.format("%02X", (nI + 1));
                    String data = datas.get(tlvTag);
                    if (data == null || data.length() < 2) {
                        return NFCCardManagerUtil.getJsonResultString(
                                2, "ERR_PARAMESVALUE");
                    }
                    String retData = m_CardManager.sendData(data
                            .substring(2));

                    sb.append(tlvTag);
                    // The length byte is the reply's byte count, taken as half the number of hex
                    // characters the card manager returned.
                    sb.append(String.format("%02X", retData.length() / 2));
                    sb.append(retData);
                }

                Log.i("edep", sb.toString());
                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(sb.toString(), "9000"));
            } else {
                // A CC entry asks for a card reset first. On success, the fixed CC block leads the
                // response. CC is itself one of the map entries, so the numbered commands run from
                // 01 to size minus one.
                boolean isOk = m_CardManager.atr();
                if (isOk) {
                    sb.append("CC0B3B8481013D20000D149000");

                    int nCount = datas.size();
                    for (int nI = 1; nI < nCount; nI++) {
                        String tlvTag = String.format("%02X", nI);
                        String data = datas.get(tlvTag);
                        if (data == null || data.length() < 2) {
                            return NFCCardManagerUtil.getJsonResultString(
                                    2, "ERR_PARAMESVALUE");
                        }
                        String retData = m_CardManager.sendData(data
                                .substring(2));

                        sb.append(tlvTag);
                        sb.append(String.format("%02X", retData.length() / 2));
                        sb.append(retData);
                    }

                    Log.i("edep", sb.toString());
                    return NFCCardManagerUtil
                            .getJsonResultString(
                                    7,
                                    getTerApduRespon(sb.toString(), "9000"));
                }
            }
        }

        return null;
    }

    private String transfer(String szP1, String szP2, String szData) {

        // In the first transfer step the amount defaults to the one startTrade saved from
        // trade_amount, and a 9F02 in the data replaces it. Date and time come from 9A and 9F21.
        // Unlike the other first steps, the card-bound package is kept in mLastResponse rather
        // than returned, until the user confirms.
        if (szP1.equals("00") && szP2.equals("00")) {
            HashMap<String, String> datas = getMiniPayTlv(szData);

            if (datas.get("9F02") != null) {
                m_szAmount = datas.get("9F02");
            }
            String szDate = datas.get("9A");
            String szTime = datas.get("9F21");

            // This builds the parameter string for the card manager: a trade-type digit and '&',
            // then tag-length-value hex. '9F0206' declares a six-byte amount, so m_szAmount must
            // be twelve digits. Load, purchase and host balance use the same form with 1, 2 and 3.
            String szParames = "4&9F0206" + m_szAmount + "9A03" + szDate
                    + "9F2103" + szTime; // 商户信息先按照终端信息字节来传
            try {
                // '9F4E14' declares a 20-byte name. transMerNameTo9F4E cuts or pads the GBK hex to
                // exactly 40 characters so the value matches that length.
                szParames += ("9F4E14" + transMerNameTo9F4E(JWBaseUtil
                        .byte2hex(MERCHANT_NAME.getBytes("GBK"))));
            } catch (Exception e) {
                e.printStackTrace();
                return NFCCardManagerUtil.getJsonResultString(
                        2, "转账组包异常："
                                + e.toString());
            }

            // 获取83
            m_mapTrade = m_CardManager.getMapForOnlineStartTrade(szParames);
            // ResultCode signals failure when it is one of NFCCardDef.ERR_STRARRAY. The map is
            // kept in m_mapTrade because the 00/01 step later reads 5A, 5F34 and 57 from it for
            // the card-data package.
            if (NFCCardDef.ERR_STRARRAY.contains(m_mapTrade.get("ResultCode"))) {
                return NFCCardManagerUtil.getJsonResultString(
                        2,
                        m_mapTrade.get("ResultCode"));
            }
            // 将83部分和商户信息数据打包到apdu数据
            String szPackageData = pack_PackOnlineTradePackage(m_mapTrade,
                    ONLINE_TYPE_REQUEST_TRADE);
            // pack_PackOnlineTradePackage returns an error string in place of data, for example
            // when 9F27 is not 80. The same ERR_STRARRAY check catches it here.
            if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, szPackageData);
            }

            mLastResponse = getTerApduRespon(szPackageData, "9000");

            String ConfirmInfo = null;
            try {
                // FF05 and FF06 arrive as plain entries because getMiniPayTlv never recurses into
                // tags whose first byte is FF. FF05 is decoded with the platform charset and FF06
                // as GBK. The amount text is stringMoneyTrans applied to m_szAmount.
                ConfirmInfo = "转账确认&转入卡号：" + new String(JWBaseUtil.hex2byte(datas.get("FF05"))) 
                        + "&持卡人姓名：" + new String(JWBaseUtil.hex2byte(datas.get("FF06")), "GBK") 
                        + "&转账金额："+ JWBaseUtil.stringMoneyTrans(m_szAmount, 10);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return NFCCardManagerUtil.getJsonResultString(
                        2, "转账数据异常："
                                + e.toString());
            }
            // Code 8 carries the confirmation text with '&' between its parts. The card receives
            // the package only when UserConfirm is called afterwards.
            return NFCCardManagerUtil.getJsonResultString(
                    8, ConfirmInfo); // 返回待确认
        } else if (szP1.equals("00") && szP2.equals("01")) {
            // The step is set before the flag is tested, so a setPin that arrives after this
            // prompt builds and returns the package itself. If setPin already ran, m_isHasPin is
            // true and the card data plus PIN block go back at once.
            m_nStep = MINIPAY_WAIT_PIN;
            if (!m_isHasPin) {
                return NFCCardManagerUtil.getJsonResultString(
                        3,
                        "请输入PIN");
            } else {
                String szPackageData = packOnlineTradeNot55FieldData(m_mapTrade);
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2, szPackageData);
                }
                return NFCCardManagerUtil.getJsonResultString(
                        7, getTerApduRespon(
                                szPackageData, "9000"));
            }
        } else if (szP1.equals("01") && szP2.equals("00")) {
            // The reply step clears the PIN flag whatever the outcome. In the next trade a fresh
            // setPin must arrive before the PIN step answers without prompting.
            m_isHasPin = false;
            if (szData.length() < 2) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_PARAMESVALUE");
            }
            // The first byte of the server data is the acceptance byte. The rest is the host reply
            // TLV, which getACQ scans once for 8A and the card manager then parses into a full
            // map.
            String szAcq = szData.substring(0, 2);

            // 首字节为00表示银联接受交易
            if (szAcq.equals("00")) {
                // getACQ returns the 8A value decoded as text, and only '00' lets the trade go on.
                // When no 8A is reached, getACQ returns null and the message ends in 'null'.
                String szTagData9F27 = getACQ(szData.substring(2));
                if (!"00".equals(szTagData9F27)) {
                    return NFCCardManagerUtil
                            .getJsonResultString(
                                    2,
                                    "发卡行拒绝交易授权码" + szTagData9F27);
                }
                // This replaces m_mapTrade with the reply's parsed map, so the pack below reads
                // 9F27 and DF31 from the server-side data.
                m_mapTrade = m_CardManager
                        .getMapForHostTradeResponse(szData.substring(2));
                if (NFCCardDef.ERR_STRARRAY.contains(m_mapTrade
                        .get("ResultCode"))) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            m_mapTrade.get("ResultCode"));
                }

                // 将主机响应数据打包到apdu数据
                String szPackageData = pack_PackOnlineTradePackage(m_mapTrade,
                        ONLINE_TYPE_SUCCESS_TRADE);
                // On a pack failure the message shows 8A decoded from the new map rather than the
                // pack error string.
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            "卡片拒绝联机，主机响应代码："
                                    + new String(JWBaseUtil.hex2byte(m_mapTrade
                                            .get("8A"))));
                }

                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(szPackageData, "9000"));
            }
            // Any acceptance byte other than 00 ends the trade here without sending anything to
            // the card.
            return NFCCardManagerUtil.getJsonResultString(
                    2, "银联拒绝交易");
        } else {
            return NFCCardManagerUtil.getJsonResultString(
                    2, "ERR_APDUPARAMESP1P2");
        }
    }

    private String queryHostBalance(String szP1, String szP2, String szData) {

        // The first step reads fixed positions: characters 0-12 are the amount, 12-18 the date and
        // 18-24 the time. Shorter data is refused before substring could throw.
        if (szP1.equals("00") && szP2.equals("00")) {

            // 不够直接返回错误
            if (szData.length() < 24) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_PARAMESVALUE");
            }

            String szAmount = szData.substring(0, 12);
            String szDate = szData.substring(12, 18);
            String szTime = szData.substring(18, 24);

            String szParames = "3&9F0206" + szAmount + "9A03" + szDate
                    + "9F2103" + szTime; // 商户信息先按照终端信息字节来传

            try {
                szParames += ("9F4E14" + transMerNameTo9F4E(JWBaseUtil
                        .byte2hex(MERCHANT_NAME.getBytes("GBK"))));
            } catch (Exception e) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "查询主账户余额组包异常："
                                + e.toString());
            }

            // 获取83
            m_mapTrade = m_CardManager.getMapForOnlineStartTrade(szParames);
            if (NFCCardDef.ERR_STRARRAY.contains(m_mapTrade.get("ResultCode"))) {
                return NFCCardManagerUtil.getJsonResultString(
                        2,
                        m_mapTrade.get("ResultCode"));
            }

            // 将83部分和商户信息数据打包到apdu数据
            String szPackageData = pack_PackOnlineTradePackage(m_mapTrade,
                    ONLINE_TYPE_REQUEST_TRADE);
            if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, szPackageData);
            }

            return NFCCardManagerUtil
                    .getJsonResultString(7,
                            getTerApduRespon(szPackageData, "9000"));

        } else if (szP1.equals("00") && szP2.equals("01")) {
            // The PIN hand-off matches the other trade commands: prompt with code 3 if no PIN is
            // held yet, otherwise return the card data and PIN block.
            m_nStep = MINIPAY_WAIT_PIN;
            if (!m_isHasPin) {
                return NFCCardManagerUtil.getJsonResultString(
                        3, "请输入PIN");
            } else {
                // 拼装卡号、磁道和PIN数据并返回卡片
                String szPackageData = packOnlineTradeNot55FieldData(m_mapTrade);
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2, szPackageData);
                }
                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(szPackageData, "9000"));
            }
        } else if (szP1.equals("01") && szP2.equals("00")) {
            m_isHasPin = false;
            if (szData.length() < 2) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_PARAMESVALUE");
            }
            String szAcq = szData.substring(0, 2);

            // 首字节为00表示银联接受交易
            if (szAcq.equals("00")) {
                // The reply layout here is 2 characters of acceptance, 12 of amount, the host TLV,
                // an 8-character type marker and 18 trailing characters; 40 is the size with an
                // empty TLV. Example: 60 characters give the TLV at 14-34, the marker at 34-42 and
                // the appended twelve at 48-60.
                if (szData.length() < 14 + 8 + 18) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2, "ERR_PARAMESVALUE");
                }
                // getACQ scans from character 14 to the end, including the marker and trailing
                // characters. The first 8A it reaches decides acceptance.
                String szTagData9F27 = getACQ(szData.substring(14));
                if (!"00".equals(szTagData9F27))
                    return NFCCardManagerUtil
                            .getJsonResultString(
                                    2,
                                    "发卡行拒绝交易授权码" + szTagData9F27);

                // 解析72 ，暂时为只一个72
                m_szPrimaryAmount = szData.substring(2, 12 + 2); // 十二位金额
                // Marker FF010101 puts D before the amount. FF010102 puts C before it and appends
                // the final twelve characters. Any other marker leaves the bare amount.
                String types = szData.substring(szData.length() - 8 - 18,
                        szData.length() - 8 - 18 +8);
                if (types.equals("FF010101"))
                {
                    m_szPrimaryAmount = 'D' + m_szPrimaryAmount;
                }
                else if (types.equals("FF010102"))
                {
                    m_szPrimaryAmount = 'C' + m_szPrimaryAmount;
                    m_szPrimaryAmount += szData.substring(szData.length() - 12,
                            szData.length());
                }
                
                // Only the middle TLV, without the amount, marker or trailing characters, goes to
                // the card manager for parsing.
                String szresponse = szData.substring(14, szData.length() - 8
                        - 18);

                m_mapTrade = m_CardManager.getMapForHostTradeResponse(szresponse);
                if (NFCCardDef.ERR_STRARRAY.contains(m_mapTrade
                        .get("ResultCode"))) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            m_mapTrade.get("ResultCode"));
                }

                // 将主机响应数据打包到apdu数据
                String szPackageData = pack_PackOnlineTradePackage(m_mapTrade,
                        ONLINE_TYPE_SUCCESS_TRADE);
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            "卡片拒绝联机，主机响应代码："
                                    + new String(JWBaseUtil.hex2byte(m_mapTrade
                                            .get("8A"))));
                }

                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(szPackageData, "9000"));
            }
            return NFCCardManagerUtil.getJsonResultString(
                    2, "银联拒绝交易");
        } else {
            return NFCCardManagerUtil.getJsonResultString(
                    2, "ERR_APDUPARAMESP1P2");
        }
    }

    private String queryECCBalance() {

    	// Reads getCardOffLineInfoSimple(1), the same value debitForLoad uses as the balance, and
    	// answers it to the card as twelve decimal digits plus 9000, with no server step. Example:
    	// '1234' becomes '000000001234'. The value must parse as an int, because Integer.valueOf
    	// throws on anything else.
    	String szBalance = m_CardManager.getCardOffLineInfoSimple(1);
        if (NFCCardDef.ERR_STRARRAY.contains(szBalance)) {
            return NFCCardManagerUtil.getJsonResultString(
                    2, szBalance);
        }
        // 余额格式化为12位
        String szResult = String.format("%012d", Integer.valueOf(szBalance));

        return NFCCardManagerUtil.getJsonResultString(7,
                getTerApduRespon(szResult, "9000"));
    }

    private String debitForLoad(String szP1, String szP2, String szData) {

        if (szP1.equals("00") && szP2.equals("00")) {

            // 不够直接返回错误
            if (szData.length() < 42) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_PARAMESVALUE");
            }

            // A load request always carries this fixed merchant id, whatever startTrade stored
            // earlier.
            m_szMerId = "0000000000000000000000000000000000000000";

            // The load amount comes from m_szAmount set by startTrade. Data characters 0..12 and
            // 24..30 are not read.
            String szAmount = m_szAmount;
            String szDate = szData.substring(12, 18);
            String szTime = szData.substring(18, 24);
            // Two card reads feed the range check: 9 is used as the limit and 1 as the balance.
            // The minimum load comes from data characters 30-42, which is why 42 characters are
            // required.
            String szLimit = m_CardManager.getCardOffLineInfoSimple(9);
            String szBalance = m_CardManager.getCardOffLineInfoSimple(1);
            String szLoadMin = szData.substring(30, 12 + 30);
            if (NFCCardDef.ERR_STRARRAY.contains(szLimit)
                    || NFCCardDef.ERR_STRARRAY.contains(szBalance)) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "获取卡片脱机金额或余额失败");
            }

            // All four values are parsed as int, so a non-digit or oversized value throws out of
            // this method. Example for the check below: limit 100000, balance 30000, minimum 1000.
            // A load of 50000 passes; 80000 fails, and the message shows the range 1000 to 70000
            // through stringMoneyTrans.
            int nLoad = Integer.valueOf(m_szAmount);
            int nLimit = Integer.valueOf(szLimit);
            int nBalance = Integer.valueOf(szBalance);
            int nLoadMin = Integer.valueOf(szLoadMin);
            // 圈存金额不得小于最小圈存金额，且不得超过上限减去余额
            if (nLoad >= nLoadMin && (nLimit - nBalance) >= nLoad) {
                String szParames = "1" + "&9F0206" + szAmount + "9A03" + szDate
                        + "9F2103" + szTime;
                try {
                    szParames += ("9F4E14" + transMerNameTo9F4E(JWBaseUtil
                            .byte2hex(MERCHANT_NAME.getBytes("GBK"))));
                } catch (Exception e) {
                    e.printStackTrace();
                    return NFCCardManagerUtil.getJsonResultString(
                            2, "圈存异常："
                                    + e.toString());
                }

                m_mapTrade = m_CardManager.getMapForOnlineStartTrade(szParames);
                if (NFCCardDef.ERR_STRARRAY.contains(m_mapTrade.get("ResultCode"))) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            m_mapTrade.get("ResultCode"));
                }

                // As in the other first steps, a 9F27 other than 80 yields an error string here
                // instead of a package.
                String szPackageData = pack_PackOnlineTradePackage(m_mapTrade,
                        ONLINE_TYPE_REQUEST_TRADE);
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2, szPackageData);
                }

                // 报文前加上12位金额
                szPackageData = m_szAmount + szPackageData;

                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(szPackageData, "9000"));

            } else {
                    return NFCCardManagerUtil.getJsonResultString(
                            2, "圈存金额应在："
                                    + JWBaseUtil.stringMoneyTrans(szLoadMin, 10) + "~"
                                    + JWBaseUtil.stringMoneyTrans(String.valueOf(nLimit-nBalance), 10));
                    	
            }

        } else if (szP1.equals("00") && szP2.equals("01")) {
            // The PIN step is identical to debitForPurchase: the state is set before the flag is
            // checked so a late setPin can still answer.
            m_nStep = MINIPAY_WAIT_PIN;
            if (!m_isHasPin) {
                return NFCCardManagerUtil.getJsonResultString(
                        3, "请输入PIN");
            } else {
                String szPackageData = packOnlineTradeNot55FieldData(m_mapTrade);
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2, szPackageData);
                }
                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(szPackageData, "9000"));
            }
        } else if (szP1.equals("01") && szP2.equals("00")) {
            // The reply step is identical to debitForPurchase: the PIN flag is cleared, then
            // acceptance byte 00, an 8A of '00', a parsed reply map and a successful pack are
            // required in turn.
            m_isHasPin = false;
            if (szData.length() < 2) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_PARAMESVALUE");
            }
            String szAcq = szData.substring(0, 2);

            // 首字节为00表示银联接受交易
            if (szAcq.equals("00")) {

                String szTagData9F27 = getACQ(szData.substring(2));
                if (!"00".equals(szTagData9F27)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2, "发卡行拒绝交易授权码"
                                    + szTagData9F27);
                }

                m_mapTrade = m_CardManager
                        .getMapForHostTradeResponse(szData.substring(2));
                if (NFCCardDef.ERR_STRARRAY.contains(m_mapTrade
                        .get("ResultCode"))) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            m_mapTrade.get("ResultCode"));
                }

                // 将主机响应数据打包到apdu数据
                String szPackageData = pack_PackOnlineTradePackage(m_mapTrade,
                        ONLINE_TYPE_SUCCESS_TRADE);
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            "卡片拒绝联机，主机响应代码："
                                    + new String(JWBaseUtil.hex2byte(m_mapTrade
                                            .get("8A"))));
                }

                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(szPackageData, "9000"));
            }
            return NFCCardManagerUtil.getJsonResultString(
                    2, "银联拒绝交易");
        } else {
            return NFCCardManagerUtil.getJsonResultString(
                    2, "ERR_APDUPARAMESP1P2");
        }
    }

    private String debitForPurchase(String szP1, String szP2, String szData) {

        // Purchase is the plainest form of the three-step flow. 00/00 starts the card's online
        // transaction and returns its package, 00/01 returns card and PIN data, and 01/00 applies
        // the server reply.
        if (szP1.equals("00") && szP2.equals("00")) {

            // 不够直接返回错误
            if (szData.length() < 24) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_PARAMESVALUE");
            }

            String szAmount = szData.substring(0, 12);
            String szDate = szData.substring(12, 18);
            String szTime = szData.substring(18, 24);

            String szParames = "2&9F0206" + szAmount + "9A03" + szDate
                    + "9F2103" + szTime; // 商户信息先按照终端信息字节来传
            

            // 9F4E is added only when a type 01 startTrade has set m_szMerName, which then stays
            // set for later trades. Encoding errors are only printed, and the request continues
            // without 9F4E.
            if (m_szMerName != null) {
                try {

                    szParames += ("9F4E14" + transMerNameTo9F4E(JWBaseUtil
                            .byte2hex(m_szMerName.getBytes("GBK"))));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // 获取83
            m_mapTrade = m_CardManager.getMapForOnlineStartTrade(szParames);
            if (NFCCardDef.ERR_STRARRAY.contains(m_mapTrade.get("ResultCode"))) {
                return NFCCardManagerUtil.getJsonResultString(
                        2,
                        m_mapTrade.get("ResultCode"));
            }

            // 将83部分和商户信息数据打包到apdu数据
            String szPackageData = pack_PackOnlineTradePackage(m_mapTrade,
                    ONLINE_TYPE_REQUEST_TRADE);
            if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, szPackageData);
            }

            return NFCCardManagerUtil
                    .getJsonResultString(7,
                            getTerApduRespon(szPackageData, "9000"));

        } else if (szP1.equals("00") && szP2.equals("01")) {
            // m_nStep is set before the check, so a setPin after the code 3 prompt builds the
            // package; an earlier setPin makes this step answer directly.
            m_nStep = MINIPAY_WAIT_PIN;
            if (!m_isHasPin) {
                return NFCCardManagerUtil.getJsonResultString(
                        3, "请输入PIN");
            } else {
                // 拼装卡号、磁道和PIN数据并返回卡片
                String szPackageData = packOnlineTradeNot55FieldData(m_mapTrade);
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2, szPackageData);
                }
                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(szPackageData, "9000"));
            }
        } else if (szP1.equals("01") && szP2.equals("00")) {
            // Clearing the PIN flag first means a failed reply still resets it for the next trade.
            m_isHasPin = false;
            if (szData.length() < 2) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_PARAMESVALUE");
            }
            String szAcq = szData.substring(0, 2);

            // 首字节为00表示银联接受交易
            if (szAcq.equals("00")) {
                String szTagData9F27 = getACQ(szData.substring(2));
                if (!"00".equals(szTagData9F27)) {
                    return NFCCardManagerUtil
                            .getJsonResultString(
                                    2,
                                    "发卡行拒绝交易授权码" + szTagData9F27);
                }
                m_mapTrade = m_CardManager
                        .getMapForHostTradeResponse(szData.substring(2));
                if (NFCCardDef.ERR_STRARRAY.contains(m_mapTrade
                        .get("ResultCode"))) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            m_mapTrade.get("ResultCode"));
                }

                // 将主机响应数据打包到apdu数据
                String szPackageData = pack_PackOnlineTradePackage(m_mapTrade,
                        ONLINE_TYPE_SUCCESS_TRADE);
                if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                    return NFCCardManagerUtil.getJsonResultString(
                            2,
                            "卡片拒绝联机，主机响应代码："
                                    + new String(JWBaseUtil.hex2byte(m_mapTrade
                                            .get("8A"))));
                }

                return NFCCardManagerUtil
                        .getJsonResultString(
                                7,
                                getTerApduRespon(szPackageData, "9000"));
            }
            return NFCCardManagerUtil.getJsonResultString(
                    2, "银联拒绝交易");
        } else {
            return NFCCardManagerUtil.getJsonResultString(
                    2, "ERR_APDUPARAMESP1P2");
        }
    }

    /**
     * 输入的PIN块
     * 
     * @param szPinData
     * @return
     */
    public String setPin(String szPinData) {

        // The block is stored first so both branches below use the new value.
        m_szPinBlock = szPinData;

        // 卡片已在等待PIN时，直接组包返回
        if (m_nStep == MINIPAY_WAIT_PIN) {
            // The card already asked for the PIN at the 00/01 step, so the card data and PIN go
            // back now with code 7. m_nStep keeps its WAIT_PIN value.
            String szPackageData = packOnlineTradeNot55FieldData(m_mapTrade);
            if (NFCCardDef.ERR_STRARRAY.contains(szPackageData)) {
                return NFCCardManagerUtil.getJsonResultString(
                        2, szPackageData);
            }
            return NFCCardManagerUtil
                    .getJsonResultString(7,
                            getTerApduRespon(szPackageData, "9000"));
        } else {
            // The PIN came before the 00/01 step. The flag lets that step return the package
            // without prompting.
            m_isHasPin = true;
        }

        // When the PIN is only stored, the caller gets code 2 with STR_OK as its text.
        return NFCCardManagerUtil.getJsonResultString(
                2, "STR_OK");
    }

    // -------------------内部函数------------------------
    private String packOnlineTradeNot55FieldData(
            HashMap<String, String> datasMap) {

        // Builds the PIN-step TLV from the map saved at 00/00: 5A, 5F34, 57 and 99, then the
        // constant m_szFF04. Each length byte is half the value's hex length. 5A and 57 are read
        // without a null check, while 5F34 has a fallback.
        StringBuilder szbBuilder = new StringBuilder();
        szbBuilder.append("5A");
        szbBuilder.append(String.format("%02X", datasMap.get("5A").length() / 2));

        // The expected-card check runs after the 5A tag and length are written but before the
        // value. On a mismatch it returns a message string in place of package data.
        if (mAppointPan != null && !mAppointPan.equals(datasMap.get("5A"))) {
            return "交易卡号与指定卡号不符";
        }

        szbBuilder.append(datasMap.get("5A"));
        szbBuilder.append("5F34");
        String tag5F34 = datasMap.get("5F34");

        // A missing 5F34 is written as length 1 with value 00.
        if (tag5F34 == null) {
            szbBuilder.append("01");
            szbBuilder.append("00");
        } else {
            szbBuilder.append(String.format("%02X", datasMap.get("5F34")
                    .length() / 2));
            szbBuilder.append(datasMap.get("5F34"));
        }

        szbBuilder.append("57");
        szbBuilder.append(String.format("%02X", datasMap.get("57").length() / 2));
        szbBuilder.append(datasMap.get("57"));

        szbBuilder.append("99");
        // The PIN block length takes one byte up to 128 bytes, and the 82 form with two length
        // bytes from 129 to 32768. Example: a 16-hex-character block gives '9908' then the block;
        // a 300-byte block gives '9982012C' then the block.
        if (m_szPinBlock.length() / 2 <= 128) // 00
        {
            szbBuilder.append(String.format("%02X", m_szPinBlock.length() / 2));
        } else if (m_szPinBlock.length() / 2 > 128
                && m_szPinBlock.length() / 2 <= 32768) // 82
        {
            szbBuilder.append(String.format("82%04X", m_szPinBlock.length() / 2));
        }

        szbBuilder.append(m_szPinBlock);

        szbBuilder.append(m_szFF04); // 指定VPN公钥加密算法索引
        return szbBuilder.toString();

    }

    private String pack_PackOnlineTradePackage(
            HashMap<String, String> datasMap, int nOnlineTradeType) {

        // The package is a status byte followed by TLV hex. Most tags carry a fixed length in the
        // literal, so each map value must already be exactly that size, for example 95 five bytes
        // and 9F37 four. A missing map value is appended by StringBuilder as the text 'null'.
        StringBuilder szbOnlineTradePackage = new StringBuilder();

        // Request packages require 9F27 = 80 and start with 02. Any other 9F27 returns an error
        // string, which callers detect through ERR_STRARRAY.
        if (nOnlineTradeType == ONLINE_TYPE_REQUEST_TRADE) {
            if (!datasMap.get("9F27").equals("80")) {
                return "ERR_GENERATEACREFUSECONNECTHOST";
            }
            szbOnlineTradePackage.append("02"); // 第一次先按照联机处理
        } else if (nOnlineTradeType == ONLINE_TYPE_SUCCESS_TRADE) {
            // After a server reply, a 9F27 of 40 gives 00 when DF31 is absent or equals the one
            // value compared here, and 01 otherwise. Any other 9F27 also gives 01.
            if (datasMap.get("9F27").equals("40")) {
                if (datasMap.get("DF31") != null) {
                    if (datasMap.get("DF31").equals("2000000000"))
                    {
                        szbOnlineTradePackage.append("00");
                    }
                    else
                    {
                        szbOnlineTradePackage.append("01");
                    }
                }
                else
                {
                    szbOnlineTradePackage.append("00");
                }
                
            }
            else
            {
                szbOnlineTradePackage.append("01");
            }
            
        } else if (nOnlineTradeType == ONLINE_TYPE_REFUSED_TRADE) {
            // The refused type always leads with 01 and takes no field from the map for that byte.
            szbOnlineTradePackage.append("01");
        } else {
            // An unknown type returns an error string before any tag is written.
            return "ERR_PARAMESVALUE";
        }

        // 补充TAG95，USN9F37
        szbOnlineTradePackage.append("9505");// tag
        szbOnlineTradePackage.append(datasMap.get("95"));

        szbOnlineTradePackage.append("9F3704"); // USN
        szbOnlineTradePackage.append(datasMap.get("9F37"));

        szbOnlineTradePackage.append("8202"); // AIP
        szbOnlineTradePackage.append(datasMap.get("82"));

        szbOnlineTradePackage.append("9F3602"); // ATC
        szbOnlineTradePackage.append(datasMap.get("9F36"));

        szbOnlineTradePackage.append("9F2701"); // CID
        szbOnlineTradePackage.append(datasMap.get("9F27"));

        szbOnlineTradePackage.append("9F2608"); // ARQC
        szbOnlineTradePackage.append(datasMap.get("9F26"));

        szbOnlineTradePackage.append("9F10");// IAD
        // 9F10 and 84 vary in size, so their length bytes are computed as half the hex length
        // rather than written as literals.
        szbOnlineTradePackage.append(String.format("%02X", datasMap.get("9F10")
                .length() / 2));
        szbOnlineTradePackage.append(datasMap.get("9F10"));

        szbOnlineTradePackage.append("84");
        szbOnlineTradePackage.append(String.format("%02X", datasMap.get("84")
                .length() / 2));
        szbOnlineTradePackage.append(datasMap.get("84"));
        szbOnlineTradePackage.append("9F0902");
        szbOnlineTradePackage.append(m_sz9F09); // 应用版本号
        szbOnlineTradePackage.append("9C01");
        szbOnlineTradePackage.append(datasMap.get("9C"));
        szbOnlineTradePackage.append("5F2A02"); // 请求交易货币代码
        szbOnlineTradePackage.append(datasMap.get("5F2A"));
        szbOnlineTradePackage.append("9A03"); // 交易日期
        szbOnlineTradePackage.append(datasMap.get("9A"));
        szbOnlineTradePackage.append("9F0206");
        szbOnlineTradePackage.append(datasMap.get("9F02")); // 交易数据（交易金额）
        szbOnlineTradePackage.append("9F1A02");
        szbOnlineTradePackage.append(datasMap.get("9F1A"));
        szbOnlineTradePackage.append("9F0306");
        szbOnlineTradePackage.append(datasMap.get("9F03")); // 交易数据（其他金额）
        szbOnlineTradePackage.append("9F3303");
        szbOnlineTradePackage.append(datasMap.get("9F33"));
        szbOnlineTradePackage.append("9F3403");
        szbOnlineTradePackage.append(m_sz9F34);
        szbOnlineTradePackage.append("9F4104"); // POS交易流水
        // 9F41 is sent as the same four-byte value in every package.
        szbOnlineTradePackage.append("00000001");
        szbOnlineTradePackage.append("9F3501");
        szbOnlineTradePackage.append(m_sz9F35); // 终端类型
        szbOnlineTradePackage.append("9F1E08");
        szbOnlineTradePackage.append(m_sz9F1E); // IFD序列号

        // 补充DF31
        if (nOnlineTradeType == ONLINE_TYPE_SUCCESS_TRADE) {
            // DF31 goes only into the success package, and only when the reply contained it, with
            // a fixed length of 5 bytes.
            if (datasMap.get("DF31") != null) {
                szbOnlineTradePackage.append("DF3105");
                szbOnlineTradePackage.append(datasMap.get("DF31"));
            }
        }

        return szbOnlineTradePackage.toString();
    }

    private String exchangeStatus(String szP1, String szP2) {

        // 状态字为90加P1
        String szSW = "90" + szP1;

        // Answers with no data and a status word made of 90 followed by P1. Example: P1 03 gives
        // '9003'.
        return NFCCardManagerUtil.getJsonResultString(7,
                getTerApduRespon(null, szSW));
    }

    private String readTerminalInfo(String szP1, String szP2) {

        // P1 00 with P2 00 clears the PIN flag and answers a fixed one-byte 5F. P2 01 answers the
        // terminal info TLV. Every other P1/P2 pair is an error.
        if (szP1.equals("00")) {
            if (szP2.equals("00")) {
                m_isHasPin = false;
                return NFCCardManagerUtil.getJsonResultString(
                        7,
                        getTerApduRespon("5F", "9000"));
            } else if (szP2.equals("01")) {
            	// Tags 01 to 09 hold the terminal fields, the card PAN and the two certificate
            	// serials. Text values pass through StringToAsciiString, with the source string's
            	// character count as the length. 08 and 09 are already hex, so their length is
            	// half the hex length. startTrade builds the same list.
            	StringBuilder szBuilder = new StringBuilder();
                szBuilder.append("01");
                szBuilder.append(String.format("%02X", m_szTerminalData.length()));
                szBuilder.append(JWBaseUtil.StringToAsciiString( m_szTerminalData));

                szBuilder.append("02");
                szBuilder.append(String.format("%02X", m_szTerminalVersion.length()));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalVersion));

                szBuilder.append("03");
                szBuilder.append(String.format("%02X", m_szPubkeyVersion.length()));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szPubkeyVersion));

                szBuilder.append("04");
                // Tag 04 is the only value read from the card. Connection, environment and init
                // failures return code 4; other card errors return code 2.
                String szPan = m_CardManager.getCardOffLineInfoSimple(2); // PAN
                if (NFCCardDef.ERR_STRARRAY.contains(szPan)) {
                    if (szPan.equals("ERR_NFCCONNECT") || szPan.equals("ERR_NFCENVIRONMENT") || 
                            szPan.equals("ERR_NFCINIT")) {
                                
                                return NFCCardManagerUtil.getJsonResultString(
                                        4, szPan);
                            }
                    return NFCCardManagerUtil.getJsonResultString(
                            2, szPan);
                }
                
                szBuilder.append(String.format("%02X", szPan.length()));
                szBuilder.append(JWBaseUtil.StringToAsciiString(szPan));

                szBuilder.append("05");
                szBuilder.append(String.format("%02X", m_szCorrectionFlag.length()));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szCorrectionFlag));

                szBuilder.append("06");
                szBuilder.append(String.format("%02X", m_szTerminalModel.length()));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalModel));

                szBuilder.append("07");
                // Tag 07 is the first eight characters of the terminal id, so substring needs an
                // id of at least eight characters.
                szBuilder.append(String.format("%02X", m_szTerminalData.substring(0, 8).length()));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalData
                        .substring(0, 8)));

                szBuilder.append("08");
                szBuilder.append(String.format("%02X", m_szPinCertSerialIdHex.length() / 2));
                szBuilder.append(m_szPinCertSerialIdHex);

                szBuilder.append("09");
                szBuilder.append(String.format("%02X", m_szCACertSerialIdHex.length() / 2));
                szBuilder.append(m_szCACertSerialIdHex);

                // The whole TLV is upper-cased before 9000 is appended.
                return NFCCardManagerUtil.getJsonResultString(
                        7,
                        getTerApduRespon(szBuilder.toString().toUpperCase(), "9000"));
            } else {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_APDUPARAMESP1P2");
            }
        } else {
            return NFCCardManagerUtil.getJsonResultString(
                    2, "ERR_APDUPARAMESP1P2");
        }
    }

    private String getTerApduRespon(String ApduData, String szSW) {

        // Null data yields the status word alone, which exchangeStatus relies on.
        if (ApduData != null) {
            return ApduData + szSW;
        }

        return szSW;
    }

    private HashMap<String, String> getMiniPayTlv(String data) {

        // Parses BER-TLV hex into a flat map of hex tag to hex value. Constructed tags, marked by
        // bit 0x20 of the first byte, are parsed recursively and their leaves merged. Nesting is
        // therefore lost, and a tag that appears twice keeps its last value. Example:
        // '70055A03123456' yields only a 5A entry holding 123456.
        HashMap<String, String> dicDatas = new HashMap<String, String>();

        byte[] TLVData = JWBaseUtil.hex2byte(data);

        // 遍历TLV报文
        while (TLVData.length > 0) {
            byte[] bTag = null;

            // tag标签
            int nOffset = 0;
            bTag = JWBaseUtil.SubBytes(TLVData, nOffset, nOffset + 1);
            nOffset += 1;
            boolean bRecursion = JWBaseUtil
                    .convertIntToBoolean((JWBaseUtil.Bytes2Int(bTag) & 0x20));
            // A first byte of FF counts as primitive even though its 0x20 bit is set. This keeps
            // tags such as FF05 and FF06 as single entries that transfer can read.
            if (bTag[0] == -1) {
                bRecursion = false;
            }
            // When the low five bits are all set, one more tag byte follows, as in 9F02. Only
            // two-byte tags are handled, because no third tag byte is checked.
            if ((JWBaseUtil.Bytes2Int(bTag) & 0x1F) == 0x1F) {
                // 双字节tag
                nOffset += 1;
            }

            // Parsing stops when no byte is left for the length. The map then holds whatever was
            // read before.
            if (nOffset >= TLVData.length) {
                break;
            }

            bTag = JWBaseUtil.SubBytes(TLVData, 0, nOffset);

            // 获取长度
            int nLen = 0;
            nLen = JWBaseUtil.Bytes2Int(JWBaseUtil.SubBytes(TLVData, nOffset,
                    nOffset + 1));
            nOffset += 1;
            // Above 0x80, the low bits give the count of following length bytes, so 81 20 means 32
            // bytes and 82 01 00 means 256. 80 itself is taken as a plain length of 128.
            if (nLen > 0x80) {
                int nLenLen = nLen - 0x80;
                if (nLenLen > TLVData.length - nOffset) {
                    break;
                }
                byte[] lendata = JWBaseUtil.SubBytes(TLVData, nOffset, nOffset
                        + nLenLen);
                nLen = JWBaseUtil.Bytes2Int(lendata);
                nOffset += nLenLen;
            }
            // 获取值域
            if (nLen < 0 || nLen > TLVData.length - nOffset) {
                // A length that runs past the remaining data ends parsing instead of throwing from
                // SubBytes.
                break;
            }
            byte[] bValue = JWBaseUtil.SubBytes(TLVData, nOffset, nOffset + nLen);

            // 结束
            nOffset += nLen;

            // 递归执行tlv逻辑，找到具体叶子节点
            if (bRecursion) {
                HashMap<String, String> returnData = getMiniPayTlv(JWBaseUtil
                        .byte2hex(bValue));

                dicDatas.putAll(returnData);
            } else {

                String strDicKey = JWBaseUtil.toHexString(bTag, 0, bTag.length);
                String strDicVal = JWBaseUtil.toHexString(bValue, 0,
                        bValue.length);
                dicDatas.put(strDicKey, strDicVal);
            }

            // 获取下一次循环数据
            TLVData = JWBaseUtil.SubBytes(TLVData, nOffset, TLVData.length);
        }

        return dicDatas;
    }

    private String getACQ(String szResponse) {

        // 获取有效数据
        byte[] DGIValue = JWBaseUtil.hex2byte(szResponse);

        // Walks the same TLV form as getMiniPayTlv but looks only for 8A and returns its bytes as
        // text. It returns from the first constructed tag with whatever that subtree gives, so
        // later tags at the same level are never checked. Null means no 8A was reached.
        while (DGIValue.length > 0) {
            byte[] bTag = null;

            // tag标签
            int nOffset = 0;
            bTag = JWBaseUtil.SubBytes(DGIValue, nOffset, nOffset + 1);
            nOffset += 1;
            boolean bRecursion = JWBaseUtil
                    .convertIntToBoolean((JWBaseUtil.Bytes2Int(bTag) & 0x20));
            if (bTag[0] == -1) {
                bRecursion = false;
            }
            if ((JWBaseUtil.Bytes2Int(bTag) & 0x1F) == 0x1F) {
                // 双字节tag
                nOffset += 1;
            }

            if (nOffset >= DGIValue.length) {
                break;
            }

            bTag = JWBaseUtil.SubBytes(DGIValue, 0, nOffset);

            // 获取长度
            int nLen = 0;
            nLen = JWBaseUtil.Bytes2Int(JWBaseUtil.SubBytes(DGIValue, nOffset,
                    nOffset + 1));
            nOffset += 1;
            if (nLen > 0x80) {
                int nLenLen = nLen - 0x80;
                if (nLenLen > DGIValue.length - nOffset) {
                    break;
                }
                byte[] lendata = JWBaseUtil.SubBytes(DGIValue, nOffset, nOffset
                        + nLenLen);
                nLen = JWBaseUtil.Bytes2Int(lendata);
                nOffset += nLenLen;
            }
            // 获取值域
            if (nLen < 0 || nLen > DGIValue.length - nOffset) {
                break;
            }
            byte[] bValue = JWBaseUtil.SubBytes(DGIValue, nOffset, nOffset + nLen);

            // 结束
            nOffset += nLen;

            // 递归执行tlv逻辑，找到具体叶子节点
            if (bRecursion) {
                return getACQ(JWBaseUtil.byte2hex(bValue));
            } else {

                String strDicKey = JWBaseUtil.toHexString(bTag, 0, bTag.length);
                String strDicVal = JWBaseUtil.toHexString(bValue, 0,
                        bValue.length);

                if (strDicKey.equals("8A")) {
                    // The 8A bytes are decoded with the platform charset, and callers compare the
                    // text with '00'.
                    return new String(JWBaseUtil.hex2byte(strDicVal));
                }
            }

            // 获取下一次循环数据
            DGIValue = JWBaseUtil.SubBytes(DGIValue, nOffset, DGIValue.length);
        }

        return null;
    }

    private String transMerNameTo9F4E(String szMerName) {

        String szResultName = null;
        // Fits hex text to exactly 40 characters: longer input is cut and shorter input is padded
        // with '0'. Example: a 12-byte name, 24 hex characters, gets 16 zeros appended.
        if (szMerName.length() > 40) {
            szResultName = szMerName.substring(0, 40);
        } else if (szMerName.length() < 40) {
            StringBuilder sbAppend = new StringBuilder();
            szResultName = szMerName;

            for (int nI = 0; nI < 40 - szMerName.length(); nI++) {
                sbAppend.append("0");
            }

            szResultName += sbAppend.toString();
        } else {
            szResultName = szMerName;
        }

        return szResultName;
    }

    /**
     * 得到主机参数
     * 
     * @param szParame
     * @return
     */
    public String getHostInfo(String szParame) {
       
        // Only MINIPAY_TERID and MINIPAY_USERID are recognized; any other key, or a field never
        // assigned, yields null.
        if (szParame.equals("MINIPAY_TERID")) {
            return m_szTerminalData;
        } else if (szParame.equals("MINIPAY_USERID")) {
            return m_szUserId;
        }

        return null;
    }

    /**
     * 转账确认
     */
    public String UserConfirm()
    {
        // Returns the package stored by the transfer 00/00 step with code 7. Before any transfer
        // first step, mLastResponse is still null.
        return NFCCardManagerUtil.getJsonResultString(7, mLastResponse);
    }

    protected String startTrade(String szParames) {

        try {
            // Any missing JSON key, bad number or other exception below is caught at the end, and
            // the call returns ERR_PARAMESVALUE with code 2.
            JSONObject jsonParames = new JSONObject(szParames);
            String szTransType = jsonParames.getString("trade_type");

            if (jsonParames.has("expectPan")) {
                mAppointPan = jsonParames.getString("expectPan");
                // expectPan is padded to a whole number of bytes so it can match the card's 5A
                // value. For example, '1234567' becomes '1234567F'.
                if (mAppointPan.length() % 2 != 0) {
                    mAppointPan += 'F';
                }
            }

            // Resetting the step means a setPin that arrives before the next PIN step is stored
            // rather than answered.
            m_nStep = MINIPAY_STARTTRADE;
        	StringBuilder szBuilder = new StringBuilder();
            if (szTransType.equals("02")) {
                // 进入自由消费
                String order_Amount = jsonParames.getString("trade_amount");
                String curDate = JWBaseUtil.getCurDate();
                String curTime = JWBaseUtil.getCurTime();
                
                m_nTradeType = 102;
                // The request is hex text: ASCII 'CMD', a raw two-byte command code, then ASCII
                // key=value pairs. Each trade type below picks the code and the keys.
                szBuilder.append(JWBaseUtil.StringToAsciiString("CMD"));
                szBuilder.append("0300");
                szBuilder.append(JWBaseUtil.StringToAsciiString("userId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szUserId));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&terminalId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalData));

                szBuilder.append(JWBaseUtil.StringToAsciiString("&orderNumber="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(order_Amount));

                // The amount is stored as twelve digits for the later 9F02 field; for example,
                // '12345' becomes '000000012345'. A value outside int range throws, and the catch
                // turns it into ERR_PARAMESVALUE.
                m_szAmount = String.format("%012d",  Integer.valueOf(order_Amount));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&orderTime="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(curDate + curTime));
            } else if (szTransType.equals("03")) {
                // 进入空卡余额查询
                m_nTradeType = 103;
                szBuilder.append(JWBaseUtil.StringToAsciiString("CMD"));
                szBuilder.append("0400");

                m_szAmount = "000000000000";

                szBuilder.append(JWBaseUtil.StringToAsciiString("userId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szUserId));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&terminalId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalData));

            } else if (szTransType.equals("01")) {

                // 进入统一支付
                String szmerId = jsonParames.getString("merId");
                String order_Amount = jsonParames.getString("trade_amount");
                String order_Time = jsonParames.getString("trade_time");
                String orderNumber = jsonParames.getString("orderNumber");
                String transNumber = jsonParames.getString("transNumber");
                String out_merchant_name = jsonParames
                .getString("out_merchant_name");

                m_nTradeType = 101;
                szBuilder.append(JWBaseUtil.StringToAsciiString("CMD"));
                szBuilder.append("0500");

                String acqCode = "";
                szBuilder.append(JWBaseUtil.StringToAsciiString("acqCode="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(acqCode));

                szBuilder.append(JWBaseUtil.StringToAsciiString("&merId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(szmerId));
                
                // The merchant id is converted with StringToAsciiString and fitted to 40
                // characters, cut or zero-padded, for m_szMerId. The key=value pair above keeps
                // the id as given.
                szmerId = JWBaseUtil.StringToAsciiString(szmerId);
                if (szmerId.length() > 40) {
                    m_szMerId = szmerId.substring(0, 40);
                } else if (szmerId.length() < 40) {
                    StringBuilder sbAppend = new StringBuilder();
                    int nLen = 40 - szmerId.length();
                    while (nLen-- > 0) {
                        sbAppend.append("0");
                    }
                    m_szMerId = szmerId + sbAppend.toString();
                } else {
                    m_szMerId = szmerId;
                }

                // The purchase step reads this to build 9F4E, and only a type 01 trade sets it.
                m_szMerName = out_merchant_name;

                szBuilder.append(JWBaseUtil.StringToAsciiString("&orderAmount="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(order_Amount));

                szBuilder.append(JWBaseUtil.StringToAsciiString("&orderNumber="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(orderNumber));

                szBuilder.append(JWBaseUtil.StringToAsciiString("&orderTime="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(order_Time));

                szBuilder.append(JWBaseUtil.StringToAsciiString("&transNumber="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(transNumber));

                szBuilder.append(JWBaseUtil.StringToAsciiString("&userId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szUserId));
                
                // 是否需要营销
                if (jsonParames.has("ranNo")) {
                    // When ranNo is present, disId and disAmount must be present too; a missing
                    // one throws, and the whole call returns ERR_PARAMESVALUE.
                    String ranNo = jsonParames.getString("ranNo");
                    szBuilder.append(JWBaseUtil.StringToAsciiString("&rcode="));
                    szBuilder.append(JWBaseUtil.StringToAsciiString(ranNo));
                    
                    String disId = jsonParames.getString("disId");
                    String disAmount = jsonParames.getString("disAmount");
                    
                    szBuilder.append(JWBaseUtil.StringToAsciiString("&discountId="));
                    szBuilder.append(JWBaseUtil.StringToAsciiString(disId));
                    
                    szBuilder.append(JWBaseUtil.StringToAsciiString("&discountAmount="));
                    szBuilder.append(JWBaseUtil.StringToAsciiString(disAmount));
                }             

            } else if (szTransType.equals("04")) {
                // 进入转账
                String transInAmount = jsonParames.getString("trade_amount");
                String transInCard = jsonParames.getString("transferInCardNo");
                
                m_nTradeType = 104;
                szBuilder.append(JWBaseUtil.StringToAsciiString("CMD"));
                szBuilder.append("0900");
                szBuilder.append(JWBaseUtil.StringToAsciiString("userId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szUserId));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&terminalId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalData));

                szBuilder.append(JWBaseUtil
                        .StringToAsciiString("&transferInCardNo="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(transInCard));

                // The transfer amount is stored as twelve digits and can be replaced later by a
                // 9F02 value in the transfer data.
                m_szAmount = String.format("%012d", Integer.valueOf(transInAmount));
                
            } else if (szTransType.equals("05")) {
                // 进入亿通卡验证处理
                m_nTradeType = 111;
                // Types 05 and 06 share command code 1000 and differ only in the opType value and
                // the extra charge pairs.
                szBuilder.append(JWBaseUtil.StringToAsciiString("CMD"));
                szBuilder.append("1000");

                szBuilder.append(JWBaseUtil.StringToAsciiString("userId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szUserId));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&terminalId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalData));

                szBuilder.append(JWBaseUtil.StringToAsciiString("&cardType="));
                szBuilder.append(JWBaseUtil.StringToAsciiString("ytetc"));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&opType="));
                szBuilder.append(JWBaseUtil.StringToAsciiString("validate"));
                
              } 
            else if (szTransType.equals("06")){
                // 进入亿通卡圈存处理
                String order_Amount = jsonParames.getString("trade_amount");
                String ytNo = jsonParames.getString("ytNo");
                m_nTradeType = 112;
                
                szBuilder.append(JWBaseUtil.StringToAsciiString("CMD"));
                szBuilder.append("1000");

                szBuilder.append(JWBaseUtil.StringToAsciiString("userId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szUserId));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&terminalId="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalData));

                szBuilder.append(JWBaseUtil.StringToAsciiString("&cardType="));
                szBuilder.append(JWBaseUtil.StringToAsciiString("ytetc"));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&opType="));
                szBuilder.append(JWBaseUtil.StringToAsciiString("charge"));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&chargeAt="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(order_Amount));
                szBuilder.append(JWBaseUtil.StringToAsciiString("&ytCardNo="));
                szBuilder.append(JWBaseUtil.StringToAsciiString(ytNo));
                
                
            } else {
                return NFCCardManagerUtil.getJsonResultString(
                        2, "ERR_PARAMESVALUE");
            }

            // Every trade type ends with the same fixed pairs and a tinfo value.
            szBuilder.append(JWBaseUtil.StringToAsciiString("&rich=true"));
            szBuilder.append(JWBaseUtil.StringToAsciiString("&mpaychnl=1604"));
            szBuilder.append(JWBaseUtil.StringToAsciiString("&tinfo="));

            // 终端信息TLV
            StringBuilder szbBuilder = new StringBuilder();
                // tinfo repeats the terminal TLV from readTerminalInfo, except that tag 04 uses a
                // fixed sixteen-character PAN instead of a card read.
                szbBuilder.append("01");
                szbBuilder
                        .append(String.format("%02X", m_szTerminalData.length()));
                szbBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalData));

                szbBuilder.append("02");
                szbBuilder.append(String.format("%02X",
                        m_szTerminalVersion.length()));
                szbBuilder
                        .append(JWBaseUtil.StringToAsciiString(m_szTerminalVersion));

                szbBuilder.append("03");
                szbBuilder
                        .append(String.format("%02X", m_szPubkeyVersion.length()));
                szbBuilder
                        .append(JWBaseUtil.StringToAsciiString(m_szPubkeyVersion));

                szbBuilder.append("04");
                String szPan = "0000000000000000";
                szbBuilder.append(String.format("%02X", szPan.length()));
                szbBuilder.append(JWBaseUtil.StringToAsciiString(szPan));

                szbBuilder.append("05");
                szbBuilder.append(String.format("%02X",
                        m_szCorrectionFlag.length()));
                szbBuilder
                        .append(JWBaseUtil.StringToAsciiString(m_szCorrectionFlag));

                szbBuilder.append("06");
                szbBuilder
                        .append(String.format("%02X", m_szTerminalModel.length()));
                szbBuilder
                        .append(JWBaseUtil.StringToAsciiString(m_szTerminalModel));

                szbBuilder.append("07");
                szbBuilder.append(String.format("%02X", m_szTerminalData
                        .substring(0, 8).length()));
                szbBuilder.append(JWBaseUtil.StringToAsciiString(m_szTerminalData
                        .substring(0, 8)));

                szbBuilder.append("08");
                szbBuilder.append(String.format("%02X",
                        m_szPinCertSerialIdHex.length() / 2));
                szbBuilder.append(m_szPinCertSerialIdHex);

                szbBuilder.append("09");
                szbBuilder.append(String.format("%02X",
                        m_szCACertSerialIdHex.length() / 2));
                szbBuilder.append(m_szCACertSerialIdHex);

            // 进行base64
            byte[] base64tinfo = Base64.encode(JWBaseUtil.hex2byte(szbBuilder
                    .toString()));
            String szdata = new String(base64tinfo);
            szBuilder.append(JWBaseUtil.byte2hex(URLEncoder.encode(szdata,
                    "utf-8").getBytes()));

            // Code 6 carries the upper-cased request. Every part is already hex, so upper-casing
            // changes only the letter digits.
            return NFCCardManagerUtil.getJsonResultString(
                    6, szBuilder.toString()
                            .toUpperCase());
        } catch (Exception e) {
            return NFCCardManagerUtil.getJsonResultString(
                    2, "ERR_PARAMESVALUE");
        }
    }
}
