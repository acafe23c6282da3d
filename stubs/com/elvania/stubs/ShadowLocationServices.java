/*
 * Stand-in for the fused location provider and the geofencing of the Play services app, a host
 * program that the Robolectric host doesn't have (there its requests fail with ApiException 17).
 * On a device the fused provider draws its fixes from the GPS; this Robolectric shadow hands out a
 * client that takes them from the host's LocationManager (GPS provider), which tests feed with
 * simulateLocation, and a geofencing client that keeps the ids of the geofences added.
 * Register it per test with @Config(shadows = ShadowLocationServices.class).
 */
package com.elvania.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@Implements(LocationServices.class)
public class ShadowLocationServices {

	/** Request ids of the geofences added and not removed, as Play services keeps them. A test clears it. */
	public static final Set<String> geofences = new TreeSet<String>();

	/**
	 * requestLocationUpdates(LocationRequest, LocationCallback, Looper) and
	 * removeLocationUpdates(LocationCallback) work on the GPS provider; every other call fails as
	 * on the host without Play services.
	 */
	@Implementation
	protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();
		return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
				new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
					if ("requestLocationUpdates".equals(method.getName()) && args[1] instanceof LocationCallback) {
						final LocationCallback callback = (LocationCallback) args[1];
						LocationListener listener = (Location location) -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
						listeners.put(callback, listener);
						// The LocationRequest in args[0] is ignored: updates come with no minimum
						// time or distance, where the fused provider follows the request's
						// interval and priority.
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, (Looper) args[2]);
						return Tasks.forResult(null);
					}
					if ("removeLocationUpdates".equals(method.getName()) && listeners.containsKey(args[0])) {
						lm.removeUpdates(listeners.remove(args[0]));
						return Tasks.forResult(null);
					}
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(listeners, args);
					}
					return Tasks.forException(new ApiException(new Status(17)));
				});
	}

	/**
	 * addGeofences(GeofencingRequest, PendingIntent) and removeGeofences(List) keep the ids in
	 * geofences; adding fails with GEOFENCE_NOT_AVAILABLE (1000) while the GPS provider is off, as
	 * Play services does with location turned off. Every other call fails as on the host.
	 */
	@Implementation
	protected static GeofencingClient getGeofencingClient(Context context) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
				new Class<?>[] {GeofencingClient.class}, (proxy, method, args) -> {
					// The PendingIntent is never fired, so no geofence transitions reach the app,
					// unlike Play services, which sends it on enter or exit.
					if ("addGeofences".equals(method.getName()) && args[0] instanceof GeofencingRequest) {
						if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							return Tasks.forException(new ApiException(new Status(1000)));
						}
						for (Geofence geofence : ((GeofencingRequest) args[0]).getGeofences()) {
							geofences.add(geofence.getRequestId());
						}
						return Tasks.forResult(null);
					}
					// removeGeofences(PendingIntent) fails here with status 17, while Play
					// services removes every geofence registered with that intent.
					if ("removeGeofences".equals(method.getName()) && args[0] instanceof List) {
						geofences.removeAll((List<?>) args[0]);
						return Tasks.forResult(null);
					}
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(lm, args);
					}
					return Tasks.forException(new ApiException(new Status(17)));
				});
	}
}
