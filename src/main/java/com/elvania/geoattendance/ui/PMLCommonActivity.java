/*
 * Base activity for the app's screens. When a carrier is logged in and auto geofence attendance is
 * on, onCreate starts the geofence monitor service if it isn't running and binds to it; onDestroy
 * unbinds it. Location listeners are kept in listenerMap under caller ids. Each GPS fix they get
 * updates the static best fix, which is shared by all screens, and then goes to
 * handleLocationChangedEvent. That method either stores the fix in the database for geofence
 * processing or only in app state, depending on how long ago the last stored fix was. The class
 * also sets up the toolbar and handles navigation and activity results.
 */
package com.elvania.geoattendance.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.constants.AndroidAppConstants;
import com.elvania.geoattendance.pojo.AppState;
import com.elvania.geoattendance.pojo.LocationData;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.LocationMediatorService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PMLCommonActivity  extends AppCompatActivity implements AndroidAppConstants {

	private static final String CLASS_ID="PMLCommonActivity:";
	protected  AndroidServiceManager serviceMgr=null;
	protected Context context = this;
	protected int emergencyType = 0;
	protected Toolbar toolbar;
	/**
	 * Static, so every screen reads and writes the same best fix; getBestLocation returns it.
	 */
	protected static Location bestGpsLocation;
	protected Map<String, LocationListener> listenerMap =  new HashMap<String, LocationListener>();
	boolean isGeofenceAppMonitorServiceBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceMgr=new AndroidServiceManager(this);
		new AppService(context).logInfo2Crashlytics();
		if(PMLAppCache.isCarrierLoggedIn(context) &&  AndroidAppUtil.isAutoGeofenceAttnEnabled(getApplicationContext())){
			if(!serviceMgr.isGeofenceAppMonitoringServiceRunning()) {
				serviceMgr.startService_GeofenceAppMonitorService();
			}
			// The flag is set from the bind result here and again in onServiceConnected, and
			// onDestroy unbinds only while it is true.
			boolean result = serviceMgr.bindService_GeofenceAppMonitorService(geofenceMonitorServiceConnection);
			isGeofenceAppMonitorServiceBound = result;
			if(!result) {
				new DeviceAuditService(context).createDeviceAuditEntry("GeofenceAppMonitorService binding failed.", false, false, "N", "S");
			}
		}
	}

	protected AppState getAppState(){
        return PMLAppCache.getAppState(this);
	}

	protected void startCommonLocationListeners(String listnerId) {
		// Returns only when both permissions are denied; either fine or coarse is enough to go on.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			//Permission not present
			return;
		}

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		LocationListener locListener = new CommonLocationListener();
		if (AndroidAppUtil.isGpsProviderAvailable(this) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Zero minimum time and distance, so every GPS fix is delivered to the listener.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
		}
		// Stored even when GPS wasn't registered, so stopCommonLocationListeners can be called
		// with the same id either way.
		listenerMap.put(listnerId, locListener);

		// drop a cached fix older than 10 minutes
		Date currentDate = new Date();
		if(bestGpsLocation!=null &&(currentDate.getTime()-bestGpsLocation.getTime())>AndroidAppUtil.getTime(10, 60000)) {
			// After the reset, getBestLocation returns null until the next GPS fix comes in.
			bestGpsLocation=null;
		}
	}

	protected void stopCommonLocationListeners(String listnerId) {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// An unknown id finds no listener, so nothing is removed. The entry stays in listenerMap
		// after removal.
		LocationListener locationListener = listenerMap.get(listnerId);
		if(locationManager !=null && locationListener!=null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Hook that subclasses override; it is called after each GPS fix updates the best fix.
	 */
	protected void onLocationFound(){
		//Not applicable on all ACtivities
	}

	private class CommonLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				if(bestGpsLocation == null) {
					bestGpsLocation = location;
				}else if(location.getAccuracy() <= bestGpsLocation.getAccuracy()){
					bestGpsLocation = location;
				}
				onLocationFound();
				if(PMLAppCache.isCarrierLoggedIn(context)) {
					// Passes this fix rather than the best one, with ignoreAccuracy true so the 20
					// m limit is skipped.
					handleLocationChangedEvent(location, true);
				}
			}
		}
		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) { }
		@Override
		public void onProviderEnabled(String s) { }
		@Override
		public void onProviderDisabled(String s) { }
	}

	protected void handleLocationChangedEvent(Location location, boolean ignoreAccuracy){
		try {
			// Callers that don't ignore accuracy drop any fix whose radius is over 20 m.
			if(!ignoreAccuracy && location.getAccuracy() > 20){
				return;
			}
			String provider = location.getProvider();
			float speed = location.getSpeed();
			int satellites = 0;
			if(LocationManager.GPS_PROVIDER.equals(provider)) {
				try {
					// Missing extras or a missing key throws here, and satellites stays 0.
					satellites = location.getExtras().getInt("satellites");
				} catch (Exception e) {
					//Ignore
				}
			}

			LocationData locObj=new LocationData();
			locObj.setLongitude(location.getLongitude());
			locObj.setLattitude(location.getLatitude());
			locObj.setCreatedTime(new Date());
			locObj.setStatus("c");
			locObj.setAccuracy(location.getAccuracy());
			locObj.setProvider(provider);
			locObj.setSpeed(speed);
			locObj.setPassiveLoc("N");
			locObj.setNoOfSatUsed(satellites);

			Date currentDate = new Date();
			long lastUpdatedTime = PMLAppCache.getAppState(context).getLastLocTime();
			long diffTime = currentDate.getTime()-lastUpdatedTime;
			// Fixes that arrive more than the AndroidAppUtil.getTime(5, 60000) interval after the
			// last stored location time go to the database and geofence processing. Closer ones
			// only refresh app state.
			if(diffTime> AndroidAppUtil.getTime(5, 60000)) {
				LocationMediatorService facadeService  = new LocationMediatorService(getApplicationContext());
				facadeService.createLocationInAppDBAndProcessGeofence(locObj);
			}else {
				//Just update in app state not in db
				new AppService(context).updateLastLocInAppState(locObj, true);
			}
		}catch (Throwable t) {
			// Recording any Throwable keeps a bad fix from crashing the location callback.
			FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	protected Location getBestLocation() {
		return bestGpsLocation;
	}

	public void onBackHomeClick(View view){
		handleHomeMenuEvent();
	}

	protected void handleHomeMenuEvent(){
		// CLEAR_TOP brings an existing UserActivity to the front and closes the screens above it.
		// This method also finishes the current screen, unlike handleDashboardMenuEvent.
		Intent intent = new Intent(PMLCommonActivity.this, UserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		//Enabling fade in/out android transitions
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	public void okClickGotoSettings(View view){
		// Opens this app's own details page in system settings.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	protected void handleDashboardMenuEvent(){
		Intent intent = new Intent(PMLCommonActivity.this, UserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		//Enabling fade in/out android transitions
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void loadDashboard(){
		Intent intent = new Intent(context, DashboardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Must run after setContentView, because it looks up the toolbar views. The first title
	 * argument is shown in upper case when it isn't blank; otherwise the fixed default title is
	 * shown.
	 */
	public void setToolbar(boolean showBackButton,  String... titleText){
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView tvToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		if(titleText.length > 0 && !AppUtil.isBlank(titleText[0])) {
			tvToolbarTitle.setText(titleText[0].toUpperCase());
		}else{
			tvToolbarTitle.setText("i S P O T 4 U");
		}
		// Cleared so only the custom title TextView shows text.
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		if(showBackButton) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			// Tints the navigation icon white; this assumes the back arrow has been set by the two
			// calls above.
			toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			toolbar.setNavigationOnClickListener(new Toolbar.OnClickListener() {
				@Override
				public void onClick(View v) {
					AndroidAppUtil.hideKeyboard(PMLCommonActivity.this);
					onBackPressed();
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled. The checks are separate ifs, so each code is tested on its
		// own.
		if (resultCode  == Activity.RESULT_OK) {
			if (requestCode == 11) {
				 finish();			 
			 }
			if (requestCode == 19) {
				loadDashboard();
				finish();
			}
			if (requestCode == 39) {
				Intent viewIntent =  new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(viewIntent);
			}
			if (requestCode == 27) {
				// Toggles the setting: "Y" becomes "N", and any other value, including null,
				// becomes "Y".
				String newNotificationVal = "Y".equalsIgnoreCase(PMLAppCache.getAppState(context).getNotificationSound()) ? "N" : "Y";
				new AppService(context).updateNotificationSoundSetting(newNotificationVal);
				AndroidToastUtil.showToast(context, "Notification sound setting has been updated successfully.");
			}
		}
	}

	private ServiceConnection geofenceMonitorServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Also set when the bind succeeds, so a screen closed before the connect still unbinds;
			// onDestroy unbinds only while this flag is true.
			isGeofenceAppMonitorServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so onDestroy doesn't unbind a connection that is gone; the loss is also
			// logged as a device audit entry.
			isGeofenceAppMonitorServiceBound = false;
			String msg = "GeofenceAppMonitorService disconnected.";
			new DeviceAuditService(context).createDeviceAuditEntry(msg, false, false, "N", "S");
		}
	};

	@Override
	protected void onDestroy() {
		// Wrapped so a failed unbind is recorded to Crashlytics instead of stopping
		// super.onDestroy from running.
		try {
			if(isGeofenceAppMonitorServiceBound){
				unbindService(geofenceMonitorServiceConnection);
			}
		}catch (Throwable t) {
			FirebaseCrashlytics.getInstance().recordException(t);
		}
		super.onDestroy();
	}
}
