/*
 * Drives a two-step card top-up over NFC through NfcPayTask: a tap sends a trade_type "05" query,
 * and the JSON replies arriving on handlerNfc pick the next screen. A reply with detailed code 7
 * opens a dialog showing the card number, balance and limits, and the amount chosen there is sent
 * as a trade_type "06" charge; detailed code 2 shows the charge result and then closes the
 * activity. jsonParames holds whichever request is current, and isYTongCard and isICCard record
 * how far the flow has got, which decides what a later tap does in onNewIntent. One ProgressDialog
 * is shared by the activity and the handler, and amounts from the card side are integer strings in
 * fen, formatted as yuan by getAmountString.
 */
package com.unionpay.minipay.nfc.otherApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class YueTongCardActivity extends Activity implements SecurityKeyboard.SecureKeyInformer{

	/**
	 * Request sent on the next tap or charge: first the "05" query from doLoadYuetongcard, then
	 * the "06" charge built in the amount dialog.
	 */
	private JSONObject jsonParames;
	private TextView tvYuetongCard;
	private EditText etInputMount;
	/**
	 * Set once a reply with detailed code 7 or 2 arrives; from then on a tap no longer resends the
	 * query.
	 */
	private boolean isYTongCard = false;
	/**
	 * Set when status 36869 arrives; together with isYTongCard it makes the next tap call nfcOn
	 * instead of starting a new trade.
	 */
	private boolean isICCard = false;
	/**
	 * Card number from the code 7 reply, kept for the ytNo field of the charge request.
	 */
	private String ytCardNo;
	//接口工具类
	private NfcPayTask mNfcPayTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yuetongcard_activity);
		
		initViews();
		//初始化NFC交易方式
		mNfcPayTask = NfcPayTask.getInstance(YueTongCardActivity.this);
		// The mode passed to nfcPayTaskInit follows APPConfig.NFC_SERVER: 1 for NFC_UAT and 3 for
		// NFC_PRODUCT, while any other value skips nfcPayTaskInit altogether.
		if(APPConfig.NFC_SERVER == APPConfig.NFC_UAT){
			mNfcPayTask.nfcPayTaskInit(YueTongCardActivity.this, handlerNfc, 1);
		} else if(APPConfig.NFC_SERVER == APPConfig.NFC_PRODUCT){
			mNfcPayTask.nfcPayTaskInit(YueTongCardActivity.this, handlerNfc, 3);//设置为生产
		}
		// Runs after init, so the query and the tap prompt are ready before the first card
		// arrives.
		doLoadYuetongcard();
	}
	
	/**
	 * Foreground dispatch is on only between onResume and onPause, so tags reach onNewIntent only
	 * while this screen is in front.
	 */
	protected void onPause(){
		super.onPause();
		NFCCardManager.disableForegroundDispatch(this);
	}
	
	protected void onResume(){
		super.onResume();
		NFCCardManager.enableForegroundDispatch(this);
	}
	
	@Override
	public String outPutSecuredKey(String securedKey) {
		String retString = null;
		if (mNfcPayTask != null) {
			retString = mNfcPayTask.getSecuredKey(securedKey);
		}
		return retString;
	}
	
	
	//NFC事件回调监听器
	public Handler handlerNfc = new Handler()
	{
		// Starts true and is set true again by the failure dialog's button; the handler's
		// showProgressDig shows nothing while it is false.
		boolean isOK = true;
		public void handleMessage(Message msg)
		{
			// Only messages whose what is Integer.MIN_VALUE are handled, and their obj must be the
			// JSON reply string; any other what is dropped.
			switch (msg.what)
			{
			case Integer.MIN_VALUE:
				parseNfcHandlerData((String)msg.obj);
				break;
			}
		
		}
		
		/**
		 *解释NFC操作的返回信息并显示相应的处理步骤
		 */
		private void parseNfcHandlerData(String szJsondata)
		{
			JSONObject jsonResultData;
			String szDisplayMsg;
			int nRetSW,nDetailed;
			

			// getInt and getString throw on a missing key, so a reply lacking resultStatus,
			// detailedCode or memo is only logged and changes no state.
			try {
				jsonResultData = new JSONObject( szJsondata);
				nRetSW = jsonResultData.getInt("resultStatus");
				nDetailed = jsonResultData.getInt("detailedCode");
				szDisplayMsg = jsonResultData.getString("memo");
				Log.i("edep load", jsonResultData.toString());

				
				
				// Status 36864 reports a finished step: detailed code 7 is the query result with
				// card data, and 2 is a completed charge with amounts; other codes are only
				// logged.
				if(nRetSW == 36864){
					if (m_pProgressDialog != null) {
						 m_pProgressDialog.dismiss();
					}
					switch (nDetailed) {
					case 7:
						Log.i("edep_load_val", szDisplayMsg);
						isYTongCard = true;
						String ytNo = jsonResultData.getString("ytNo");
						Log.i("ytNo", ytNo);
						showYTCardInfo(jsonResultData);
						break;
					case 2:
						Log.i("edep load_suc", szDisplayMsg);
						isYTongCard = true;
						String amount = jsonResultData.getString("amount");
						String balanceBefore= jsonResultData.getString("balanceBefore");
						String balanceAfter = jsonResultData.getString("balanceAfter");
						Log.i("edep load", "amount:" + amount + " before:" + balanceBefore + " after:" + balanceAfter);
						showYTCardInfoSuc(jsonResultData);
						break;
					default:
						Log.i("edep load", String.valueOf(nDetailed));
						Log.i("edep load", szDisplayMsg);
						break;
					}
				}else if(nRetSW == 36866){
					if (m_pProgressDialog != null) {
						 m_pProgressDialog.dismiss();
					}
					if(szDisplayMsg == null || szDisplayMsg.length() <= 0)
						szDisplayMsg = "验证失败";
					Dialog inputNotOk = new AlertDialog.Builder(YueTongCardActivity.this)
					{
					}
					.setTitle("")
					.setMessage(szDisplayMsg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							isOK = true;
							YueTongCardActivity.this.finish();
						}
					}).create();

					inputNotOk.show();
					
				}else if(nRetSW == 36865){
					switch (nDetailed) {
					
					case 4:
						if (m_pProgressDialog != null) {
							 m_pProgressDialog.dismiss();
						}
						mNfcPayTask.showSecurityKeyboard();
						break;
						
						default:
							showProgressDig(szDisplayMsg);
					}
				}else if(nRetSW == 36869){
					Log.i("edep load", "wait card");
					showProgressDig(szDisplayMsg);
					isICCard = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		// Handler copy of the activity's showProgressDig with an isOK guard; both reuse the single
		// m_pProgressDialog, dismissing it and showing it again with the new text.
		private void showProgressDig(String szData){
			if(isOK){
					if(m_pProgressDialog != null){
						 m_pProgressDialog.dismiss();
					}
					if (m_pProgressDialog == null) {
						m_pProgressDialog = new ProgressDialog(YueTongCardActivity.this,
									ProgressDialog.THEME_TRADITIONAL);
						m_pProgressDialog.setCanceledOnTouchOutside(false);
					}
					m_pProgressDialog.setMessage(szData);
					m_pProgressDialog.show();
				}
		}
	};
	
	/**
	 * Created lazily by either showProgressDig and reused after that; each handler branch that
	 * ends a step dismisses it.
	 */
	private ProgressDialog m_pProgressDialog;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 在onNewIntent()方法调用NFCCardManager.initNfcEnvironment(intent)方法返回0时，可以进行交易过程
		setIntent(intent);

		int nInitNfcReturnValue;

		// A non-zero result from initNfcEnvironment means the tag is not used, and the intent
		// changes nothing beyond setIntent.
		nInitNfcReturnValue = NFCCardManager.initNfcEnvironment(intent);
		
		if (nInitNfcReturnValue == 0){
			if(!isYTongCard){
				if (m_pProgressDialog != null) {
					 m_pProgressDialog.dismiss();
				}
				// jsonParames must already hold the "05" query built by doLoadYuetongcard, which
				// onCreate calls before any tap can arrive.
				boolean nfOK = mNfcPayTask.tradeTaskNoPin(jsonParames.toString());
				if(nfOK == false){
					Toast toast = Toast.makeText(getApplicationContext(), "刷卡有误", Toast.LENGTH_SHORT);
					toast.show();
				}
			} else if(isYTongCard && isICCard){
				Log.i("load", "contiue");
				if (m_pProgressDialog != null) {
					 m_pProgressDialog.dismiss();
				}
				if(mNfcPayTask != null)
					mNfcPayTask.nfcOn();
			}
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The back button closes the screen, and the load text view restarts the query by
			// rebuilding jsonParames and the prompt.
			switch (v.getId()) {
			case R.id.btn_activity_header_back:// 返回按钮
			{
				YueTongCardActivity.this.finish();
			}
				break;
			case R.id.tv_yuetongcard_activity_load:{
				doLoadYuetongcard();
			}
				break;
			default:
				break;

			}
		}
		
	};
	
	private void initViews(){
		View mTextView = null;
		ImageView mImageView = null;
		View mView = null;

		mView = findViewById(R.id.yuetongcard_activity_header);
		mTextView = mView.findViewById(R.id.btn_activity_header_back);
		mTextView.setOnClickListener(onClickListener);

		mImageView = ((ImageView) mView.findViewById(R.id.iv_activity_header_title));
		mImageView.setImageResource(R.drawable.bg_title_yuetongcard_small);
		
		tvYuetongCard = (TextView)findViewById(R.id.tv_yuetongcard_activity_load);
		tvYuetongCard.setOnClickListener(onClickListener);
	}
	
	/**
	 * Hides the load control, stores a fresh "05" query in jsonParames and prompts for a tap; the
	 * query is sent only when onNewIntent sees the card.
	 */
	private void doLoadYuetongcard(){

		disableButtons();
		//首先读取卡号卡余额等相关信息
		jsonParames = new JSONObject();
		try {
			jsonParames.put("trade_type", "05");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

        showProgressDig("请刷粤通卡");

	}
	
	/**
	 * Unlike the handler's copy, this one has no isOK guard.
	 */
	private void showProgressDig(String szData){
		if(m_pProgressDialog != null){
			 m_pProgressDialog.dismiss();
		}
		if (m_pProgressDialog == null) {
					m_pProgressDialog = new ProgressDialog(YueTongCardActivity.this,
								ProgressDialog.THEME_TRADITIONAL);
					m_pProgressDialog.setCanceledOnTouchOutside(false);
				}
				m_pProgressDialog.setMessage(szData);
				m_pProgressDialog.show();
	}
	
	/**
	 * @hide load button`s enable
	 */
	private void enableButtons() {
		tvYuetongCard.setVisibility(View.VISIBLE);
	}
	
	/**
	 * @hide load button`s disable
	 */
	private void disableButtons() {
		tvYuetongCard.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Formats an integer string in fen as yuan with two decimals. Integer.valueOf first drops
	 * leading zeros, so "0050" becomes "50" and then "0.50"; "5" gives "0.05" and "12345" gives
	 * "123.45". Null or empty input returns null, and non-digit text throws NumberFormatException.
	 */
	private String getAmountString(String amount){
		String amountString = null;
		String fenString ;
		String yuanString ;
		
		if( amount == null || amount.length() == 0){
			return null;
		}
		
		amountString =  String.valueOf(Integer.valueOf(amount));
		
		if( amountString.length() == 1)
			return "0.0" + amountString;
		else if( amountString.length() == 2){
			return "0." + amountString;
		} else{
			yuanString = amountString.substring( 0, amountString.length() - 2);
			fenString = amountString.substring( amountString.length() - 2, amountString.length());
			return yuanString + "." + fenString;
		}
	}
	
	/**
	 * Shows the code 7 reply and asks for an amount. getString throws on a missing ytNo, low, up
	 * or bal, so no dialog appears in that case, and the progress dialog is already gone.
	 */
	private void showYTCardInfo(JSONObject jsonInfo){
		AlertDialog.Builder builder = null;

		builder = new AlertDialog.Builder(YueTongCardActivity.this);
		builder.setTitle("粤通卡充值");
		
		String temp = "";
		String cardNo = null, minAmount =null, maxAmount = null, cardBalance = null;
		try {
			cardNo = jsonInfo.getString("ytNo");
			minAmount = jsonInfo.getString("low");
			maxAmount = jsonInfo.getString("up");
			cardBalance = jsonInfo.getString("bal");
			
			if(cardNo == null || minAmount == null || maxAmount == null || cardBalance == null){
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return ;
		}
		temp += "\n粤通卡卡号:";
		temp += cardNo;
		temp += "\n当前余额:";
		temp += getAmountString(cardBalance);
		temp += "(元)";
		temp += "\n最低充值:";
		// Limits of up to three digits are multiplied by 100 before formatting: low "50" and up
		// "500" become "5000" and "50000", shown as 50.00 and 500.00. Only the minimum's length is
		// tested, but both limits are scaled.
		if(minAmount.length() <= 3){
			minAmount += "00";
			maxAmount += "00";
		}
		temp += getAmountString(minAmount);
		temp += "(元)";
		temp += "\n最高充值:";
		temp += getAmountString(maxAmount);
		temp += "(元)";
		
		// Kept for the charge request built when the dialog is confirmed.
		ytCardNo = cardNo;

		builder.setMessage(temp);
		
		LayoutInflater layoutInflater = LayoutInflater.from(YueTongCardActivity.this);
		View vAlertView = layoutInflater.inflate(R.layout.input_yuetongcard_amount, null);
		etInputMount = (EditText)vAlertView.findViewById(R.id.et_input_ec_amount_input);
		RadioGroup mRadioGroup = (RadioGroup)vAlertView.findViewById(R.id.rg_input_ec_amount_chooseAmount);
	    RadioButton mRadio1 = (RadioButton)vAlertView.findViewById(R.id.rb_input_ec_amount_chooseAmount1);
	    RadioButton mRadio2 = (RadioButton)vAlertView.findViewById(R.id.rb_input_ec_amount_chooseAmount2);
	    RadioButton mRadio3 = (RadioButton)vAlertView.findViewById(R.id.rb_input_ec_amount_chooseAmount3);
	    RadioButton mRadio4 = (RadioButton)vAlertView.findViewById(R.id.rb_input_ec_amount_chooseAmount4);
	    
	    // Each preset copies its label into the amount field, so the labels must be whole numbers
	    // for the charge's Integer.valueOf to accept them.
	    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override 
		    public void onCheckedChanged(RadioGroup group, int checkedId) { 	
				switch (checkedId) {
						case R.id.rb_input_ec_amount_chooseAmount1:{
							etInputMount.setText(mRadio1.getText().toString());
						}
							break;
						case R.id.rb_input_ec_amount_chooseAmount2:{
							etInputMount.setText(mRadio2.getText().toString());
						}
							break;
						case R.id.rb_input_ec_amount_chooseAmount3:{
							etInputMount.setText(mRadio3.getText().toString());

						}
							break;
						case R.id.rb_input_ec_amount_chooseAmount4:{
							etInputMount.setText(mRadio4.getText().toString());
						}
							break;
				}
			}      
		});
		builder.setView(vAlertView);

		// The negative button carries the confirm label and starts the charge; the positive button
		// below cancels.
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				
				// An empty field shows a toast and closes the activity instead of keeping the
				// dialog open.
				if(!etInputMount.getText().toString().equals("")){
					dialog.dismiss();
					jsonParames = new JSONObject();
					
					try {
						jsonParames.put("trade_type", "06");
						// The typed amount is in whole yuan and is sent in fen, e.g. "50" ->
						// "5000". Text that is not a whole number, such as "12.5", sends no
						// charge.
						jsonParames.put("trade_amount", String.valueOf(Integer.valueOf(etInputMount.getText().toString()) * 100));
						jsonParames.put("ytNo", ytCardNo);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// The outcome arrives later on handlerNfc, either as status 36864 with
					// detailed code 2, which leads to showYTCardInfoSuc, or as a failure status.
					mNfcPayTask.tradeTaskNoPin(jsonParames.toString());//充值
				}else {
					ShowToast.showToast(YueTongCardActivity.this, "请输入充值金额", Toast.LENGTH_LONG);
					YueTongCardActivity.this.finish();
				}
			}
		});

		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
				YueTongCardActivity.this.finish();
			}
		});
		
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Shows memo with the charged amount and the balances before and after, each formatted from
	 * fen; confirming closes the activity, and a missing field skips the dialog.
	 */
	private void showYTCardInfoSuc(JSONObject jsonInfo){
		AlertDialog.Builder builder = null;

		builder = new AlertDialog.Builder(YueTongCardActivity.this);
		builder.setTitle("粤通卡充值");
		
		String result = null, 
				after = null, 
				balanceb = null, 
				amount = null;
		try {
			result = jsonInfo.getString("memo");
			after = jsonInfo.getString("balanceAfter");
			balanceb = jsonInfo.getString("balanceBefore");
			amount = jsonInfo.getString("amount");
			
			if(result == null 
					|| after == null 
					|| balanceb == null 
					|| amount == null){
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return ;
		}
		String temp = "";
		temp += "\n";
		temp += result;
		temp += "\n";
		temp += "\n充值金额:";
		temp += getAmountString(amount);
		temp += "(元)";
		temp += "\n充值前余额:";
		temp += getAmountString(balanceb);
		temp += "(元)";
		temp += "\n充值后余额:";
		temp += getAmountString(after);
		temp += "(元)";

		builder.setMessage(temp);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
				YueTongCardActivity.this.finish();
			}
		});
		
		Dialog dialog = builder.create();
		dialog.show();
		
	}

}
