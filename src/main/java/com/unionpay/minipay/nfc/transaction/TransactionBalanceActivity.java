/*
 * Shows a card's balance by starting a no-PIN trade through the pay task, once when the screen
 * opens and again whenever the query text is tapped. The task is initialised with handlerNfc as
 * its callback. Results come back as JSON strings in messages whose what is Integer.MIN_VALUE.
 * Depending on the result code, the handler shows the formatted balance, shows an alert, shows a
 * progress dialog or opens the security keyboard. A tag delivered through onNewIntent turns the
 * task's NFC on. The progress dialog field is shared by the handler and onDestroy.
 */
package com.unionpay.minipay.nfc.transaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.minipaynfc.paytask.NfcPayTask;
import com.pelledex.util.nfccardmanager.NFCCardManager;
import com.braratro.securitykeyboard.SecurityKeyboard;
import com.unionpay.minipay.nfc.APPConfig;
import com.unionpay.minipay.nfc.R;
import com.unionpay.minipay.nfc.ShowToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * outPutSecuredKey is the method this interface requires; it hands the key straight to the pay
 * task.
 */
public class TransactionBalanceActivity extends Activity implements SecurityKeyboard.SecureKeyInformer {

    private TextView tvQuery = null;
    private TextView tvDisplayBalance = null;

    /**
     * Assigned in onCreate before doBalanceQuery uses it; outPutSecuredKey and onNewIntent
     * null-check it, doBalanceQuery does not.
     */
    private NfcPayTask mNfcPayTask = null;

