/*
 * Takes scanned QR text from the launching intent, pulls the tn parameter out of its query string,
 * and fetches the matching order on a worker thread before showing the bill and any discount
 * activities. Pressing commit either pays at once or, when a usable discount is joined, first
 * requests an order random number and then pays the discounted amount. Payment is handed to the
 * NFC pay task as a JSON string, and the task reports back through handlerNfc, which drives the
 * progress dialog, the security keyboard and the result dialog. qRcodeInfo is the shared order
 * state: getInfo, checkOrderInfo, displayNewAmount and postGetRandom fill it, and doPurchase reads
 * it. NFC foreground dispatch is enabled only between onResume and onPause, and onNewIntent
 * forwards card intents to the pay task.
 */
package com.unionpay.minipay.nfc.qrcode;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.minipaynfc.paytask.NfcPayTask;
import com.pelledex.util.nfccardmanager.NFCCardManager;
import com.braratro.securitykeyboard.SecurityKeyboard;
import com.unionpay.minipay.nfc.APPConfig;
import com.unionpay.minipay.nfc.CommonApplication;
import com.unionpay.minipay.nfc.Logger;
import com.unionpay.minipay.nfc.R;
import com.unionpay.minipay.nfc.ShowToast;
import com.unionpay.minipay.nfc.model.DataDiscountUpoint;
import com.unionpay.minipay.nfc.model.DataUpointOrderMessage;
import com.unionpay.minipay.nfc.model.RecvGetOrderRandomNum;
import com.unionpay.minipay.nfc.model.RecvUpointOrderMessage;
import com.unionpay.minipay.nfc.model.SendGetOrderRandomNum;
import com.unionpay.minipay.nfc.model.SendUpointOrderMessage;
import com.unionpay.minipay.nfc.qrcode.model.QRcodeInfo;
import com.unionpay.minipay.nfc.qrcode.model.SendScanQrcode;
import com.unionpay.minipay.nfc.qrcode.rest.RestAPIClientImplQrcode;
import com.unionpay.minipay.nfc.qrcode.rest.RestAPIClientQrcode;
import com.unionpay.minipay.nfc.rest.RestAPIClient;
import com.unionpay.minipay.nfc.util.ASCAndBCD;
import com.unionpay.minipay.nfc.util.CommonUtil;
import com.unionpay.minipay.nfc.util.EncryptAndDecrypt;
import com.unionpay.minipay.nfc.util.ShowProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SecureKeyInformer so the security keyboard shown by the pay task can get its secured
 * key back through outPutSecuredKey.
 */
public class ShowResultActivity extends Activity implements SecurityKeyboard.SecureKeyInformer{

	
	//resources
	private TextView tvCommit			;
	private TextView tvCancel			;
	private TextView tvRetry			;
	private TextView tvNewAmount		;
	private TextView tvDate				;
	private TextView tvBillNum			;
	private TextView tvAmount			;
	private TextView tvMerName			;
	private TextView tvTitleNewAmount	;
	private TextView tvFail				;
	private CheckBox cbJoinDiscount		;
	private Spinner spinnerDiscounts	;
	private LinearLayout llOtherInfo		;
	private LinearLayout llBillInfo		;
	
    /**
     * Application object that supplies the session values (conversation key, user id, terminal id,
     * version, source) used to build every request.
     */
    private CommonApplication	myApplication;
    /**
     * Assigned in getOrderInfo and reused by postGetRandom, so the random-number request depends
     * on the order lookup having run first.
     */
    private RestAPIClient		client;
    /**
     * Created in notifyAndGetOrderInfo before the worker thread starts; both sendScanNotify and
     * sendDoneNotify post through it.
     */
    private RestAPIClientQrcode	clientQrcode;
    private ShowProgressDialog	infoDialog;
	
	
    //data members
	private RecvUpointOrderMessage	recvUpointOrderMessage	;
	private RecvGetOrderRandomNum	recvGetOrderRandomNum	;
	/**
	 * Stays null unless getInfo finds a non-empty tn value in the scanned text.
	 */
	private QRcodeInfo				qRcodeInfo				;
	private SendScanQrcode			sendScanQrcode			;
	
	
	/**
	 * Spinner position, used directly as an index into the discount list because the spinner lists
	 * the discounts in the same order; it starts at 0.
	 */
	private int		indexSelected	;
	private String	content	;
	/**
	 * Discounted amount in the same minor-unit form as the order amount; it is written only on a
	 * successful discount and copied into the order by postGetRandom.
	 */
	private String	transAmount;
	
