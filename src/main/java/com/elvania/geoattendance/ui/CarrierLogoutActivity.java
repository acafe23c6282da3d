/*
 * Confirms a logout by having the user retype a verification code passed in as the serverOTP
 * intent extra. While the user types, otpWatcher rewrites the field as upper-case characters
 * separated by four spaces and switches the forward button's image. logoutButtonClick strips that
 * spacing and compares the result with serverOTP. On a match it starts LogoutTask with the cached
 * carrier login id and password; otherwise it shows a mismatch alert.
 */
package com.elvania.geoattendance.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.task.LogoutTask;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;

public class CarrierLogoutActivity extends PMLCommonActivity {

	EditText editTextOTP = null;
	String serverOTP = "";
	
	
	/**
	 * Four spaces between code characters; logoutButtonClick removes exactly this string before
	 * comparing.
	 */
	private static final String OTP_SPACING = "    ";
	/**
	 * The last text the watcher wrote, kept so the change caused by its own setText is recognised
	 * and skipped.
	 */
	private String myPreviousOTP;
	private String myPreviousText;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.logout);
		setToolbar(true,"");
		
		editTextOTP = (EditText) findViewById(R.id.editTextOTP);
		editTextOTP.addTextChangedListener(otpWatcher);

		serverOTP = this.getIntent().getStringExtra("serverOTP");
	}

	public void logoutButtonClick(View view) {
		AndroidAppUtil.hideEditTextKeyboard(this, editTextOTP);

		String token = editTextOTP.getText().toString();

		if(AppUtil.isBlank(token)){
			AndroidToastUtil.showToast(this, "Please enter verification code.");
			view.setEnabled(true);
			return;
		}else{
			// For example, field text A    B    C    D becomes ABCD.
			token = token.replace(OTP_SPACING, "");
		}


		// equals is case-sensitive and the watcher upper-cases input, so letters match only an
		// upper-case server code.
		if(serverOTP.equals(token)){
			AppGenericData appGenericData = PMLAppCache.getCarrierConfig(this);
			LogoutTask asyncTask = new LogoutTask(this, appGenericData.getAppLoginId(),appGenericData.getAppPassword(), listenerMap);

			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			AndroidDialogUtil dialogUtil = new AndroidDialogUtil(context);
			dialogUtil.customAlert("Verification code does not match.", "ER");
		}
	}

	// Reformats the typed code as upper-case characters separated by OTP_SPACING
	TextWatcher otpWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable editable) {

			String userInput = editTextOTP.getText().toString();
			// The setText below fires this callback again, and the unchanged text stops that
			// second pass from rebuilding.
			if (userInput.equals(myPreviousOTP)) {
				return;
			}

			// Removing every space also strips the earlier spacing, so each pass rebuilds from the
			// bare characters.
			String dataOnly = userInput.replace(" ", "");

			StringBuilder fullText = new StringBuilder();
			for (int i = 0; i < dataOnly.length(); i++) {
				if (i != dataOnly.length() - 1)
					fullText.append(Character.toUpperCase(dataOnly.charAt(i)) + OTP_SPACING );
				else
					fullText.append(Character.toUpperCase(dataOnly.charAt(dataOnly.length() - 1)));
			}

			myPreviousOTP = fullText.toString();
			editTextOTP.setText(fullText);
			editTextOTP.setSelection(fullText.length());

			// 16 is four characters plus three gaps of four spaces (4 + 12), a complete code. 11
			// is three characters (3 + 8), reached after typing the third character or deleting
			// one from a full code, so the button goes grey again.
			if(fullText.length()==16){
				((ImageView) findViewById(R.id.loginBtn)).setBackgroundResource(R.drawable.forward);

				findViewById(R.id.loginBtn).startAnimation(AnimationUtils.loadAnimation(CarrierLogoutActivity.this,android.R.anim.fade_in));

				AndroidAppUtil.hideEditTextKeyboard(CarrierLogoutActivity.this, editTextOTP);
			}else if(fullText.length()==11){
				((ImageView) findViewById(R.id.loginBtn)).setBackgroundResource(R.drawable.forward_disabled);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
}
