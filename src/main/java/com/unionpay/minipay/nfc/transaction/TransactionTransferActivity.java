/*
 * Runs a card-to-card transfer screen: the user types or taps (via NFC) the card to transfer into,
 * enters an amount, and the activity sends a JSON trade request to the shared NfcPayTask. The task
 * reports progress back as JSON strings posted to handlerNfc, which drives progress dialogs, the
 * secure keyboard, an account confirmation dialog, and finally a toast and finish or an error
 * alert. The isProcessing flag ties these together: doTransfer sets it before the request, and the
 * success and failure branches clear it. While it is set, an NFC tap no longer overwrites the
 * card-number field.
 */
package com.unionpay.minipay.nfc.transaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class TransactionTransferActivity extends Activity implements
		SecurityKeyboard.SecureKeyInformer {
	private EditText etCardNo;
	private EditText etInputMount;
	private ProgressDialog m_pProgressDialog;

	private TextView tvCancel;
	private TextView tvEnter;
	private TextView tvNfcCard;

	private NFCCardManager nfcCardManager;

	/**
	 * Shared instance from NfcPayTask.getInstance. It is re-initialised with this activity and
	 * handlerNfc both here and before every transfer.
	 */
	private NfcPayTask mNfcPayTask;

	/**
	 * True from the moment a trade request is sent until the handler reports success or failure.
	 * It is read by onNewIntent.
	 */
	private boolean isProcessing;

	/**
	 * Prompt shown by the NFC card label. It can be cancelled with back but not by touching
	 * outside, and onNewIntent dismisses it once a tap has been handled.
	 */
	private ProgressDialog infoDialogNfcCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_transfer_activity);
		initViews();

		isProcessing = false;

		mNfcPayTask = NfcPayTask.getInstance(TransactionTransferActivity.this);

		// The last argument depends on the configured server, and the Enter click repeats the same
		// choice. If NFC_SERVER matches neither constant, the task is not initialised here.
		if (APPConfig.NFC_SERVER == APPConfig.NFC_UAT) {
			mNfcPayTask.nfcPayTaskInit(TransactionTransferActivity.this,
					handlerNfc, 1);
		} else if (APPConfig.NFC_SERVER == APPConfig.NFC_PRODUCT) {
			mNfcPayTask.nfcPayTaskInit(TransactionTransferActivity.this,
					handlerNfc, 3);
		}
	}

	private void initViews() {
		final View header = findViewById(R.id.transaction_transfer_activity_header);
		final View back = header
				.findViewById(R.id.btn_activity_header_back);

		final ImageView title = (ImageView) header
				.findViewById(R.id.iv_activity_header_title);
		title.setImageResource(R.drawable.bg_title_transfer);
		back.setOnClickListener(onClickListener);

		this.etCardNo = (EditText) this
				.findViewById(R.id.et_transaction_transfer_activity_input_cardNo);

		this.etInputMount = (EditText) this
				.findViewById(R.id.et_transaction_transfer_activity_input_amount);

		this.tvCancel = (TextView) this
				.findViewById(R.id.tv_transaction_transfer_activity_cancel);

		this.tvEnter = (TextView) this
				.findViewById(R.id.tv_transaction_transfer_activity_enter);
		
		this.tvNfcCard = (TextView) this
				.findViewById(R.id.tv_transaction_transfer_activity_input_nfcCardNo);

		tvCancel.setOnClickListener(onClickListener);
		tvEnter.setOnClickListener(onClickListener);
		tvNfcCard.setOnClickListener(onClickListener);

		etInputMount.setOnKeyListener(onKeyListener);
		// Attaches the watcher that regroups the card number into blocks of four as the user
		// types.
		bankCardNumAddSpace(etCardNo);
		
		infoDialogNfcCard = new ProgressDialog(this);
		infoDialogNfcCard.setMessage("请用NFC方式刷转入卡");
		infoDialogNfcCard.setCanceledOnTouchOutside(false);
		infoDialogNfcCard.setCancelable(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Routes NFC tag intents to this activity while it is in the foreground, so that taps
		// arrive in onNewIntent.
		NFCCardManager.enableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		int nTag = NFCCardManager.initNfcEnvironment(intent);
		// Only a zero result from initNfcEnvironment is acted on; any other tag intent is ignored.
		if (nTag == 0) {
			
			// During a transfer the tap is meant for the payment task, so the card field is left
			// untouched.
			if(!isProcessing){
				if(showCardNumber()){
					infoDialogNfcCard.dismiss();
				}else{
					infoDialogNfcCard.dismiss();
					Toast toast = Toast.makeText(getApplicationContext(), "刷卡有误", Toast.LENGTH_SHORT);  
					toast.show();  
				}
			}

			// Every accepted tap is also forwarded to the pay task, whether or not a transfer is
			// in progress.
			if (mNfcPayTask != null) {
				mNfcPayTask.nfcOn();
			}
		}
	}

	@Override
	public String outPutSecuredKey(String securedKey) {
		// Called by the secure keyboard once the user has entered the key. The key is handed to
		// the pay task, and the return value is always null.
		if (mNfcPayTask != null) {
			mNfcPayTask.getSecuredKey(securedKey);
		}

		return null;
	}

	private void doTransfer() {
		disableButtons();

		// isInputValid has already rejected an empty amount on the Enter path, so this guard only
		// matters for other callers.
		String amount = etInputMount.getText().toString();

		if (!amount.equals("")) {
			final JSONObject jsonParames = new JSONObject();
			try {
				jsonParames.put("trade_type", "04");
				// Appends two zero digits to the typed text, so an input of "12" is sent as
				// "1200".
				jsonParames.put("trade_amount", amount + "00");

				// The spaces inserted by the display formatter are stripped before sending.
				String transferToCardNo = etCardNo.getText().toString()
						.replaceAll(" ", "");
				jsonParames.put("transferInCardNo", transferToCardNo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Set before tradeTaskNoPin so that NFC taps arriving during the trade skip the
			// card-field update.
			isProcessing = true;

			mNfcPayTask.tradeTaskNoPin(jsonParames.toString());
		}
	}
	
	private boolean showCardNumber() {
		boolean isSuc=true;
		String cardForeign = "";
		// A new manager is created for each read; only a 0x9000 result code leads to the card data
		// being shown.
		nfcCardManager = new NFCCardManager(1);
		cardForeign = nfcCardManager.getCardOffLineInfo(2);
		int cardResultCode = NFCCardManagerUtil.getNFCCardResultCode(cardForeign);
		if (cardResultCode == 0x9000) {
			// 获取到返回结果data
			String strRet = NFCCardManagerUtil
					.getNFCCardResultData(cardForeign);
			// 显示返回数据

			String cardNo = getCardNoDisplay(strRet);
			etCardNo.setText(cardNo);
		} else {
			isSuc=false;
		}
		
		return isSuc;
	}
	
	/**
	 * Splits the digits into groups of four separated by spaces, with no trailing space. For
	 * "6222021234567890123" (19 chars), the loop appends groups at i=4, 8, 12 and 16. Because 19 %
	 * 4 = 3, the tail substring(16,19) is then added, giving "6222 0212 3456 7890 123". For a
	 * length that is a multiple of 4, the final group is taken from i-4 to i after the loop
	 * instead. Input shorter than 4 characters is returned whole, null is returned as null, and an
	 * empty string as "".
	 */
	private String getCardNoDisplay(String cardDes) {
		String cardString = null;
		if (cardDes == null) {
			cardString = null;
		} else {
			if (cardDes.length() == 0) {
				cardString = "";
			} else {
				cardString = "";
				int i;
				for (i = 0; i < cardDes.length(); i++) {
					if (i != 0) {
						if (i % 4 == 0) {
							cardString += cardDes.substring(i - 4, i);
							cardString += " ";
						}
					}
				}
				if (cardDes.length() % 4 != 0) {
					cardString += cardDes.substring(cardDes.length() / 4 * 4,
							cardDes.length());
				} else {
					cardString += cardDes.substring(i - 4, i);
				}
			}

		}

		return cardString;
	}

	/**
	 * Turns a memo such as "A&B&C&D" into "A\nB\nC\nD\n". Parts beyond the fourth are dropped,
	 * fewer than four parts yield "", and null yields null.
	 */
	private String getAccountInfo(String dataStringInfo) {
		String retString = null;
		if (dataStringInfo == null) {
			retString = null;
		} else {
			String name = "";
			String cardInName = "";
			String cardInNo = "";
			String amount = "";

			String[] strings = dataStringInfo.split("&");
			if (strings.length >= 4) {
				name += strings[0];
				cardInName += strings[1];
				cardInNo += strings[2];
				amount += strings[3];
				retString = name + "\n" + cardInName + "\n" + cardInNo + "\n"
						+ amount + "\n";
			} else {
				retString = "";
			}

		}
		return retString;
	}
	
	public boolean isInputValid() {
		boolean status = true;
		// 验证信息是否为空
		String cardNo = etCardNo.getText().toString().replaceAll(" ", "");
		if (cardNo == null || cardNo.equals("")) {
			ShowToast.showToast(this, "请输入卡号", Toast.LENGTH_LONG);
			status = false;
		} else {
			String amount = etInputMount.getText().toString();
			if (amount == null || amount.equals("")) {
				ShowToast.showToast(this, "请输入金额", Toast.LENGTH_LONG);
				status = false;
			}
		}

		return status;
	}

	protected void bankCardNumAddSpace(EditText mEditText) {
		// Re-entrancy guard: afterTextChanged calls setText, which fires this watcher again. In
		// that nested pass onTextChanged finds isChanged already true, resets it and returns, so
		// the nested afterTextChanged does nothing.
		mEditText.addTextChangedListener(new TextWatcher() {
			int beforeTextLength = 0;
			int onTextLength = 0;
			boolean isChanged = false;

			int location = 0;// 记录光标的位置
			// Holds the new text captured in onTextChanged; beforeTextChanged clears it at the
			// start of each edit.
			private StringBuffer buffer = new StringBuffer();
			// Number of spaces before the edit, later compared with the number after regrouping to
			// move the cursor.
			int konggeNumberB = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onTextLength = s.length();
				buffer.append(s.toString());
				// No reformatting happens if the length is unchanged, the text has 3 characters or
				// fewer, or this is the nested pass.
				if (onTextLength == beforeTextLength || onTextLength <= 3
						|| isChanged) {
					isChanged = false;
					return;
				}
				isChanged = true;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ')
						konggeNumberB++;
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					location = mEditText.getSelectionEnd();
					int index = 0;
					// All spaces are removed first so that regrouping starts from bare digits.
					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ') {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}

					index = 0;
					int konggeNumberC = 0;
					while (index < buffer.length()) {
						// Indices refer to the spaced string, so spaces land after every four
						// digits. Only four spaces are inserted, and digits after the fifth group
						// stay ungrouped.
						if (index == 4 || index == 9 || index == 14
								|| index == 19) {
							buffer.insert(index, ' ');
							konggeNumberC++;
						}
						index++;
					}

					// Moves the cursor past newly inserted spaces. Typing a fifth digit into
					// "1234" gives "1234 5" with konggeNumberC 1 against konggeNumberB 0, so the
					// cursor goes from 5 to 6.
					if (konggeNumberC > konggeNumberB) {
						location += (konggeNumberC - konggeNumberB);
					}

					String str = buffer.toString();
					// Clamps the cursor into [0, length] before setSelection, which would
					// otherwise reject an out-of-range position.
					if (location > str.length()) {
						location = str.length();
					} else if (location < 0) {
						location = 0;
					}

					mEditText.setText(str);
					Editable etable = mEditText.getText();
					Selection.setSelection(etable, location);
					isChanged = false;
				}
			}
		});

	}

	/* disable all buttons */
	private void disableButtons() {
		// INVISIBLE, not GONE, so the layout keeps its space. Only the card-number field is
		// locked; the amount field stays editable.
		tvCancel.setVisibility(View.INVISIBLE);
		tvEnter.setVisibility(View.INVISIBLE);

		etCardNo.setEnabled(false);
		etCardNo.setFocusable(false);
		etCardNo.setFocusableInTouchMode(false);
		etCardNo.clearFocus();
	}

	/* enable all buttons */
	private void enableButtons() {
		// Reverses disableButtons. The handler calls it only on the 0x9002 result, because on
		// success the activity finishes instead.
		tvCancel.setVisibility(View.VISIBLE);
		tvEnter.setVisibility(View.VISIBLE);

		etCardNo.setEnabled(true);
		etCardNo.setFocusable(true);
		etCardNo.setFocusableInTouchMode(true);
	}

	/**
	 * Attached to the amount field: Enter hides the soft keyboard and is consumed, while every
	 * other key passes through.
	 */
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0);
				}

				flag = true;
				break;
			default:
				break;
			}

			return flag;
		}
	};

	/**
	 * click listener
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.btn_activity_header_back: {
				finish();
				break;
			}
			case R.id.tv_transaction_transfer_activity_cancel: {
				finish();
				break;
			}
			// Only opens the prompt; the card is actually read when the tap arrives in
			// onNewIntent.
			case R.id.tv_transaction_transfer_activity_input_nfcCardNo: {
				infoDialogNfcCard.show();
				break;
			}
			case R.id.tv_transaction_transfer_activity_enter: {

				// Validation runs before the pay task is re-initialised and the request is sent;
				// invalid input leaves the screen unchanged.
				if (isInputValid()) {

					if (APPConfig.NFC_SERVER == APPConfig.NFC_PRODUCT) {
						mNfcPayTask.nfcPayTaskInit(
								TransactionTransferActivity.this, handlerNfc, 3);
					} else if (APPConfig.NFC_SERVER == APPConfig.NFC_UAT) {
						mNfcPayTask.nfcPayTaskInit(
								TransactionTransferActivity.this, handlerNfc, 1);
					}

					doTransfer();
				}

				break;
			}
			}
		}
	};

	/**
	 * Receives status reports from the pay task. Only messages whose what is Integer.MIN_VALUE are
	 * handled, and their obj must be a JSON string.
	 */
	private Handler handlerNfc = new Handler() {
		// Gates showProgressDig; the alert's OK button sets it back to true.
		boolean isOK = true;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Integer.MIN_VALUE: {

				String obj = (String) msg.obj;

				parseNfcHandlerData(obj);

				break;
			}
			}
		}

		private void parseNfcHandlerData(String obj) {
			try {
				JSONObject jsonData = new JSONObject(obj);
				// A missing resultStatus, detailedCode or memo throws JSONException, which is
				// logged and the message is dropped.
				int resultCode = jsonData.getInt("resultStatus");
				int detailedCode = jsonData.getInt("detailedCode");
				String memo = jsonData.getString("memo");
				if (resultCode == 0x9000) {
					// Under 0x9000, only detailedCode 6 ends the transfer; any other detail code
					// is ignored.
					if (detailedCode == 6) {
						isProcessing = false;
						if ((m_pProgressDialog != null))
							m_pProgressDialog.dismiss();

						isOK = true;
						ShowToast.showToast(TransactionTransferActivity.this,
								memo, Toast.LENGTH_SHORT);
						finish();
					}

				} else if (resultCode == 0x9002) {

					// Failure path: the flag is cleared and the inputs are unlocked so the user
					// can retry, then the memo is shown in an alert.
					isProcessing = false;
					enableButtons();
					if ((m_pProgressDialog != null))
						m_pProgressDialog.dismiss();

					AlertDialog inputNotOk = new AlertDialog.Builder(
							TransactionTransferActivity.this) {
					}.setTitle("").setMessage(memo)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isOK = true;

								}
							}).create();

					inputNotOk.show();
				} else if (resultCode == 0x9001) {
					if (detailedCode == 4) {
						if ((m_pProgressDialog != null))
							m_pProgressDialog.dismiss();

						// The key typed here comes back through outPutSecuredKey.
						mNfcPayTask.showSecurityKeyboard();

					} else if (detailedCode == 5) {
						if ((m_pProgressDialog != null))
							m_pProgressDialog.dismiss();

						// The memo is expected to hold four &-separated account fields, and
						// pressing OK lets the task continue through userConfirm.
						AlertDialog inputNotOk = new AlertDialog.Builder(
								TransactionTransferActivity.this) {
						}.setTitle("")
								.setMessage(getAccountInfo(memo))
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mNfcPayTask.userConfirm();
											}
										}).create();

						inputNotOk.show();

					} else {
						// For detailedCode 2 a fixed prompt replaces the memo; any other code
						// shows the memo as it stands.
						if (detailedCode == 2) {
							memo = "请刷您的转出卡";
						}

						showProgressDig(memo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();

			}
		}

		// Reuses one lazily created ProgressDialog, dismissing it and changing its message, so
		// successive status texts replace each other rather than stacking.
		private void showProgressDig(String szData) {
			if (isOK == true) {
				if ((m_pProgressDialog != null))
					m_pProgressDialog.dismiss();

				if (m_pProgressDialog == null) {
					m_pProgressDialog = new ProgressDialog(
							TransactionTransferActivity.this,
							ProgressDialog.THEME_TRADITIONAL);
					m_pProgressDialog.setCanceledOnTouchOutside(false);
				}

				m_pProgressDialog.setMessage(szData);

				m_pProgressDialog.show();
			}
		}
	};
}
