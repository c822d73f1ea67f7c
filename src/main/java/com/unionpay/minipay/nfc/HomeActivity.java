/*
 * Home screen: a single click listener routes each tile by view id. Transfer, balance, EC and
 * purchase first pass checkNfc, which toasts and blocks the action when NFC is missing or off.
 * Purchase shows a non-cancelable progress dialog and runs getCK on a worker thread. getCK sends a
 * random temporary key, stores the returned conversation key and identifier in CommonApplication,
 * decrypts the key with the temporary key and opens the QR scanner. The Back key asks for
 * confirmation before finishing.
 */
package com.unionpay.minipay.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.pelledex.util.nfccardmanager.NFCCardManager;
import com.unionpay.minipay.nfc.model.RecvFetchKey;
import com.unionpay.minipay.nfc.model.SendFetchKey;
import com.unionpay.minipay.nfc.otherApp.OtherAppActivity;
import com.unionpay.minipay.nfc.qrcode.CaptureActivity;
import com.unionpay.minipay.nfc.rest.RestAPIClient;
import com.unionpay.minipay.nfc.transaction.TransactionBalanceActivity;
import com.unionpay.minipay.nfc.transaction.TransactionECActivity;
import com.unionpay.minipay.nfc.transaction.TransactionTransferActivity;
import com.unionpay.minipay.nfc.util.ASCAndBCD;
import com.unionpay.minipay.nfc.util.CommonUtil;
import com.unionpay.minipay.nfc.util.EncryptAndDecrypt;

import java.security.SecureRandom;

public class HomeActivity extends Activity {

	/**
	 * Shared by every getCK call; supplies the random nibbles of the temporary key.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Reused for each navigation; only the latest Intent is kept.
	 */
	private Intent intent;
	private RestAPIClient client;
	private CommonApplication myApplication;
	private RecvFetchKey recvFetchKey;
	private ProgressDialog infoDialog;

