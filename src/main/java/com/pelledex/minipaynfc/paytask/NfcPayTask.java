/*
 * Runs NFC card payments for an Activity: a background thread opens an encrypted channel to a
 * payment host, while UploadInfoThread shuttles data between the card manager, the channel and the
 * card. tradeTaskNoPin starts both threads. checkRes turns each card-manager JSON reply into the
 * next step, pausing for PIN, card or confirmation until a callback (getSecuredKey, nfcOn,
 * userConfirm) wakes it. processTxn wraps outgoing data by outCode, sends it, decodes the host's
 * command list and relays each command to the card. Progress and results reach the caller as JSON
 * strings on mHandler. A separate HTTP path needs minipayPayInit to succeed before
 * getMinipayOrder, because the order request uses the key and identifier it stores.
 */
package com.pelledex.minipaynfc.paytask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.com.icardpay.core.msg.MetaCommand;
import cn.com.icardpay.core.msg.MinipayMessage;

import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.pelledex.util.nfccardmanager.AlgorithmSupport;
import com.pelledex.util.nfccardmanager.NFCCardDef;
import com.pelledex.util.nfccardmanager.NFCCardManager;
import com.pelledex.util.nfccardmanager.NFCCardManagerUtil;
import com.braratro.securitykeyboard.SecurityKeyboard;
import com.tsg.sec.channel.CTSGSecChannelFactory;
import com.tsg.sec.channel.CTSGSecChannelImpl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcPayTask {

    /**
     * Log tag for the timing lines written by ConnectHostThread and processTxn.
     */
    public static final String TIMECHECK = "timecheck";
    public static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Current Activity, replaced on each nfcPayTaskInit; used for dialogs, system services, assets
     * and runOnUiThread.
     */
    Activity m_contextContext;
    /**
     * Process-wide single instance handed out by getInstance.
     */
    private static NfcPayTask mNfcPayTask = null;
    /**
     * Receives every status message; each one has what = Integer.MIN_VALUE and a JSON string from
     * outPackJsonData as obj. Only nfcPayTaskInit sets it, so that call must come before any trade
     * or HTTP call.
     */
    private Handler mHandler;
    /**
     * Card-side engine; tradeTaskNoPin and getMinipayOrder each replace it with a new
     * NFCCardManager(1).
     */
    NFCCardManager nfcCardManager;
    /**
     * Raw response body of the key-exchange request, kept for logging.
     */
    private String mSrcRet;

    /**
     * Channel endpoint chosen per host type; the port string is parsed with Integer.parseInt when
     * connecting.
     */
    private String m_szVPNIP, m_szVPNPORT;
    /**
     * Host type 1, 2 or 3 from nfcPayTaskInit; it picks the keyboard mode, the certificate asset
     * and the hostname check.
     */
    private int m_nHostType;

    /**
     * Read by ConnectHostThread to decide whether to repost the trade tip once the channel is up;
     * tradeTaskNoPin clears it.
     */
    private boolean m_isTradeOn;
    /**
     * Progress text for the current trade type, chosen in startTrade.
     */
    private String m_szTipsInfo;
    /**
     * Internal trade code (101, 102, 103, 104, 111 or 112) mapped from the request's trade_type;
     * it picks the tip and the success report.
     */
    private int m_nTradeType;

    /***********************************************************/
    public CTSGSecChannelFactory cTSGSecChannelFactory = null;
    /**
     * Created on the NfcInit thread, so it is null until that thread runs; ConnectHostThread waits
     * on mIsNfcInit before using it.
     */
    public CTSGSecChannelImpl cTSGSecChannelImpl = null;

    /**
     * Set by NfcInit after nfcInit(0); ConnectHostThread polls it every 100 ms.
     */
    private boolean mIsNfcInit;
    InputMethodManager inputManager;
    /***********************************************************/
    private boolean m_isHostConnect;


    /********* Minipay UrlInit**********/
    private byte[] mSecKey, mHostkey;
    /**
     * Session key for outCodes 6 and 7. processTxn creates it for outCode 6 and reuses it for
     * outCode 7 and for decrypting those replies.
     */
    byte[] mVPNSessionKey;

    /**
     * mChannelTime is the milliseconds spent connecting; mPauseTime adds up the milliseconds spent
     * waiting for the user and is reset by nfcPayTaskInit.
     */
    long mChannelTime, mPauseTime;

    /**
     * Base of both REST URLs. Host types 1 and 3 set it, and host 2 leaves it as it was.
     */
    private String ROOT_URL;
    private String GET_ORDER_URL;
    private String FETCH_KEY;

    /**
     * Client built by getHttpClient and shared by the key exchange and the order request.
     */
    protected HttpClient mHttpClient;
    protected Object mPurchaseStep;

    /**
     * Identifier returned by the key exchange and sent as a header on the order request.
     */
    private String mHostUniIdentifier;

    /****************************************************/

    private UploadInfoThread mUploadInfoThread;

    /****************************************************/

    private SecurityKeyboard securityKeyboard;

    /**
     * Window manager that hosts the security keyboard view.
     */
    WindowManager windowmanager = null;
    private View keyboardView = null;
    /**
     * Start of the trade clock, set once the channel connects, so trade time excludes connect
     * time.
     */
    Date mTradeBeginDate;
    Date mTradeEndDate;
    Date mTradePauseDate;

    ProgressDialog m_pProgressDialog;
    /**
     * PIN value handed back by getSecuredKey and passed to setPin in checkRes.
     */
    private String m_szSecurePin;

    /**
     * Card number read from the card and used to set up the keyboard; values in
     * NFCCardDef.ERR_STRARRAY are error results.
     */
    private String m_szPan;

    /**
     * Public-key modulus (hex) and exponent given to AlgorithmSupport.encryptPubKey for outCodes 1
     * and 6.
     */
    protected String mVPNKeyMod, mVPNKeyExp;

    /**
     * Value placed in TLV tag 01 of the outCode 6 channel packet.
     */
    byte[] CERTSN = new byte[]{0x00, (byte) 0xcd, (byte) 0x91, 0x5c, 0x4f, 0x35, 0x6a, 0x21, 0x02};

    /**
     * Starts NfcInit at once, so channel setup runs while the caller prepares its UI;
     * nfcPayTaskInit recomputes the URLs later.
     */
    private NfcPayTask(Activity context) {
        GET_ORDER_URL = ROOT_URL + "message/getOrderUpointMessage";
        FETCH_KEY = ROOT_URL + "security/keyGen";
        m_contextContext = context;
        NfcInit nfcInit = new NfcInit();
        nfcInit.start();
    }

    /**
     * Lazily creates the instance. Later calls return the same object even with a different
     * Activity, so rebinding the Activity is left to nfcPayTaskInit.
     */
    public static NfcPayTask getInstance(Activity context) {
        if (mNfcPayTask == null) {
            mNfcPayTask = new NfcPayTask(context);
        }
        return mNfcPayTask;
    }

    /**
     * Configures the endpoint, public key, URLs, handler and keyboard for host 1, 2 or 3. Any
     * other value shows a dialog whose button finishes the Activity, then returns without setting
     * mHandler or the keyboard.
     */
    public void nfcPayTaskInit(Activity context, Handler handler, int host) {
        mPauseTime = 0;
        m_contextContext = context;
        if (host == 1) {
            m_szVPNIP = "172.17.237.138";
            m_szVPNPORT = "443";
            ROOT_URL = "https://203.0.113.10/portal/rest/";
            m_nHostType = host;
            mVPNKeyMod = "CB71DA11B72BD4F16BDC5BD407A8C1A9B13CA70FB51A33C9B35EF4A9A3349003BB706DB437429C8EBC1AE0C2FCE06226A921C36E7D631069179AD81A5E75E8493475B3A84A72D8FF56711DAFFF48F94AE7C2D64EC5333554AC265AD38E720B458558D5A1D9441084667465E512291FD693995088BBC67C217726DD31D0C2FA7B044CA3B7D0F83FB3F43FCE75F04D18ADCA6E381ABD092E75210F2B0CDC163514F79677DCB2C7081A8F18683EA849A00236E4126BCDAA5E6315FF850D3706CCF8A153B125F0DB9D3D652A42DAFBEB14ADAF29B331AE4215C2F2E0B78F900926C9ED6FBBB7041D539630B269AD2FD778383A664980A556A859E9D2E18A546F1869";
            mVPNKeyExp = "65537";
        } else if (host == 2) {
            m_szVPNIP = "172.17.248.244";
            m_szVPNPORT = "443";
            m_nHostType = host;
            mVPNKeyMod = "CB71DA11B72BD4F16BDC5BD407A8C1A9B13CA70FB51A33C9B35EF4A9A3349003BB706DB437429C8EBC1AE0C2FCE06226A921C36E7D631069179AD81A5E75E8493475B3A84A72D8FF56711DAFFF48F94AE7C2D64EC5333554AC265AD38E720B458558D5A1D9441084667465E512291FD693995088BBC67C217726DD31D0C2FA7B044CA3B7D0F83FB3F43FCE75F04D18ADCA6E381ABD092E75210F2B0CDC163514F79677DCB2C7081A8F18683EA849A00236E4126BCDAA5E6315FF850D3706CCF8A153B125F0DB9D3D652A42DAFBEB14ADAF29B331AE4215C2F2E0B78F900926C9ED6FBBB7041D539630B269AD2FD778383A664980A556A859E9D2E18A546F1869";
            mVPNKeyExp = "65537";
            // Host 2 shows its channel address in a toast.
            Toast.makeText(m_contextContext, m_szVPNIP, Toast.LENGTH_SHORT).show();
        } else if (host == 3) {
            m_szVPNIP = "vpn.payhost.example";
            m_szVPNPORT = "443";
            m_nHostType = host;
            // Host 3 lets the system property nfcpay.vpn.keymod replace the default modulus.
            mVPNKeyMod = System.getProperty("nfcpay.vpn.keymod", "CB71DA11B72BD4F16BDC5BD407A8C1A9B13CA70FB51A33C9B35EF4A9A3349003BB706DB437429C8EBC1AE0C2FCE06226A921C36E7D631069179AD81A5E75E8493475B3A84A72D8FF56711DAFFF48F94AE7C2D64EC5333554AC265AD38E720B458558D5A1D9441084667465E512291FD693995088BBC67C217726DD31D0C2FA7B044CA3B7D0F83FB3F43FCE75F04D18ADCA6E381ABD092E75210F2B0CDC163514F79677DCB2C7081A8F18683EA849A00236E4126BCDAA5E6315FF850D3706CCF8A153B125F0DB9D3D652A42DAFBEB14ADAF29B331AE4215C2F2E0B78F900926C9ED6FBBB7041D539630B269AD2FD778383A664980A556A859E9D2E18A546F1869");
            mVPNKeyExp = "65537";
            ROOT_URL = "https://portal.payhost.example/portal/rest/";
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_contextContext) {

            };
            Dialog inputNotOk = builder.setTitle("")
                    .setMessage("请指定正确的连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            m_contextContext.finish();

                        }
                    }).create();

            inputNotOk.show();

            return;
        }
        // Rebuilt here because ROOT_URL may have changed with the host type.
        GET_ORDER_URL = ROOT_URL + "message/getOrderUpointMessage";
        FETCH_KEY = ROOT_URL + "security/keyGen";
        mHandler = handler;

        // Both services are needed by showSecurityKeyboard, to hide the soft keyboard and to add
        // the overlay.
        inputManager = (InputMethodManager) m_contextContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        windowmanager = (WindowManager) m_contextContext.getSystemService(Context.WINDOW_SERVICE);
        if (m_nHostType == 2) {
            // The keyboard mode matches the host type; every accepted host value reaches one of
            // these branches.
            securityKeyboard = new SecurityKeyboard(windowmanager, m_contextContext, 2);
        } else if (m_nHostType == 3) {
            securityKeyboard = new SecurityKeyboard(windowmanager, m_contextContext, 3);
        } else if (m_nHostType == 1) {
            securityKeyboard = new SecurityKeyboard(windowmanager, m_contextContext, 1);
        }

    }

    private class NfcInit extends Thread {

        public void run() {
            // Obtains the shared channel instance from the application context, so it does not
            // hold the Activity.
            cTSGSecChannelFactory = new CTSGSecChannelFactory();
            cTSGSecChannelImpl = CTSGSecChannelFactory.getCTSGSecChannelIntance(m_contextContext.getApplicationContext());
            cTSGSecChannelImpl.nfcInit(0);
            mIsNfcInit = true;
        }
    }


    /****callback method****/
    public String getSecuredKey(String securedKey) {
        // Keyboard callback with the entered PIN. It stores the PIN and wakes UploadInfoThread
        // from waitPin, then returns its argument unchanged. It expects a trade thread to exist.
        m_szSecurePin = securedKey;
        mUploadInfoThread.suspend = false;
        mUploadInfoThread.threadContinue();
        return securedKey;
    }


    /**
     * Hides any soft keyboard, reads the card number with getCardOffLineInfoSimple(2) and, if that
     * is an error string, posts failure 36866/-2 and stops. Otherwise it builds the keyboard view
     * and adds it on the UI thread, since window changes must run there. It needs nfcCardManager
     * from tradeTaskNoPin.
     */
    public void showSecurityKeyboard() {
        if (m_contextContext.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(m_contextContext.getCurrentFocus().getWindowToken(), 0);
        }
        m_szPan = nfcCardManager.getCardOffLineInfoSimple(2);
        if (NFCCardDef.ERR_STRARRAY.contains(m_szPan)) {
            mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -2, m_szPan, null)).sendToTarget();
            return;
        }
        keyboardView = securityKeyboard.setup(m_szPan);
        m_contextContext.runOnUiThread(new Runnable() {

            public void run() {
                // Full-screen panel anchored at the bottom; FLAG_NOT_FOCUSABLE keeps key focus
                // away from the overlay window.
                WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
                layoutparams.gravity = Gravity.BOTTOM;
                windowmanager.addView(keyboardView, layoutparams);
            }
        });

    }


    /**
     * Card-present callback that wakes a thread blocked in waitCard. Any exception from
     * threadContinue is caught and printed here.
     */
    public void nfcOn() {
        try {
            if (mUploadInfoThread != null)
                mUploadInfoThread.threadContinue();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation callback that wakes a thread blocked in waitConFirm.
     */
    public void userConfirm() {
        if (mUploadInfoThread != null)
            mUploadInfoThread.threadContinue();
    }


    /**
     * Resets the trade flags, creates a fresh card manager and starts the channel connect in
     * parallel before parsing the request. trade_type "01" to "04" map to 101 to 104, "05" to 111
     * and "06" to 112. For example, {"trade_type":"02"} gives 102 and the loading tip. An unknown
     * type posts 36866/-2 and returns false; a parse error or missing key posts "参数错误" and returns
     * false. The connect thread is already running in both cases.
     */
    public boolean tradeTaskNoPin(String szParames) {
        m_isHostConnect = false;
        m_isTradeOn = false;
        m_nTradeType = 0;
        nfcCardManager = new NFCCardManager(1);
        ConnectHostThread connectHostThread = new ConnectHostThread();
        connectHostThread.start();
        try {
            JSONObject jsonParame = new JSONObject(szParames);
            // Adds rich=true to the request before the card manager sees it.
            jsonParame.put("rich", "true");

            String tradeType = jsonParame.getString("trade_type");
            if (tradeType.equals("02")) {
                m_nTradeType = 102;
            } else if (tradeType.equals("03")) {
                m_nTradeType = 103;
            } else if (tradeType.equals("01")) {
                m_nTradeType = 101;
            } else if (tradeType.equals("04")) {
                m_nTradeType = 104;
            } else if (tradeType.equals("05")) {
                m_nTradeType = 111;
            } else if (tradeType.equals("06")) {
                m_nTradeType = 112;
            } else {
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -2, "不支持的交易类型", null)).sendToTarget();
                return false;
            }
            // The card manager gets the host type with the request, and its JSON reply seeds the
            // trade loop.
            String upInfo = nfcCardManager.startTrade(jsonParame.toString(), m_nHostType);
            return startTrade(upInfo);
        } catch (Exception e) {
            mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -2, "参数错误", null)).sendToTarget();

            e.printStackTrace();

        }
        return false;

    }


    /**
     * Replaces any running trade thread with one that only reports outData. With outCode 2 it
     * disconnects the channel and posts 36866/-2. Interrupting the old thread wakes it from any
     * wait, so checkRes returns false there.
     */
    public boolean uploadInfo(int outCode, String outData) {
        if (mUploadInfoThread != null) {
            mUploadInfoThread.interrupt();
            mUploadInfoThread = null;
        }
        if (mUploadInfoThread == null) {
            mUploadInfoThread = new UploadInfoThread(outCode, outData);
        }
        mUploadInfoThread.start();

        return true;
    }

    /**
     * Picks the tip for the trade type. While the channel is not yet connected, the first progress
     * message says the secure channel is being set up instead. It then replaces the trade thread
     * and always returns true.
     */
    private boolean startTrade(String szData) {

        if (m_nTradeType == 102) {
            m_szTipsInfo = "正在圈存，请耐心等待";
        } else if (m_nTradeType == 101) {
            m_szTipsInfo = "正在消费，请耐心等待";
        } else if (m_nTradeType == 103) {
            m_szTipsInfo = "正在查询，请耐心等待";
        } else if (m_nTradeType == 104) {
            m_szTipsInfo = "正在转账，请耐心等待";
        } else if (m_nTradeType == 111) {
            m_szTipsInfo = "正在验证，请耐心等待";
        } else if (m_nTradeType == 112) {
            m_szTipsInfo = "正在充值，请耐心等待";
        }

        if (!m_isHostConnect) {
            mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 3, "正在建立安全通道", null)).sendToTarget();
        } else {
            mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 3, m_szTipsInfo, null)).sendToTarget();
        }

        // Interrupting the old thread makes its pending wait end, and its isInterrupted check then
        // stops it before it touches the shared card manager.
        if (mUploadInfoThread != null) {
            mUploadInfoThread.interrupt();
            mUploadInfoThread = null;
        }

        if (mUploadInfoThread == null) {
            mUploadInfoThread = new UploadInfoThread(szData);
        }

        mUploadInfoThread.start();

        return true;
    }


    /**
     * Trade worker. The (outCode, outData) constructor only reports a final result; the (data)
     * constructor runs processTxn on a card-manager JSON reply. Its wait methods and
     * threadContinue synchronize on this thread object, so a callback's notifyAll reaches the
     * waiting step.
     */
    public class UploadInfoThread extends Thread {
        int m_nOutCode;
        String m_szOutData;
        String m_jsonString;
        String strDownInfo = null;
        public boolean suspend;
        String nfcManagerResult;


        public UploadInfoThread(int outCode, String outData) {
            m_nOutCode = outCode;
            m_szOutData = outData;
            suspend = false;
        }

        public UploadInfoThread(String data) {
            m_jsonString = data;
        }

        /**
         * Adds the time since the last wait began to mPauseTime and wakes the waiter. For example,
         * a pause started at 1000 ms and resumed at 4500 ms adds 3500. notifyAll only wakes a
         * thread already waiting; an earlier call is not remembered.
         */
        public synchronized void threadContinue() {
            mPauseTime += (System.currentTimeMillis() - mTradePauseDate.getTime());
            notifyAll();
        }

        /**
         * Records the pause start and blocks until threadContinue. An interrupt restores the
         * interrupt flag, so the caller's isInterrupted check sees it and stops.
         */
        public synchronized void waitConFirm() {
            try {
                mTradePauseDate = new Date(System.currentTimeMillis());
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Same as waitConFirm, used for the PIN step.
         */
        public synchronized void waitPin() {
            try {
                mTradePauseDate = new Date(System.currentTimeMillis());
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Same as waitConFirm, used while waiting for a card.
         */
        public synchronized void waitCard() {
            try {
                mTradePauseDate = new Date(System.currentTimeMillis());
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void run() {
            // Prepares a Looper for this thread. On the trade path, Looper.loop then blocks, so
            // the thread stays alive after processTxn returns.
            Looper.prepare();
            if (m_nOutCode == 2) {
                DisconnectHostThread disconnectHostThread = new DisconnectHostThread();
                disconnectHostThread.start();
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -2, m_szOutData, null)).sendToTarget();
            } else {
                processTxn(m_jsonString);
                Looper.loop();
            }

        }


        /**
         * Parses {"outJson":{"outCode":n,"outData":s}} into m_nOutCode and m_szOutData. Code 2
         * ends the trade and returns false. Codes 3, 4 and 8 pause for the user, call the card
         * manager again and keep its new code and data. Code 7 handles card-change statuses. Code
         * 5 and any other code return true, leaving processTxn to act on the code. It returns
         * false after an interrupt or any exception.
         */
        boolean checkRes(String result) {

            try {
                Log.i("checkRes", result);
                JSONObject resultJson = new JSONObject(result);
                JSONObject outJson = resultJson.getJSONObject("outJson");

                m_nOutCode = outJson.getInt("outCode");
                m_szOutData = outJson.getString("outData");

                /*****************trade finished********************/
                if (m_nOutCode == 2) {

                    DisconnectHostThread disconnectHostThread = new DisconnectHostThread();
                    disconnectHostThread.start();
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -2, m_szOutData, null)).sendToTarget();
                    return false;

                }

                /*****************pin enter ********************/
                else if (m_nOutCode == 3) {

                    // detailedCode 4 tells the UI to show the PIN keyboard; the thread waits until
                    // getSecuredKey wakes it.
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 4, "", null)).sendToTarget();
                    waitPin();
                    if (isInterrupted()) return false;
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 1, "正在联机处理，请不要移动卡片", null)).sendToTarget();
                    nfcManagerResult = nfcCardManager.setPin(m_szSecurePin);
                    resultJson = new JSONObject(nfcManagerResult);
                    resultJson = resultJson.getJSONObject("outJson");
                    m_nOutCode = resultJson.getInt("outCode");
                    m_szOutData = resultJson.getString("outData");
                }

				/*****************pin enter ********************/


				/*****************card swipe********************/
                else if (m_nOutCode == 4) {
                    // After a card is presented, the last host command in strDownInfo is resent to
                    // the card.
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 2, "请刷您的IC卡", null)).sendToTarget();
                    waitCard();
                    if (isInterrupted()) return false;
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 1, "正在联机处理，请不要移动卡片", null)).sendToTarget();
                    nfcManagerResult = nfcCardManager.tradeProcess(strDownInfo);
                    resultJson = new JSONObject(nfcManagerResult);
                    resultJson = resultJson.getJSONObject("outJson");
                    m_nOutCode = resultJson.getInt("outCode");
                    m_szOutData = resultJson.getString("outData");

                }

				/*****************card swipe********************/

                else if (m_nOutCode == 5) {
                    return true;
                }

				/*****************user confirm******************/
                else if (m_nOutCode == 8) {
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 5, m_szOutData, null)).sendToTarget();
                    waitConFirm();
                    if (isInterrupted()) return false;
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 1, "正在联机处理，请不要移动卡片", null)).sendToTarget();
                    nfcManagerResult = nfcCardManager.getUserConFirm();
                    resultJson = new JSONObject(nfcManagerResult);
                    resultJson = resultJson.getJSONObject("outJson");
                    m_nOutCode = resultJson.getInt("outCode");
                    m_szOutData = resultJson.getString("outData");
                }
				/*****************user confirm*******************/

				/*****************card exception*****************/
                else if (m_nOutCode == 7) {
                    Log.i("checkRes", m_szOutData);
                    // outData "9005" and "9004" ask for a different card type, wait for it, then
                    // replay the last command. "9006" reports success without waiting and still
                    // replays. Any other outData leaves code 7 for processTxn to send on.
                    if (m_szOutData.equals("9005")) {
                        Log.i("checkRes", strDownInfo);
                        Log.i("checkRes", "换银行卡");
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36869, 2, "请刷您的银行卡", null)).sendToTarget();
                        waitCard();
                        if (isInterrupted()) return false;
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 1, "正在联机处理，请不要移动卡片", null)).sendToTarget();
                        nfcManagerResult = nfcCardManager.tradeProcess(strDownInfo);
                        resultJson = new JSONObject(nfcManagerResult);
                        resultJson = resultJson.getJSONObject("outJson");
                        m_nOutCode = resultJson.getInt("outCode");
                        m_szOutData = resultJson.getString("outData");
                    } else if (m_szOutData.equals("9004")) {
                        Log.i("checkRes", strDownInfo);
                        Log.i("checkRes", "换行业卡");
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36869, 2, "请刷您的粤通卡", null)).sendToTarget();
                        waitCard();
                        if (isInterrupted()) return false;
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 1, "正在联机处理，请不要移动卡片", null)).sendToTarget();
                        nfcManagerResult = nfcCardManager.tradeProcess(strDownInfo);
                        resultJson = new JSONObject(nfcManagerResult);
                        resultJson = resultJson.getJSONObject("outJson");
                        m_nOutCode = resultJson.getInt("outCode");
                        m_szOutData = resultJson.getString("outData");
                    } else if (m_szOutData.equals("9006")) {

                        Log.i("checkRes", strDownInfo);
                        Log.i("checkRes", "充值成功");
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(2, 2, "粤通卡充值成功", null)).sendToTarget();

                        nfcManagerResult = nfcCardManager.tradeProcess(strDownInfo);
                        resultJson = new JSONObject(nfcManagerResult);
                        resultJson = resultJson.getJSONObject("outJson");
                        m_nOutCode = resultJson.getInt("outCode");
                        m_szOutData = resultJson.getString("outData");
                    }

                }
				/*****************card exception*****************/
                else {
                    return true;
                }


            } catch (Exception e) {
                // Any parse or card-manager failure reports 36866/-6 and drops the channel.
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -6, "交易异常，请重试", null)).sendToTarget();

                DisconnectHostThread disconnectHostThread = new DisconnectHostThread();
                disconnectHostThread.start();
                return false;
            }
            return true;
        }


        /**
         * Outer loop: checkRes the data, then wrap it by outCode. Code 0 is sent as raw hex with
         * secTag 1; code 1 is public-key encrypted with secTag 0; codes 6 and 7 are
         * session-encrypted TLVs with secTag 2. Any other code posts "响应异常" and returns. It waits
         * for the channel, sends, decodes the host's MinipayMessage and relays its commands to the
         * card in the inner loop. An unfinished end status feeds the encoded result back into the
         * outer loop as a code-7 reply.
         */
        void processTxn(String szData) {

            String txnData = szData;
            byte[] bytInfo = null;
            int secTag;
            String tip;
            try {
                while (checkRes(txnData)) {
                    if (m_nOutCode == 0) {
                        bytInfo = JWBaseUtil.hex2byte(m_szOutData);
                        secTag = 1;
                    } else if (m_nOutCode == 1) {
                        secTag = 0;
                        bytInfo = JWBaseUtil.hex2byte(AlgorithmSupport.encryptPubKey(m_szOutData, mVPNKeyMod, mVPNKeyExp));
                    } else if (m_nOutCode == 6) {
                        secTag = 2;
                        //生成sessionkey
                        String sessionKey = IntegrateUtils.getRandomString(32);
                        mVPNSessionKey = JWBaseUtil.hex2byte(sessionKey);

                        //封装TLV
                        //tag=01
                        byte[] tag = new byte[1];
                        tag[0] = 0x01;
                        // The packet is TLV 01 (CERTSN), TLV 02 (session key under the public key)
                        // and TLV 03 (outData under the session key). For example, the 9-byte
                        // CERTSN becomes a 12-byte TLV.
                        byte[] tlv01 = packVpnTlv(tag, CERTSN);
                        //tag=02
                        tag[0] = 0x02;
                        String secKey = AlgorithmSupport.encryptPubKey(sessionKey, mVPNKeyMod, mVPNKeyExp);
                        byte[] tlv02 = packVpnTlv(tag, JWBaseUtil.hex2byte(secKey));
                        //tag=03
                        tag[0] = 0x03;
                        bytInfo = JWBaseUtil.hex2byte(m_szOutData);
                        byte[] tlv03 = packVpnTlv(tag, AlgorithmSupport.encDES3(bytInfo, mVPNSessionKey));

                        // The three TLVs are joined back to back in tag order 01, 02, 03.
                        bytInfo = new byte[tlv01.length + tlv02.length + tlv03.length];
                        System.arraycopy(tlv01, 0, bytInfo, 0, tlv01.length);
                        System.arraycopy(tlv02, 0, bytInfo, tlv01.length, tlv02.length);
                        System.arraycopy(tlv03, 0, bytInfo, tlv01.length + tlv02.length, tlv03.length);
                        Log.i("desvpn", JWBaseUtil.byte2hex(bytInfo));

                    } else if (m_nOutCode == 7) {
                        secTag = 2;
                        // A new byte array is zero-filled, so this TLV carries tag 00. It reuses
                        // the session key from the earlier code-6 exchange, so code 7 must follow
                        // code 6.
                        byte[] tag = new byte[1];
                        bytInfo = JWBaseUtil.hex2byte(m_szOutData);
                        byte[] tlv03 = packVpnTlv(tag, AlgorithmSupport.encDES3(bytInfo, mVPNSessionKey));

                        bytInfo = new byte[tlv03.length];
                        System.arraycopy(tlv03, 0, bytInfo, 0, tlv03.length);
                    } else {
                        //其余返回均为错误返回
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -2, "响应异常", null)).sendToTarget();
                        return;

                    }

                    // Polls every 20 ms until ConnectHostThread reports a connected channel.
                    while (!m_isHostConnect) {
                        Thread.sleep(20);
                    }

                    bytInfo = cTSGSecChannelImpl.nfcSendData(secTag, bytInfo, bytInfo.length);

                    // Only the session-encrypted modes get session-encrypted replies, so only they
                    // are decrypted.
                    if (m_nOutCode == 6 || m_nOutCode == 7) {
                        bytInfo = AlgorithmSupport.decDES3(bytInfo, mVPNSessionKey);
                    }

                    Log.i("downInfo", JWBaseUtil.byte2hex(bytInfo));
                    Log.i("downInfo", new String(bytInfo, "utf-8"));

                    MinipayMessage minipayMsg = new MinipayMessage(1);
                    minipayMsg.decode(bytInfo);
                    MetaCommand metaCommand = new MetaCommand();
                    byte[] resp = null;
                    // The first getNextCommand call gets no response and status 9000; after that,
                    // resp and status carry the card's last answer.
                    byte[] status = new byte[]{(byte) 0x90, 0x00};

                    while (true) {
                        metaCommand = minipayMsg.getNextCommand(resp, status);

                        byte[] conclusionByte = minipayMsg.getConclusion();
                        String conclusion = new String(conclusionByte, "utf-8");
                        tip = new String(metaCommand.getTip(), "utf-8");

                        Log.i("conclusion", conclusion);
                        Log.i("tip", tip);

                        // End status 2 is success and 3 is failure. Any other finished status is
                        // sent back to the host for another round.
                        if (metaCommand.isFinished()) {
                            if (minipayMsg.getEndStatus() == 2) {
                                String response = new String(minipayMsg.getConclusion(), "utf-8");
                                mTradeEndDate = new Date(System.currentTimeMillis());
                                // Trade time excludes user pauses. For example, begin 0, end 9000
                                // and pause 3000 give 6000 ms; the total adds pause and channel
                                // time back.
                                long tradeTime = mTradeEndDate.getTime() - mTradeBeginDate.getTime() - mPauseTime;
                                Log.i(TIMECHECK, "交易时间:" + String.valueOf((tradeTime)));
                                Log.i(TIMECHECK, "界面交互时间:" + String.valueOf(mPauseTime));
                                Log.i(TIMECHECK, "交易总时间:" + String.valueOf((tradeTime + mPauseTime + mChannelTime)));
                                succeed(response);
                                return;
                            } else if (minipayMsg.getEndStatus() == 3) {
                                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -2, new String(minipayMsg.getConclusion(), "utf-8"), null)).sendToTarget();

                                return;
                            } else {
                                // Wraps the encoded result as a code-7 JSON reply. The break
                                // leaves the inner loop, and the outer checkRes then sends it
                                // through the code-7 branch.
                                txnData = NFCCardManagerUtil.getJsonResultString(7, JWBaseUtil.byte2hex(minipayMsg.encodeResult()));
                                break;
                            }
                        }

                        // Host tips are forwarded as progress 36865/3 only when they are
                        // non-empty.
                        if (metaCommand.getTip().length != 0) {
                            mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 3, new String(metaCommand.getTip(), "utf-8"), null)).sendToTarget();
                        }

                        strDownInfo = JWBaseUtil.byte2hex(metaCommand.getCommand());
                        Log.i("downinfo", strDownInfo);


                        // Sends the host command to the card. checkRes may itself pause for PIN,
                        // card or confirmation before returning.
                        String resString = nfcCardManager.tradeProcess(strDownInfo);
                        if (!checkRes(resString)) {
                            return;
                        }

                        // checkRes can return true while a follow-up card-manager call set code 2,
                        // so the end is handled again here.
                        if (m_nOutCode == 2) {
                            DisconnectHostThread disconnectHostThread = new DisconnectHostThread();
                            disconnectHostThread.start();
                            mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -2, m_szOutData, null)).sendToTarget();
                            return;
                        }

                        // The card reply is response hex followed by a 4-character status word.
                        // For example, "6F109000" gives resp 6F10 and status {0x90, 0x00}. A reply
                        // shorter than 4 characters throws and ends in the outer catch.
                        resp = JWBaseUtil.hex2byte(m_szOutData.substring(0, m_szOutData.length() - 4));
                        status = JWBaseUtil.hex2byte(m_szOutData.substring(m_szOutData.length() - 4, m_szOutData.length()));

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -6, "交易异常，请重试", null)).sendToTarget();
            }
        }

        /**
         * Drops the channel, then reports success by trade type. Query (103) maps deb, avl and ldg
         * into extra keys. Recharge (112) maps at, at1 and at2; verify (111) maps ytNo, bal, low
         * and up. For 112 and 111 a JSON error is only printed, and success is still posted with
         * whatever keys were filled.
         */
        private void succeed(String response) {
            DisconnectHostThread disconnectHostThread = new DisconnectHostThread();
            disconnectHostThread.start();
            if (m_nTradeType == 101) {
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36864, 1, "主账户消费成功", null)).sendToTarget();
            } else if (m_nTradeType == 102) {
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36864, 2, "电子现金圈存成功", null)).sendToTarget();
            } else if (m_nTradeType == 104) {
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36864, 6, "转账成功", null)).sendToTarget();
            } else if (m_nTradeType == 103) {
                HashMap<String, String> data = new HashMap<String, String>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("deb")) {
                        data.put("CardType", "DebitCard");
                        if (jsonObject.getString("avl").equals("000000000000")) {
                            data.put("UsedAmount", jsonObject.getString("avl"));
                        } else {
                            data.put("UsedAmount", jsonObject.getString("avl"));
                        }
                        data.put("HostAmount", jsonObject.getString("ldg"));
                    } else {
                        data.put("CardType", "CreditCard");
                        data.put("UsedAmount", jsonObject.getString("avl"));
                        data.put("HostAmount", jsonObject.getString("ldg"));
                    }


                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36864, 3, "主账户查询成功", data)).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -6, "交易异常，请重试", null)).sendToTarget();
                }
            } else if (m_nTradeType == 112) {
                HashMap<String, String> data = new HashMap<String, String>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.i("yt", jsonObject.toString());
                    data.put("amount", String.valueOf(jsonObject.getInt("at")));
                    data.put("balanceBefore", String.valueOf(jsonObject.getInt("at1")));
                    data.put("balanceAfter", String.valueOf(jsonObject.getInt("at2")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36864, 2, "粤通卡充值成功", data)).sendToTarget();
            } else if (m_nTradeType == 111) {
                HashMap<String, String> data = new HashMap<String, String>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String ytNo = jsonObject.getString("ytNo");
                    Log.i("ytNo", ytNo);
                    data.put("ytNo", ytNo);
                    data.put("bal", String.valueOf(jsonObject.getInt("bal")));
                    data.put("low", jsonObject.getString("low"));
                    data.put("up", jsonObject.getString("up"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36864, 7, "验证成功", data)).sendToTarget();
            } else {
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -6, "交易类型错误", null)).sendToTarget();
            }
        }
    }

    /***********************************************
     * base util
     ****************************************************/
    private String outPackJsonData(int resultCode, int detailedCode, String memo, HashMap<String, String> other) {
        // Builds {"resultStatus":r,"detailedCode":d,"memo":m} plus each map entry as a string key.
        // Here 36864 marks success, 36865 progress, 36866 failure and 36869 a card change. A map
        // key named like a base key overwrites it. On a JSONException it returns what was built so
        // far.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resultStatus", resultCode);
            jsonObject.put("detailedCode", detailedCode);
            jsonObject.put("memo", memo);
            if (other != null) {
                Iterator iter = other.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    jsonObject.put((String) entry.getKey(), (String) entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 连接服务器，建立安全通道
     */
    class ConnectHostThread extends Thread {
        public ConnectHostThread() {
        }

        /**
         * Waits for NfcInit, connects to the channel and times the connect. A result of 0 is
         * success: it sets m_isHostConnect and keeps the thread alive in Looper.loop. Any other
         * result or an exception posts 36866/-1, and the flag stays false.
         */
        public void run() {
            Looper.prepare();
            int ok = -1;
            try {
                while (!mIsNfcInit) {
                    Thread.sleep(100);
                }
                Date beginDate = new Date(System.currentTimeMillis());
                ok = cTSGSecChannelImpl.nfcConnect(m_szVPNIP, Integer.parseInt(m_szVPNPORT));
                Log.i("vpn", m_szVPNIP + ":" + m_szVPNPORT + "connect res:" + ok);
                Date endDate = new Date(System.currentTimeMillis());
                // The trade clock starts only after the connect, so mChannelTime is kept separate
                // from trade time.
                mTradeBeginDate = new Date(System.currentTimeMillis());
                mChannelTime = (endDate.getTime() - beginDate.getTime());
                Log.i(TIMECHECK, "安全通道建立:" + String.valueOf((mChannelTime)));
            } catch (Exception e) {

                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -1, "安全通道初始化失败", null)).sendToTarget();
                return;
            }
            if (ok != 0) {
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, -1, "安全通道初始化失败", null)).sendToTarget();
            } else {
                m_isHostConnect = true;
                if (m_isTradeOn) {
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36865, 3, m_szTipsInfo, null)).sendToTarget();
                }

                Looper.loop();

            }
        }
    }

    /**
     * Started on every end path; clearing m_isHostConnect makes the next processTxn wait for a
     * fresh connect.
     */
    class DisconnectHostThread extends Thread {
        public DisconnectHostThread() {
        }

        public void run() {
            if (cTSGSecChannelImpl != null) {
                cTSGSecChannelImpl.disConnected();
            }
            m_isHostConnect = false;
        }
    }


    /**
     * Layout is tag bytes, a 2-byte length, then the value. Only the first two bytes of
     * intToByteArray's result are copied as the length. For example, a 1-byte tag with a 9-byte
     * value gives 12 bytes.
     */
    private byte[] packVpnTlv(byte[] tag, byte[] value) {

        byte[] res = new byte[tag.length + 2 + value.length];
        byte[] len = IntegrateUtils.intToByteArray((short) value.length);

        System.arraycopy(tag, 0, res, 0, tag.length);
        System.arraycopy(len, 0, res, tag.length, 2);
        System.arraycopy(value, 0, res, tag.length + 2, value.length);

        return res;
    }


    /*******************************************************
     * Minipay SDK Pro
     *****************************************************/

    public void minipayPayInit() {
        // Runs on its own thread, since Android rejects network I/O on the main thread. It sends a
        // random 16-byte key, encrypted with the portal public key (which the nfcpay.portal.pubkey
        // property can replace), to FETCH_KEY. When statusCode is "000000", it decrypts
        // conversationKey with that key into mHostkey, keeps uniIdentifier and posts 36864/5.
        Runnable connect = new Runnable() {

            public void run() {
                mHttpClient = getHttpClient();
                if (mHttpClient == null) {
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "创建链接异常", null)).sendToTarget();
                    return;
                }
                HttpPost request = new HttpPost(FETCH_KEY);
                JSONObject param = new JSONObject();
                try {
                    param.put("version", "1.0");
                    param.put("source", "3");
                    String keyString = System.getProperty("nfcpay.portal.pubkey", "30820122300d06092a864886f70d01010105000382010f003082010a0282010100b9b9dd2f6893512c0495a0f09e8d9f27161d5847acbc613e920026d3aa07f6c7c80f919528a221f00ff8542783ed30bc068e984c46b649e66b082e7e7d1104259a57ec1c7c575faca345a68ddb4884f5ce64f02ae673493f88bea71feb9c8e102b32e0e948f1e3b4535e72ac56a9bfb7178bed38171d0cb55b223cef80186c5561660753438f61f9281ba18372c4b4a9adf638813020dcfa90b879d07fc70869b6d5bf354957b394dcb35eb472926a6c9c32b3ee1632410c0a1be3ad78791fc26e12fe3ede65cee5689a102a67515e3da2930c7cb4c3ae53892f14299d143ac6d57dae528a89b5c8baae5aafda31f802c578bd87bd8f2adee331da05e62401f10203010001");
                    byte[] key = JWBaseUtil.hex2byte(keyString);
                    if (key == null) {
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "初始化数据错误", null)).sendToTarget();
                    }
                    String secString = IntegrateUtils.getRandomString(32);
                    mSecKey = JWBaseUtil.hex2byte(secString);
                    byte[] encData = IntegrateUtils.encPK(mSecKey, key);
                    if (encData == null) {
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "本地加密数据异常", null)).sendToTarget();
                    }
                    param.put("key", JWBaseUtil.byte2hex(encData));
                    StringEntity se = new StringEntity(param.toString());
                    se.setContentType("application/json");
                    request.setEntity(se);
                    HttpResponse httpResponse = mHttpClient.execute(request);
                    mSrcRet = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject retJson = new JSONObject(mSrcRet);
                    if (retJson.getString("statusCode").equals("000000")) {
                        JSONObject dataJson = retJson.getJSONObject("data");
                        String hostKey = dataJson.getString("conversationKey");
                        byte[] byhostkey = IntegrateUtils.decDES3(JWBaseUtil.hex2byte(hostKey), mSecKey);
                        mHostUniIdentifier = dataJson.getString("uniIdentifier");
                        // The decrypted conversation key is ASCII hex text, so it is turned into a
                        // string first and then back to bytes.
                        hostKey = JWBaseUtil.hex2Ascii(byhostkey);
                        mHostkey = JWBaseUtil.hex2byte(hostKey);
                    } else {
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "服务器链接异常", null)).sendToTarget();
                        return;
                    }
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36864, 5, "初始化消费成功", null)).sendToTarget();
                    Log.i("purchase", mSrcRet);
                } catch (Exception e) {
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "交易异常，请重试", null)).sendToTarget();
                }
            }
        };
        Thread loadThread = new Thread(connect);
        loadThread.start();
    }

    /**
     * Builds the order request on the caller's thread, then getOrder sends it in the background.
     * It needs mHostkey and mHostUniIdentifier from a successful minipayPayInit. The body and the
     * user-id header are both encrypted with that key and sent as hex.
     */
    public void getMinipayOrder(String tn) {
        mHttpClient = getHttpClient();
        nfcCardManager = new NFCCardManager(1);
        nfcCardManager.setHost(1);
        HttpPost request = new HttpPost(GET_ORDER_URL);
        JSONObject param = new JSONObject();
        try {
            param.put("transNumber", tn);
            param.put("mobile", "");
            param.put("termSn", nfcCardManager.getHostInfo("MINIPAY_TERID"));
            param.put("source", "3");
            param.put("version", "1.0");
            request.setHeader("uniIdentifier", mHostUniIdentifier);
            request.setHeader("user-agent", "Android MIPAY");
            request.setHeader("encryptCdhdUsrId", JWBaseUtil.byte2hex(IntegrateUtils.encDES3((nfcCardManager.getHostInfo("MINIPAY_USERID")).getBytes(), mHostkey)));
            byte[] sendBytes = IntegrateUtils.encDES3(param.toString().getBytes(), mHostkey);
            String sendString = JWBaseUtil.byte2hex(sendBytes);
            StringEntity se = new StringEntity(sendString);
            se.setContentType("application/json");
            request.setEntity(se);
            getOrder(request);

        } catch (Exception e) {
            e.printStackTrace();
            mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "交易异常，请重试", null)).sendToTarget();
        }
    }

    /**
     * Sends the request on a new thread, reads a hex body and decrypts it with mHostkey. trim
     * strips trailing control bytes such as zero padding before JSON parsing. statusCode "000000"
     * posts 36864/4 with the decrypted JSON as memo; any other status posts 36866/11.
     */
    private void getOrder(final HttpPost request) {
        Runnable trade = new Runnable() {

            public void run() {
                try {
                    HttpResponse httpResponse = mHttpClient.execute(request);
                    String tempString = EntityUtils.toString(httpResponse.getEntity());
                    byte[] temp = JWBaseUtil.hex2byte(tempString);
                    byte[] temp1 = IntegrateUtils.decDES3(temp, mHostkey);
                    if (temp1 == null) {
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "服务器返回数据解密失败", null)).sendToTarget();
                    }
                    String retSrc = new String(temp1, "UTF-8").trim();
                    Log.i("testpay", retSrc);
                    JSONObject retJson = new JSONObject(retSrc);
                    if (retJson.getString("statusCode").equals("000000")) {
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36864, 4, retSrc, null)).sendToTarget();
                    } else {
                        mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "订单获取失败", null)).sendToTarget();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "交易异常，请重试", null)).sendToTarget();
                }
            }
        };
        Thread loadThread = new Thread(trade);
        loadThread.start();

    }

    /**
     * Returns a client whose https scheme on port 443 trusts only the certificate asset for the
     * host type: minipay.cer for 3 and minipay_test.cer for 1. Any failure posts 36866/11 and
     * returns the client without that scheme.
     */
    public HttpClient getHttpClient() {

        AssetManager am = m_contextContext.getAssets();
        InputStream ins = null;
        HttpClient mHttpClient = new DefaultHttpClient();
        try {

            if (m_nHostType == 3) {
                ins = am.open("minipay.cer");
            } else if (m_nHostType == 1) {
                ins = am.open("minipay_test.cer");
            } else {
                mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "HOST ERROR", null)).sendToTarget();
            }
            CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
            Certificate cer = cerFactory.generateCertificate(ins);

            // The keystore comes from the "BC" provider and is loaded empty, so the asset
            // certificate is its only trust entry.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust", cer);
            SSLSocketFactory socketFactory = new SSLSocketFactory(keyStore);
            // The test host (1) is reached by its address, so only its name check stays off.
            socketFactory.setHostnameVerifier(m_nHostType == 1 ? SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER : SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            Scheme sch = new Scheme("https", socketFactory, 443);
            mHttpClient.getConnectionManager().getSchemeRegistry().register(sch);

        } catch (Exception e1) {
            e1.printStackTrace();
            mHandler.obtainMessage(Integer.MIN_VALUE, outPackJsonData(36866, 11, "交易异常，请重试", null)).sendToTarget();
        }

        return mHttpClient;
    }


}
