/*
 * Drives the app's background paths under Robolectric: alarms are fired through the base class's
 * fire and alarm helpers, the receivers they reach enqueue JobIntentService jobs or start
 * services, and runJob then runs a queued job directly on the test thread. Each test logs a
 * carrier in and triggers a broadcast, alarm or FCM push. It then checks the effects through the
 * fake server's records, the scheduled alarms, the started services, the notifications and the
 * cached carrier config. The @Before step must run before any job is enqueued, because runJob
 * looks up pending jobs in the current test's JobScheduler.
 */
package com.elvania.geoattendance.service.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.core.app.JobIntentService;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.service.mediator.GeofenceAuditService;
import com.elvania.geoattendance.service.mediator.LocationMediatorService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.ui.DashboardActivity;
import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Background work (alarms, receivers, job services) and remote commands. */
public class BackgroundWorkTest extends AppTestBase {

	/** JobIntentService keeps each service's enqueuer, with the JobScheduler of the first test, in a static map. */
	@Before
	public void forgetJobEnqueuers() throws Exception {
		// The field is private and static, so it is opened by reflection and read with a null
		// receiver. Clearing the map makes the next enqueue build a new enqueuer bound to this
		// test's JobScheduler, so getPendingJob in runJob can find the job.
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((Map<?, ?>) enqueuers.get(null)).clear();
	}

