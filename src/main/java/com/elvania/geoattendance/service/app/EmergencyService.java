/*
 * Raises an emergency alert in two ways. sendFirstEmmergencyMsg builds a text from the carrier
 * name and the reason and hands it to ProcessEmergencyTask, which asks the server to send it as an
 * SMS. Started as a service, it gathers fixes from GPS, network and the fused provider for 30
 * seconds. It then picks one in the order GPS, fused, network, last known location and passes the
 * coordinates to GoogleServiceManager before stopping itself. The best-fix fields are written by
 * the provider callbacks and read by the timer.
 */
package com.elvania.geoattendance.service.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.constants.AndroidAppConstants;
import com.elvania.geoattendance.service.AndroidCommonService;
import com.elvania.geoattendance.service.GoogleServiceManager;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;
import com.elvania.geoattendance.utility.LocationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class EmergencyService extends AndroidCommonService implements AndroidAppConstants, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set in processEmergency and null until then.
     */
    LocationManager manager = null;
    String Sent = "SMS_SENT";
    /**
     * Latest chosen fix per source, read once by the timer's onFinish.
     */
    private Location gpsBestLocation = null, nwBestLocation = null, locClientBestLocation = null;
    CountDownTimer timer = null;
    private GoogleApiClient mLocationClient;
    private LocationCallback locClientCallback;

    LocationListener listener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Each provider keeps its own most accurate fix, and <= lets a later fix of equal
            // accuracy replace the earlier one. Fixes from any other provider are ignored.
            if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                if (gpsBestLocation == null) {
                    gpsBestLocation = location;
                } else if (location.getAccuracy() <= gpsBestLocation.getAccuracy()) {
                    gpsBestLocation = location;
                }
            } else if (location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                if (nwBestLocation == null) {
                    nwBestLocation = location;
                } else if (location.getAccuracy() <= nwBestLocation.getAccuracy()) {
                    nwBestLocation = location;
                }
            }
        }
    };
    Context context;

    /**
     * Used when the system creates the service; onCreate then sets context to the service itself.
     */
    public EmergencyService() {
    }

    /**
     * Keeps the given context for the message tasks, which read the context field.
     */
    public EmergencyService(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            context = this;
            // Any failure while starting capture stops the service at once.
            processEmergency();
        } catch (Throwable t) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the Play services client, the timer, platform updates and fused updates;
            // exceptions here are discarded.
            getLocationClient().disconnect();
            timer.cancel();
            manager.removeUpdates(listener);
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locClientCallback);
        } catch (Exception ex) {

        }
    }

    public void sendFirstEmmergencyMsg(int reason) {
        // The reason is 1, 2 or 3 as handled in EmergencyAsyncTask; any other value sends the
        // message without a reason line.
        new EmergencyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reason);
    }

    /**
     * Without fine location permission the service stops at once. Network updates are always
     * requested, GPS only when available. A minimum time and distance of 0 deliver every update.
     */
    public void processEmergency() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (AndroidAppUtil.isGpsProviderAvailable(context)) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        }
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);

        getLocationClient().connect();

        // Only onFinish does anything: after 30 s the collected fixes are used, and the 15 s tick
        // interval has no effect.
        timer = new CountDownTimer(30000, 15000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                // If the carrier has logged out during the wait, no location message is sent.
                if (!PMLAppCache.isCarrierLoggedIn(context)) {
                    stopSelf();
                    return;
                }

                double lat = 0;
                double lng = 0;

                // True only when the coordinates come from GPS.
                boolean gpsLocation = false;
                if (gpsBestLocation != null) {
                    lat = gpsBestLocation.getLatitude();
                    lng = gpsBestLocation.getLongitude();
                    gpsLocation = true;
                } else if (locClientBestLocation != null) {
                    lat = locClientBestLocation.getLatitude();
                    lng = locClientBestLocation.getLongitude();
                } else if (nwBestLocation != null) {
                    lat = nwBestLocation.getLatitude();
                    lng = nwBestLocation.getLongitude();
                } else {
                    // Falls back to 0/0 when no stored location exists either.
                    Location bestLoc = LocationHelper.getLastBestLocationBasedOnConfigurations(context);
                    lat = bestLoc != null ? bestLoc.getLatitude() : 0;
                    lng = bestLoc != null ? bestLoc.getLongitude() : 0;
                }
                // Address lookup and sending are handed off, and the service stops right after
                // starting them.
                new GoogleServiceManager(context.getApplicationContext()).getAddressAndSendMsg(lat, lng, gpsLocation);
                stopSelf();
            }
        };
        timer.start();
    }


    private class EmergencyAsyncTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            try {

                // The reason arrives as the single varargs element passed by
                // sendFirstEmmergencyMsg.
                int reason = params[0];

                // Stays empty when no carrier is logged in, which gives the message without a name
                // prefix.
                String carrierName = "";
                if (PMLAppCache.isCarrierLoggedIn(context)) {
                    carrierName = PMLAppCache.getCarrierConfig(context).getLinkedCarrierName();
                }

                String message = "";
                // Also guards against the literal text null coming from the configuration.
                if (AppUtil.isNotBlank(carrierName) && !"null".equals(carrierName)) {
                    message = carrierName + ": Emergency Situation - Need Help !!!";
                } else {
                    message = "Emergency Situation - Need Help !!!";
                }

                // reason codes: 2 = accident, 1 = health issue, 3 = other
                if (reason == 2) {
                    message = message + "\n" + "Emergency due to Accident.";
                } else if (reason == 1) {
                    message = message + "\n" + "Emergency due to Health Issue.";
                } else if (reason == 3) {
                    message = message + "\n" + "Emergency due to other possibilities.";
                }
                message = message + "\nMore details are in subsequent messages.";
                return sendEmergencyMessages2RegisteredNumbers(message);
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // A false result shows nothing.
            if (success)
                AndroidToastUtil.showToast(context, "Emergency Message Successfully Sent");
        }
    }

    public boolean sendEmergencyMessages2RegisteredNumbers(String message) {
        try {
            String registerdPhone = "";

            if (context == null) {
                // When no context was supplied and onCreate has not run, the application context
                // is used.
                context = getApplicationContext();
            }

            // Only a logged-in carrier gets an audit entry and a phone number; otherwise the
            // number stays empty and the message is still sent.
            if (PMLAppCache.isCarrierLoggedIn(context)) {
                // The third argument is true exactly when no internet connection is available.
                new DeviceAuditService(context).createDeviceAuditEntry(message, true, AndroidAppUtil.isInternetAvailable(context) ? false : true, "N", "E");
                registerdPhone = PMLAppCache.getCarrierConfig(context).getEmergencyContact();
                if (AppUtil.isBlank(registerdPhone)) {
                    // The business phone is used when no emergency contact is configured.
                    registerdPhone = PMLAppCache.getCarrierConfig(context).getBusinessPhone();
                }
            }

            // Sending continues on the thread pool, so the returned value does not report whether
            // delivery succeeded.
            new ProcessEmergencyTask(registerdPhone, message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable t) {
            AppLoggingUtility.logDebug(context, "Error occurred while sending emergency.");
        }
        return false;
    }

    private GoogleApiClient getLocationClient() {
        // Built once and reused, with this service receiving the connection callbacks.
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        return mLocationClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Interval 0 with high accuracy asks for fixes as fast as the fused provider can deliver
        // them.
        LocationRequest request = LocationRequest.create();

        request.setInterval(0);
        request.setFastestInterval(0);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(request, locClientCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult result) {
                        // Overwritten by the newest fix, not the most accurate one.
                        locClientBestLocation = result.getLastLocation();
                    }
                }, Looper.myLooper());
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    private class ProcessEmergencyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Used only in the failure audit text; the server call takes just the message.
         */
        String number;
        String msg;

        public ProcessEmergencyTask(String number, String msg) {
            this.number = number;
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                MiscService miscService = new MiscService(context);
                miscService.sendEmergencySmsFromServer(msg);
            } catch (Throwable t) {
                // On failure, an audit entry records the phone number.
                new DeviceAuditService(context).createDeviceAuditEntry("Could not send emergency sms to " + number + " and notification to server", true, true, "N", "M");
            }
            return null;
        }
    }
}
