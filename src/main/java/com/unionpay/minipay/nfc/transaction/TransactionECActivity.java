/*
 * Loads an amount onto the card's electronic-cash balance and shows that balance. Unlike the
 * balance screen, nothing starts when the screen opens. Tapping load opens an amount dialog, and
 * confirming sends trade_type "02" with the amount through the pay task. Results reach handlerNfc
 * as JSON in Integer.MIN_VALUE messages. On success the balance is read back from the card through
 * the nfcCardManager instance. Each new tag intent reads it the same way and shows the current
 * figure. The progress dialog field is shared by the handler's branches.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.minipaynfc.paytask.NfcPayTask;
import com.pelledex.util.nfccardmanager.NFCCardManager;
import com.pelledex.util.nfccardmanager.NFCCardManagerUtil;
import com.braratro.securitykeyboard.SecurityKeyboard;
import com.unionpay.minipay.nfc.APPConfig;
import com.unionpay.minipay.nfc.R;
import com.unionpay.minipay.nfc.ShowToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * outPutSecuredKey is the interface method; it forwards to the pay task.
 */
public class TransactionECActivity extends Activity implements SecurityKeyboard.SecureKeyInformer {

    private TextView tvLoad = null;
    private TextView tvECBalance = null;
    private TextView tvDis1 = null;
    private TextView tvDis2 = null;
    /**
     * Replaced each time inputAmount inflates a fresh layout; the confirm click reads the one from
     * the dialog that owns it.
     */
    private EditText etInputMount = null;

    private NfcPayTask mNfcPayTask = null;

    private ProgressDialog m_pProgressDialog;
    
