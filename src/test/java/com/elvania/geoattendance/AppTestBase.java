package com.elvania.geoattendance;

import android.app.Application;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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
		Field db = PMLAppDBUtil.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		Field fix = PMLCommonActivity.class.getDeclaredField("bestGpsLocation");
		fix.setAccessible(true);
		fix.set(null, null);
		PMLAppCache.resetCarrierProperties();
		PMLAppCache.setAppState(null);
		context = RuntimeEnvironment.getApplication();
		FirebaseApp.initializeApp(context);
		server = AttendanceServer.start();
		new MiscService(context).saveServerURLTokens(server.url(), "N");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs the seeded carrier in through the app's own login service (LoginTask's call). */
	protected void login(String loginId) throws Exception {
		new CarrierUserService(context).getCarrierInfoAndLogin(context, loginId, loginId, null);
	}
}
