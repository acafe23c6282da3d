/*
 * Covers UserActivity as the launch screen. With no cached carrier config it shows the phone step;
 * with one, it forwards its launch extras to the dashboard and finishes. The phone-and-OTP flow
 * runs against the server's OTP answers. AsyncTask work is forced to run inline, and the main
 * looper is idled after each request so that the server's reply is handled before the next step.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class UserActivityTest extends AppTestBase {

	@Test
	public void launcherShowsLoginScreenWhenLoggedOut() {
		UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPhoneNumber).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layoutOtpNumber).getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void launcherOpensDashboardWithSavedCarrierConfig() throws Exception {
		login("CA1001");
		Intent launch = new Intent(context, UserActivity.class).putExtra("attnReminder", true).putExtra("announcementId", 7);
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, launch).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("attnReminder", false));
		assertEquals(7, next.getIntExtra("announcementId", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void phoneAndServerOtpLogInOpensDashboard() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.etPhoneNumber)).setText("9876500001");
		activity.onClickGetOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutOtpNumber).getVisibility());
		// The server resends only when the app sends back the OTP it got from the first call. This
		// toast therefore also shows that the app kept that OTP.
		activity.onClickResendOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OTP sent again.", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.etOtpNumber)).setText(server.lastOtp("9876500001"));
		activity.onClickSubmitOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1001, PMLAppCache.getCarrierConfig(context).getCarrierId());
		assertEquals(1, server.records("activation").size());
		assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The completed login must also leave at least one alarm set with AlarmManager.
		assertFalse(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void wrongOtpUnknownPhoneAndInactiveLicenceAreRefused() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
		EditText phone = activity.findViewById(R.id.etPhoneNumber);
		phone.setText("9876500009");
		activity.onClickGetOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		// The server's refusal text reaches the test as the msg extra of the activity started to
		// show it.
		assertEquals("Phone number is not registered", shadowOf(activity).getNextStartedActivity().getStringExtra("msg"));
		assertEquals(View.GONE, activity.findViewById(R.id.layoutOtpNumber).getVisibility());

		phone.setText("9876500001");
		activity.onClickGetOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.etOtpNumber)).setText("x" + server.lastOtp("9876500001"));
		activity.onClickSubmitOtp(null);
		// This message is asserted without idling the main looper, so the mismatch must be
		// reported straight from the click.
		assertEquals("OTP does not match.", shadowOf(activity).getNextStartedActivity().getStringExtra("msg"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPhoneNumber).getVisibility());
		assertNull(PMLAppCache.getCarrierConfig(context));

		// The stand-in's own answer: no licence window.
		server.setConfig("actStartTime", "-1");
		server.setConfig("actEndTime", "-1");
		// The phone field still holds 9876500001 from the step above, so this asks for a fresh OTP
		// for the same number.
		activity.onClickGetOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.etOtpNumber)).setText(server.lastOtp("9876500001"));
		activity.onClickSubmitOtp(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Carrier licence is not active.", ShadowToast.getTextOfLatestToast());
		assertNull(PMLAppCache.getCarrierConfig(context));
		// getNextStartedActivity removes what it returns, so null here means nothing was started
		// after the mismatch message was read.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
