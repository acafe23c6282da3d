/*
 * Checks GeofenceAuditService against points downloaded from the fake server. The tests cover how
 * a location fix becomes IN or OUT audits by distance, how a transition keeps its coordinates and
 * is held back when automatic time is off, and how a manual offline IN is posted alongside
 * automatic ones. Each test logs in and calls getGeofencePointListFromServer first, so points
 * exist locally before any audit logic runs. Audits accumulate, and each read of
 * getGeofenceAuditFrom returns every audit stored so far.
 */
package com.elvania.geoattendance.service.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.provider.Settings;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.db.handler.GeofenceAuditDBHandler;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.google.android.gms.location.Geofence;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GeofenceAuditServiceTest extends AppTestBase {

	/** Point 11: 18.5204, 73.8567, radius 100 m; 0.0009 degrees of latitude is about 100 m. */
	@Test
	public void inInsideRadiusOutOnlyBetweenOneAndAHalfRadiusAnd1000m() throws Exception {
		login("CA1001");
		new GeofencePointService(context).getGeofencePointListFromServer(null, null, null);
		GeofenceAuditService service = new GeofenceAuditService(context);

		// Expected lists traced: 0 m is inside the 100 m radius and gives s1108. 120 m is past the
		// radius but under 150 m, and 1200 m is past 1000 m, so neither adds an OUT. 160 m lies
		// between 150 m and 1000 m and adds s1107, and 50 m is inside again and adds a new s1108.
		String[] expected = {"s1108", "s1108", "s1108", "s1108 s1107", "s1108 s1107 s1108"};
		double[] metres = {0, 120, 1200, 160, 50};
		for (int i = 0; i < metres.length; i++) {
			// Converts metres to a latitude offset north of the point; for example, 160 m gives
			// 18.5204 + 0.00144 = 18.52184. The accuracy argument is 10 throughout.
			service.processGeofenceUsingLocation(18.5204 + metres[i] * 0.0009 / 100, 73.8567, 10);
			StringBuilder audits = new StringBuilder();
			for (com.elvania.geoattendance.pojo.GeofenceAuditData a : service.getGeofenceAuditFrom()) {
				audits.append(audits.length() > 0 ? " " : "").append(a.getGeofenceDesc());
			}
			// The distance is the failure message, so a mismatch names the step.
			assertEquals(metres[i] + " m", expected[i], audits.toString());
		}
	}

	/** A transition south of the equator keeps its place; with automatic time off only a notification opens the date settings. */
	@Test
	public void transitionKeepsSouthernCoordinatesAndWithoutAutomaticTimeOnlyNotifies() throws Exception {
		login("CA1001");
		GeofencePointService points = new GeofencePointService(context);
		points.getGeofencePointListFromServer(null, null, null);
		GeofenceAuditService service = new GeofenceAuditService(context);
		// Stored with downloaded point 11 and an ENTER transition; the negative latitude must
		// survive exactly as given.
		service.saveGeofenceAudit2LocalDB(points.getGeofencePointFromDB(11), Geofence.GEOFENCE_TRANSITION_ENTER, "11", -33.8688, 151.2093, "geofence");
		GeofenceAuditData audit = service.getGeofenceAuditFrom().get(0);
		assertEquals("-33.8688 151.2093", audit.getLattitude() + " " + audit.getLongitude());

		// With AUTO_TIME 0 the EXIT is not stored (still one audit) and notification 10009 is
		// posted instead. Its immutable PendingIntent opens ACTION_DATE_SETTINGS.
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
		service.saveGeofenceAudit2LocalDB(points.getGeofencePointFromDB(11), Geofence.GEOFENCE_TRANSITION_EXIT, "11", 18.5204, 73.8567, "geofence");
		assertEquals(1, service.getGeofenceAuditFrom().size());
		PendingIntent open = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(10009).contentIntent;
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(open).getSavedIntent().getAction());
		assertTrue(shadowOf(open).isImmutable());
	}

	/** A manual IN stored offline (source MG, as MarkAttendanceTask stores it) just after an automatic IN at the same point. */
	@Test
	public void manualInJustAfterAnAutomaticInIsPosted() throws Exception {
		login("CA1001");
		new GeofencePointService(context).getGeofencePointListFromServer(null, null, null);
		GeofenceAuditService service = new GeofenceAuditService(context);
		// Two fixes, the second at point 11's coordinates, produce the automatic IN that the
		// manual record follows.
		service.processGeofenceUsingLocation(18.5310, 73.8446, 10);
		service.processGeofenceUsingLocation(18.5204, 73.8567, 10);
		GeofenceAuditData manual = new GeofenceAuditData();
		manual.setPointId(11);
		// Created one second ahead of now, so it falls just after the automatic IN; N for both
		// statuses leaves it waiting to be posted.
		manual.setCreatedTime(new Date(System.currentTimeMillis() + 1000));
		manual.setStatus("N");
		manual.setSentStatus("N");
		manual.setComment("location");
		manual.setSource("MG");
		manual.setGeofenceDesc("s1108");
		new GeofenceAuditDBHandler(context).createGeofenceAuditInDB(manual);

		// The check only needs 11/MG among the posted point/source pairs, so the automatic IN may
		// be posted as well; the manual one must not be dropped.
		service.processGeofenceAuditRecords2WebServer();
		List<String> posted = new ArrayList<>();
		for (Map<String, String> rec : server.records("attendance")) {
			posted.add(rec.get("pointId") + "/" + rec.get("source"));
		}
		assertTrue(posted.toString(), posted.contains("11/MG"));
	}
}
