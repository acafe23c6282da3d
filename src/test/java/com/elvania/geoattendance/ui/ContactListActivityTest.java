/*
 * Checks the contact screen opened from dashboard card 18, and how it behaves without a logged-in
 * carrier. A contact is added on the fake server after login, so its presence in the list shows
 * the card's sync ran before the list was built. Tapping a row starts ACTION_DIAL with the
 * contact's number.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactListActivityTest extends AppTestBase {

	/** Card 18 syncs the code values (a1002/s1124), lists the PHONE entries and a tap dials. */
	@Test
	public void listsServerContactsAndDials() throws Exception {
		login("CA1001");
		// A contact added on the server after login is listed only when the card's sync works.
		server.setContact(4, "Night Guard", "9876500200");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		dashboard.handleCardClick(18);
		Intent open = awaitStarted(dashboard, ContactListActivity.class.getName());

		ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, open).setup().get();
		ListView list = activity.findViewById(R.id.contactListView);
		// Three rows in the order HR Desk, Night Guard, Site Supervisor, with Night Guard coming
		// from the sync.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("HR Desk", ((TextView) row.findViewById(R.id.contactName)).getText().toString());
		assertEquals("Night Guard", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.contactName)).getText().toString());
		assertEquals("Site Supervisor", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.contactName)).getText().toString());
		row.performClick();
		// The first row, HR Desk, dials its number as a tel: URI.
		assertEquals("tel:02011115555", awaitStarted(activity, Intent.ACTION_DIAL).getDataString());
	}

	/** Without a carrier config (logged out) the screen opens and closes itself. */
	@Test
	public void closesWithoutCarrierConfig() {
		// No login means no cached carrier config; setup runs the full lifecycle and the activity
		// must already be finishing.
		assertTrue(Robolectric.buildActivity(ContactListActivity.class).setup().get().isFinishing());
	}
}
