/*
 * Walks the leave flow end to end. Dashboard card 17 opens a choice dialog whose first item starts
 * AddStaffLeaveActivity, pickDate sets the date through the screen's popup, and submitting posts
 * to the fake server. The checked outputs are the server's leave records and the CustomAlertDialog
 * intents the activity starts; a second submit for the same date must be refused without a new
 * record.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.utility.CustomAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Map;

public class AddStaffLeaveActivityTest extends AppTestBase {

	/** Dashboard card 17 → Add Leave → tomorrow, half day, a comment → stored by the server; the same date again is refused. */
	@Test
	public void addsLeaveAndShowsServerRefusal() throws Exception {
		login("CA1001");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.handleCardClick(17);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(choice).clickOnItem(0);
		// awaitStarted skips other started intents until the leave screen's, and that intent is
		// reused to build the activity.
		Intent open = awaitStarted(dashboard, AddStaffLeaveActivity.class.getName());

		AddStaffLeaveActivity activity = Robolectric.buildActivity(AddStaffLeaveActivity.class, open).setup().get();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(activity, tomorrow);
		((RadioButton) activity.findViewById(R.id.rbHalfDayLeave)).setChecked(true);
		((EditText) activity.findViewById(R.id.etLeaveComment)).setText("Family visit");
		// The submit handler is called with a null view.
		activity.onClickOfSubmitButton(null);
		assertEquals("Leave added successfully.", awaitStarted(activity, CustomAlertDialog.class.getName()).getStringExtra("msg"));
		Map<String, String> leave = server.records("leave").get(0);
		Calendar stored = Calendar.getInstance();
		stored.setTimeInMillis(Long.parseLong(leave.get("leaveDate")));
		// Only the day of the year is compared, so the time of day carried in leaveDate does not
		// matter.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR));
		// A half-day leave is sent as perLeave 50.
		assertEquals("50", leave.get("perLeave"));
		assertEquals("Family visit", leave.get("comments"));
		// The comment field is emptied after a successful add.
		assertEquals("", ((EditText) activity.findViewById(R.id.etLeaveComment)).getText().toString());

		// The same date again: the server's refusal comes back as type ER with its message, and no
		// second leave is stored.
		pickDate(activity, tomorrow);
		activity.onClickOfSubmitButton(null);
		Intent refused = awaitStarted(activity, CustomAlertDialog.class.getName());
		assertEquals("ER/Leave is already added for this date", refused.getStringExtra("type") + "/" + refused.getStringExtra("msg"));
		assertEquals(1, server.records("leave").size());
	}

	/** The date popup of the screen: picks the day and taps Set. */
	private static void pickDate(AddStaffLeaveActivity activity, Calendar day) {
		// onClickFromDate opens a PopupWindow; the application's shadow returns the latest one,
		// whose content view holds the picker and the Set button. Calendar months are zero-based
		// like DatePicker's, so the fields pass straight across.
		activity.onClickFromDate(activity.findViewById(R.id.fromDate));
		View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		((DatePicker) popup.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		popup.findViewById(R.id.setButton).performClick();
	}
}
