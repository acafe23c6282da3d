/*
 * Runs the app's automatic attendance end to end against the AttendanceServer after logging in
 * carrier CA1001 and waiting for the sync service to store two geofence points. The first test
 * feeds locations through the dashboard's LocationManager listener and through the capture alarm,
 * then fires the posting alarm and checks the records the server received. The second broadcasts
 * geofence transitions to GeofencingReceiver and checks the stored audits. The third compares each
 * stored point's registered flag with the geofences that ShadowLocationServices holds across
 * several syncs. Some tests switch off the shadowed Play services availability, and the @After
 * switches it back.
 */
package com.elvania.geoattendance.service.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.GeofenceAuditService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.ui.DashboardActivity;
import com.elvania.stubs.ShadowGoogleApiAvailability;
import com.elvania.stubs.ShadowLocationServices;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AutomaticAttendanceTest extends AppTestBase {

	@After
	public void playServicesBack() {
		// Restoring this static flag keeps a later test from running on the path without Play
		// services.
		ShadowGoogleApiAvailability.present = true;
	}

	@Test
	public void fixesMarkInAndOutAndDataPostingSendsThem() throws Exception {
		login("CA1001");
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// The dashboard starts the sync service; creating it here runs the sync, and the wait lets
		// both points reach the database before any location is sent.
		startedService(SyncGeofenceAndRegisterService.class, null).create();
		waitFor(() -> new GeofencePointService(context).getGeofencePointListFromDB().size() == 2);

		// A GPS fix at point 11 (radius 100 m) through the dashboard's listener: IN.
		LocationManager lm = context.getSystemService(LocationManager.class);
		// simulateLocation hands the location to the listeners registered with LocationManager;
		// idling then runs the dashboard's update of its views.
		shadowOf(lm).simulateLocation(fix(18.5204, 73.8567));
		ShadowLooper.idleMainLooper();
		// The view's text is the assertion message, so a failure shows what was displayed.
		assertTrue(text(dashboard, R.id.tvFirstIn), text(dashboard, R.id.tvFirstIn).startsWith("IN- Riverside Office at "));

		// The capture alarm on a device without Play services (LocationManager): 300 m north, past
		// 1.5 x radius: OUT once the 40 s capture window closes.
		ShadowGoogleApiAvailability.present = false;
		// startedService skips the other services queued so far and takes the
		// GeofenceAppMonitorService intent that the alarm delivered with action stLocCaps.
		fire("stLocCaps");
		startedService(GeofenceAppMonitorService.class, "stLocCaps").create().startCommand(0, 1);
		// 18.5231 − 18.5204 = 0.0027° of latitude, about 300 m. That is beyond 1.5 × 100 = 150 m
		// from point 11, so this location counts as outside.
		shadowOf(lm).simulateLocation(fix(18.5231, 73.8567));
		// Advances the looper clock 41 s, one second past the 40 s capture window, so the delayed
		// close of the window runs.
		ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
		assertTrue(text(dashboard, R.id.tvLastOut), text(dashboard, R.id.tvLastOut).startsWith("OUT- Riverside Office at "));

		// The posting alarm sends both fixes (a1013/s003) and both audits (a1038 s1108, s1107).
		fire("stDataPosting");
		// Start id 2, because this is a second start command to the same service class.
		startedService(GeofenceAppMonitorService.class, "stDataPosting").create().startCommand(0, 2);
		// Waits until the query for "N" audits over the whole time range, 0 to Long.MAX_VALUE,
		// returns nothing.
		waitFor(() -> new GeofenceAuditService(context).getGeofenceAuditFromDB("N", 0, Long.MAX_VALUE).isEmpty());
		List<Map<String, String>> attendance = server.records("attendance");
		// Checks both the order of the records (IN before OUT) and that both name point 11.
		assertEquals("ATTNDIN 11 ATTNDOUT 11", attendance.get(0).get("type") + " " + attendance.get(0).get("pointId")
				+ " " + attendance.get(1).get("type") + " " + attendance.get(1).get("pointId"));
		assertEquals(2, server.records("location").size());
	}

	@Test
	public void geofencingReceiverStoresTransitionsOnce() throws Exception {
		login("CA1001");
		// Here the sync is started through AndroidServiceManager instead of the dashboard;
		// startedService then picks up that intent.
		new AndroidServiceManager(context).startService_SyncGeofenceAndRegisterService();
		startedService(SyncGeofenceAndRegisterService.class, null).create();
		waitFor(() -> new GeofencePointService(context).getGeofencePointListFromDB().size() == 2);

		context.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "12"));
		context.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "12"));
		context.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "12"));
		// Three broadcasts for request id 12 are sent, but the assertions below expect only two
		// stored audits.
		ShadowLooper.idleMainLooper();

		ArrayList<GeofenceAuditData> audits = new GeofenceAuditService(context).getGeofenceAuditFromDB("N", 0, Long.MAX_VALUE);
		assertEquals(2, audits.size());
		// Three fields are joined into one string so a single assertion checks them all.
		assertEquals("s1108 North Site geofence", audits.get(0).getGeofenceDesc() + " " + audits.get(0).getGeofenceName() + " " + audits.get(0).getComment());
		assertEquals("s1107", audits.get(1).getGeofenceDesc());
	}

	@Test
	@Config(shadows = ShadowLocationServices.class)
	public void pointsAreFlaggedRegisteredOnceAddedAndDroppedOnesAreRemoved() throws Exception {
		login("CA1001");
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The geofences list is static, so entries from an earlier test are cleared before
		// counting.
		ShadowLocationServices.geofences.clear();
		LocationManager lm = context.getSystemService(LocationManager.class);
		// Location off: the add fails and the points stay unregistered; the next sync adds them.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		register(SyncGeofenceAndRegisterService.class);
		// The format is the stored point ids with their registered flag, then the ids held by
		// ShadowLocationServices.
		assertEquals("[11N, 12N] []", points());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		register(SyncGeofenceAndRegisterService.class);
		assertEquals("[11Y, 12Y] [11, 12]", points());

		// The server drops a point and adds one: both in the same pass.
		server.setPoint(12, null);
		server.setPoint(13, "18.5400~73.8500~100~Y~Y~N~East Gate");
		register(SyncGeofenceAndRegisterService.class);
		// Point 12 has left both the database and the shadowed geofences, and point 13 has been
		// added to both, in a single run.
		assertEquals("[11Y, 13Y] [11, 13]", points());
		server.setPoint(13, null);
		server.setPoint(14, "18.5450~73.8550~100~Y~Y~N~South Gate");
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		register(GeofenceRegisterService.class);
		// With GPS off, point 14 is stored but stays unregistered, point 13 is removed, and point
		// 11 keeps its flag and its geofence.
		assertEquals("[11Y, 14N] [11]", points());
	}

	/**
	 * Runs a service that registers geofences. The host has no Play services to connect its
	 * client (the failed connection stops the service), so the test makes Play services' call.
	 */
	private void register(Class<? extends Service> cls) throws Exception {
		Service service = Robolectric.buildService(cls).create().get();
		// The service stops itself once its client fails to connect, so the test waits for that
		// stop before calling onConnected by hand.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		((GoogleApiClient.ConnectionCallbacks) service).onConnected(null);
		// Idling runs whatever the registration posted to the main thread before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Stored points with their registered flag, and the geofences that Play services holds. */
	private String points() {
		List<String> points = new ArrayList<String>();
		for (GeofencePointData point : new GeofencePointService(context).getGeofencePointListFromDB()) {
			// The id and flag are joined without a space, e.g. "11Y", so the list prints as "[11Y,
			// 12Y]".
			points.add(point.getPointId() + point.getIsRegistered());
		}
		return points + " " + ShadowLocationServices.geofences;
	}

	/** The intent as Play services fills it in for the app's PendingIntent to GeofencingReceiver. */
	private Intent transition(int transition, String requestId) {
		// The geofence carries only the request id; its transition types are fixed, whatever
		// transition the intent reports.
		Parcelable geofence = (Parcelable) new Geofence.Builder().setRequestId(requestId)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				.setCircularRegion(18.5310, 73.8446, 150).setExpirationDuration(-1).build();
		Parcel parcel = Parcel.obtain();
		// The geofence_list extra holds each geofence as marshalled parcel bytes, so the geofence
		// is written to a parcel and its bytes are copied out before the parcel is recycled.
		geofence.writeToParcel(parcel, 0);
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		list.add(parcel.marshall());
		parcel.recycle();
		return new Intent(context, GeofencingReceiver.class)
				.putExtra("com.google.android.location.intent.extra.transition", transition)
				.putExtra("com.google.android.location.intent.extra.geofence_list", list)
				.putExtra("com.google.android.location.intent.extra.triggering_location", fix(18.5310, 73.8446));
	}

	private static Location fix(double lat, double lng) {
		// Every location uses the GPS provider, a 10 m accuracy and the current time.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		return location;
	}




	private static String text(DashboardActivity activity, int id) {
		// Reads the current text of a dashboard TextView by id.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
