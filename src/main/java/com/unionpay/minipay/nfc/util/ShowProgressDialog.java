/*
 * Wraps one ProgressDialog for an Activity; init must run first, because setMessage, show and
 * dismiss do nothing while the dialog is null.
 */
package com.unionpay.minipay.nfc.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.unionpay.minipay.nfc.R;

/**
 * 
 * Description: <br/>
 * 加载进度框
 * 
 */
public class ShowProgressDialog {

	private ProgressDialog infoDialog;

	public void init(Activity activity) {
		infoDialog = new ProgressDialog(activity);
		infoDialog.setMessage(activity.getString(R.string.loading));
		// A tap outside the dialog leaves it open, while the back key can still cancel it.
		infoDialog.setCanceledOnTouchOutside(false);
		infoDialog.setCancelable(true);
	}

	public void setMessage(String message) {
		if (infoDialog != null) {
			infoDialog.setMessage(message);
		}
	}

	public void show() {
		if (infoDialog != null) {
			infoDialog.show();
		}
	}

	public void dismiss() {
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
	}

}
