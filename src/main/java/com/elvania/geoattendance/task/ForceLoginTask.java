/*
 * Switches the device to a given carrier login on a worker thread, then opens the dashboard or
 * shows why it could not. processLogin runs in the background and records the outcome only in
 * status and statusMsg, where 2 marks a failure. handleResponse, called from onPostExecute, reads
 * them back on the main thread. When another carrier is already logged in, that carrier is logged
 * out and its local data cleared before the new login, and its credentials are kept so a rejected
 * new login can fall back to it.
 */
package com.elvania.geoattendance.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.constants.AndroidAppConstants;
import com.elvania.geoattendance.exception.ValidationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.ui.DashboardActivity;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;

public class ForceLoginTask extends AsyncTask<Void, Void, Void> implements AndroidAppConstants {
	
	/**
	 * 1 means success and 2 failure; processLogin can set it back to 1 after a successful fallback
	 * login.
	 */
	protected int status = 1;
	protected String statusMsg = "";
	
	String loginId;
	String password;
	Context appContext;
	/**
	 * Credentials of the carrier that was logged in before this task, captured only when one was;
	 * they drive the fallback login after a ValidationException.
	 */
	String oldLogin;
	String oldPwd;
	String source;
	
	public ForceLoginTask(Context context, String loginId, String password, String source) {
		this.loginId = loginId;
		this.password = password;
		this.appContext = context;
		this.source =source;
	}
	
	@Override
	protected Void doInBackground(Void... v) {
		processLogin();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		handleResponse();
	}
	
	private void handleAuthException(String errorMsg, String accountType) {
		status = 2;
		statusMsg = errorMsg;
		if("CAR".equals(accountType)){
			new CarrierUserService(appContext).deleteCarrierConfig();
			PMLAppCache.resetCarrierProperties();
		}
	}
	
	/**
	 * Returns false only when the requested login matches the active carrier; doInBackground
	 * ignores the return value, so the outcome is read from status instead.
	 */
	public boolean processLogin() {
		try {
			boolean isAlreadyLoggedIn = PMLAppCache.isCarrierLoggedIn(appContext);
			if(isAlreadyLoggedIn) {
				AppGenericData existingConfig = PMLAppCache.getCarrierConfig(appContext);
				oldLogin = existingConfig.getAppLoginId();
				oldPwd = existingConfig.getAppPassword();
				if(loginId.equals(existingConfig.getAppLoginId()))  {//if same user, report that the device is already activated
					status = 2;
					statusMsg = "This device is already activated for " + existingConfig.getFacilityName();
					return false;
				}else {
					// The audit entry, logout and database wipe all happen before the new login,
					// so a failed login leaves no carrier active unless the fallback below
					// restores the old one.
					new DeviceAuditService(appContext).createAuditEntry(source + " Forced login initiated - current carrier " + oldLogin + " and new carrier " + loginId, "N", "L");
					new CarrierUserService(appContext).processCarrierLogout(null, appContext);
					new CarrierUserService(appContext).clearCarrierDatabase(appContext);
				}
			}
			new CarrierUserService(appContext).getCarrierInfoAndLogin(appContext, loginId, password, null);
		}
		catch(ValidationException ve){
			String errMsg = "";
			if(ve.getMessageId() > 0) {
				errMsg = AndroidAppUtil.getString(appContext, ve.getMessageId());
			}
			else {
				errMsg = ve.getMessage();
			}
			// Marks failure first; if the old carrier's credentials were captured and logging back
			// in succeeds, status returns to 1, so handleResponse opens the dashboard for that
			// carrier instead of showing the error.
			handleAuthException(errMsg, null);
			//Login user into orginal account.
			if(!AppUtil.isBlank(oldLogin))
				try {
					new CarrierUserService(appContext).getCarrierInfoAndLogin(appContext, oldLogin, oldPwd, null);
					status = 1;
					statusMsg = "";
				}
				catch(Exception e) {
					
				}
		}
		catch(Exception e){
			// A failure is recorded when no previous carrier was captured, or when no carrier is
			// logged in after it (the new login failed after the previous one was logged out).
			// Otherwise status keeps whatever value it already has.
			if(AppUtil.isBlank(oldLogin) || !PMLAppCache.isCarrierLoggedIn(appContext)) {
				handleAuthException(e.getMessage(), null);
			}
		}
		return true; 
	}

	public void handleResponse() {
		if(status == 2){
			AndroidToastUtil.showToast(appContext, statusMsg);
		}
		else {
			new MiscService(appContext).resetUrl();
			
			AppGenericData carrier = PMLAppCache.getCarrierConfig(appContext);
			Intent intent = new Intent(appContext, DashboardActivity.class);
            AndroidServiceManager manager = new AndroidServiceManager(appContext);
            String toastMsg = "";
            // Without a stored carrier config no audit entry is written, services are not started
            // and the toast text stays empty, but the dashboard still opens.
            if(carrier != null) {
            	 new DeviceAuditService(appContext).createAuditEntry(source + " " + AndroidAppUtil.getString(appContext, R.string.userLoggedIn), "N", "L");
            	
                 manager.startAllServices();
                 toastMsg = "Device is activated for the facility " + carrier.getFacilityName();
            }
			// NEW_TASK lets the dashboard be started from a context that is not an activity, such
			// as the plain Context this task holds.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
			
			final String text = toastMsg;
			try {
				// The toast is posted to the main looper so that it is shown on the UI thread even
				// when handleResponse is called from a worker thread.
				new Handler(appContext.getMainLooper()).post(new Runnable() {
				    public void run() {
				    	AndroidToastUtil.showToast(appContext, text);
				    }
				});
            } catch (Throwable e) { }
		}
    }
	
}
