/*
 * Base class for the app's Android services that run only as started services.
 */
package com.elvania.geoattendance.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's started services. None of them is bound, so onBind gives no binder.
 */
public abstract class AndroidCommonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Null means a bind attempt gets no interface to call.
		return null;
	}
}
