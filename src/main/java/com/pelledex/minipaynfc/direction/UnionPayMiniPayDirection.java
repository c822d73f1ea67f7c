/*
 * Sets the inherited UnionPayMiniPay terminal fields for one of three hosts. startTrade and
 * tradeProcess are handed to the parent unchanged.
 */
package com.pelledex.minipaynfc.direction;

import com.pelledex.util.nfccardmanager.NFCCardManager;

/**
 * 终端：按连接的主机设置终端参数
 */
public class UnionPayMiniPayDirection extends UnionPayMiniPay {

    public UnionPayMiniPayDirection(NFCCardManager cardManager) {
        super(cardManager);
    }

    /**
     * 主机1、2、3：终端号、用户标识按主机区分，其余相同
     */
    public void setHost(int nHost) {
        // A host outside 1 to 3 changes nothing, so the fields set for an earlier host stay in
        // force.
        if (nHost < 1 || nHost > 3) {
            return;
        }
        // Host 2 gives MPNFC002 and mpuser02; the six fields below are the same for every host.
        m_szTerminalData = "MPNFC00" + nHost;
        m_szUserId = "mpuser0" + nHost;
        m_szTerminalVersion = "1.0.0";
        m_szPubkeyVersion = "01";
        m_szTerminalModel = "MPNFC-A1";
        m_szCorrectionFlag = "0";
        m_szPinCertSerialIdHex = "0001";
        m_szCACertSerialIdHex = "0002";
    }

    @Override
    public String startTrade(String szParames) {
        return super.startTrade(szParames);
    }

    @Override
    public String tradeProcess(String szIndata) {
        return super.tradeProcess(szIndata);
    }
}
