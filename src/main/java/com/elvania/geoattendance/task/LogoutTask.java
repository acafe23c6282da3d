/*
 * Logs the current carrier out on a worker thread after checking its credentials again, then
 * returns the user to the user screen. doInBackground authenticates with the given id and
 * password, and only on a "Y" status does it log out, stop the location listeners shared through
 * the given map and clear the carrier database. Any failure becomes status 2 with a message.
 * onPostExecute then shows that message, or clears notification 0 and opens UserActivity.
 */
package com.elvania.geoattendance.task;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.ui.UserActivity;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * LogoutTask will perform background task of logout. 
 */
public class LogoutTask extends PMLCommonTask {
	
	String carrLoginId, carrPwd; 
	Map<String, LocationListener> listenerMap;
	
	public LogoutTask(AppCompatActivity activity, String carrLoginId, String carrPwd, Map<String, LocationListener> commonListenerMap) {
		super(activity, true);
		this.carrLoginId = carrLoginId;
		this.carrPwd = carrPwd;
		this.listenerMap = commonListenerMap;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			boolean isLoggedIn = PMLAppCache.isCarrierLoggedIn(appContext);
			// When no carrier is logged in, nothing is logged out but status stays 1, so
			// onPostExecute still navigates to UserActivity.
			boolean allowLogout = isLoggedIn;
			if(isLoggedIn) {
				//Authenticate carrier
				String statusStr = new CarrierUserService(appContext).simpleAuthentication(carrLoginId, carrPwd, "CAR").getTable().getRow(0).get("status");
				if (!statusStr.equalsIgnoreCase("Y")) {
					status = 2;
					statusMsg = AndroidAppUtil.getString(actContext, R.string.wrongIdOrPassword);
					allowLogout = false;
				}
			}
			if (allowLogout) {
				new CarrierUserService(appContext).processCarrierLogout(actContext, appContext);
				stopAllCommonLocationListeners();
				new CarrierUserService(appContext).clearCarrierDatabase(appContext);
			}
		} catch (ApplicationException ae) { 
			status = 2;
			statusMsg = AndroidAppUtil.getString(actContext, R.string.logoutError) + ae.getMessage();
		} catch (Exception e) {
			status = 2;
			statusMsg = AndroidAppUtil.getString(actContext, R.string.logoutError) + e.getMessage();
		} 
		return null;
	}

	@Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
		if(actContext != null && !actContext.isFinishing()) {
	    	if(status == 2){
	    		AndroidToastUtil.showToast(actContext, statusMsg);
	    	}
	    	else {
	    		AndroidAppUtil.removeNotification(actContext, 0);
	    		Intent intent = new Intent(actContext, UserActivity.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		actContext.startActivity(intent);
				actContext.finish();
	    	}
		}	
    }

	private void stopAllCommonLocationListeners() {
		// Removes each listener from the location manager and then drops its entry through the
		// iterator, which avoids a concurrent modification error and leaves the caller's shared
		// map empty.
		if(listenerMap == null) return;
		
		Iterator<String> it = listenerMap.keySet().iterator();
		LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		while(it.hasNext()) {
			String key = it.next();
			LocationListener listener = listenerMap.get(key);
			if(locationManager != null && listener != null) {
				locationManager.removeUpdates(listener);
			}
			it.remove();
		}
	}
}
