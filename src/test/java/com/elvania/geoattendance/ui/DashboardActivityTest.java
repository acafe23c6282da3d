/*
 * Tests DashboardActivity: what it shows from the carrier config, which cards it builds, and the
 * manual IN and field-visit flows. Those flows check permission, GPS and automatic time, wait for
 * a fix inside a downloaded point, then post or store the attendance. Most tests log in, build the
 * activity and run the SyncGeofenceAndRegisterService it started, so points 11 and 12 exist. Fixes
 * go through the LocationManager shadow, and results are read from the CustomAlertDialog intents
 * started, the fake server's records and the unsent audits in the local database.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.GeofenceAuditDBHandler;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.service.app.SyncGeofenceAndRegisterService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.service.mediator.LocationMediatorService;
import com.elvania.geoattendance.utility.CustomAlertDialog;
import com.elvania.geoattendance.utility.CustomConfirmationDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class DashboardActivityTest extends AppTestBase {

	/**
	 * Filled from CA1001's config: facility, name with phone, a version starting with v, and six
	 * cards. With no IN yet, no location permission and battery optimisation on, the status card
	 * says not marked and both warning banners show.
	 */
	@Test
	public void dashboardShowsConfigDownloadsPointsAndReadsAudits() throws Exception {
		login("CA1001");
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

		assertEquals("Riverside Field Office", text(activity, R.id.facName));
		assertEquals("Asha Patil\n9876500001", text(activity, R.id.subName));
		assertTrue(text(activity, R.id.textViewVersion).startsWith("v"));
		assertEquals("[Notifications, Reports, Leaves, Field Attendance, Make a Call, Settings]", cards(activity).toString());
		assertEquals("IN- Not Marked", text(activity, R.id.tvFirstIn));
		assertTrue(text(activity, R.id.tvLocDisable).contains("grant location permission"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvBatteryOptDisable).getVisibility());

		// Two points are downloaded by the sync the dashboard started.
		downloadPoints();
		assertEquals(2, new GeofencePointService(context).getGeofencePointListFromDB().size());

		// A stored IN audit shows on the status card once a transition is broadcast.
		GeofenceAuditData in = new GeofenceAuditData();
		in.setPointId(11);
		in.setCreatedTime(new Date());
		in.setGeofenceDesc("s1108");
		in.setSentStatus("Y");
		new GeofenceAuditDBHandler(context).createGeofenceAuditInDB(in);
		// The audit is stored with sentStatus Y and desc s1108; the local broadcast makes the
		// dashboard re-read its status card.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("geofence.attendance.action.GEOFENCE_TRANSITION"));
		ShadowLooper.idleMainLooper();
		assertTrue(text(activity, R.id.tvFirstIn).startsWith("IN- Riverside Office at "));

		// With the permission granted and battery optimisation off, the banners go on resume.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
		// onPause then onResume re-runs the checks that hide the banners.
		activity.onPause();
		activity.onResume();
		assertEquals(View.GONE, activity.findViewById(R.id.tvLocDisable).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tvBatteryOptDisable).getVisibility());
	}

	@Test
	public void cardsFollowTheConfig() throws Exception {
		login("CA1001");
		// Visit reporting off removes the Field Attendance card. A PERSON geofence type then also
		// removes Leaves and hides the status card once setLayout rebuilds, with the looper idled
		// so the adapter change is applied.
		PMLAppCache.getCarrierConfig(context).setFeatureVisitReporting("N");
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertEquals("[Notifications, Reports, Leaves, Make a Call, Settings]", cards(activity).toString());

		PMLAppCache.getCarrierConfig(context).setGeofenceType("PERSON");
		activity.setLayout();
		ShadowLooper.idleMainLooper();
		assertEquals("[Notifications, Reports, Make a Call, Settings]", cards(activity).toString());
		assertEquals(View.GONE, activity.findViewById(R.id.cvgeofstatus).getVisibility());
	}

	@Test
	public void markInChecksAreAnsweredInOrder() throws Exception {
		login("CA1001");
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

		// No location permission: asked under 53; a denial is explained.
		activity.findViewById(R.id.btnMarkIn).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(53, asked.requestCode);
		// The denial is answered with the same request code and permissions, as the system would
		// report it.
		activity.onRequestPermissionsResult(53, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(awaitAlert(activity).startsWith("Attendance could not marked"));

		// GPS off: the location settings open under 48; coming back without it is explained.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity.findViewById(R.id.btnMarkIn).performClick();
		Intent settings = awaitStarted(activity, i -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction()));
		// RESULT_CANCELED with GPS still off must bring the alert.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals("Please enable GPS to mark attendance.", awaitAlert(activity));

		// Automatic time off: confirmed under 52, which opens the date settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
		activity.findViewById(R.id.btnMarkIn).performClick();
		// The confirmation dialog is matched by its component; RESULT_OK from it opens the date
		// settings.
		Intent confirm = awaitStarted(activity, i -> i.getComponent() != null && CustomConfirmationDialog.class.getName().equals(i.getComponent().getClassName()));
		shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, null);
		awaitStarted(activity, i -> Settings.ACTION_DATE_SETTINGS.equals(i.getAction()));

		// All checks pass, but no fix lies inside a point: nothing is marked.
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		downloadPoints();
		activity.findViewById(R.id.btnMarkIn).performClick();
		// 18.6, 73.9 lies far outside both points, so the mark is refused and nothing is posted.
		simulateFix(18.6000, 73.9000);
		assertEquals(context.getString(R.string.msgMarkAtt_GeofenceNotMatched), awaitAlert(activity));
		assertEquals(0, server.records("attendance").size());
	}

	@Test
	public void markInManuallyInsideAPoint() throws Exception {
		DashboardActivity activity = dashboardWithPoints("CA1001");
		activity.findViewById(R.id.btnMarkIn).performClick();
		// 0.0001 degrees north of point 11's centre, about 11 m, inside its radius.
		simulateFix(18.5205, 73.8567);
		assertEquals("Attendance marked successfully.", awaitAlert(activity));
		Map<String, String> rec = server.records("attendance").get(0);
		// Expected record: type ATTNDIN, point 11, source MG, attRejected N.
		assertEquals("ATTNDIN/11/MG/N", rec.get("type") + "/" + rec.get("pointId") + "/" + rec.get("source") + "/" + rec.get("attRejected"));
		assertTrue(text(activity, R.id.tvFirstIn).startsWith("IN- Riverside Office at "));

		// A second mark within two minutes is refused on the device.
		activity.onClickMarkOut(activity.findViewById(R.id.btnMarkIn));
		assertTrue(awaitAlert(activity).startsWith("You have already marked attendance in last two minutes"));
	}

	@Test
	public void markInOfflineIsStoredAndPostedLater() throws Exception {
		DashboardActivity activity = dashboardWithPoints("CA1001");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network keeps the mark on the device; the original network info is kept so
		// it can be restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.findViewById(R.id.btnMarkIn).performClick();
		simulateFix(18.5205, 73.8567);
		assertEquals("Attendance marked successfully.", awaitAlert(activity));
		assertEquals(0, server.records("attendance").size());
		// The unsent audits (status N) include the manual MG one.
		assertTrue(sources(new GeofenceAuditDBHandler(context).getGeofenceAuditFromDB("N")).contains("MG"));

		// Back online, the background posting sends it (the dashboard's own listener may have added an automatic IN).
		shadowOf(cm).setActiveNetworkInfo(online);
		// Called directly, as the background posting would run it; afterwards no unsent audit is
		// left.
		new LocationMediatorService(context).postLocationsAndGeofenceAuditToServer();
		assertEquals(0, new GeofenceAuditDBHandler(context).getGeofenceAuditFromDB("N").size());
		List<String> posted = new ArrayList<>();
		for (Map<String, String> rec : server.records("attendance")) {
			posted.add(rec.get("type") + "/" + rec.get("pointId") + "/" + rec.get("source"));
		}
		assertTrue(posted.toString(), posted.contains("ATTNDIN/11/MG"));
	}

	@Test
	public void markInWithSelfie() throws Exception {
		// CA1002 is the selfie carrier here; the fix at 18.5311, 73.8446 lies at point 12, so a
		// camera intent follows.
		DashboardActivity activity = dashboardWithPoints("CA1002");
		activity.findViewById(R.id.btnMarkIn).performClick();
		simulateFix(18.5311, 73.8446);

		// The camera writes its picture to the client-folder file it was given through the FileProvider.
		Intent camera = awaitStarted(activity, i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Registering a FileProvider for the uri's authority lets the content resolver open the
		// uri. GET_META_DATA is needed because FileProvider reads its path configuration from the
		// provider's meta-data.
		Robolectric.buildContentProvider(FileProvider.class).create(context.getPackageManager().resolveContentProvider(output.getAuthority(), PackageManager.GET_META_DATA));
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};
		try (FileOutputStream out = new FileOutputStream(context.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
			out.write(jpeg);
		}
		// RESULT_OK tells the activity the picture is in place; it then uploads the file and posts
		// the attendance.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

		// Success in this flow is shown as a toast rather than the alert dialog.
		await(() -> "Attendance marked successfully.".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> upload = server.records("upload").get(0);
		assertArrayEquals(jpeg, server.uploadedFile(upload.get("fileName")));
		Map<String, String> rec = server.records("attendance").get(0);
		// The attendance names the uploaded file as selfieFileName, with point 12 and source MG.
		assertEquals("ATTNDIN/12/MG/" + upload.get("fileName"), rec.get("type") + "/" + rec.get("pointId") + "/" + rec.get("source") + "/" + rec.get("selfieFileName"));
	}

	@Test
	public void fieldVisitInThenOut() throws Exception {
		DashboardActivity activity = dashboardWithPoints("CA1001");
		Intent open = openVisitDialog(activity);
		// Built from a copy, so the original intent stays for receiveResult and for the second
		// dialog.
		MarkVisitDialog dialog = Robolectric.buildActivity(MarkVisitDialog.class, new Intent(open)).setup().get();
		assertEquals(View.GONE, dialog.findViewById(R.id.btnMarkOutVisit).getVisibility());
		dialog.findViewById(R.id.btnMarkInVisit).performClick();
		// An empty comment is refused with a toast.
		assertEquals("Please enter comment first.", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.etComment)).setText("Client meeting");
		dialog.findViewById(R.id.btnMarkInVisit).performClick();
		// The dialog's result code and intent are handed back to the dashboard as the result of
		// the request that opened it.
		shadowOf(activity).receiveResult(open, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Outside every point: after the searches for a fix inside a point run out (about 40 s), the fix goes with the comment.
		simulateFix(18.6000, 73.9000);
		assertEquals("Attendance marked successfully.", awaitAlert(activity));
		Map<String, String> rec = server.records("attendance").get(0);
		// Visit records have source VS and carry the comment.
		assertEquals("ATTNDIN/VS/Client meeting", rec.get("type") + "/" + rec.get("source") + "/" + rec.get("comment"));

		// The next visit dialog offers OUT, with the comment filled in.
		dialog = Robolectric.buildActivity(MarkVisitDialog.class, new Intent(open)).setup().get();
		assertEquals(View.GONE, dialog.findViewById(R.id.btnMarkInVisit).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnMarkOutVisit).getVisibility());
		assertEquals("Client meeting", ((EditText) dialog.findViewById(R.id.etComment)).getText().toString());
	}

	@Test
	public void visitStoredOfflineBySelfieCarrierIsPostedLater() throws Exception {
		DashboardActivity activity = dashboardWithPoints("CA1002");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent open = openVisitDialog(activity);
		MarkVisitDialog dialog = Robolectric.buildActivity(MarkVisitDialog.class, new Intent(open)).setup().get();
		((EditText) dialog.findViewById(R.id.etComment)).setText("Site survey");
		dialog.findViewById(R.id.btnMarkInVisit).performClick();
		shadowOf(activity).receiveResult(open, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		simulateFix(18.5311, 73.8446);
		assertEquals("Attendance marked successfully.", awaitAlert(activity));

		// A visit has no selfie, so it is posted as a plain attendance.
		shadowOf(cm).setActiveNetworkInfo(online);
		new LocationMediatorService(context).postLocationsAndGeofenceAuditToServer();
		assertEquals(0, new GeofenceAuditDBHandler(context).getGeofenceAuditFromDB("N").size());
		List<String> posted = new ArrayList<>();
		for (Map<String, String> rec : server.records("attendance")) {
			posted.add(rec.get("source") + "/" + rec.get("comment"));
		}
		assertTrue(posted.toString(), posted.contains("VS/Site survey"));
	}

	/** Taps the Field Attendance card; the intent of the visit dialog it opens. */
	Intent openVisitDialog(DashboardActivity activity) {
		// After cards() lays the list out, children follow card order, so the index of Field
		// Attendance among the titles is the child to tap. The dialog is started for a result,
		// hence getNextStartedActivityForResult.
		RecyclerView rv = activity.findViewById(R.id.rView);
		rv.getChildAt(cards(activity).indexOf("Field Attendance")).performClick();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** Logs in, opens the dashboard with location granted and runs the geofence download it starts. */
	DashboardActivity dashboardWithPoints(String loginId) throws Exception {
		login(loginId);
		// Granted before the activity is built, so its creation already sees the permission.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		downloadPoints();
		return activity;
	}

	/** Runs the SyncGeofenceAndRegisterService that the dashboard started, until the points are stored. */
	void downloadPoints() throws Exception {
		// Other started services are skipped until the sync one. Building it with that intent and
		// calling create starts the download, and await then waits until two points are stored.
		Intent sync = shadowOf(context).getNextStartedService();
		while (!SyncGeofenceAndRegisterService.class.getName().equals(sync.getComponent().getClassName())) {
			sync = shadowOf(context).getNextStartedService();
		}
		Robolectric.buildService(SyncGeofenceAndRegisterService.class, sync).create();
		await(() -> new GeofencePointService(context).getGeofencePointListFromDB().size() >= 2);
	}

	/** A GPS fix, then the manual listener's next 5 s check. */
	void simulateFix(double lat, double lng) {
		// Idles first so pending location work is in place before the fix arrives; the fix reports
		// 10 m accuracy.
		ShadowLooper.idleMainLooper();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	/** The message of the next CustomAlertDialog the activity starts. */
	String awaitAlert(DashboardActivity activity) throws Exception {
		return awaitStarted(activity, i -> i.getComponent() != null && CustomAlertDialog.class.getName().equals(i.getComponent().getClassName())).getStringExtra("msg");
	}

	/** The next started intent that matches, skipping the others. */
	Intent awaitStarted(DashboardActivity activity, Predicate<Intent> match) throws Exception {
		// A one-element array carries the match out of the lambda, which can only capture
		// effectively final locals. Non-matching intents are taken off the queue and are lost to
		// later calls.
		Intent[] found = new Intent[1];
		await(() -> {
			Intent next = shadowOf(activity).getNextStartedActivity();
			while (next != null && !match.test(next)) {
				next = shadowOf(activity).getNextStartedActivity();
			}
			found[0] = next;
			return next != null;
		});
		return found[0];
	}

	/** Waits for background tasks, moving the main looper's clock on a second at a time (at most 200 s). */
	static void await(BooleanSupplier done) throws Exception {
		// ok takes the condition's value inside the loop test, so a true result on any round,
		// including the first, ends the loop. After 200 rounds, about 10 s of real sleep, the last
		// value is asserted.
		boolean ok = false;
		for (int i = 0; i < 200 && !(ok = done.getAsBoolean()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(ok);
	}

	/**
	 * The source of each audit in list order, used to look for MG among unsent audits.
	 */
	static List<String> sources(List<GeofenceAuditData> audits) {
		List<String> sources = new ArrayList<>();
		for (GeofenceAuditData a : audits) {
			sources.add(a.getSource());
		}
		return sources;
	}

	static String text(DashboardActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> cards(DashboardActivity activity) {
		RecyclerView rv = activity.findViewById(R.id.rView);
		// measure(0, 0) passes UNSPECIFIED specs; the fixed 1000 by 4000 layout lets every card
		// become a child, so child order gives the card titles in order.
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++) {
			titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.mTitle)).getText().toString());
		}
		return titles;
	}
}