	/**
	 * The other-apps tile skips the NFC check, and the two placeholder tiles only show a toast.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_home_layout_1_transfer:
				if (checkNfc()) {
					intent = new Intent(HomeActivity.this,
							TransactionTransferActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.ll_home_layout_1_balance:
				if (checkNfc()) {
					intent = new Intent(HomeActivity.this,
							TransactionBalanceActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.ll_home_layout_1_latest_trans:
				ShowToast.showToast(HomeActivity.this, "敬请期待", Toast.LENGTH_LONG);
				break;
			case R.id.ll_home_layout_1_ec:
				if (checkNfc()) {
					intent = new Intent(HomeActivity.this,
							TransactionECActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.ll_home_layout_1_other_apps:
				intent = new Intent(HomeActivity.this,
						OtherAppActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_home_layout_1_latest_message:
				ShowToast.showToast(HomeActivity.this, "敬请期待", Toast.LENGTH_LONG);
				break;
			case R.id.iv_home_purchase:
				if (checkNfc()) {
					// initViews made this dialog non-cancelable, so the user waits while getCK
					// runs. getCK runs off the UI thread because client.postFetchKey returns its
					// response directly.
					infoDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							getCK();
							infoDialog.dismiss();
						}
					}).start();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		initViews();
	}

	/**
	 * Must run in onCreate before any click, because the listener and getCK use infoDialog,
	 * myApplication and client.
	 */
	private void initViews() {
		View homePurchase = this.findViewById(R.id.iv_home_purchase);
		homePurchase.setOnClickListener(onClickListener);
		View homeBalance = this.findViewById(R.id.ll_home_layout_1_balance);
		homeBalance.setOnClickListener(onClickListener);
		View homeLoad = this.findViewById(R.id.ll_home_layout_1_ec);
		homeLoad.setOnClickListener(onClickListener);
		View homeTransfer = this.findViewById(R.id.ll_home_layout_1_transfer);
		homeTransfer.setOnClickListener(onClickListener);
		View homeLatest = this.findViewById(R.id.ll_home_layout_1_latest_trans);
		homeLatest.setOnClickListener(onClickListener);
		View homeMessage = this
				.findViewById(R.id.ll_home_layout_1_latest_message);
		homeMessage.setOnClickListener(onClickListener);
		View homeothers = this.findViewById(R.id.ll_home_layout_1_other_apps);
		homeothers.setOnClickListener(onClickListener);
		
		infoDialog = new ProgressDialog(this);
		infoDialog.setMessage(getString(R.string.loading));
		infoDialog.setCanceledOnTouchOutside(false);
		infoDialog.setCancelable(false);

		myApplication = (CommonApplication) this.getApplication();
		client = myApplication.getClient();

	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出应用");
			builder.setMessage("确认退出吗？");
			builder.setPositiveButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							HomeActivity.this.finish();
						}
					});
			builder.show();
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	// Fetches the conversation key, decrypts it with a random temporary key and opens the scanner
	private void getCK() {
		// Each byte joins two random nibbles, 0 to 15. For example, 0xA and 0x3 give (10 << 4) + 3
		// = 0xA3, and 15 and 15 give 255, which casts to byte -1.
		byte[] ranBytes = new byte[8];
		for (int i = 0, ran, ran1, ran2; i < 8; i++) {
			ran1 = RANDOM.nextInt(16);
			ran2 = RANDOM.nextInt(16);
			ran = (ran1 << 4) + ran2;
			ranBytes[i] = (byte) ran;
		}
		// This string is sent to the server, and its raw bytes later serve as the decryption key,
		// so both uses must come from the same value.
		String tempKey = CommonUtil.bcd2Str(ranBytes);

		SendFetchKey sendFetchKey = new SendFetchKey();
		sendFetchKey.setKey(tempKey);
		sendFetchKey.setSource(myApplication.getSource());
		sendFetchKey.setVersion(myApplication.getVersion());
		recvFetchKey = client.postFetchKey(sendFetchKey);
		// Continues only if every field is non-null and the status code equals "000000". Otherwise
		// the method just returns, leaving earlier session values in place, and the dialog closes
		// with no message.
		if (recvFetchKey != null && recvFetchKey.getData() != null
				&& recvFetchKey.getStatusCode() != null
				&& recvFetchKey.getMsg() != null
				&& recvFetchKey.getStatusCode().equals("000000")) {
			// The key is stored as received first, so if decryption fails below, this undecrypted
			// value stays in the application.
			if (recvFetchKey.getData().getConversationKey() != null) {
				myApplication.setConversationKey(recvFetchKey.getData()
						.getConversationKey());
			}
			if (recvFetchKey.getData().getUniIdentifier() != null) {
				myApplication.setUniIdentifier(recvFetchKey.getData()
						.getUniIdentifier());
				Logger.i("UniIdentifier", recvFetchKey.getData()
						.getUniIdentifier());
			}

			// Without a conversation key there is nothing to decrypt, so the scanner is not
			// opened.
			if (recvFetchKey.getData().getConversationKey() == null) {
				return;
			}

			byte[] ckData = ASCAndBCD.ASCII_To_BCD(recvFetchKey.getData()
					.getConversationKey().getBytes(),
					recvFetchKey.getData().getConversationKey().getBytes().length);
			Logger.i("ckData", CommonUtil.toHexString(ckData));

			if (ckData != null) {
				byte[] tk = tempKey.getBytes();
				// decDES3 uses tempKey's bytes as the key; a null result stops the method before
				// the scanner starts.
				byte[] ck = EncryptAndDecrypt.decDES3(ckData, tk);
				if (ck != null) {
					myApplication.setConversationKey(new String(ck));
					myApplication.setUniIdentifier(recvFetchKey.getData()
							.getUniIdentifier());

					Logger.i("myapp2", myApplication.getUniIdentifier());

					// Reached only after both session values hold the decrypted key and the
					// identifier.
					intent = new Intent(this, CaptureActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Returns true only when NFC is both supported and enabled; otherwise shows a toast naming the
	 * problem and returns false.
	 */
	private boolean checkNfc() {
		boolean result = false;
		boolean isSupport = NFCCardManager.isNfcSupported(this);
		if (!isSupport) {
			ShowToast.showToast(this, "该移动设备不支持NFC", Toast.LENGTH_LONG);
		} else {
			boolean isEnable = NFCCardManager.isNfcEnabled(this);
			if (!isEnable) {
				ShowToast.showToast(this, "NFC未开启",Toast.LENGTH_LONG);
			} else {
				result = true;
			}
		}
		return result;
	}

}
