/*
 * Exercises AnnouncementListActivity as opened from dashboard card 12 and from a notification tap.
 * Loading runs as a background task while the progress circle shows, so awaitList idles the main
 * looper until the circle is gone before each look at the adapter. The tests check the sync and
 * read posts, the reminder alarm, the file link, filtering, the single-announcement view and
 * paging of older stored rows on scroll. They also cover a reload that finishes after the user has
 * already scrolled.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.pojo.AnnouncementData;
import com.elvania.geoattendance.service.mediator.AnnouncementService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

public class AnnouncementListActivityTest extends AppTestBase {

	/** Card 12: synced (a1097/s006), marked read (s004), a reminder for the future action date, filter, file row. */
	@Test
	public void syncsListsFiltersAndOpensFile() throws Exception {
		login("CA1001");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.handleCardClick(12);
		Intent open = awaitStarted(dashboard, AnnouncementListActivity.class.getName());
		AnnouncementListActivity activity = Robolectric.buildActivity(AnnouncementListActivity.class, open).setup().get();
		ListView list = awaitList(activity);
		// The synced list has three rows and one read post is made. Somewhere among all scheduled
		// alarms there must be a notifReminder for announcement 303; the loop ORs each alarm in,
		// so alarm order does not matter.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(1, server.records("announcementRead").size());
		boolean reminder = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent fired = shadowOf(alarm.operation).getSavedIntent();
			reminder |= "notifReminder".equals(fired.getAction()) && fired.getIntExtra("requestCode", 0) == 303;
		}
		assertTrue(reminder);

		// Clicking the body of the third row, which carries a file, opens the file servlet URL
		// with ACTION_VIEW.
		list.getAdapter().getView(2, null, list).findViewById(R.id.tvBody).performClick();
		String url = awaitStarted(activity, Intent.ACTION_VIEW).getDataString();
		assertEquals(server.url() + "/gisw/FileRendererServlet?facilityId=201&fileName=roster.pdf&renderFile=Y", url);

		EditText filter = activity.findViewById(R.id.etFilter);
		filter.setText("drill");
		// Filtering on drill leaves one row.
		assertEquals(1, awaitList(activity).getAdapter().getCount());
		filter.setText("dri");
		// Checked at once without waiting: right after dri the progress circle must already be
		// hidden, so that text starts no load.
		assertEquals(View.GONE, activity.findViewById(R.id.progressCircle).getVisibility());
		filter.setText("");
		// Clearing the filter brings back all three rows.
		assertEquals(3, awaitList(activity).getAdapter().getCount());
	}

	/** A notification's announcementId lists that one row; without it, older stored rows load on scroll. */
	@Test
	public void showsOneAnnouncementOrLoadsOlderOnScroll() throws Exception {
		login("CA1001");
		Intent tapped = new Intent(context, AnnouncementListActivity.class).putExtra("announcementId", 302);
		AnnouncementListActivity one = Robolectric.buildActivity(AnnouncementListActivity.class, tapped).setup().get();
		// announcementId 302 in the launching intent limits the list to that row; the adapter's
		// item id is the announcement id.
		assertEquals(302, awaitList(one).getAdapter().getItemId(0));
		assertEquals(1, one.messageList.size());

		AnnouncementService service = new AnnouncementService(context);
		for (int i = 1; i <= 20; i++) {
			AnnouncementData old = new AnnouncementData();
			old.setAnnouncementId(900 + i);
			old.setType("M");
			old.setMessageBody("Notice " + i);
			old.setAckFlag("Y");
			old.setCreatedTime(new Date(System.currentTimeMillis() - (10 + i) * 86400000L));
			service.createAnnouncementData(old);
		}
		AnnouncementListActivity all = Robolectric.buildActivity(AnnouncementListActivity.class).setup().get();
		ListView list = awaitList(all);
		// Worked: 3 synced rows plus 20 stored ones make 23. The first page shows 20, and
		// selecting row 19, the last, loads the remaining 3.
		assertEquals(20, list.getAdapter().getCount());
		list.setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(23, list.getAdapter().getCount());

		// The filter is cleared and the user scrolls on to the end before the reload shows: the
		// shown list is paged, and the reloaded list pages again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) all.findViewById(R.id.etFilter)).setText("");
		// Jumps to the last row while the reload's result is still waiting. measure and layout
		// make the ListView apply the selection without idling the looper, which would deliver the
		// reload first.
		list.setSelection(22);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// The shown list still has the old 23 rows. Once the reload is delivered it holds the
		// first page of 20, and scrolling to its end pages up to 23 again.
		assertEquals(23, list.getAdapter().getCount());
		list = awaitList(all);
		assertEquals(20, list.getAdapter().getCount());
		list.setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(23, list.getAdapter().getCount());
	}

	/** Runs the main looper until the list task has finished. */
	private static ListView awaitList(AnnouncementListActivity activity) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about ten seconds of real time. Each round idles the main
		// looper so a finished task's result can reach the screen, and the sleep gives the
		// background thread time to run.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.findViewById(R.id.progressCircle).getVisibility() == View.GONE) {
				return activity.findViewById(R.id.list);
			}
			Thread.sleep(25);
		}
		throw new AssertionError("list did not load");
	}
}
