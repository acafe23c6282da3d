/*
 * Exercises three entries of the dashboard's Settings dialog: Rate/Upgrade App, Help and Share
 * Current Location. pickSetting logs in, builds the dashboard, lays out its card grid, clicks the
 * card tagged 5, and clicks the dialog item whose label matches. Each test then reads the intent
 * the dashboard started and, for Help and Share, builds that activity from it. Help depends on the
 * device maker set through ShadowBuild, and Share needs the ShadowLocationServices stub together
 * with a simulated fix.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.stubs.ShadowLocationServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Dashboard card 5 (Settings): Rate/Upgrade, Help and Share Current Location. */
public class SettingsRateHelpShareTest extends AppTestBase {

	/** Opens the Dashboard (its in-app update check fails under Robolectric) and picks a Settings entry. */
	private DashboardActivity pickSetting(String label) throws Exception {
		login("CA1001");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		RecyclerView cards = dashboard.findViewById(R.id.rView);
		// the host's small screen leaves the grid no height: lay it out tall enough for all cards
		cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		cards.layout(0, 0, 480, 2000);
		// The Settings card is looked up by its tag 5, and it exists as a view only after the
		// layout above.
		cards.findViewWithTag(5).performClick();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(settings);
		// Items are matched by label because the list changes with the maker; contentEquals
		// compares the CharSequence items with the String label, and a label that matches nothing
		// clicks nothing.
		for (int i = 0; i < shadow.getItems().length; i++) {
			if (label.contentEquals(shadow.getItems()[i])) shadow.clickOnItem(i);
		}
		return dashboard;
	}

	@Test
	public void rateUpgradeOpensTheStore() throws Exception {
		DashboardActivity dashboard = pickSetting("Rate/Upgrade App");
		Intent store = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link is built from the app's own package name.
		assertEquals(Uri.parse("market://details?id=" + dashboard.getPackageName()), store.getData());
		// Help is offered only on the listed makers
		assertFalse(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Help"));
	}

	@Test
	public void helpOnListedMakerShowsTextsAndOpensSettings() throws Exception {
		// Sets a maker for which Help is listed; with the default maker the item is absent, as the
		// rate test checks.
		ShadowBuild.setManufacturer("xiaomi");
		DashboardActivity dashboard = pickSetting("Help");
		Intent help = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals("1. Allow Geo Attendance to start automatically when the phone starts",
				((TextView) activity.findViewById(R.id.tvHelpAutoStart)).getText().toString());
		assertEquals("2. Let Geo Attendance run in the background without battery optimisation",
				((TextView) activity.findViewById(R.id.tvHelpIgnoreBatteryOpt)).getText().toString());
		activity.findViewById(R.id.tvSettings).performClick();
		// The first link goes straight to the general device settings.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// no battery optimisation screen on the host: the general settings open instead
		activity.findViewById(R.id.tvIgnoreBattery).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	@Config(shadows = ShadowLocationServices.class)
	public void shareCurrentLocationSendsMapsLink() throws Exception {
		DashboardActivity dashboard = pickSetting("Share Current Location");
		Intent open = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ShareCurrentLocationActivity.class.getName(), open.getComponent().getClassName());
		// Permission is granted after the dashboard part and before the share screen is built, so
		// the search that the refresh button starts may read a location.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// the map (Google's) never gets ready on the host; the refresh button starts the search
		ShareCurrentLocationActivity activity = Robolectric.buildActivity(ShareCurrentLocationActivity.class, open).setup().get();
		// The refreshing panel shows while a fix is awaited and is checked again after one
		// arrives.
		activity.findViewById(R.id.fabRefreshLoc).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRefreshing).getVisibility());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.9716);
		fix.setLongitude(77.5946);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Advances main-looper time by up to 30 seconds so the simulated fix and any delayed
		// callbacks run before the panel is checked.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(View.GONE, activity.findViewById(R.id.layoutRefreshing).getVisibility());

		activity.findViewById(R.id.btnShareLoc).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real SEND intent in EXTRA_INTENT; its text holds a maps search
		// link and a Lat/Lng line, both carrying the fix's 12.9716 and 77.5946 exactly as set.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("My Current Location: https://www.google.com/maps/search/?api=1&query=12.9716,77.5946\n"
				+ "Lat/Lng: 12.9716/77.5946", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
