package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;

import org.junit.Test;
import org.robolectric.Robolectric;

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
}
