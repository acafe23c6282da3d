/*
 * Covers registering a tracked person from the login screen, that person's first login by phone,
 * and the checks that stop a registration. openWithFix starts UserActivity, follows the intent it
 * starts into RegisterGeofenceTrackerUserActivity and then simulates a GPS fix, so the
 * registration screen exists before the fix is sent. Submissions go to the test server, whose
 * person records and issued OTPs the tests read back.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.utility.AndroidAppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

/** Login screen → register a tracked person → that person logs in by phone. */
public class RegisterGeofenceTrackerUserActivityTest extends AppTestBase {

	private static void type(RegisterGeofenceTrackerUserActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private RegisterGeofenceTrackerUserActivity openWithFix() {
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		UserActivity login = Robolectric.buildActivity(UserActivity.class).setup().get();
		login.onClickRegisterPerson(null);
		Intent next = shadowOf(login).getNextStartedActivity();
		RegisterGeofenceTrackerUserActivity a = Robolectric.buildActivity(RegisterGeofenceTrackerUserActivity.class, next).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(18.53);
		fix.setLongitude(73.86);
		fix.setAccuracy(4);
		fix.setTime(System.currentTimeMillis());
		// The fix is sent after setup; its latitude comes back as the person's siteLat in the
		// first test.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void registeredPersonLogsInByPhone() {
		// Runs AsyncTasks inline so that the registration and OTP requests finish within each idle
		// of the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RegisterGeofenceTrackerUserActivity a = openWithFix();
		type(a, R.id.etFirstName, "Asha");
		type(a, R.id.etLastName, "Kale");
		type(a, R.id.etMobNo, "9876500077");
		type(a, R.id.etGovtOfficerPhNo, "9876500001");
		// AndroidAppUtil.getAuthCode() supplies the code the screen accepts; the second test shows
		// that a different code is refused.
		type(a, R.id.etAuthCode, AndroidAppUtil.getAuthCode());
		a.onClickOfSubmitButton(null);
		shadowOf(Looper.getMainLooper()).idle();

		Map<String, String> person = server.records("person").get(0);
		assertEquals("18.53", person.get("siteLat"));
		// After registering, the screen starts UserActivity with the phone number already filled
		// in, which building the activity from that intent lets the test check.
		Intent back = shadowOf(a).getNextStartedActivity();
		UserActivity login = Robolectric.buildActivity(UserActivity.class, back).setup().get();
		assertEquals("9876500077", ((EditText) login.findViewById(R.id.etPhoneNumber)).getText().toString());
		login.onClickGetOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.etOtpNumber)).setText(server.lastOtp("9876500077"));
		login.onClickSubmitOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		// A successful OTP stores a carrier config holding this phone number and opens the
		// dashboard.
		assertEquals("9876500077", PMLAppCache.getCarrierConfig(context).getCarrierPhoneNo());
		assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void missingNamesAndWrongAuthCodeSendNothing() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RegisterGeofenceTrackerUserActivity a = openWithFix();
		type(a, R.id.etMobNo, "9876500077");
		type(a, R.id.etGovtOfficerPhNo, "9876500001");
		// Names are checked before the auth code: with both empty, the names message is the one
		// shown.
		a.onClickOfSubmitButton(null);
		assertEquals("Please enter First Name and Last Name", shadowOf(a).getNextStartedActivity().getStringExtra("msg"));

		type(a, R.id.etFirstName, "Asha");
		type(a, R.id.etLastName, "Kale");
		type(a, R.id.etAuthCode, "000000x");
		a.onClickOfSubmitButton(null);
		assertEquals("Authentication code does not match.", shadowOf(a).getNextStartedActivity().getStringExtra("msg"));
		// Neither refused submission posts a person record to the server.
		assertTrue(server.records("person").isEmpty());
	}
}
