/*
 * Runs the main screen after login, showing carrier and facility details, a two-column grid of
 * feature cards and, unless person-tracking geofencing is on, the first entry and last exit
 * geofence times. onResume re-checks the session, starts location and device services for ONFLD
 * organisations, rebuilds the grid and shows blinking banners while location or battery settings
 * get in the way. Card taps go through handleCardClick, whose dialogs, permission requests and
 * settings screens report back by numeric request code to onActivityResult or
 * onRequestPermissionsResult. Fields such as attendanceTypeSelected carry state across those round
 * trips.
 */
package com.elvania.geoattendance.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.app.ManualAttnLocationHandler;
import com.elvania.geoattendance.service.mediator.AppRefreshService;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.GeofenceAuditService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.task.LogoutTask;
import com.elvania.geoattendance.task.MarkAttendanceTask;
import com.elvania.geoattendance.task.MarkAttendanceWithSelfieTask;
import com.elvania.geoattendance.task.SyncDropdownAsyncTask;
import com.elvania.geoattendance.task.UpdateLastActiveTimeTask;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.elvania.geoattendance.utility.AppFeatureUtil;
import com.elvania.geoattendance.utility.SharedPreferenceUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DashboardActivity extends PMLCommonActivity {
	
	/**
	 * Prefix passed to the shared location-listener start and stop calls so both calls refer to
	 * this screen.
	 */
	private static final String CLASS_ID = "DashboardActivity: ";
	/**
	 * True for two seconds after a first back press; a second press inside that window closes the
	 * screen.
	 */
	private boolean onBackPress = false;
	private RecyclerView mRecyclerView;
    TextView titleTextView = null;
    int count;
    AppGenericData techPropData;
    /**
     * Built in onCreate with pattern "hh:mm aaa", so a 14:05 timestamp shows as 02:05 followed by
     * the locale's PM marker.
     */
    SimpleDateFormat dateFormat=null;
    TextView tvLocDisable=null, tvBatteryOptDisable=null;
    /**
     * Used only by the location-banner click to run one settings check; it is nulled after each
     * outcome so a later click builds a fresh one.
     */
    GoogleApiClient googleApiClient;
    /**
     * The current location request for manual attendance or a visit; any earlier one is stopped
     * before a new one replaces it.
     */
    ManualAttnLocationHandler listenerUsingLocationClient;
    /**
     * "ATTNDIN" or "ATTNDOUT", set before the screen leaves for permissions, settings or the
     * camera, so the returned result resumes with the same type.
     */
    String attendanceTypeSelected;
    /**
     * Visit comment kept only while GPS settings are open for a visit; it is replayed when result
     * code 50 returns.
     */
    String markVisitComments;
    /**
     * Selfie file name built in takeSelfie4Attendance and read back when the camera returns with
     * code 46.
     */
    String fileName4Selfie;
    /**
     * Location captured before the selfie is taken; it is sent with the photo on result 46.
     */
    Location loc4ManualAttn = null;
    /**
     * Created in initAppUpdate only on Lollipop and later, so it can stay null; the uses outside
     * initAppUpdate check for that.
     */
    private AppUpdateManager mAppUpdateManager;
    /**
     * One dialog reused for every wait on a location fix; onDestroy dismisses it if it is still
     * showing.
     */
    ProgressDialog pmlProgressBar;
    
	/**
	 * Fills the static header, forwards an announcement deep link, runs update-time setup and
	 * starts the in-app update check and geofence setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
        AndroidAppUtil.checkPermissionForPostNotification(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.rView);
        titleTextView = (TextView) findViewById(R.id.toolbar_title);
        // Carrier config is read once here for the header text; onResume reads it again for its
        // own checks.
        techPropData = PMLAppCache.getCarrierConfig(this);
        ((TextView)findViewById(R.id.facName)).setText(techPropData.getFacilityName());
        ((TextView)findViewById(R.id.subName)).setText(techPropData.getLinkedCarrierName()+ "\n"+techPropData.getCarrierPhoneNo());
        ((TextView)findViewById(R.id.textViewVersion)).setText("v"+AndroidAppUtil.getAppVersionInfo(context)[0]);

        // A positive announcementId extra opens the announcement list on top right away; the
        // default of 0 skips this.
        int announcementId = getIntent().getIntExtra("announcementId", 0);
        if(announcementId > 0) {
            Intent intent = new Intent(this, AnnouncementListActivity.class);
            intent.putExtra("announcementId", announcementId);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        dateFormat = new SimpleDateFormat("hh:mm aaa");
        tvLocDisable = (TextView) findViewById(R.id.tvLocDisable);
        tvBatteryOptDisable = (TextView) findViewById(R.id.tvBatteryOptDisable);
        // When the stored version code is below the installed one, the app has just been updated,
        // so MiscService.updateAppVersion runs; equal codes skip it.
        int ver = PMLAppCache.getAppState(context).getCurrentAppVersionCode();
        if(ver < AndroidAppUtil.getAppVersionCode(context)){
            // Init operations during application update
            MiscService miscService = new MiscService(getApplicationContext());
            miscService.updateAppVersion();
        }
        // Created before any card can be tapped, since markAttnManually and markVisit show it
        // without a null check.
        pmlProgressBar = new ProgressDialog(this);
        initAppUpdate();
        new GeofencePointService(getApplicationContext()).resetGeofenceStatus4LastDay();

        // When opened from the attendance reminder, the notification posted under id 1006 is
        // removed.
        if(getIntent().getBooleanExtra("attnReminder", false)) { //if called from attendance reminder
            AndroidAppUtil.removeNotification(context,1006);
        }
        new GeofencePointService(context).downloadGeofencePointSetupIfNotExists();
    }
	

    /**
     * Re-validates the session and refreshes anything that may have changed while the screen was
     * hidden. All steps share one try, so a failure is recorded instead of crashing; see the outer
     * catch.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Logged-out users are sent out, and the early return keeps later steps from reading
        // carrier config that is not there.
        if(!PMLAppCache.isCarrierLoggedIn(this)){
            finish();
            return;
        }

        try {
            // Only for the ONFLD organisation type: location listeners start if automatic geofence
            // attendance is on, services are checked, and the device monitor is throttled.
            if ("ONFLD".equalsIgnoreCase(
                    PMLAppCache.getCarrierConfig(context).getOrganizationType())) {
                if(AndroidAppUtil.isAutoGeofenceAttnEnabled(context))
                    startCommonLocationListeners(CLASS_ID);

                serviceMgr.checkServices();
                // auditSendTime holds the last monitor start in epoch milliseconds. The monitor
                // starts only when the gap exceeds AndroidAppUtil.getTime(5, 60000), and the time
                // is saved only then, so repeated resumes inside the window do nothing.
                long lastTm = SharedPreferenceUtil.getLong(this, "auditSendTime");
                long curTime = new Date().getTime();
                if (curTime - lastTm > AndroidAppUtil.getTime(5, 60000)) {
                    serviceMgr.startDeviceMonitorService();
                    SharedPreferenceUtil.putLong(this, "auditSendTime", new Date().getTime());
                }
            }

            // App state is reloaded before setLayout so the grid and geofence status read current
            // values.
            PMLAppCache.reinitializeAppState(this);
            setLayout();
            // Registered here and unregistered in onPause, so geofence transitions redraw the grid
            // only while the screen is visible.
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    geofenceTransitionReceiver, new IntentFilter("geofence.attendance.action.GEOFENCE_TRANSITION"));

            // Permission is checked before GPS, so at most one message shows; an empty message
            // hides the banner.
            String vmsg = "";
            if(!AndroidAppUtil.checkPermissionForFineLocation(this)){
                vmsg = "This app may not work properly unless you grant location permission. Click to enable.";
            }else if(!AndroidAppUtil.isGpsEnabled(getApplicationContext())){
                vmsg = "Your device GPS seems to be disable. Click here to enable.";
            }
            if(AppUtil.isNotBlank(vmsg)){
                tvLocDisable.setText(vmsg);
                tvLocDisable.setVisibility(View.VISIBLE);
                // The view's animation is reset before the blink restarts on each resume.
                tvLocDisable.setAnimation(null);
                tvLocDisable.startAnimation(AndroidAppUtil.getBlinkAnimation());
                tvLocDisable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without permission on Marshmallow and later, the click only requests it
                        // under code 54. The permission dialog pauses the screen, so the banner is
                        // re-evaluated on the next resume.
                        if(!AndroidAppUtil.checkPermissionForFineLocation(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 54);
                            return;
                        }
                        // A client left from an earlier click is disconnected and connected again
                        // instead of being rebuilt, so its callbacks are reused.
                        if (googleApiClient == null) {
                            googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(
                                    new GoogleApiClient.ConnectionCallbacks() {
                                        @Override
                                        public void onConnected(@Nullable Bundle bundle) {
                                            // High accuracy with a 10 s interval and a 5 s fastest
                                            // interval; the request is only used to test whether
                                            // device settings allow it, and no updates are
                                            // received.
                                            LocationRequest mLocationRequest = LocationRequest.create();
                                            mLocationRequest.setInterval(10000);
                                            mLocationRequest.setFastestInterval(5000);
                                            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                                            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                                    .addLocationRequest(mLocationRequest);

                                            Task<LocationSettingsResponse> task =
                                                    LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());

                                            // Settings already satisfy the request, so the client
                                            // is simply dropped.
                                            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                                                @Override
                                                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                                    if(googleApiClient != null) googleApiClient.disconnect();
                                                    googleApiClient = null;
                                                }
                                            });
                                            task.addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    // A ResolvableApiException opens the system fix-it
                                                    // dialog with code 45. Any other exception fails the
                                                    // cast and is recorded, and the finally block drops
                                                    // the client.
                                                    try{
                                                        // Show the dialog by calling startResolutionForResult().
                                                        ResolvableApiException resolvable = (ResolvableApiException) e;
                                                        resolvable.startResolutionForResult(DashboardActivity.this, 45);
                                                    } catch (Throwable sendEx) {
                                                        try {
                                                            FirebaseCrashlytics.getInstance().recordException(sendEx);
                                                        }finally {
                                                            if(googleApiClient != null) googleApiClient.disconnect();
                                                            googleApiClient = null;
                                                        }
                                                    }
                                                    // Runs after either path, so the client is
                                                    // disconnected and nulled once the check ends.
                                                    if(googleApiClient != null) googleApiClient.disconnect();
                                                    googleApiClient = null;
                                                }
                                            });
                                        }
                                        @Override
                                        public void onConnectionSuspended(int i) {
                                        }
                                    }).build();
                        }else{
                            googleApiClient.disconnect();
                        }
                        googleApiClient.connect();
                    }
                });
            }else{
                // Settings are fine, so the banner is hidden and its listener removed; a stale tap
                // does nothing.
                tvLocDisable.setAnimation(null);
                tvLocDisable.setVisibility(View.GONE);
                tvLocDisable.setOnClickListener(null);
            }

            // Shown whenever the app is not exempt from battery optimisation.
            if(!AndroidAppUtil.isIgnoringBatteryOptimizations(this)){
                vmsg = "Click here to allow App to run in the background. If not allowed, App will not work properly.";
                tvBatteryOptDisable.setText(vmsg);
                tvBatteryOptDisable.setVisibility(View.VISIBLE);
                tvBatteryOptDisable.setAnimation(null);
                tvBatteryOptDisable.startAnimation(AndroidAppUtil.getBlinkAnimation());
                tvBatteryOptDisable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tries the direct per-app exemption request first. If no activity handles
                        // it, it falls back to the general optimisation list, and if that is
                        // missing too, shows a toast.
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }else{
                            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            if(intent.resolveActivity(getPackageManager())!=null){
                                startActivity(intent);
                            }else {
                                AndroidToastUtil.showToast(DashboardActivity.this, "Battery optimization settings not found.");
                            }
                        }
                    }
                });
            }else{
                tvBatteryOptDisable.setAnimation(null);
                tvBatteryOptDisable.setVisibility(View.GONE);
                tvBatteryOptDisable.setOnClickListener(null);
            }

            // Separate try, so a failure here is only recorded. lstUpdateTime limits the
            // last-active upload to once per AndroidAppUtil.getTime(12, 3600000) window, and the
            // timestamp is saved before the task starts.
            try {
                long lastTm = SharedPreferenceUtil.getLong(this, "lstUpdateTime");
                long curTime = new Date().getTime();
                if (curTime - lastTm > AndroidAppUtil.getTime(12, 3600000)) {
                    SharedPreferenceUtil.putLong(this, "lstUpdateTime", new Date().getTime());
                    new UpdateLastActiveTimeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }catch (Throwable e1){
                FirebaseCrashlytics.getInstance().recordException(e1);
            }

        } catch (Throwable e) {
            // If the session has ended by the time of the failure, all background services are
            // stopped so none keep running for a logged-out user.
            FirebaseCrashlytics.getInstance().recordException(e);

            if(!PMLAppCache.isCarrierLoggedIn(this)){
                serviceMgr.stopAllServices();
            }
        }

    }

    /**
     * Undoes what onResume started: location listeners, the receiver and the banner animation. It
     * is skipped when there is no carrier config.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppGenericData carrier = PMLAppCache.getCarrierConfig(this);
        if (carrier == null) return;

        stopCommonLocationListeners(CLASS_ID);
        // An unregister error is only recorded, so the banner animation is still cleared.
        try{
            LocalBroadcastManager.getInstance(context).unregisterReceiver(geofenceTransitionReceiver);
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        tvLocDisable.setAnimation(null);
    }

    /**
     * Routes results by request code. On RESULT_OK: 38 opens the store and closes; 10 turns
     * emergency mode on; 39 opens location settings; 12 logs out; 40 opens app details; 44 marks a
     * visit; 46 sends selfie attendance; 48 retries manual attendance; 50 retries a visit; 52
     * opens date-time settings. Code 51 reports update failure, and cancels of 38 and 48 are
     * handled last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 38){
                AndroidAppUtil.gotoAppPlaystore(this);
                finish();
            }else if (requestCode == 10) {
                // emergency mode confirmed
                AppService appService = new AppService(context);
                appService.updateEmergencyState("Y");
                new AndroidServiceManager(context).emmergenyService_start(emergencyType);
                setLayout();
            }else if(requestCode == 39){
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }else if (requestCode == 12) {
                // logout confirmed
                AppGenericData appGenericData = PMLAppCache.getCarrierConfig(this);
                LogoutTask logoutTask = new LogoutTask(this, appGenericData.getAppLoginId(),appGenericData.getAppPassword(),listenerMap);
                logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else if (requestCode == 40) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }else if(requestCode == 44) {
                // This local shadows the field of the same name. The visit dialog returns action
                // "1" for in or "2" for out, with the comment in the "cmt" extra; any other action
                // does nothing.
                String markVisitComments = data.getStringExtra("cmt");
                if("1".equals(data.getAction())) {
                    markVisit(markVisitComments, "ATTNDIN");
                }else if("2".equals(data.getAction())) {
                    markVisit(markVisitComments, "ATTNDOUT");
                }
            }else if(46 == requestCode){
                // Uses the type, location and file name stored before the camera opened.
                MarkAttendanceWithSelfieTask markAttendanceWithSelfieTask = new MarkAttendanceWithSelfieTask(this
                        , attendanceTypeSelected, loc4ManualAttn, fileName4Selfie);
                markAttendanceWithSelfieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else if(48 == requestCode){
                // GPS was just turned on, so the whole guard sequence runs again from the start.
                markAttnManually();
            }else if(50 == requestCode){
                markVisit(markVisitComments, attendanceTypeSelected);
            }

            // Sits outside the chain above but is still reached only on RESULT_OK.
            if(requestCode == 52){
                AndroidAppUtil.navigateDateTimeSettings(this);
            }
        }

        // For the update flow, any result other than RESULT_OK, including a cancel, shows a toast.
        if(requestCode == 51
                && resultCode != RESULT_OK) {
            AndroidToastUtil.showToast(this, "App update failed");
        }

        // A cancelled store prompt closes the screen, and a cancelled GPS prompt for attendance
        // explains why nothing was marked.
        if (resultCode == Activity.RESULT_CANCELED) {
            if(requestCode == 38) {
                finish();
            }else if(48 == requestCode){
                new AndroidDialogUtil(context).customAlert(
                        "Please enable GPS to mark attendance.", "ER");
            }
        }
    }

    /**
     * Dismissing a dialog that is still showing keeps its window from outliving the activity.
     * Removing the install listener stops update callbacks from reaching this instance.
     */
    @Override
    protected void onDestroy() {
        if(pmlProgressBar != null && pmlProgressBar.isShowing())
            pmlProgressBar.dismiss();
        if (mAppUpdateManager != null)
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        super.onDestroy();
    }

    /**
     * Two-press exit: a first press at t=0 shows a toast, schedules a reset at 2000 ms and sets
     * onBackPress. A second press at 1500 ms finds it true and exits; a press at 2500 ms starts
     * the cycle again.
     */
    public void onBackPressed(){
		if (onBackPress){
			super.onBackPressed();
		}else{
			Handler handler = new Handler();
			Runnable r=new Runnable() {
				public void run() {
				    onBackPress =false;
				}
			};
			handler.postDelayed(r, 2000);
            AndroidToastUtil.showToastShort(getApplicationContext(), "Press again to exit.");
		}
		onBackPress =true;
	} 

    /**
     * Builds a fresh adapter on each call, so the card list and geofence status text are read
     * again. It is called from onResume, emergency toggles and geofence broadcasts.
     */
    public void setLayout() {
        count = 1;
        // Two columns, so cards fill the grid in pairs in list order.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(layoutManager);
        DashboardAdapter adapter = new DashboardAdapter(getCardListToshow());
        mRecyclerView.setAdapter(adapter);
    }

    public void onClickMarkIn(View view) {
        view.startAnimation(AndroidAppUtil.getClickAnimation());
        handleCardClick(14);
    }
    public void onClickMarkOut(View view) {
        view.startAnimation(AndroidAppUtil.getClickAnimation());
        handleCardClick(15);
    }

    /**
     * Redraws on each local geofence-transition broadcast. Errors are recorded rather than thrown
     * from the receiver.
     */
    BroadcastReceiver geofenceTransitionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try{
                setLayout();
            }
            catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    
    /**
     * Card ids here must match the cases in handleCardClick. The order is Notifications, Reports,
     * then Leaves and field attendance when present, then Make a Call and Settings. The method
     * also updates the geofence status card as a side effect.
     */
    public ArrayList<CardData> getCardListToshow() {
        final ArrayList<CardData> list = new ArrayList<>();
        
        list.add(new CardData(12, "Notifications", R.drawable.ic_menu_announcement));
        list.add(new CardData(16, "Reports", R.drawable.ic_menu_report));
        
        // With person-tracking geofencing on, the status card is hidden and the Leaves and
        // field-attendance cards are left out, giving four cards.
        if(AndroidAppUtil.isGeofence4PersonTrackingEnabled(context)) {
            findViewById(R.id.cvgeofstatus).setVisibility(View.GONE);
        }else {
            GeofenceAuditService geofenceAuditService = new GeofenceAuditService(this);
            GeofenceAuditData firstInGeoAudit = geofenceAuditService.getFirstInGeofenceAuditFromDB();
            TextView tv = (TextView) findViewById(R.id.tvFirstIn);
            String result;
            // A first-entry record is shown in green with its time. The Mark In button appears
            // only when cnt > 1, so with a single associated geofence point it stays hidden.
            if (firstInGeoAudit != null) {
                result = "IN- " + firstInGeoAudit.getGeofenceName() + " at " + dateFormat.format(firstInGeoAudit.getCreatedTime());
                tv.setTextColor(getResources().getColor(R.color.greenActive));
                Drawable drawable[] = tv.getCompoundDrawables();
                // Tints only the left compound drawable, and only when the text view has one.
                if (drawable != null && drawable[0] != null) drawable[0].setColorFilter(getResources().getColor(R.color.greenActive), PorterDuff.Mode.SRC_ATOP);

                GeofencePointService geofencePointService = new GeofencePointService(context);
                int cnt = geofencePointService.getAssociatedGeofencePointCount();
                findViewById(R.id.btnMarkIn).setVisibility(cnt > 1 ? View.VISIBLE:View.GONE);
            } else {
                tv.setTextColor(getResources().getColor(R.color.redDisable));
                Drawable[] drawable = tv.getCompoundDrawables();
                if (drawable != null && drawable[0] != null) drawable[0].setColorFilter(getResources().getColor(R.color.redDisable), PorterDuff.Mode.SRC_ATOP);
                result = "IN- Not Marked";
            }
            tv.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            tv.setText(result);

            // Starts red and turns green only when a last-exit record exists.
            tv = (TextView) findViewById(R.id.tvLastOut);
            tv.setTextColor(getResources().getColor(R.color.redDisable));
            GeofenceAuditData lastOutGeoAudit = geofenceAuditService.getLastOutGeofenceAuditFromDB();
            if (lastOutGeoAudit != null) {
                result = "OUT- " + lastOutGeoAudit.getGeofenceName() + " at " + dateFormat.format(lastOutGeoAudit.getCreatedTime());
                tv.setTextColor(getResources().getColor(R.color.greenActive));
                Drawable[] drawable = tv.getCompoundDrawables();
                if (drawable != null && drawable[0] != null) drawable[0].setColorFilter(getResources().getColor(R.color.greenActive), PorterDuff.Mode.SRC_ATOP);
            } else {
                Drawable[] drawable = tv.getCompoundDrawables();
                if (drawable != null && drawable[0] != null) drawable[0].setColorFilter(getResources().getColor(R.color.redDisable), PorterDuff.Mode.SRC_ATOP);
                result = "OUT- Not Marked";
            }
            tv.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            tv.setText(result);

            list.add(new CardData(17, "Leaves", R.drawable.ic_staff_leave));
            // The field-attendance card depends on the visit-reporting feature flag.
            if(AppFeatureUtil.featureEnabled_VisitReporting(context)) {
                list.add(new CardData(13, AndroidAppUtil.getString(context, R.string.lblFieldAttendance), R.drawable.ic_menu_attendance));
            }
        }

        list.add(new CardData(18, "Make a Call", R.drawable.ic_menu_call));
        list.add(new CardData(5, "Settings", R.drawable.ic_menu_settings));

        return list;
    }

    /**
     * Dispatches a card or menu id. Ids 14 and 15 come from the Mark In and Mark Out buttons, ids
     * 4, 6, 7, 8 and 19 from the Settings menu, and the rest from grid cards. Network-bound
     * actions check connectivity first and do nothing when it is unavailable.
     */
    public void handleCardClick(int id){
        final ArrayList<String> optionList = new ArrayList<String>();
        Intent intent = null;
        
        switch (id) {
            case 18: // make a call
                if (AndroidAppUtil.isInternetAvailableWithMsg(context)) {
                    SyncDropdownAsyncTask asyncTask = new SyncDropdownAsyncTask(this, true);
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            // Emergency mode turns off at once. Turning it on needs confirmation, which returns as
            // code 10 to onActivityResult.
            case 1: // toggle emergency mode
                if("Y".equalsIgnoreCase(PMLAppCache.getAppState(context).getEmergencyInProgress())){
                    AppService appService = new AppService(context);
                    appService.updateEmergencyState("N");
                    new AndroidServiceManager(context).emmergenyService_stop();
                    setLayout();
                }else{
                    new AndroidDialogUtil(context).customConfirmationDialog(
                            this, 10
                            , AndroidAppUtil.getString(this, R.string.isEmergency)
                            , AndroidAppUtil.getString(context,R.string.yesString)
                            ,AndroidAppUtil.getString(context,R.string.noString));
                }
                break;
            case 7: // rate/upgrade
                if(AndroidAppUtil.isInternetAvailableWithMsg(context)) {
                    AndroidAppUtil.gotoAppPlaystore(this);
                }
                break;
            case 6: // sync
                if(AndroidAppUtil.isInternetAvailableWithMsg(context)) {
                    AppRefreshService asyncTask = new AppRefreshService(context, true, "CAR", true, true);
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            // Confirmation returns as code 12, where LogoutTask runs with the stored login id and
            // password.
            case 8: // logout
                if(AndroidAppUtil.isInternetAvailableWithMsg(context)) {
                    new AndroidDialogUtil(context).customConfirmationDialog(this,12,"Do you really want to logout?","Logout","Cancel");
                }
                break;

            case 4: // help
                    intent = new Intent(this, HelpActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case 12: // notifications
                if(AndroidAppUtil.isInternetAvailableWithMsg(context)) {
                    Intent intent1 = new Intent(this, AnnouncementListActivity.class);
                    startActivity(intent1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            case 16: // attendance reports
                if(AndroidAppUtil.isInternetAvailableWithMsg(this)) {
                    Intent intent1 = new Intent(this, AttendanceReportActivity.class);
                    startActivity(intent1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            case 17: // leaves
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle("Leaves");
                String[] leaveOptions = {"Add Leave","My Leaves"};
                // which is the index in leaveOptions: 0 opens Add Leave and 1 opens My Leaves.
                builder.setItems(leaveOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0: startActivity(new Intent(DashboardActivity.this, AddStaffLeaveActivity.class));
                                break;
                            case 1: startActivity(new Intent(DashboardActivity.this, MyLeavesActivity.class));
                                break;
                        }
                    }
                });
                builder.create().show();
                break;
            case 14: // mark attendance in
                // The type is stored in the field because markAttnManually may leave for
                // permissions or settings and be re-entered from a result.
                attendanceTypeSelected = "ATTNDIN";
                markAttnManually();
                break;
            case 15: // mark attendance out
                attendanceTypeSelected = "ATTNDOUT";
                markAttnManually();
                break;
            // The warning toast does not stop the visit dialog. GPS is checked again in markVisit
            // after the dialog returns with code 44.
            case 13: // mark visit
                String errMsg= "";
                if(!AndroidAppUtil.checkPermissionForFineLocation(this)){
                    errMsg = "This app may not work properly unless you grant location permission.";
                }else if(!AndroidAppUtil.isGpsEnabled(getApplicationContext())){
                    errMsg = "Your device GPS seems to be disable. Please enable it to mark visit.";
                }
                if(AppUtil.isNotBlank(errMsg)){
                    AndroidToastUtil.showToast(this, errMsg);
                }

                intent = new Intent(this, MarkVisitDialog.class);
                startActivityForResult(intent, 44);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case 19: // share current location
                ShareCurrentLocationActivity.launch(this);
                break;
            case 5: // settings
                builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle("Settings");

                // Menu entries are matched by their text in the click handler below, so a label
                // changed here must also change there.
                optionList.add("Sync App");
                optionList.add("Rate/Upgrade App");
                String manu = android.os.Build.MANUFACTURER;
                String brand = android.os.Build.BRAND;
                // Help is offered only for these manufacturers or brands, and only from
                // Marshmallow on.
                if((manu.equalsIgnoreCase("oppo") || manu.equalsIgnoreCase("vivo")
                        || brand.equalsIgnoreCase("xiaomi") || manu.equalsIgnoreCase("xiaomi")
                        || brand.equalsIgnoreCase("Letv") || manu.equalsIgnoreCase("Letv")
                        || brand.equalsIgnoreCase("Honor") || manu.equalsIgnoreCase("Honor"))
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    optionList.add("Help");
                }

                optionList.add("Share Current Location");
                // Logout is hidden when person-tracking geofencing is on.
                if(!AndroidAppUtil.isGeofence4PersonTrackingEnabled(context)) {
                    optionList.add("Logout");
                }
                String mArray[] = optionList.toArray(new String[optionList.size()]);
                builder.setItems(mArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (optionList.get(which)){
                            case "Sync App": handleCardClick(6);
                                break;
                            case "Logout": handleCardClick(8);
                                break;
                            case "Help": handleCardClick(4);
                                break;
                            case "Rate/Upgrade App": handleCardClick(7);
                                break;
                            case "Share Current Location": handleCardClick(19);
                                break;
                        }
                    }
                });
                builder.create().show();
                break;

        }
    }

    /**
     * Runs guards in order, each returning early: location permission (code 53), GPS (code 48),
     * automatic date and time (code 52), then a gap since the last geofence transition. It then
     * waits for a fix and submits. Grants and GPS results re-enter this method, so every guard
     * runs again.
     */
    private void markAttnManually() {
        if(!AndroidAppUtil.checkPermissionForFineLocation(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 53);
            return;
        }
        if(!AndroidAppUtil.isGpsEnabled(context)){
            AndroidAppUtil.enableLocationSettings(this, 48);
            return;
        }
        if(!AndroidAppUtil.isAutomaticDateTimeEnabled(context)) {
            new AndroidDialogUtil(context).customConfirmationDialog(this,
                    52
                    , R.string.msgAutoTime4DisabledAttendance, R.string.lblGotoDateTimeSettings, R.string.cancelString);
            return;
        }

        GeofenceAuditData lastGeofenceAudit = new GeofenceAuditService(this).getLastGeofenceTransition();
        if(lastGeofenceAudit != null) {
            // diff is the minutes between the last transition and now: a diff of 2 blocks, and 3
            // lets marking continue.
            long diff = AndroidAppUtil.getTimeDifferenceInMin(lastGeofenceAudit.getCreatedTime().getTime(), new Date().getTime());
            if(diff <= 2) {
                new AndroidDialogUtil(context).customAlert("You have already marked attendance in last two minutes. Please try after 5 minutes.", "ER");
                return;
            }
        }

        pmlProgressBar.setMessage(getResources().getString(R.string.lblGettingLoc));
        pmlProgressBar.show();
        // Stops any earlier handler before replacing it.
        if(listenerUsingLocationClient != null)
            listenerUsingLocationClient.stop();

        listenerUsingLocationClient = new ManualAttnLocationHandler(this, this, attendanceTypeSelected);
        // The observer is tied to this activity's lifecycle. Automatic time is checked again
        // because it may have been turned off while waiting for the fix.
        listenerUsingLocationClient.start().observe(this, location -> {
            if(!AndroidAppUtil.isAutomaticDateTimeEnabled(context)) {
                pmlProgressBar.dismiss();
                new AndroidDialogUtil(context).customConfirmationDialog(this,
                        52
                        , R.string.msgAutoTime4DisabledAttendance, R.string.lblGotoDateTimeSettings, R.string.cancelString);
                return;
            }
            // With selfie attendance the location is kept and the camera opens; the task runs
            // later on result 46.
            if(AndroidAppUtil.isSelfieAttnWithGeofenceEnabled(context)) {
                loc4ManualAttn = location;
                takeSelfie4Attendance();
            }else {
                MarkAttendanceTask markAttendanceTask = new MarkAttendanceTask(this, attendanceTypeSelected, location, "");
                markAttendanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            pmlProgressBar.dismiss();
        });
    }

    /**
     * Submits a visit with a type and comment. With GPS off, both are stored and GPS settings open
     * with code 50, whose OK result calls back here. A best location already at hand is used
     * directly; otherwise a fresh fix is awaited behind the progress dialog.
     */
    private void markVisit(String markVisitCmt, String markType) {
        if(!AndroidAppUtil.isGpsEnabled(context)){
            attendanceTypeSelected = markType;
            markVisitComments = markVisitCmt;
            AndroidAppUtil.enableLocationSettings(this, 50);
            return;
        }

        Location currentLoc = getBestLocation();
        if (currentLoc == null) {
            pmlProgressBar.setMessage(getResources().getString(R.string.lblGettingLoc));
            pmlProgressBar.show();
            if(listenerUsingLocationClient != null) {
                listenerUsingLocationClient.stop();
            }

            listenerUsingLocationClient = new ManualAttnLocationHandler(this, this, markType);
            listenerUsingLocationClient.start().observe(this, location -> {
                MarkAttendanceTask markAttendanceTask = new MarkAttendanceTask(this, markType, location, markVisitCmt);
                markAttendanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                pmlProgressBar.dismiss();
            });
        }else{
            MarkAttendanceTask markAttendanceTask = new MarkAttendanceTask(this, markType, getBestLocation(), markVisitCmt);
            markAttendanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Handles storage for the selfie (47), location for manual attendance (53) and location for
     * the banner (54). An empty grantResults array counts as a denial. For 47, a denial is
     * requested again only when getPermissionStatus returns 2; other statuses end there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(47 == requestCode) {
            if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                AppService appService = new AppService(context);
                appService.createAppFolder();
                takeSelfie4Attendance();
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AndroidAppUtil.getPermissionStatus(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 2){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 47);
                }
            }
        }else if(53 == requestCode) {
            if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                markAttnManually();
            }else{
                new AndroidDialogUtil(context).customAlert(
                        "Attendance could not marked. Please grant location permission to mark attendance.", "ER");
            }
        }else if(54 == requestCode) {
            if(grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                new AndroidDialogUtil(context).customAlert(
                        "Attendance could not marked. Please grant location permission to mark attendance.", "ER");
            }
        }
    }

    /**
     * Requests storage first on Marshmallow and later, and the grant re-enters through code 47.
     * The name joins the person id, the type and epoch milliseconds, as in
     * "<id>_ATTNDIN_<millis>.jpg", so repeated selfies get distinct names. The camera writes
     * through a content URI, and code 46 sends the result.
     */
    public void takeSelfie4Attendance(){
        if(!AndroidAppUtil.checkPermissionForWriteExternalStorage(this)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 47);
            return;
        }

        AndroidAppUtil.recreateClientServerFoldersIfNotExists(context);
        AppGenericData techP = PMLAppCache.getCarrierConfig(context);
        fileName4Selfie = techP.getCarrierPersonId() +"_"+ attendanceTypeSelected +"_"+ (new Date().getTime()) + ".jpg";
        File file = AndroidAppUtil.getClientFile(context, fileName4Selfie);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, AndroidAppUtil.getUriForFile(getApplicationContext(), file));
        startActivityForResult(intent, 46);
    }


    /**
     * Card entry holding the title, drawable id and the id passed to handleCardClick.
     */
    public class CardData {

        private String mTitle;
        private int imageSrc;
        private int cardId;

        public CardData(int cardId, String title, int imageResrc) {
            mTitle = title;
            imageSrc = imageResrc;
            this.cardId = cardId;
        }

        public int getImageSrc() {
            return imageSrc;
        }

        public String getmTitle() {
            return mTitle;
        }

        public int getCardId() {
            return cardId;
        }

    }

    /**
     * Binds each CardData to dashboard_card_view; getItemViewType defers to the base class, so
     * every item shares one view type.
     */
    class DashboardAdapter extends RecyclerView.Adapter {
        private ArrayList<CardData> mCardData;

        DashboardAdapter(ArrayList<CardData> cardDataArrayList) {
            mCardData = cardDataArrayList;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayourView;
            itemLayourView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.dashboard_card_view, parent, false);
            return new CardViewHolder(itemLayourView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CardViewHolder vh = (CardViewHolder) holder;
            vh.mImage.setImageResource(mCardData.get(position).getImageSrc());
            // The card id travels as the view tag and is unboxed on click, so a recycled view
            // always calls handleCardClick with the id of its current item.
            vh.cardView.setTag(mCardData.get(position).getCardId());
            vh.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCardClick((int)v.getTag());
                }
            });
            vh.mTitle.setText(mCardData.get(position).getmTitle());
        }

        @Override
        public int getItemCount() {
            return mCardData.size();
        }

    }

    /**
     * Looks up the image, title and clickable card of one item once, when the holder is created.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {
        ImageView mImage;
        TextView mTitle;
        CardView cardView;

        CardViewHolder(View itemLayourView) {
            super(itemLayourView);
            mImage = (ImageView) itemLayourView.findViewById(R.id.mImage);
            mTitle = (TextView) itemLayourView.findViewById(R.id.mTitle);
            cardView = (CardView) itemLayourView.findViewById(R.id.cViewDashboard);
        }
    }

    /**
     * Holder that binds no child views.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        HeaderViewHolder(View itemLayourView) {
            super(itemLayourView);
        }
    }

    /**
     * Runs only on Lollipop and later. The listener is registered before the query so a download
     * that finishes later still reaches the snackbar. An immediate update is started when one is
     * available, allowed and the installed version is at least 3 days stale. Otherwise a flexible
     * update starts if allowed, or a finished download offers a restart. Both flows report back
     * with code 51.
     */
    public void initAppUpdate() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                mAppUpdateManager = AppUpdateManagerFactory.create(this);
                mAppUpdateManager.registerListener(installStateUpdatedListener);

                // Checks that the platform will allow the specified type of update.
                mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                        appUpdateInfo -> {
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    && appUpdateInfo.clientVersionStalenessDays() != null
                                    && appUpdateInfo.clientVersionStalenessDays() >= 3
                                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                try {
                                    mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE
                                            , this, 51);
                                } catch (IntentSender.SendIntentException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                try {
                                    mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE
                                            , this, 51);
                                } catch (IntentSender.SendIntentException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                popupSnackbarForCompleteUpdate();
                            }
                        });
            }catch (Throwable e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * DOWNLOADED offers the restart snackbar, and INSTALLED makes the listener remove itself.
     */
    InstallStateUpdatedListener installStateUpdatedListener = new
            InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(InstallState state) {
                    if (state.installStatus() == InstallStatus.DOWNLOADED){
                        popupSnackbarForCompleteUpdate();
                    } else if (state.installStatus() == InstallStatus.INSTALLED){
                        if (mAppUpdateManager != null){
                            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
                        }
                    }
                }
            };

    /**
     * The snackbar is indefinite, so it stays until acted on; its Restart action calls
     * completeUpdate to install the downloaded update.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar = Snackbar.make(mRecyclerView, "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Restart", view -> {
            if (mAppUpdateManager != null){
                mAppUpdateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.white));
        snackbar.show();
    }
}