	/**
	 * Follows one cycle of the lifecycle. startAllServices schedules the stop alarm, and the start
	 * alarm's job starts monitoring and the capture, posting and device-monitor alarms. The stop
	 * alarm's job flushes a pending audit and undoes part of that, and a start after the licence
	 * end time deactivates the carrier.
	 */
	@Test
	public void lifecycleAlarmsStartAndStopTrackingAndAnExpiredLicenceDeactivates() throws Exception {
		login("CA1001");
		new AndroidServiceManager(context).startAllServices();
		assertNotNull(alarm("appLifeStop"));
		assertTrue(new AndroidServiceManager(context).isAppLifecycleStopServiceAlarmRunning());

		fire("appLifeStart");
		// Job id 1001 belongs to AppLifecycleStartService and 1002 to AppLifecycleStopService;
		// runJob fails at once if the fired alarm did not enqueue that service.
		runJob(1001, AppLifecycleStartService.class);
		startedService(GeofenceAppMonitorService.class, null);
		startedService(SyncGeofenceAndRegisterService.class, null);
		assertNotNull(alarm("stLocCaps"));
		assertNotNull(alarm("stDataPosting"));
		assertNotNull(alarm("deviceMonitor"));
		// Exactly one lastActive post is expected per start run.
		assertEquals(1, server.records("lastActive").size());

		// Stored unsent before the stop, so the assertion below shows that the stop job posts
		// audits still pending.
		new DeviceAuditService(context).createDeviceAuditEntry("pending audit", false, false, "N", "L");
		fire("appLifeStop");
		runJob(1002, AppLifecycleStopService.class);
		assertEquals("pending audit", server.records("audit").get(0).get("info"));
		// getNextStoppedService hands back stops in order, so the first recorded stop must be the
		// monitor service.
		assertEquals(GeofenceAppMonitorService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
		assertNull(alarm("deviceMonitor"));

		// The licence window closes while the carrier is logged in.
		PMLAppCache.getCarrierConfig(context).setActEndTime(System.currentTimeMillis() - 1000);
		fire("appLifeStart");
		runJob(1001, AppLifecycleStartService.class);
		// After the expired start, the deactivation is posted once, the cached carrier config is
		// gone and the capture alarm scheduled by the first start is no longer present.
		assertEquals(1, server.records("deactivation").size());
		assertNull(PMLAppCache.getCarrierConfig(context));
		assertNull(alarm("stLocCaps"));
	}

	/**
	 * The fix is fed only to the platform LocationManager. As the name states, the capture takes
	 * the fused client, so this fix must never reach the app database, while the GPS audit and the
	 * rescheduled alarm still appear.
	 */
	@Test
	public void captureWithPlayServicesTakesTheFusedClientWhoseFailureStoresNothing() throws Exception {
		login("CA1001");
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		new AndroidServiceManager(context).locationCaptureAlarm_start();
		fire("stLocCaps");
		// The receiver only starts the service; create and startCommand run its capture as the
		// system would, with start id 1.
		startedService(GeofenceAppMonitorService.class, "stLocCaps").create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(18.5204);
		fix.setLongitude(73.8567);
		fix.setTime(System.currentTimeMillis());
		shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Moves the main looper 41 seconds on, so every delayed step the capture posted meanwhile
		// runs before the checks.
		ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
		assertNotNull(alarm("stLocCaps"));
		// The audit is polled with waitFor rather than asserted right away.
		waitFor(() -> server.records("audit").size() == 1);
		assertEquals("GPS is enabled by the user. GPS-E", server.records("audit").get(0).get("info"));
		assertEquals(0, new LocationMediatorService(context).getLocationListFromAppDB("c").size());
	}

	/**
	 * The attendance reminder, its snooze and the announcement reminder all post under
	 * notification id 1006, so each check reads that one slot.
	 */
	@Test
	public void attendanceReminderSnoozesAndAnnouncementReminderOpensTheAnnouncement() throws Exception {
		login("CA1001");
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		context.sendBroadcast(new Intent(context, ServiceAlarmReceiver.class).setAction("iaOffStRmndr"));
		ShadowLooper.idleMainLooper();
		startedService(GeofenceAppMonitorService.class, "iaOffStRmndr").create().startCommand(0, 1);
		Notification reminder = shadowOf(nm).getNotification(1006);
		assertEquals("Attendance Reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shadowOf(reminder.contentIntent).getSavedIntent().getBooleanExtra("attnReminder", false));

		// actions[1] is the notification's second button, the snooze in this flow; sending it
		// cancels 1006 and schedules iaOffStRmndrSnzFired.
		reminder.actions[1].actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(nm).getNotification(1006));
		// Integer division of the remaining milliseconds gives whole seconds; for example, 239 400
		// ms left gives 239. The window (230, 240] accepts a snooze due at most 240 s ahead and
		// leaves ten seconds for time already spent in the test.
		long inSeconds = (alarm("iaOffStRmndrSnzFired").triggerAtTime - System.currentTimeMillis()) / 1000;
		assertTrue(inSeconds > 230 && inSeconds <= 240);
		fire("iaOffStRmndrSnzFired");
		// Start ids 1, 2 and 3 are passed in turn, as the system gives each new start its own id.
		startedService(GeofenceAppMonitorService.class, "iaOffStRmndrSnzFired").create().startCommand(0, 2);
		assertNotNull(shadowOf(nm).getNotification(1006));

		// After the first IN of the day there is no reminder.
		nm.cancelAll();
		// A stored ENTER audit for point 11 stands for the first IN of the day; an empty
		// GeofencePointData is enough for it.
		new GeofenceAuditService(context).saveGeofenceAudit2LocalDB(new GeofencePointData(), Geofence.GEOFENCE_TRANSITION_ENTER, "11", 18.5204, 73.8567, "location");
		context.sendBroadcast(new Intent(context, ServiceAlarmReceiver.class).setAction("iaOffStRmndr"));
		ShadowLooper.idleMainLooper();
		startedService(GeofenceAppMonitorService.class, "iaOffStRmndr").create().startCommand(0, 3);
		assertNull(shadowOf(nm).getNotification(1006));

		// Schedules notifReminder for announcement 302 at the current time; firing it posts under
		// 1006 with the id in the tap intent.
		new AndroidServiceManager(context).setNotificationReminder(302, System.currentTimeMillis());
		fire("notifReminder");
		Intent tap = shadowOf(shadowOf(nm).getNotification(1006).contentIntent).getSavedIntent();
		assertEquals(302, tap.getIntExtra("announcementId", 0));
	}

	/**
	 * CONNECTIVITY_CHANGE must start the monitor service and leave all five background alarms
	 * scheduled. Boot must enqueue job 1001 and start the sync service, and a package update posts
	 * the app version and flags the change in the app state.
	 */
	@Test
	public void connectivityChecksServicesBootRestartsThemAndAnUpdateSendsTheVersion() throws Exception {
		login("CA1001");
		context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		ShadowLooper.idleMainLooper();
		startedService(GeofenceAppMonitorService.class, null);
		for (String action : new String[] {"stLocCaps", "stDataPosting", "deviceMonitor", "appLifeStart", "appLifeStop"}) {
			// The action is the assertion message, so a failure names the missing alarm.
			assertNotNull(action, alarm(action));
		}

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(AppLifecycleStartService.class.getName(), context.getSystemService(JobScheduler.class).getPendingJob(1001).getService().getClassName());
		startedService(SyncGeofenceAndRegisterService.class, null);

		context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		waitFor(() -> server.records("appVersion").size() == 1);
		assertEquals("Y", PMLAppCache.getAppState(context).getAppVersionChanged());
	}

	@Test
	public void pushedCommandsRun() throws Exception {
		// A device with no stored server address: the force login push names it.
		new MiscService(context).deleteServerUrlData();
		// Building the service through Robolectric runs onCreate, and the same instance then takes
		// every push below.
		iSpot4uFirebaseMessagingService fcm = Robolectric.buildService(iSpot4uFirebaseMessagingService.class).create().get();
		// The server address travels in the push; the login it triggers stores the carrier config
		// and opens the dashboard.
		push(fcm, "_subAction=s1286#carrierCode=CA1001#server=" + server.url());
		assertEquals("CA1001", PMLAppCache.getCarrierConfig(context).getAppLoginId());
		assertEquals(DashboardActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

		// Each command carries its own carrierAppQueueId, 1 to 3 here.
		push(fcm, "_subAction=s1103#carrierAppQueueId=1");
		assertTrue(audited("FCM: Health check."));
		push(fcm, "_subAction=s1119#carrierAppQueueId=2");
		startedService(SyncGeofenceAndRegisterService.class, null);
		// With id 302 and the current time, the announcement is shown under 1006 and a
		// notifReminder alarm is scheduled whose intent holds requestCode 302.
		push(fcm, "_subAction=s1596#carrierAppQueueId=3#id=302#time=" + System.currentTimeMillis());
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		assertEquals(302, shadowOf(shadowOf(nm).getNotification(1006).contentIntent).getSavedIntent().getIntExtra("announcementId", 0));
		assertEquals(302, shadowOf(alarm("notifReminder").operation).getSavedIntent().getIntExtra("requestCode", 0));

		// The new token is posted, and the server record keeps it under key.
		fcm.onNewToken("token-7");
		assertEquals("token-7", server.records("pushToken").get(0).get("key"));
	}

	/**
	 * Commands queued on the fake server come back in the device monitor's reply and run in order.
	 * The health check is audited, two activation posts are made and the monitor service is
	 * started, and the run ends with one deactivation and no cached carrier config.
	 */
	@Test
	public void deviceMonitorPostsAuditsAndRunsTheCommandsOfTheReply() throws Exception {
		login("CA1001");
		server.queueCommand(1001, "_subAction=s1120");
		server.queueCommand(1001, "_subAction=s1426");
		server.queueCommand(1001, "_subAction=s1003#carrierCode=CA1001");
		new AndroidServiceManager(context).deviceMonitorService_start();
		fire("deviceMonitor");
		runJob(1003, DeviceMonitorJobIntentService.class);

		assertTrue(audited("Health check."));
		assertEquals(2, server.records("activation").size());
		startedService(GeofenceAppMonitorService.class, null);
		assertEquals(1, server.records("deactivation").size());
		assertNull(PMLAppCache.getCarrierConfig(context));
	}

	/**
	 * True when any posted audit's info starts with the prefix, so text appended after the message
	 * does not matter; false when nothing was audited.
	 */
	private boolean audited(String prefix) {
		for (Map<String, String> audit : server.records("audit")) {
			if (audit.get("info").startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps the command string under the msg data key and hands it straight to onMessageReceived.
	 * It then idles the main looper, so work the handler posted there runs before the caller
	 * asserts.
	 */
	private void push(iSpot4uFirebaseMessagingService fcm, String data) {
		fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("msg", data).build());
		ShadowLooper.idleMainLooper();
	}



	/** The job the alarm's receiver enqueued, run as JobScheduler would. */
	private <T extends JobIntentService> void runJob(int jobId, Class<T> cls) throws Exception {
		// Checking the pending job first fails the test when the receiver did not enqueue this
		// service. onHandleWork is then called directly on a fresh instance with an empty Intent,
		// bypassing JobIntentService's own worker. getDeclaredMethod only sees methods declared on
		// cls, so cls must override onHandleWork itself, and the protected method can be invoked
		// because the test shares the services' package.
		assertEquals(cls.getName(), context.getSystemService(JobScheduler.class).getPendingJob(jobId).getService().getClassName());
		T service = Robolectric.buildService(cls).create().get();
		cls.getDeclaredMethod("onHandleWork", Intent.class).invoke(service, new Intent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The push asks for a login as CA1002 while CA1001 is logged in and no network is active. The
	 * failure shows the internetNotAvailable toast, and no activity, not even the dashboard, is
	 * started.
	 */
	@Test
	public void forcedLoginFailingOfflineAfterTheLogoutShowsTheErrorAndOpensNoDashboard() throws Exception {
		login("CA1001");
		ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		iSpot4uFirebaseMessagingService fcm = Robolectric.buildService(iSpot4uFirebaseMessagingService.class).create().get();
		push(fcm, "_subAction=s1286#carrierCode=CA1002#server=" + server.url());
		assertEquals(context.getString(R.string.internetNotAvailable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(context).getNextStartedActivity());
	}
}
