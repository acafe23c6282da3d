/*
 * Gives every Robolectric test the same starting state and helpers that drive the app's background
 * work. startHost clears the app's static database handle, its stored best location and its cached
 * carrier and app state, then initialises Firebase. It then starts an AttendanceServer, opens a
 * licence window from one day ago to a year ahead, and saves the server's address in the app;
 * stopServer shuts the server down after each test. The helpers poll, step the main looper and
 * read Robolectric's records of started activities, started services and scheduled alarms, so
 * tests can run the app's own asynchronous paths and check what they produced.
 */
package com.elvania.geoattendance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.PMLAppDBUtil;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.ui.PMLCommonActivity;
import com.elvania.stubs.AttendanceServer;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test set-up on the Robolectric host: a fresh stand-in server, the host's Firebase start, the
 * app's server address pointed at the stand-in, and the app's static caches cleared (Robolectric
 * gives each test a new database file, the app's singletons would keep the last one; the best
 * fix is shared by all screens).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected AttendanceServer server;
	protected Application context;

	@Before
	public void startHost() throws Exception {
		// Nulling the private static "instance" makes PMLAppDBUtil build a new handle on this
		// test's database file; it must happen before any app code opens the database.
		Field db = PMLAppDBUtil.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		// bestGpsLocation is static as well, so without this a location stored by an earlier test
		// would still be used.
		Field fix = PMLCommonActivity.class.getDeclaredField("bestGpsLocation");
		fix.setAccessible(true);
		fix.set(null, null);
		PMLAppCache.resetCarrierProperties();
		PMLAppCache.setAppState(null);
		// The application is fetched only after the statics are reset, so nothing built from it
		// sees the previous test's state.
		context = RuntimeEnvironment.getApplication();
		FirebaseApp.initializeApp(context);
		server = AttendanceServer.start();
		// The test grants the licence window; the stand-in grants none.
		server.setConfig("actStartTime", String.valueOf(System.currentTimeMillis() - 86400000L));
		// 365 * 86400000L is 31,536,000,000 ms, which exceeds the int range; the L suffix makes
		// the product long, so it does not overflow.
		server.setConfig("actEndTime", String.valueOf(System.currentTimeMillis() + 365 * 86400000L));
		// Saves server.url() as the app's server address, so every later app request in the test
		// reaches this server.
		new MiscService(context).saveServerURLTokens(server.url(), "N");
	}

	@After
	public void stopServer() {
		// Runs after every test, so each test starts with a server that holds none of the previous
		// test's records or config.
		server.stop();
	}

	/** Logs the seeded carrier in through the app's own login service (LoginTask's call). */
	protected void login(String loginId) throws Exception {
		new CarrierUserService(context).getCarrierInfoAndLogin(context, loginId, loginId, null);
	}

	/** Waits for background tasks, running the main looper in between (at most 5 s). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 25 ms give about 5 s. Each round also idles the main looper, so callbacks
		// that background threads post to it can run and change the condition.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		// The condition is checked one last time, so a timeout fails the test instead of passing
		// silently.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Runs the main looper until a started intent names this class or action (tasks run on the thread
	 * pool); other started intents, such as the Dashboard's permission request, are skipped.
	 */
	protected static Intent awaitStarted(Activity activity, String classOrAction) throws InterruptedException {
		// 400 rounds of 25 ms give about 10 s. Idling first lets posted work start its activity
		// before the queue is read.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// && binds tighter than ||, so the null check on the component guards only the
			// class-name comparison. An intent that carries only an action can still match.
			if (next != null && (classOrAction.equals(next.getAction()) || next.getComponent() != null && classOrAction.equals(next.getComponent().getClassName()))) {
				return next;
			}
			Thread.sleep(25);
		}
		// Reached only when no matching intent appeared in any round.
		throw new AssertionError("not started: " + classOrAction);
	}

	/** The next started service of this class (and action, when given), skipping the others. */
	protected <T extends Service> ServiceController<T> startedService(Class<T> cls, String action) {
		Intent intent;
		do {
			// Each intent read here is removed from Robolectric's queue, so any skipped intents
			// are gone for later calls.
			intent = shadowOf(context).getNextStartedService();
		} while (intent.getComponent() == null || !cls.getName().equals(intent.getComponent().getClassName())
				|| (action != null && !action.equals(intent.getAction())));
		// The service is built with the matched intent so it sees that intent's action and extras.
		// It is not created yet; callers call create() and startCommand themselves.
		return Robolectric.buildService(cls, intent);
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent wraps an intent with this action, or
	 * null when none is armed.
	 */
	protected ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires the armed alarm with this action, as AlarmManager would. */
	protected void fire(String action) throws Exception {
		// Requires an armed alarm with this action. Sending the PendingIntent delivers its intent,
		// and idling the looper runs the code that receives it.
		alarm(action).operation.send();
		ShadowLooper.idleMainLooper();
	}
}