    /**
     * Instance used for offline card reads in onNewIntent and in the success branch; dispatch uses
     * the class's static calls instead.
     */
    private NFCCardManager nfcCardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_ec_activity);
        initViews();

        mNfcPayTask = NfcPayTask.getInstance(this);
        // If NFC_SERVER matches neither constant, init is skipped.
        if (APPConfig.NFC_SERVER == APPConfig.NFC_UAT) {
            mNfcPayTask.nfcPayTaskInit(this, handlerNfc, 1);
        } else if (APPConfig.NFC_SERVER == APPConfig.NFC_PRODUCT) {
            mNfcPayTask.nfcPayTaskInit(this, handlerNfc, 3);
        }

        // Built after init and used by onNewIntent and the handler for every balance read.
        nfcCardManager = new NFCCardManager(1);
    }

    private void initViews() {
        View header = findViewById(R.id.transaction_ec_activity_header);
        View back = header.findViewById(R.id.btn_activity_header_back);
        ImageView title = (ImageView) header.findViewById(R.id.iv_activity_header_title);
        title.setImageResource(R.drawable.bg_title_ec);
        back.setOnClickListener(onClickListener);

        tvLoad = (TextView) findViewById(R.id.tv_transaction_ec_activity_load);
        tvLoad.setOnClickListener(onClickListener);
        tvECBalance = (TextView) findViewById(R.id.tv_transaction_ec_activity_balance);
        tvECBalance.setOnClickListener(onClickListener);
        tvDis1 = (TextView)findViewById(R.id.tv_transaction_ec_activity_display1);
        tvDis2 = (TextView)findViewById(R.id.tv_transaction_ec_activity_display2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NFCCardManager.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NFCCardManager.enableForegroundDispatch(this);
    }

    @Override
    public String outPutSecuredKey(String securedKey) {
        return mNfcPayTask != null ? mNfcPayTask.getSecuredKey(securedKey) : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only a zero return turns NFC on in the task.
        if (NFCCardManager.initNfcEnvironment(intent) == 0 && mNfcPayTask != null) {
            mNfcPayTask.nfcOn();
        }
        
        // The card is read on every new intent, even when initNfcEnvironment returned nonzero. The
        // balance is shown only when this read's code is 36864; otherwise the text is left as it
        // was.
        String resString = nfcCardManager.getCardOffLineInfo(1);
        if (NFCCardManagerUtil.getNFCCardResultCode(resString) == 36864) {
            displayNfcECBalance(NFCCardManagerUtil.getNFCCardResultData(resString));
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are told apart by id; tapping the balance text just clears it.
            switch (v.getId()) {
                case R.id.btn_activity_header_back:
                    finish();
                    break;
                case R.id.tv_transaction_ec_activity_load:
                    doLoadEC();
                    break;
                case R.id.tv_transaction_ec_activity_balance:
                    clearECBalance();
                    break;
            }
        }
    };

    /**
     * 进行圈存操作
     */
    private void doLoadEC() {

        inputAmount();
    }
    
    /**
     * Builds a new dialog on each call, so nothing from a previous entry carries over.
     */
    private void inputAmount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("圈存");
        builder.setMessage("请输入圈存金额(元)");
        View v = LayoutInflater.from(this).inflate(R.layout.input_ec_amount, null);
        etInputMount = (EditText) v.findViewById(R.id.et_input_ec_amount_input);
        builder.setView(v);
        // Confirm sits in the negative-button slot and cancel in the positive one; the slots only
        // decide placement. Either button closes the dialog after its click.
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String amount = etInputMount.getText().toString();
                // An empty entry sends nothing.
                if (!amount.equals("")) {
                    // Hides the load control before the trade; only the 36866 branch shows it
                    // again.
                    disableButtons();
                    dialog.dismiss();
                    JSONObject jsonParames = new JSONObject();
                    try {
                        jsonParames.put("trade_type", "02");
                        // Appends two zeros so a whole-yuan entry such as "12" becomes "1200", the
                        // hundredths the display methods split with a decimal point.
                        amount = amount + "00";
                        jsonParames.put("trade_amount", amount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mNfcPayTask.tradeTaskNoPin(jsonParames.toString());
                }
            }
        });
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 显示
     * 
     * @param balance
     */
    public void displayNfcECBalanceSuc(String balance) {
        // Null or empty leaves the text unchanged. Formatting matches displayNfcECBalance with a
        // different label: "1200" gives "12.00", "7" gives "0.07".
        if (balance == null || balance.length() == 0) {
            return;
        }

        int bal = Integer.valueOf(balance);
        String balString = String.valueOf(bal);
        String display = "";
        if (balString.length() == 1) {
            display = "您圈存后的电子现金余额:￥";
            display = display + "0.0" + balString;
        } else if (balString.length() == 2) {
            display = "您圈存后的电子现金余额:￥";
            display = display + "0." + balString;
        } else {
            display = "您圈存后的电子现金余额:￥";
            String string1 = balString.substring(0, balString.length() - 2);
            String string2 = balString.substring(balString.length() - 2, balString.length());
            display = display + string1 + "." + string2;
        }

        tvECBalance.setText(display);
    }

    private void clearECBalance() {
        tvECBalance.setText("");
    }

    /**
     * 显示NFC余额信息
     * 
     * @param balance
     */
    private void displayNfcECBalance(String balance) {

        // Called from onNewIntent; null or empty keeps the current text.
        if (balance == null || balance.length() == 0) {
            return;
        }

        // A non-numeric balance throws NumberFormatException, which nothing here catches.
        int bal = Integer.valueOf(balance);
        String balString = String.valueOf(bal);
        String display = "";
        if (balString.length() == 1) {
            display = "电子现金余额:￥";
            display = display + "0.0" + balString;
        } else if (balString.length() == 2) {
            display = "电子现金余额:￥";
            display = display + "0." + balString;
        } else {
            display = "电子现金余额:￥";
            String string1 = balString.substring(0, balString.length() - 2);
            String string2 = balString.substring(balString.length() - 2, balString.length());
            display = display + string1 + "." + string2;
        }

        tvECBalance.setText(display);
    }

    /**
     * Bound to the creating thread's Looper, so view updates in its branches run on that thread.
     */
    private Handler handlerNfc = new Handler() {
        // Read by showProgressDig; set to true on success and when the failure alert is
        // acknowledged.
        boolean isOK = true;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Integer.MIN_VALUE: {
                    parseNfcHandlerData((String) msg.obj);
                    break;
                }
            }
        }

        private void parseNfcHandlerData(String obj) {
            try {
                JSONObject jsonData = new JSONObject(obj);
                // A missing key throws JSONException, caught below, and the message is dropped.
                int resultCode = jsonData.getInt("resultStatus");
                int detailedCode = jsonData.getInt("detailedCode");
                String memo = jsonData.getString("memo");
                if (resultCode == 36864) {
                    // Keeps the load control hidden after success; only the failure branch shows
                    // it again.
                    disableButtons();
                    // Both helper lines are hidden once a result arrives, whatever the outcome.
                    tvDis1.setVisibility(View.GONE);
                    tvDis2.setVisibility(View.GONE);
                    // The new balance is not taken from the JSON; it is read again from the card
                    // and shown only if that read's code is also 36864.
                    String resString = nfcCardManager.getCardOffLineInfo(1);
                    if (NFCCardManagerUtil.getNFCCardResultCode(resString) == 36864) {
                        displayNfcECBalanceSuc(NFCCardManagerUtil.getNFCCardResultData(resString));
                    }
                    if (m_pProgressDialog != null)
                        m_pProgressDialog.dismiss();
                    isOK = true;
                    ShowToast.showToast(TransactionECActivity.this, memo, Toast.LENGTH_SHORT);
                } else if (resultCode == 36866) {
                    enableButtons();
                    tvDis1.setVisibility(View.GONE);
                    tvDis2.setVisibility(View.GONE);
                    
                    if (m_pProgressDialog != null)
                        m_pProgressDialog.dismiss();
                    
                    // An empty memo is replaced with fixed text so the alert is not blank.
                    if(memo==null || memo.length()<=0){
                        memo = "圈存失败";
                    }
                    
                    Dialog inputNotOk = new AlertDialog.Builder(TransactionECActivity.this) {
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
                        // Closes any progress dialog before the keyboard opens; the key returns
                        // through outPutSecuredKey.
                        if (m_pProgressDialog != null)
                            m_pProgressDialog.dismiss();

                        mNfcPayTask.showSecurityKeyboard();
                    } else { // 一般的处理提示信息
                        // Other in-progress codes show their memo in the shared progress dialog.
                        showProgressDig(memo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reuses one dialog by dismissing it, setting the new message and showing it again;
        // touching outside does not close it.
        private void showProgressDig(String szData) {
            if (isOK) {
                if (m_pProgressDialog != null)
                    m_pProgressDialog.dismiss();

                if (m_pProgressDialog == null) {
                    m_pProgressDialog = new ProgressDialog(TransactionECActivity.this, AlertDialog.THEME_TRADITIONAL);
                    m_pProgressDialog.setCanceledOnTouchOutside(false);
                }
                m_pProgressDialog.setMessage(szData);
                m_pProgressDialog.show();
            }
        }
    };

    /**
     * INVISIBLE keeps the load control's layout space while it is hidden.
     */
    private void disableButtons() {
        tvLoad.setVisibility(View.INVISIBLE);
    }

    private void enableButtons() {
        tvLoad.setVisibility(View.VISIBLE);
    }
}
