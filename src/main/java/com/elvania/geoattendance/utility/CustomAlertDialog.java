/*
 * Dialog-style activity that shows a message under a title chosen from a type code and closes with
 * RESULT_OK when its button is pressed. It reads the "msg" and "type" extras, using the error
 * string and type "ER" when they are blank.
 */
package com.elvania.geoattendance.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.constants.AndroidAppConstants;

public class CustomAlertDialog extends Activity implements
		AndroidAppConstants {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView and throws if the order is
		// reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);

		String msg = getIntent().getStringExtra("msg");
		if(AppUtil.isBlank(msg)) {
			msg = AndroidAppUtil.getString(this, R.string.error);
		} 


		String type = getIntent().getStringExtra("type");
		if (AppUtil.isBlank(type)) {
			type = "ER";
		}

		// Matching ignores case: "ER" gives "Error!!", "IN" gives "Information!!", "WA" gives
		// "Warning!!" and "DE" gives the app name. Any other code leaves the title defined in the
		// layout.
		if (type.equalsIgnoreCase("ER")) {
			TextView alertTitleTextView = (TextView) findViewById(R.id.alertTitleTextView);
			alertTitleTextView.setText("Error!!");
		} else if (type.equalsIgnoreCase("IN")) {
			TextView alertTitleTextView = (TextView) findViewById(R.id.alertTitleTextView);
			alertTitleTextView.setText("Information!!");
		} else if (type.equalsIgnoreCase("WA")) {
			TextView alertTitleTextView = (TextView) findViewById(R.id.alertTitleTextView);
			alertTitleTextView.setText("Warning!!");
		} else if (type.equalsIgnoreCase("DE")) {
			TextView alertTitleTextView = (TextView) findViewById(R.id.alertTitleTextView);
			alertTitleTextView.setText(R.string.app_name);
		}

		TextView tv = (TextView) findViewById(R.id.alertMsgTextView);
		tv.setText(msg);
	}

	/**
	 * Finishes with RESULT_OK and an empty Intent. A caller that used startActivityForResult
	 * receives it under its request code; a caller that used startActivity gets nothing back.
	 */
	public void okClick(View view) {
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
}
