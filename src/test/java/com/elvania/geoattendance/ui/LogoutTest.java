/*
 * Drives two logout paths end to end against the test server from AppTestBase: the Settings dialog
 * on the dashboard, and the code entry in CarrierLogoutActivity. Each test makes AsyncTasks run
 * inline and logs in a carrier. It then triggers logout and checks the server records, the cache's
 * logged-in flag and the activity started next. Results that Android would pass between activities
 * are handed over by hand through the shadows, so the order of the steps matters.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.utility.CustomConfirmationDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/** Settings → Logout → confirmation → LogoutTask; CarrierLogoutActivity's code. */
public class LogoutTest extends AppTestBase {

	@Test
	public void settingsLogoutPostsPendingDataAndReturnsToLogin() throws Exception {
		// Runs AsyncTask work on the calling thread, so that once the main looper is idled the
		// logout task's posts are already on the server.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		login("CA1001");
		// The permission and the simulated fix are given before logout because the assertions
		// below expect exactly one location record next to the deactivation.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(18.52);
		fix.setLongitude(73.85);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// Drops the activities the dashboard started during setup, so that the next started
		// activity read at the end is the one that logout caused.
		shadowOf(dashboard).clearNextStartedActivities();

		// Card 5 opens the Settings list; the Logout entry is found by its label, not by a fixed
		// position.
		dashboard.handleCardClick(5);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(settings).clickOnItem(Arrays.asList(shadowOf(settings).getItems()).indexOf("Logout"));
		// Logout is confirmed in a separate CustomConfirmationDialog activity started for result
		// with request code 12, which the test then builds from the captured intent.
		ShadowActivity.IntentForResult confirm = shadowOf(dashboard).getNextStartedActivityForResult();
		assertEquals(12, confirm.requestCode);
		CustomConfirmationDialog dialog = Robolectric.buildActivity(CustomConfirmationDialog.class, confirm.intent).setup().get();
		dialog.onOkButtonClick(null);
		// Robolectric does not deliver the dialog's result on its own, so the result code and
		// intent are fed back to the dashboard by hand, and only then does logout run.
		shadowOf(dashboard).receiveResult(confirm.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, server.records("location").size());
		assertEquals(1, server.records("deactivation").size());
		assertFalse(PMLAppCache.isCarrierLoggedIn(context));
		assertEquals(UserActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void carrierLogoutRunsOnlyWithItsCode() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		login("CA1001");
		// The expected code arrives as the serverOTP extra; the two attempts below show that a
		// mismatch posts nothing and that case is ignored, since 'ab12' is accepted for 'AB12'.
		Intent start = new Intent(context, CarrierLogoutActivity.class).putExtra("serverOTP", "AB12");
		CarrierLogoutActivity activity = Robolectric.buildActivity(CarrierLogoutActivity.class, start).setup().get();
		EditText code = activity.findViewById(R.id.editTextOTP);
		code.setText("ab13");
		activity.logoutButtonClick(activity.findViewById(R.id.loginBtn));
		// A mismatch starts a message activity that carries the error text in its msg extra.
		assertEquals("Verification code does not match.", shadowOf(activity).getNextStartedActivity().getStringExtra("msg"));
		assertTrue(server.records("deactivation").isEmpty());

		code.setText("ab12");
		activity.logoutButtonClick(activity.findViewById(R.id.loginBtn));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, server.records("deactivation").size());
		assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
