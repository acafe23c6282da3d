/*
 * Logs a carrier in on a worker thread from a login screen. If the login fails, it shows the
 * phone-number step again with an error toast; if it succeeds, it opens the dashboard.
 * doInBackground makes sure a server address exists, performs the login and turns any failure into
 * status 2 with a message; onPostExecute branches on that status. Progress text goes from
 * showProgress through publishProgress to onProgressUpdate, which marks a step on the screen as
 * done.
 */
package com.elvania.geoattendance.task;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.exception.ValidationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.ui.DashboardActivity;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * LoginTask will perform background task of login. 
 */
public class LoginTask extends PMLCommonTask {
	
	String loginId;
	String password;
	Drawable drawable;
	
	public LoginTask(AppCompatActivity activity, String loginId, String password) {
		super(activity, true);
		this.loginId = loginId;
		this.password = password;
		drawable = activity.getResources().getDrawable(R.drawable.chk_mark_black);
	}
	
	@Override
	protected Void doInBackground(Void... v) {
    	// A default server address is saved only when none is stored yet, so the login call below
    	// has an address to use.
    	if(new MiscService(actContext).getServerAddress() == null){
			new MiscService(actContext).saveServerURLTokens("https://attendance-server.example:8443", "N");
		}
        
		try {
			new CarrierUserService(appContext).getCarrierInfoAndLogin(actContext, loginId, password, null);
		}
		catch(ValidationException ve){
			// A positive message id is resolved to a localized string; otherwise the exception's
			// own text becomes the message.
			handleAuthException(ve.getMessageId() > 0 ? AndroidAppUtil.getString(actContext, ve.getMessageId()) : ve.getMessage(), null);
		}
		catch(Exception e){
			handleAuthException(e.getMessage(), null);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return null;
	}
	
	@Override
    public void showProgress(String msg) {
		super.showProgress(msg);
		publishProgress(msg);
    }
	
	// Message format: "<text>_<textViewId>"
	@Override
	protected void onProgressUpdate(String... msg){
		// The progress bar is dismissed before the step label is shown.
		dismissProgressBar();
		// The text is the piece before the first underscore and the second piece is parsed as a
		// view id, so "Synced_123" shows "Synced" with a check mark in view 123; a text that
		// itself contains an underscore would be cut at that point.
		String str[] = msg[0].split("_");
		TextView tv = (TextView) actContext.findViewById(AppUtil.parseInt(str[1]));
		tv.setVisibility(View.VISIBLE);
		tv.setText(str[0]);
		tv.setTextColor(Color.BLACK);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
	
	@Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    	// UI updates are skipped once the activity is finishing.
    	if(actContext != null && !actContext.isFinishing()){
	    	if(status == 2){
	    		AndroidToastUtil.showToast(actContext, statusMsg);
	    		actContext.findViewById(R.id.layoutPhoneNumber).setVisibility(View.VISIBLE);
	    		actContext.findViewById(R.id.layoutOtpNumber).setVisibility(View.GONE);
	    	}
	    	else {
	    		 new MiscService(actContext).resetUrl();
	    		 AppGenericData carrier = PMLAppCache.getCarrierConfig(actContext);
	             Intent intent = new Intent(actContext, DashboardActivity.class);
	             AndroidServiceManager manager = new AndroidServiceManager(actContext);
	             if(carrier != null) {
	            	 new DeviceAuditService(actContext).createAuditEntry(AndroidAppUtil.getString(actContext, R.string.userLoggedIn), "N", "L");
	            	 manager.startAllServices();
	             }
	             actContext.startActivity(intent);
	             // Finishing the login screen removes it from the back stack behind the dashboard.
	             actContext.finish();
	    	}
    	}
    }
	
	private void handleAuthException(String errorMsg, String authenticationType) {
		status = 2;
		statusMsg = errorMsg;
		if("CAR".equals(authenticationType)){
			new CarrierUserService(actContext).deleteCarrierConfig();
			PMLAppCache.resetCarrierProperties();
		}
	}
}