	/**
	 * True only while the checkbox is ticked and the selected discount returned code "00" with
	 * success set; commit uses it to choose between doGetRandom and doPurchase.
	 */
	private boolean isJoinDiscount;
	
	/**
	 * Created lazily by showProgressDig and reused for every later progress message.
	 */
	private ProgressDialog m_pProgressDialog;
	
	
	
	
	private NfcPayTask  mNfcPayTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_qrcode);

		qRcodeInfo = null;
		isJoinDiscount = false;
		myApplication = (CommonApplication)getApplication();
		initViews();
        
        // The pay task is initialised with this activity's handler and a mode value picked from
        // the server setting; if the setting matches neither constant, nfcPayTaskInit is not
        // called at all.
        mNfcPayTask = NfcPayTask.getInstance(this);
        if(APPConfig.NFC_SERVER == APPConfig.NFC_UAT)
        {
        	mNfcPayTask.nfcPayTaskInit(this,handlerNfc,1);
        }
        else if(APPConfig.NFC_SERVER == APPConfig.NFC_PRODUCT)
        {
        	mNfcPayTask.nfcPayTaskInit(this,handlerNfc,3);
        }
        
        
		
		content = "";
		//get extras
		Intent intent = getIntent();
		if( intent != null ){
			content = intent.getStringExtra( "SCAN_CONTENTS" );
			try{
				// Encoding to UTF-8 bytes lets the three-byte marker EF BB BF be checked and
				// removed; copying from index 3 keeps the rest of the text unchanged.
				byte[] contentBytes = content.getBytes("UTF-8");
				// strip a leading UTF-8 byte order mark
				if( contentBytes.length >= 3 && contentBytes[0] == (byte)0xef &&
					contentBytes[1] == (byte) 0xbb && contentBytes[2] == (byte)0xbf ){
					Logger.i("Bom", "Bom");
					byte[] temp = Arrays.copyOfRange(contentBytes,3,contentBytes.length);
					content = new String( temp,"UTF-8" );
				}
			}catch(UnsupportedEncodingException e ){
				e.printStackTrace();
				// Setting content to null on the encoding error skips parsing, so the layout keeps
				// its default panels.
				content = null;
			}
			if( content != null ){
				Logger.i("qrcode_content",content);
				//from qrcode content , get tn , transNumber
				getInfo( content );
			}
		}
		
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Disabling dispatch here and re-enabling it in onResume means card intents reach
        // onNewIntent only while this screen is in front.
        NFCCardManager.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NFCCardManager.enableForegroundDispatch(this);
    }
    @Override
    protected void onRestart(){
    	super.onRestart();
    	// The progress dialog is shared through the application, so it is initialised against this
    	// activity again after the user returns to it.
    	infoDialog.init(this);
    }
	/**
	 * Looks up the header and the bill widgets only; the discount widgets are looked up later in
	 * displayDiscounts and stay null when there are no discounts. The bill panel stays hidden
	 * until an order has been validated.
	 */
	private void initViews() {
        View header= findViewById(R.id.create_qrcode_activity_header);
        View backBtn = header.findViewById(R.id.btn_activity_header_back);
        backBtn.setOnClickListener(onClickListener);
        ImageView iv = (ImageView)header.findViewById(R.id.iv_activity_header_title);
        iv.setImageResource(R.drawable.bg_title_scan);
		
		tvCancel = (TextView) findViewById(R.id.tv_create_qrcode_cancel);
		tvCommit = (TextView) findViewById(R.id.tv_create_qrcode_commit);
		tvDate = (TextView) findViewById(R.id.tv_create_qrcode_activity_transDate);
		tvBillNum = (TextView)findViewById(R.id.tv_create_qrcode_activity_transNum);
		tvAmount = (TextView)findViewById(R.id.tv_create_qrcode_activity_transAmount);
		tvMerName = (TextView)findViewById(R.id.tv_create_qrcode_activity_merchName);
		tvRetry	 	= (TextView)findViewById(R.id.tv_create_qrcode_retry);
		
		tvCommit.setOnClickListener(onClickListener);
		tvCancel.setOnClickListener(onClickListener);
		tvRetry.setOnClickListener(onClickListener);
		
		llOtherInfo = (LinearLayout)findViewById(R.id.ll_create_qrcode_otherInfo);
		llBillInfo = (LinearLayout)findViewById(R.id.ll_create_qrcode_billInfo);
		
		llBillInfo.setVisibility(View.GONE);
		
    	infoDialog = myApplication.getShowProgressDialog();
    	infoDialog.init(this);
	
	}

	
	/**
	 * Runs on the UI thread after checkOrderInfo has filled qRcodeInfo; it swaps the other-info
	 * panel for the bill panel and formats the time and amount.
	 */
	private void displayInfo(){
		llBillInfo.setVisibility(View.VISIBLE);
		llOtherInfo.setVisibility(View.GONE);
		String date = getDateString( qRcodeInfo.getOrderTime());
		tvDate.setText( date );
		tvBillNum.setText(qRcodeInfo.getOrderNumber());
		tvMerName.setText(qRcodeInfo.getMerName());
		String amount = getAmountString( qRcodeInfo.getOrderAmount() );
		tvAmount.setText(amount);
	}
	private void displayOther(){
		llBillInfo.setVisibility(View.GONE);
		llOtherInfo.setVisibility(View.VISIBLE);
	}
	/**
	 * Expects at least 14 characters laid out as year, month, day, hour, minute, second, and
	 * ignores anything after them. For example "12345678901234" gives "1234.56.78  90:12:34"; null
	 * or shorter text gives "".
	 */
	private String getDateString( String data ){
		String s ="";
		if( data == null ){
			return s;
		}else if( data.length() < 14 ){
			return s;
		}else{
			String year = data.substring(0,4);
			String month = data.substring(4,6);
			String day = data.substring(6,8);
			String hour = data.substring(8,10);
			String minute = data.substring(10,12);
			String second = data.substring(12,14);
			s = year + "." + month + "." + day + "  "
					+ hour + ":" + minute + ":" + second;
		}
		return s;
	}
	/**
	 * Treats the last two digits as the fractional part: "5" gives "￥0.05", "42" gives "￥0.42" and
	 * "12345" gives "￥123.45"; null or empty input gives "".
	 */
	private String getAmountString( String data ){
		String s = "";
		if( data != null && data.length() != 0 ){
			String m1 = "";
			String m2 = "";
			if( data.length() == 1 ){
				m1 = "0.0";
				m2 = data;
	            s = String.format("%s%s%s","￥",m1,m2);
			}else if( data.length() == 2 ){
				m1 = "0.";
				m2 = data;
	            s = String.format("%s%s%s","￥",m1,m2);
			}else{
				m1 = data.substring(0, data.length() - 2);
				m2 = data.substring( data.length() - 2 , data.length());
	            s = String.format("%s%s.%s","￥",m1,m2);
			}
		}
		return s;
	}
	/**
	 * Disables the controls first so the discount choice and commit cannot change while payment
	 * runs; only a pay-failed message from the handler enables them again. The result arrives
	 * asynchronously in handlerNfc.
	 */
	private void doPurchase(){
		disableButtons();
		JSONObject jsonParames = new JSONObject();
		try{
			jsonParames.put("trade_type", "01");
			jsonParames.put("merId",qRcodeInfo.getMerId());
			jsonParames.put("trade_amount", qRcodeInfo.getOrderAmount());
			jsonParames.put("orderNumber",qRcodeInfo.getOrderNumber());
			jsonParames.put("trade_time", qRcodeInfo.getOrderTime());
			jsonParames.put("transNumber", qRcodeInfo.getTransNumber());
			jsonParames.put("out_merchant_name", qRcodeInfo.getMerName());
			// ranNo is sent only when postGetRandom has stored a non-empty random number, which
			// happens only on the discount path.
			if( qRcodeInfo.getRandomNum() != null && !qRcodeInfo.getRandomNum().equals("")  ){			
				jsonParames.put("ranNo", qRcodeInfo.getRandomNum());
			}
			// A null discount id is sent as an empty string so the disId key is always present in
			// the request.
			if( qRcodeInfo.getDiscountId() == null ){
				jsonParames.put("disId","");
			}else{
				jsonParames.put("disId",qRcodeInfo.getDiscountId());
			}
			jsonParames.put("disAmount",""+ qRcodeInfo.getDiscountAmount());

			Logger.i("nfc_purchase", jsonParames.toString());
			mNfcPayTask.tradeTaskNoPin(jsonParames.toString());


		}catch(JSONException e ){
			e.printStackTrace();
		}
	}
	
	//complete key , for security keyboard
	@Override
	public String outPutSecuredKey(String securedKey){
		return mNfcPayTask.getSecuredKey(securedKey);
	}

	/**
	 * Shared by the header back button, cancel, retry and commit, and also by the discount
	 * checkbox once displayDiscounts registers it.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.cb_create_qrcode_activity_joinDiscount:{
				displayNewAmount();
				break;
			}
			case R.id.tv_create_qrcode_retry:{
				// Retry opens the scanner again and finishes this screen, so a new scan starts a
				// fresh ShowResultActivity.
				Intent intent = new Intent( ShowResultActivity.this, CaptureActivity.class );
				ShowResultActivity.this.startActivity(intent);
				ShowResultActivity.this.finish();
				break;
			}
			case R.id.btn_activity_header_back:
			case R.id.tv_create_qrcode_cancel:{
				ShowResultActivity.this.finish();
				break;
			}			
			case R.id.tv_create_qrcode_commit:{
				
				// With the discount joined, the purchase is started from postGetRandom, not from
				// here, and only then is the order amount set to the discounted amount.
				if( isJoinDiscount ){
					doGetRandom();
				}else{
					doPurchase();
				}
				break;
			}
			
			default:
				break;
			}
			
		}
	};

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new card intent; the pay task is switched on only
        // when initNfcEnvironment returns 0 and the task exists.
        this.setIntent(intent);
        if( NFCCardManager.initNfcEnvironment(intent) == 0 ){
        	if( mNfcPayTask != null ){
        		mNfcPayTask.nfcOn();
        	}
        }
    };
	
	/**
	 * Reads the query part after the first "?" and splits it on "&". For "x?a=1&tn=abc" the value
	 * "abc" becomes the transaction number and the order lookup starts. A missing "?", nothing
	 * after it, or no non-empty tn value falls back to displayOther.
	 */
	private void getInfo( String content ){
		int index = content.indexOf("?");
		if( index < 0 ){
			Logger.i("qrcode","no ?");
			displayOther();
		}else if ( index == content.length() -1 ){
			Logger.i("qrcode","after ? , no content");
			displayOther();
		}else{
			String s = content.substring( index + 1 );
			String[] paras = s.split("&");
			
			for( String string : paras ){
				if( string.startsWith("tn=")){
					if( string.length() > 3 ){
						String temps = string.substring( 3 );
						Logger.i("tn", temps);
						if( temps != null && !temps.equals("")){
							qRcodeInfo = new QRcodeInfo();
							qRcodeInfo.setTransNumber(temps);
							notifyAndGetOrderInfo();
							return;
						}
					}
				}
			}
			displayOther();
		}
	}
	/**
	 * Shows the shared dialog on the UI thread, runs the network calls on a worker thread, and
	 * dismisses the dialog when they return or bail out early.
	 */
	private void notifyAndGetOrderInfo(){
		clientQrcode = new RestAPIClientImplQrcode();
		infoDialog.show();
		new Thread( new Runnable(){
			public void run(){
				getOrderInfo();
				infoDialog.dismiss();
			}
		}).start();
	}
	/**
	 * Runs on the worker thread. The conversation key is converted from ASCII to BCD and used as
	 * the 3DES key to encrypt the user id, which is then turned back into a string with bcd2Str.
	 * If any of these steps returns null, the method returns without a request or any message.
	 */
	private void getOrderInfo(){
		client = myApplication.getClient();
		SendUpointOrderMessage sendUpointOrderMessage = new SendUpointOrderMessage();
		sendUpointOrderMessage.setTransNumber(qRcodeInfo.getTransNumber());
		sendUpointOrderMessage.setMobile("");
		sendUpointOrderMessage.setTermSn(myApplication.getTermId());
		sendUpointOrderMessage.setVersion(myApplication.getVersion());
		sendUpointOrderMessage.setSource(myApplication.getSource());
		byte[] cKey = ASCAndBCD.ASCII_To_BCD( myApplication.getConversationKey().getBytes(),myApplication.getConversationKey().getBytes().length);
		if( cKey == null ){
			return;
		}
		byte[] encUserId = EncryptAndDecrypt.encDES3( myApplication.getCdhdUsrId().getBytes(), cKey );
		if( encUserId == null ){
			return;
		}
		String encString = CommonUtil.bcd2Str( encUserId);
		if( encString == null ){
			return;
		}
		sendUpointOrderMessage.setCdhdUsrId(encString);
		sendUpointOrderMessage.setUniIdentifier(myApplication.getUniIdentifier());
		sendUpointOrderMessage.setConversationKey(myApplication.getConversationKey());
		sendUpointOrderMessage.setUser_agent(myApplication.getUserAgent());
		
		recvUpointOrderMessage = client.postUpointOrderMessage(sendUpointOrderMessage);
		if( checkOrderInfo( recvUpointOrderMessage ) ){
			// View updates are posted to the UI thread because this method runs on the worker
			// thread.
			runOnUiThread( new Runnable(){
				public void run(){
					displayInfo();
					displayDiscounts();
				}
			});
			// The scan notification is sent from the worker thread after the UI update is queued,
			// and its result is not checked.
			sendScanNotify();
		}
	}
	private void sendScanNotify(){
		sendScanQrcode = new SendScanQrcode();
		sendScanQrcode.setTransNumber( qRcodeInfo.getTransNumber() );
		clientQrcode.postScanQrcode(sendScanQrcode);
	}
	/**
	 * Accepts the response only with status "000000" and non-empty transNumber, merId, merName,
	 * orderNumber, orderAmount and orderTime, checked in that order. Fields are copied into
	 * qRcodeInfo as each one passes, so a later failure leaves the earlier ones set. The returned
	 * transNumber is only checked; qRcodeInfo keeps the one from the QR text.
	 */
	private boolean checkOrderInfo( RecvUpointOrderMessage recv ){
		boolean isValid = false;
		if( recv != null 
				&& recv.getStatusCode() != null 
				&& recv.getStatusCode().equals("000000")){
			DataUpointOrderMessage data = recv.getData();
			if( data != null ){
				String transNumber = data.getTransNumber();
				if( transNumber != null && !transNumber.equals("")){
					String merId = data.getMerId();
					if( merId != null && !merId.equals("")){
						qRcodeInfo.setMerId(merId);
						
						String merName =data.getMerName();
						if( merName != null && !merName.equals("")){
							
							qRcodeInfo.setMerName(merName);
							
							String orderNumber = data.getOrderNumber();
							if( orderNumber != null && !orderNumber.equals("")){
								qRcodeInfo.setOrderNumber(orderNumber);
								
								String orderAmount = data.getOrderAmount();
								if( orderAmount != null && !orderAmount.equals("")){
									qRcodeInfo.setOrderAmount(orderAmount);
									
									String orderTime =data.getOrderTime();
									if( orderTime != null && !orderTime.equals("")){
										qRcodeInfo.setOrderTime(orderTime);
										
										isValid = true;
									}
								}
							}
						}
					}
				}
			}
		}
		return isValid;
	}
	/**
	 * Runs on the UI thread. It resets the join flag and the discount id to "" so that paying
	 * without a discount sends an empty disId. The promotion panel and its widgets are bound only
	 * when the list is non-empty.
	 */
	private void displayDiscounts(){	
		isJoinDiscount = false;
		qRcodeInfo.setDiscountId("");
		DataUpointOrderMessage data = recvUpointOrderMessage.getData();
		if( data != null ){
			ArrayList<DataDiscountUpoint> temp = data.getDiscounts();
			if( temp != null && temp.size() != 0  ){
				View promotion = findViewById(R.id.ll_create_qrcode_activity_promotion);
				promotion.setVisibility(View.VISIBLE);
				cbJoinDiscount = (CheckBox)findViewById(R.id.cb_create_qrcode_activity_joinDiscount);
				cbJoinDiscount.setOnClickListener(onClickListener);
				tvNewAmount = (TextView)findViewById(R.id.tv_create_qrcode_activity_newAmount);
				tvTitleNewAmount = (TextView)findViewById(R.id.tv_create_qrcode_activity_title_newAmount);
				tvFail = (TextView)findViewById(R.id.tv_create_qrcode_activity_fail);
				spinnerDiscounts = (Spinner)findViewById(R.id.spin_create_qrcode_activity_spinner);
				List <String> list = new ArrayList<String>();
				for( int i = 0 ;i < temp.size() ; i++ ){
					list.add(temp.get(i).getActivityName());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		                android.R.layout.simple_spinner_item, list);

				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinnerDiscounts.setAdapter(adapter);
				
				spinnerDiscounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Records the position and recalculates the amount; displayNewAmount shows
						// nothing new unless the checkbox is ticked.
						indexSelected = position;
						displayNewAmount();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
			}
		}
	}
	/**
	 * With the box ticked, it uses the discount at indexSelected. On code "00" with success, the
	 * new amount is the order amount minus the discount: "1000" and 150 give "850", shown as
	 * "￥8.50". The discount id and amount go into qRcodeInfo, but the order amount itself is left
	 * unchanged. When resultCode is null, nothing is shown or changed.
	 */
	private void displayNewAmount(){
		if( cbJoinDiscount.isChecked() ){
			DataUpointOrderMessage data = recvUpointOrderMessage.getData();
			if( data != null ){
				ArrayList<DataDiscountUpoint> temp = data.getDiscounts();
				if( temp != null && temp.size() != 0  ){
					DataDiscountUpoint discount = temp.get(indexSelected);
					String resultCode = discount.getResultCode();
					boolean success = discount.isSuccess();
					if( resultCode != null ){
						String newInfo;
						if( resultCode.equals("00") && success ){
							String orderAmount = qRcodeInfo.getOrderAmount();
							int discountAmount = discount.getDiscountAmount();
							int mount1 = Integer.valueOf(orderAmount);
							newInfo = String.valueOf(mount1 - discountAmount);
							// The base order amount is kept unchanged here, so switching discounts
							// always subtracts from the original amount; postGetRandom replaces it
							// with transAmount only once commit goes ahead.
							transAmount = newInfo;
							isJoinDiscount = true;
							Logger.i("discount.getDiscountId()",discount.getDiscountId());
							qRcodeInfo.setDiscountId(discount.getDiscountId());
							qRcodeInfo.setDiscountAmount(discount.getDiscountAmount());
							tvFail.setVisibility(View.INVISIBLE);
						}else if( resultCode.equals("UP06011")){
							newInfo = qRcodeInfo.getOrderAmount();
							tvFail.setVisibility(View.VISIBLE);
							tvFail.setText("活动的名额已经用完。感谢您的参与。");
							isJoinDiscount = false;
						}else if( resultCode.equals("UP06035")){
							newInfo = qRcodeInfo.getOrderAmount();
							tvFail.setVisibility(View.VISIBLE);
							tvFail.setText("您的手机号码已经参加过此活动。感谢您的参与。");
							isJoinDiscount = false;
						}else if( resultCode.equals("UP06036")){
							newInfo = qRcodeInfo.getOrderAmount();
							tvFail.setVisibility(View.VISIBLE);
							tvFail.setText("您的银行卡已经参加过此活动。感谢您的参与。");
							isJoinDiscount = false;
						}else{
							newInfo = qRcodeInfo.getOrderAmount();
							tvFail.setVisibility(View.VISIBLE);
							tvFail.setText("不可用");
							isJoinDiscount = false;
						}
						tvTitleNewAmount.setVisibility(View.VISIBLE);
						tvNewAmount.setText(getAmountString(newInfo));
						tvNewAmount.setVisibility(View.VISIBLE);
					}
				}
			}
		}else{
			// Unticking hides the new amount and the failure text and clears the flag, so commit
			// goes straight to doPurchase.
			tvTitleNewAmount.setVisibility(View.INVISIBLE);
			tvNewAmount.setVisibility(View.INVISIBLE);
			tvFail.setVisibility(View.INVISIBLE);
			isJoinDiscount = false;
		}
	}
	
	/**
	 * Runs on a worker thread started by the pay-success handler and tells the server that the
	 * transaction number is done; the result is not checked.
	 */
	private void sendDoneNotify(){
		Logger.i("sendDoneNotify",qRcodeInfo.getTransNumber() );
		sendScanQrcode = new SendScanQrcode();
		sendScanQrcode.setTransNumber( qRcodeInfo.getTransNumber() );
		clientQrcode.postDoneQrcode(sendScanQrcode);
	}
	/**
	 * Same pattern as notifyAndGetOrderInfo: the dialog is shown on the UI thread and the request
	 * runs on a worker thread.
	 */
	private void doGetRandom(){
		infoDialog.show();
		new Thread( new Runnable(){
			public void run(){
				postGetRandom();
				infoDialog.dismiss();
			}
		}).start();
	}
	/**
	 * Builds the same encrypted user id as getOrderInfo and sends the chosen discount id. A
	 * non-"000000" status shows the server message as a toast and leaves the controls as they are.
	 * A null response, status or random number ends silently.
	 */
	private void postGetRandom(){
		SendGetOrderRandomNum sendGetOrderRandomNum = new SendGetOrderRandomNum();
		byte[] cKey = ASCAndBCD.ASCII_To_BCD( myApplication.getConversationKey().getBytes(),myApplication.getConversationKey().getBytes().length);
		if( cKey == null ){
			return;
		}
		byte[] encUserId = EncryptAndDecrypt.encDES3( myApplication.getCdhdUsrId().getBytes(), cKey );
		if( encUserId == null ){
			return;
		}
		String encString = CommonUtil.bcd2Str( encUserId);
		if( encString == null ){
			return;
		}
		sendGetOrderRandomNum.setCdhdUsrId(encString);
		sendGetOrderRandomNum.setConversationKey(myApplication.getConversationKey());
		sendGetOrderRandomNum.setUniIdentifier(myApplication.getUniIdentifier());
		sendGetOrderRandomNum.setUser_agent(myApplication.getUserAgent());
		sendGetOrderRandomNum.setTransNumber(qRcodeInfo.getTransNumber());
		sendGetOrderRandomNum.setDiscountId(qRcodeInfo.getDiscountId());
		sendGetOrderRandomNum.setVersion(myApplication.getVersion());
		sendGetOrderRandomNum.setSource(myApplication.getSource());
		recvGetOrderRandomNum = client.postGetOrderRandomNum(sendGetOrderRandomNum);
		if( recvGetOrderRandomNum != null && recvGetOrderRandomNum.getStatusCode() != null ){
			if( !recvGetOrderRandomNum.getStatusCode().equals("000000")){
				runOnUiThread( new Runnable(){
					public void run(){
						ShowToast.showToast( ShowResultActivity.this, recvGetOrderRandomNum.getMsg(),Toast.LENGTH_LONG);
					}
				});
			}else{
				String randomNum = recvGetOrderRandomNum.getData();
				if( randomNum != null ){
					// The random number and the discounted amount are stored before doPurchase
					// runs, so the purchase JSON carries ranNo and the reduced trade_amount.
					qRcodeInfo.setRandomNum(randomNum);
					qRcodeInfo.setOrderAmount(transAmount);
					runOnUiThread( new Runnable(){
						public void run(){
							doPurchase();
						}
					});
				}	
			}
		}
	
	}
	/**
	 * disable all buttons
	 */
	private void disableButtons(){
		// The null checks cover the case with no discounts, where the checkbox and spinner are
		// never looked up.
		if (cbJoinDiscount != null) {
			cbJoinDiscount.setClickable(false);
		}
		if (spinnerDiscounts != null) {
			spinnerDiscounts.setClickable(false);
		}
		if (tvCommit != null) {
			tvCommit.setClickable(false);
		}

	}
	
	/**
	 * enable all buttons
	 */
	private void enableButtons(){
		if (cbJoinDiscount != null) {
			cbJoinDiscount.setClickable(true);
		}
		if (spinnerDiscounts != null) {
			spinnerDiscounts.setClickable(true);
		}
		if (tvCommit != null) {
			tvCommit.setClickable(true);
		}
	}
	/**
	 * handle nfc message
	 */
	public Handler handlerNfc = new Handler(){
		boolean isOK = true;
		@Override
		public void handleMessage(Message msg){
			switch( msg.what ){			
			// msg.obj is expected to be the JSON string built by the pay task.
			case Integer.MIN_VALUE:{ // message from the NFC pay task
				parseNfcHandlerData((String)msg.obj);
				break;
			}
			default:
				break;
			}
		}
		// Needs resultStatus, detailedCode and memo in the JSON; if any key is missing, getInt or
		// getString throws and the message is dropped. resultStatus values other than the three
		// handled below are ignored.
		private void parseNfcHandlerData(final String obj){
			try{
				JSONObject jsonData = new JSONObject( obj );
				int resultCode = jsonData.getInt("resultStatus");
				int detailedCode = jsonData.getInt("detailedCode");
				String memo = jsonData.getString("memo");
				if(resultCode == 36864) { // pay succeeded
					// The done notification is a network call, so it runs on its own thread while
					// the success dialog is shown; pressing the dialog button finishes the
					// activity.
					new Thread( new Runnable(){
						public void run(){
							sendDoneNotify();
						}
					}).start();
					if(m_pProgressDialog != null) {
						m_pProgressDialog.dismiss();
					}
					Dialog inputNotOk = new AlertDialog.Builder(ShowResultActivity.this){}.setTitle("")
					.setMessage("消费成功")
					.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) { // 确定
											isOK = true;

											ShowResultActivity.this.finish();
										}
									}).create();
					inputNotOk.show();
				} else if( resultCode == 36866 ) { // pay failed
					if(m_pProgressDialog != null) {
						m_pProgressDialog.dismiss();
					}
					// Controls are enabled again on failure, but the dialog button still finishes
					// the activity.
					enableButtons();
					Dialog inputNotOk = new AlertDialog.Builder(ShowResultActivity.this){}.setTitle("")
							.setMessage(memo)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) { // 确定
											isOK = true;

											ShowResultActivity.this.finish();
										}
									}).create();
					inputNotOk.show();
				} else if(resultCode == 36865) { // pay in progress
					// detailedCode 4 hides the progress dialog and opens the security keyboard;
					// any other in-progress code shows memo as the progress message.
					if(detailedCode == 4) {
						if(m_pProgressDialog != null) {
							m_pProgressDialog.dismiss();
						}
						mNfcPayTask.showSecurityKeyboard();
					} else {
						showProgressDig(memo);
					}
				}
			}catch(JSONException e ){
				e.printStackTrace();
			}
		}
		
		// Reuses one dialog: it dismisses any visible one, creates it only on first use with
		// outside touches ignored, then sets the new message and shows it.
		private void showProgressDig(String szData) {
			if(isOK) {			
				if(m_pProgressDialog != null) {
					m_pProgressDialog.dismiss();
				}
				if(m_pProgressDialog == null) {
					m_pProgressDialog = new ProgressDialog(ShowResultActivity.this,ProgressDialog.THEME_TRADITIONAL);
					m_pProgressDialog.setCanceledOnTouchOutside(false);
				}
				m_pProgressDialog.setMessage(szData);
				m_pProgressDialog.show();
			}
		}
	};

}
