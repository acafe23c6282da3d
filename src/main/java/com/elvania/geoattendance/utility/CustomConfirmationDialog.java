/*
 * Dialog-style activity that asks for confirmation with up to three buttons, whose captions and
 * title come from Intent extras. A blank message or positive caption falls back to string
 * resources. The cancel button is hidden when "negativeButtonString" is absent, and the neutral
 * button when "neutralButtonString" is absent. Each button finishes with its own result code
 * (RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER) for the caller's onActivityResult.
 */
package com.elvania.geoattendance.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.constants.AndroidAppConstants;

public class CustomConfirmationDialog extends Activity implements AndroidAppConstants{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirmation_dialog_layout);

		String msg = getIntent().getStringExtra("msg");
		if(AppUtil.isBlank(msg)) {
			msg = AndroidAppUtil.getString(this, R.string.error);
		}

		String positiveButtonString = getIntent().getStringExtra("positiveButtonString");
		if(AppUtil.isBlank(positiveButtonString)){
			positiveButtonString = AndroidAppUtil.getString(this, R.string.okString);
		}
		Button button = (Button) findViewById(R.id.okButton);
		button.setText(positiveButtonString);

		TextView alertTitleTextView = (TextView) findViewById(R.id.alertTitleTextView);
		String negativeButtonString = getIntent().getStringExtra("negativeButtonString");
		// Null and blank differ here. A null caption hides cancel and allows a custom
		// "alertTitle". A blank one such as "" shows cancel with the default text and the fixed
		// title "Confirmation!!".
		if(negativeButtonString==null){
			Button b = (Button) findViewById(R.id.cancelButton);
			b.setVisibility(View.GONE);
			String alertTitle =  getIntent().getStringExtra("alertTitle");
			alertTitleTextView.setText(AppUtil.isBlank(alertTitle)?"Confirmation!!": alertTitle);
		} else {
			if(AppUtil.isBlank(negativeButtonString)){
				negativeButtonString= AndroidAppUtil.getString(this, R.string.cancelString);
			}
			button = (Button) findViewById(R.id.cancelButton);
			button.setText(negativeButtonString);

			alertTitleTextView.setText("Confirmation!!");
		}
		
		// The neutral button appears only when the launching Intent carries this key, for example
		// through AndroidDialogUtil's params map. An empty string shows a button with no text.
		String neutralButtonString= getIntent().getStringExtra("neutralButtonString");
		if(neutralButtonString==null){
			Button b = (Button) findViewById(R.id.neutralButton);
			b.setVisibility(View.GONE);
		} else {
			button = (Button) findViewById(R.id.neutralButton);
			button.setText(neutralButtonString);
		}

		TextView tv = (TextView) findViewById(R.id.alertMsgTextView);
		tv.setText(msg);
	}

	public void onOkButtonClick(View view) {
		// Returns the launching Intent itself, so the message, captions and any params pairs come
		// back to the caller and let it tell which confirmation was answered.
		Intent resultIntent = getIntent();
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	public void onCancelButtonClick(View view) {
		// Cancel and neutral return empty Intents; only OK echoes the extras.
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, resultIntent);
		finish();
	}
	
	public void onNeutralButtonClick(View view) {
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_FIRST_USER, resultIntent);
		finish();
	}
}
