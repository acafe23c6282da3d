/*
 * Marks attendance through PersonService, opens AttendanceReportActivity from dashboard card 16
 * and checks its date validation and the rows it lists. pickDate reaches the popup through a
 * private field, and showReport reads the message of the CustomAlertDialog a tap starts. The
 * report rows are matched against the createdTime of the attendance records posted to the fake
 * server.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.service.mediator.PersonService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AttendanceReportActivityTest extends AppTestBase {

	@Test
	public void reportOfUpToTenDaysListsMarkedAttendance() throws Exception {
		login("CA1001");
		PersonService person = new PersonService(context);
		// Three marks at point 11 with source MG: IN, IN, OUT; the 5 ms sleeps keep their created
		// times apart.
		person.markAttendance("ATTNDIN", 18.5204, 73.8567, 11, "location", "MG");
		Thread.sleep(5);
		person.markAttendance("ATTNDIN", 18.5204, 73.8567, 11, "location", "MG");
		Thread.sleep(5);
		person.markAttendance("ATTNDOUT", 18.5204, 73.8567, 11, "location", "MG");

		// Dashboard card 16 opens the report.
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		RecyclerView cards = dashboard.findViewById(R.id.rView);
		// A measure and a 1000 by 4000 px layout make the RecyclerView create its card views, so
		// findViewWithTag can reach card 16.
		cards.measure(0, 0);
		cards.layout(0, 0, 1000, 4000);
		cards.findViewWithTag(16).performClick();
		Intent next;
		// The dashboard starts other activities first; those before the report are dropped.
		do {
			next = shadowOf(dashboard).getNextStartedActivity();
		} while (!AttendanceReportActivity.class.getName().equals(next.getComponent().getClassName()));
		AttendanceReportActivity report = Robolectric.buildActivity(AttendanceReportActivity.class, next).setup().get();
		// Left before the report: the dashboard's notification permission request.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(dashboard).getNextStartedActivity().getAction());

		// A from date eleven days back breaks the ten-day limit, and a to date one day before the
		// from date is refused; from and to both set to today give no alert.
		pickDate(report, R.id.fromDate, -11);
		assertEquals("Please select date range within 10 days.", showReport(report));
		pickDate(report, R.id.fromDate, 0);
		pickDate(report, R.id.toDate, -1);
		assertEquals("Please select valid date range", showReport(report));
		pickDate(report, R.id.toDate, 0);
		assertEquals(null, showReport(report));

		// Polls up to 200 times, 25 ms apart, until the result view shows.
		for (int i = 0; i < 200 && report.findViewById(R.id.tvResult).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		ListAdapter rows = ((ListView) report.findViewById(R.id.listViewAttendance)).getAdapter();
		// Three marks give two rows: the second IN is not listed, so the rows match posted records
		// 0 and 2.
		assertEquals(2, rows.getCount());
		// The expected time text uses the default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM hh:mm aaa");
		String[] expected = {"IN", "OUT"};
		int[] record = {0, 2};
		for (int i = 0; i < 2; i++) {
			View row = rows.getView(i, null, null);
			Date marked = new Date(Long.parseLong(server.records("attendance").get(record[i]).get("createdTime")));
			assertEquals(expected[i] + " Riverside Office " + format.format(marked), text(row, R.id.txtViewType) + " "
					+ text(row, R.id.txtViewPoint) + " " + text(row, R.id.txtViewTime));
		}
	}

	/** Taps the date, picks today plus the given days in the popup's picker and taps Set. */
	private static void pickDate(AttendanceReportActivity report, int dateView, int days) {
		report.findViewById(dateView).performClick();
		// dateSelectionPopupLayout is a private field of the activity, read by reflection.
		View popup = ReflectionHelpers.getField(report, "dateSelectionPopupLayout");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		((DatePicker) popup.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		popup.findViewById(R.id.setButton).performClick();
	}

	/** Taps Show Report; the alert's text, or null when none opens. */
	private static String showReport(Activity report) {
		report.findViewById(R.id.showOnReportButton).performClick();
		// Null when the tap started nothing, meaning the range was accepted; otherwise the started
		// activity must be the alert dialog.
		Intent alert = shadowOf(report).getNextStartedActivity();
		assertTrue(alert == null || CustomAlertDialogName.equals(alert.getComponent().getClassName()));
		return alert == null ? null : alert.getStringExtra("msg");
	}

	/**
	 * Kept as a class name string and compared with the intent's component name.
	 */
	private static final String CustomAlertDialogName = "com.elvania.geoattendance.utility.CustomAlertDialog";

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