    /**
     * Created lazily by the handler's showProgressDig and reused afterwards; it stays null until
     * the first progress message arrives.
     */
    private ProgressDialog m_pProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_balance_activity);
        initViews();

        mNfcPayTask = NfcPayTask.getInstance(this);
        // The server setting picks the mode argument; if NFC_SERVER matches neither constant,
        // nfcPayTaskInit is not called at all.
        if (APPConfig.NFC_SERVER == APPConfig.NFC_UAT) {
            mNfcPayTask.nfcPayTaskInit(this, handlerNfc, 1);
        } else if (APPConfig.NFC_SERVER == APPConfig.NFC_PRODUCT) {
            mNfcPayTask.nfcPayTaskInit(this, handlerNfc, 3);
        }

        // Runs after init so the task already has handlerNfc when the trade starts; the user sees
        // a result without tapping.
        doBalanceQuery();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the enable call in onResume, so dispatch is on only between resume and pause.
        NFCCardManager.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NFCCardManager.enableForegroundDispatch(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the dialog before its window goes away with the activity.
        if (m_pProgressDialog != null)
            m_pProgressDialog.dismiss();
    }

    @Override
    public String outPutSecuredKey(String securedKey) {
        return mNfcPayTask != null ? mNfcPayTask.getSecuredKey(securedKey) : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this tag intent rather than the launching one.
        setIntent(intent);
        // Only a zero return turns NFC on in the task; any other value leaves the intent unused.
        if (NFCCardManager.initNfcEnvironment(intent) == 0 && mNfcPayTask != null) {
            mNfcPayTask.nfcOn();
        }
    }

    private void initViews() {
        View header = findViewById(R.id.transaction_balance_activity_header);
        View back = header.findViewById(R.id.btn_activity_header_back);
        ImageView title = (ImageView) header.findViewById(R.id.iv_activity_header_title);
        title.setImageResource(R.drawable.bg_title_balance);
        back.setOnClickListener(onClickListener);

        tvQuery = (TextView) findViewById(R.id.tv_transaction_balance_activity_query);
        tvQuery.setOnClickListener(onClickListener);
        tvDisplayBalance = (TextView) findViewById(R.id.tv_transaction_balance_activity_balance);
        tvDisplayBalance.setOnClickListener(onClickListener);
    }

    /**
     * One listener serves all three views, told apart by id; tapping the balance text just clears
     * it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_activity_header_back:
                    finish();
                    break;
                case R.id.tv_transaction_balance_activity_query:
                    doBalanceQuery();
                    break;
                case R.id.tv_transaction_balance_activity_balance:
                    clearNFCBalance();
                    break;
            }
        }
    };

    /**
     * Nothing is returned here; the result arrives later through handlerNfc.
     */
    private void doBalanceQuery() {

        // Clears the old figure first so it is not left on screen while the new query runs.
        clearNFCBalance();

        JSONObject jsonParames = new JSONObject();
        try {
            jsonParames.put("trade_type", "03");
            mNfcPayTask.tradeTaskNoPin(jsonParames.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示NFC余额信息
     * 
     * @param balanceAvl
     * @param balanceAcc
     */
    private void displayNFCBalance(String balanceAvl, String balanceAcc) {
        // Each amount is an integer string in hundredths, split two digits from the right: "5"
        // gives "0.05", "75" gives "0.75", "12345" gives "123.45". The int round trip drops
        // leading zeros, so "007" becomes "0.07". A null amount leaves its line out. A non-numeric
        // string throws NumberFormatException, which the handler's JSONException catch does not
        // cover.
        String balanceAvlString = null;
        String balanceAccString = null;
        if (balanceAvl == null) {
            balanceAvlString = null;
        } else {
            int bal = Integer.valueOf(balanceAvl);
            String balString = String.valueOf(bal);
            if (balString.length() == 1) {
                balanceAvlString = "可用余额:￥";
                balanceAvlString = balanceAvlString + "0.0" + balString;
            } else if (balString.length() == 2) {
                balanceAvlString = "可用余额:￥";
                balanceAvlString = balanceAvlString + "0." + balString;
            } else {
                balanceAvlString = "可用余额:￥";
                String string1 = balString.substring(0, balString.length() - 2);
                String string2 = balString.substring(balString.length() - 2, balString.length());
                balanceAvlString = balanceAvlString + string1 + "." + string2;
            }
        }
        
        if (balanceAcc == null) {
            balanceAccString = null;
        } else {
            int bal = Integer.valueOf(balanceAcc);
            String balString = String.valueOf(bal);
            if (balString.length() == 1) {
                balanceAccString = "账面余额:￥";
                balanceAccString = balanceAccString + "0.0" + balString;
            } else if (balString.length() == 2) {
                balanceAccString = "账面余额:￥";
                balanceAccString = balanceAccString + "0." + balString;
            } else {
                balanceAccString = "账面余额:￥";
                String string1 = balString.substring(0, balString.length() - 2);
                String string2 = balString.substring(balString.length() - 2, balString.length());
                balanceAccString = balanceAccString + string1 + "." + string2;
            }
        }
        
        // The available line comes first, followed by a newline. With only the account amount
        // present, the text is a single line.
        String balance = "";
        
        if (balanceAvlString != null) {
            balance = balance + balanceAvlString;
            balance = balance + "\n";
        }
        
        if (balanceAcc != null) {
            balance = balance + balanceAccString;
        }
        tvDisplayBalance.setText(balance);
    }

    private void clearNFCBalance() {
        tvDisplayBalance.setText("");
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, so
     * handleMessage can touch views directly.
     */
    public Handler handlerNfc = new Handler() {
        // Read by showProgressDig; set to true on success and when the failure alert is
        // acknowledged.
        boolean isOK = true;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only this what value is handled, and obj must be a String; other messages are
                // ignored.
                case Integer.MIN_VALUE: {
                    parseNfcHandlerData((String) msg.obj);
                    break;
                }
            }
        }

        private void parseNfcHandlerData(String obj) {
            try {
                JSONObject jsonData = new JSONObject(obj);
                // All three keys are required; a missing one throws JSONException, which is caught
                // below, so the message is dropped with nothing shown.
                int resultCode = jsonData.getInt("resultStatus");
                int detailedCode = jsonData.getInt("detailedCode");
                String memo = jsonData.getString("memo");
                if (resultCode == 36864) {
                    // Hides the query control so a finished query is not restarted; the 36866
                    // branch shows it again.
                    disableButtons();
                    tvDisplayBalance.setVisibility(View.VISIBLE);
                    if (m_pProgressDialog != null)
                        m_pProgressDialog.dismiss();
                    isOK = true;
                    ShowToast.showToast(TransactionBalanceActivity.this, memo, Toast.LENGTH_SHORT);
                    // For "CreditCard", UsedAmount fills the available line and HostAmount the
                    // account line. Other card types give HostAmount only. A missing key here
                    // throws after the toast has already appeared.
                    String cardType = jsonData.getString("CardType");
                    String balanceAvl = null;
                    String balanceAcc = null;
                    if (cardType.equals("CreditCard")) {
                        balanceAvl = jsonData.getString("UsedAmount");
                        balanceAcc = jsonData.getString("HostAmount");
                    } else {
                        balanceAcc = jsonData.getString("HostAmount");
                    }
                    displayNFCBalance(balanceAvl, balanceAcc);
                } else if (resultCode == 36866) {
                    // Shows the query control again so the user can retry after the alert.
                    enableButtons();
                    if (m_pProgressDialog != null)
                        m_pProgressDialog.dismiss();
                    Dialog inputNotOk = new AlertDialog.Builder(TransactionBalanceActivity.this) {
                    }.setTitle("").setMessage(memo)
                     .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isOK = true;
                        }
                    }).create();
                    inputNotOk.show();
                } else if (resultCode == 36865) {
                    // 根据交易结果集给出相应的界面交互提示(正在处理...)
                    if (detailedCode == 4) { // 交易需要输入PIN
                        // Closes any progress dialog before the keyboard opens; the entered key
                        // comes back through outPutSecuredKey.
                        if (m_pProgressDialog != null)
                            m_pProgressDialog.dismiss();

                        mNfcPayTask.showSecurityKeyboard();
                    } else { // 一般的处理提示信息
                        showProgressDig(memo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // One dialog is reused: it is dismissed, given the new message and shown again, so
        // successive notes replace each other instead of stacking. Touching outside does not close
        // it.
        private void showProgressDig(String szData) {
            if (isOK) {
                if (m_pProgressDialog != null)
                    m_pProgressDialog.dismiss();

                if (m_pProgressDialog == null) {
                    m_pProgressDialog = new ProgressDialog(TransactionBalanceActivity.this,
                            AlertDialog.THEME_TRADITIONAL);
                    m_pProgressDialog.setCanceledOnTouchOutside(false);
                }
                m_pProgressDialog.setMessage(szData);
                m_pProgressDialog.show();
            }
        }
    };

    /**
     * INVISIBLE keeps the control's layout space, so the screen does not shift when it is hidden.
     */
    private void disableButtons() {
        tvQuery.setVisibility(View.INVISIBLE);
    }

    private void enableButtons() {
        tvQuery.setVisibility(View.VISIBLE);
    }

}
