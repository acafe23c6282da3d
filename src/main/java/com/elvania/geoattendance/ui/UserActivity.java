/*
 * Login flow over two layouts on one screen: the phone layout asks for an OTP through OtpTask,
 * which stores the server's reply in otpData, and the OTP layout compares the typed code with
 * otpData on the device before LoginTask logs in with the credentials from that same reply. A
 * resend counter in shared preferences caps resends at three per requested OTP. When a carrier
 * config is already stored, onCreate forwards to DashboardActivity instead and never shows these
 * layouts.
 */
package com.elvania.geoattendance.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.task.LoginTask;
import com.elvania.geoattendance.task.PMLCommonTask;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.elvania.geoattendance.utility.SharedPreferenceUtil;

/**
 * The launcher. A logged in carrier goes straight on to the dashboard; otherwise this is the login
 * screen: phone number, then the OTP the server sends to it, then LoginTask.
 */
public class UserActivity extends PMLCommonActivity {

	EditText etPhoneNumber;
	EditText etOtpNumber;
	/**
	 * Kept from the get-OTP tap, so a resend goes to the same number even if the field has changed
	 * since.
	 */
	String phoneNo;
	/**
	 * The OTP reply: actCode holds the OTP, appLoginId and appPassword the login to use.
	 */
	AppGenericData otpData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checked before setContentView, so a logged in user never sees the login layout;
		// notifications that open this activity also end up on the dashboard this way.
		if(PMLAppCache.isCarrierLoggedIn(this)) {
			// Extras from the attendance reminder and announcement notifications are for the
			// dashboard.
			Intent intent = new Intent(this, DashboardActivity.class);
			intent.putExtra("attnReminder", getIntent().getBooleanExtra("attnReminder", false));
			intent.putExtra("announcementId", getIntent().getIntExtra("announcementId", 0));
			// If a dashboard is already in the task, CLEAR_TOP removes the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// finish takes the launcher off the back stack, and return skips the layout setup
			// below.
			finish();
			return;
		}

		setContentView(R.layout.activity_user);
		etPhoneNumber = findViewById(R.id.etPhoneNumber);
		etOtpNumber = findViewById(R.id.etOtpNumber);

		// Back from registering a person, whose number can log in now
		if(getIntent().getBooleanExtra("frmTrackerReg", false)) {
			etPhoneNumber.setText(getIntent().getStringExtra("trackerMobNo"));
		}
	}

	public void onClickGetOtp(View v) {
		AndroidAppUtil.hideKeyboard(this);
		phoneNo = etPhoneNumber.getText().toString().trim();
		// The number is trimmed first, so text made only of spaces also counts as blank; no other
		// format check is made here.
		if(AppUtil.isBlank(phoneNo)) {
			new AndroidDialogUtil(context).customAlert("Please enter Mobile Number", "ER");
			return;
		}
		// A new OTP starts a new count of resend requests.
		SharedPreferenceUtil.putLong(this, SharedPreferenceUtil.PREFERENCE_KEY_OTP_REQUEST_COUNT, 0);
		// The task fills otpData and switches the layouts when it ends.
		new OtpTask(this, false).executeParallelly();
	}

	public void onClickResendOtp(View v) {
		long count = SharedPreferenceUtil.getLong(this, SharedPreferenceUtil.PREFERENCE_KEY_OTP_REQUEST_COUNT);
		// The counter is 0 after each new OTP, so resends are allowed at counts 0, 1 and 2 and the
		// fourth tap finds 3 and is refused. The count rises before the task runs, so a failed
		// resend still uses up one try.
		if(count >= 3) {
			new AndroidDialogUtil(context).customAlert(getString(R.string.tryAfterSometime), "ER");
			return;
		}
		SharedPreferenceUtil.putLong(this, SharedPreferenceUtil.PREFERENCE_KEY_OTP_REQUEST_COUNT, count + 1);
		// A resend needs otpData from an earlier request, as the task reads its actCode.
		new OtpTask(this, true).executeParallelly();
	}

	public void onClickSubmitOtp(View v) {
		AndroidAppUtil.hideKeyboard(this);
		String otp = etOtpNumber.getText().toString().trim();
		// Checked on the device against the OTP the server returned; a null otpData, when no OTP
		// was requested yet, counts as a mismatch.
		if(otpData != null && otp.equals(otpData.getActCode())) {
			new LoginTask(this, otpData.getAppLoginId(), otpData.getAppPassword()).executeParallelly();
		} else {
			new AndroidDialogUtil(context).customAlert("OTP does not match.", "ER");
			// A mismatch goes back to the phone layout, so the user must request a fresh OTP
			// rather than retype the code.
			findViewById(R.id.layoutOtpNumber).setVisibility(View.GONE);
			findViewById(R.id.layoutPhoneNumber).setVisibility(View.VISIBLE);
		}
	}

	public void onClickRegisterPerson(View v) {
		startActivity(new Intent(this, RegisterGeofenceTrackerUserActivity.class));
	}

	/**
	 * Asks the server for an OTP for phoneNo (s1587), or to send the same OTP again (s1483).
	 */
	class OtpTask extends PMLCommonTask {

		boolean resend;
		/**
		 * Set true only in the background step on success; an exception leaves it false and fills
		 * errorMsg.
		 */
		boolean sent = false;
		String errorMsg;

		public OtpTask(AppCompatActivity activity, boolean resend) {
			super(activity, true);
			this.resend = resend;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				CarrierUserService carrierUserService = new CarrierUserService(appContext);
				if(resend) {
					// A resend passes the OTP already held, so otpData stays as it is.
					sent = carrierUserService.resendOTP(phoneNo, otpData.getActCode());
				} else {
					// Replaces otpData on the background thread; onPostExecute reads the outcome
					// only after this step has finished.
					otpData = carrierUserService.validatePhoneAndGenerateOTP(phoneNo, new AppGenericData());
					// An empty actCode means no OTP was made and is treated as not sent.
					sent = AppUtil.isNotBlank(otpData.getActCode());
				}
			} catch (ApplicationException e) {
				errorMsg = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The activity may have closed during the request, and there is then no window for a
			// dialog.
			if(actContext.isFinishing()) {
				return;
			}
			if(!sent) {
				// Falls back to a generic text when the failure carried no message, e.g. a reply
				// with an empty actCode.
				new AndroidDialogUtil(actContext).customAlert(AppUtil.isNotBlank(errorMsg) ? errorMsg : "Something went wrong. Please try again", "ER");
			} else if(resend) {
				AndroidToastUtil.showToast(actContext, "OTP sent again.");
			} else {
				// Clears any earlier code before the OTP layout shows.
				etOtpNumber.setText("");
				findViewById(R.id.layoutPhoneNumber).setVisibility(View.GONE);
				findViewById(R.id.layoutOtpNumber).setVisibility(View.VISIBLE);
			}
		}
	}
}
