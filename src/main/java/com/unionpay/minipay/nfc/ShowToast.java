/*
 * Shows a toast centred on screen with the given text and duration; both activities use it for
 * their messages.
 */
package com.unionpay.minipay.nfc;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ShowToast {
	public static void showToast(Context context, CharSequence info, int timeShow) {
		Toast toast = Toast.makeText(context, info, timeShow);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
