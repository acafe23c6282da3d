/*
 * Answers each broadcast it receives by having a new AndroidServiceManager re-check the app's
 * services. The Intent's action and extras are never read, so every broadcast that reaches this
 * receiver triggers the same check.
 */
package com.elvania.geoattendance.service.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvania.geoattendance.service.AndroidServiceManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

    public NetworkConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Failures are recorded, not thrown, so a connectivity broadcast never crashes the app.
        try {
            new AndroidServiceManager(context).checkServices();
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
