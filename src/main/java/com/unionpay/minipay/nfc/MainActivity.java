/*
 * Launch screen: checks NFC, which only shows a toast when NFC is unsupported or off, then always
 * opens HomeActivity and finishes itself so that Back never returns here.
 */
package com.unionpay.minipay.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelledex.util.nfccardmanager.NFCCardManager;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The result is ignored; HomeActivity repeats the check for each NFC feature.
		checkNfc();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		this.finish();
	}

	private boolean checkNfc() {
		boolean result = false;
		boolean isSupport = NFCCardManager.isNfcSupported(this);
		if (!isSupport) {
			ShowToast.showToast(this, "该移动设备不支持NFC",Toast.LENGTH_LONG);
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
