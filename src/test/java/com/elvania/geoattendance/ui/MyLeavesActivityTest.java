/*
 * Checks MyLeavesActivity's leave report against a download that first fails and then succeeds.
 * Two leaves are stored through PersonService for tomorrow and the day after, the range is set
 * through onDatePicked, and the report is requested. The server URL saved through MiscService is
 * switched between a closed port and the test server so the same request fails and then succeeds.
 * The download is not made to run inline here, so awaitEnabled polls the main looper until it has
 * finished.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.service.mediator.PersonService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.Calendar;

public class MyLeavesActivityTest extends AppTestBase {

	/** A failed download offers a retry, which lists the leaves added, newest first; a range without leaves says so. */
	@Test
	public void retriesThenListsAddedLeaves() throws Exception {
		login("CA1001");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		// Noon keeps each leave well inside its day when the range ends are derived below.
		day.set(Calendar.HOUR_OF_DAY, 12);
		PersonService persons = new PersonService(context);
		// Values 100 and 50 show up as Full Day and Half Day in the list; the empty comment leaves
		// that row's comment line hidden.
		persons.addStaffLeave(day.getTimeInMillis(), 100, "");
		day.add(Calendar.DAY_OF_MONTH, 1);
		persons.addStaffLeave(day.getTimeInMillis(), 50, "Doctor");

		int closedPort;
		// Opening a socket on port 0 and then closing it yields a port with nothing listening, so
		// the first download fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		new MiscService(context).saveServerURLTokens("http://127.0.0.1:" + closedPort, "N");
		MyLeavesActivity activity = Robolectric.buildActivity(MyLeavesActivity.class).setup().get();
		// With day now on the later leave, the 'F' end lies three days before it and the 'T' end
		// one hour after it, so both leaves fall inside the range.
		activity.onDatePicked("F", day.getTimeInMillis() - 3 * 86400000L);
		activity.onDatePicked("T", day.getTimeInMillis() + 3600000L);
		activity.onShowReportButtonClick(null);
		awaitEnabled(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRetry).getVisibility());

		new MiscService(context).saveServerURLTokens(server.url(), "N");
		activity.findViewById(R.id.btnRetry).performClick();
		awaitEnabled(activity);
		RecyclerView rows = activity.findViewById(R.id.rvLeaves);
		assertEquals(View.VISIBLE, rows.getVisibility());
		// The list has no size in the test, so it is measured and laid out by hand before its
		// children can be counted; the newest leave comes first.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		assertEquals(2, rows.getChildCount());
		assertEquals("Half Day", text(rows.getChildAt(0), R.id.tvLeaveOption));
		assertEquals("Comments: Doctor", text(rows.getChildAt(0), R.id.tvLeaveCmts));
		assertEquals("Full Day", text(rows.getChildAt(1), R.id.tvLeaveOption));
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.tvLeaveCmts).getVisibility());

		// Setting 'T' equal to 'F' leaves a range that holds neither leave, so the no-leaves
		// message shows and the retry button stays hidden.
		activity.onDatePicked("T", day.getTimeInMillis() - 3 * 86400000L);
		activity.onShowReportButtonClick(null);
		awaitEnabled(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.btnRetry).getVisibility());
		assertEquals(activity.getString(R.string.msgNoLeaves), text(activity.findViewById(R.id.layoutException), R.id.tvException));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The show button is enabled again when the download task has finished. */
	private static void awaitEnabled(MyLeavesActivity activity) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about ten seconds in all, and the button must be enabled and
		// the progress bar gone at the same time.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.findViewById(R.id.showOnReportButton).isEnabled() && activity.findViewById(R.id.pbMyLeaves).getVisibility() == View.GONE) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("download did not finish");
	}
}
