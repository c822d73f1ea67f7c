/*
 * Screen that lists other apps. onCreate inflates the layout and then initViews wires the header
 * back button and two entry rows to one shared click listener. That listener dispatches on the
 * clicked view id: back finishes the activity, the card row starts YueTongCardActivity, and the
 * petro row only shows a long toast. Any other id does nothing.
 */
package com.unionpay.minipay.nfc.otherApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.unionpay.minipay.nfc.R;
import com.unionpay.minipay.nfc.ShowToast;

public class OtherAppActivity extends Activity {

	/**
	 * Holds only the most recent intent built by the card-row click.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_app_activity);
		initViews();
	}
	

	/**
	 * This must run after setContentView because findViewById searches the inflated layout. The
	 * back button and title image are looked up inside the header view, so the header layout must
	 * contain those ids.
	 */
	private void initViews() {
		View headerView = findViewById(R.id.other_app_activity_header);
		View backView = headerView.findViewById(R.id.btn_activity_header_back);
		backView.setOnClickListener(onClickListener);
		ImageView titleIv = (ImageView) headerView.findViewById(R.id.iv_activity_header_title);
		titleIv.setImageResource(R.drawable.bg_title_other_app_small);
        
		View yuetongCardView = findViewById(R.id.ll_other_app_yuetongcard);
		yuetongCardView.setOnClickListener(onClickListener);
		View chinaPetroView = findViewById(R.id.ll_other_app_china_petro);
		chinaPetroView.setOnClickListener(onClickListener);
	}
	
	
	
	
	/**
	 * This is a field initializer, so it is assigned during construction, before onCreate, and is
	 * already non-null when initViews attaches it.
	 */
	private 	View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_activity_header_back:
                    finish();
                    break;
                case R.id.ll_other_app_yuetongcard:
                	intent = new Intent(OtherAppActivity.this, YueTongCardActivity.class);
					startActivity(intent);
					break;
				case R.id.ll_other_app_china_petro:
					// No screen opens for this row; the user only sees a long toast.
					ShowToast.showToast(OtherAppActivity.this, "敬请期待", Toast.LENGTH_LONG);  
					break;
				default:
					break;

            }
        }
    };
}
