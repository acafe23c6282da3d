/*
 * Drives the dashboard's settings dialog to its Sync App item and checks the outcome from the
 * toast and the cached carrier config. Both tests make AsyncTask work run at once on the test
 * thread, then idle the main looper so that posted results and toasts arrive before the
 * assertions. The first test changes a server config field and expects the new value to be cached.
 * The second makes the cached carrier id disagree with the server's answer and expects the error
 * toast.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.service.mediator.AppService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Settings → Sync App → AppRefreshService. */
public class SyncAppTest extends AppTestBase {

	@Test
	public void syncAppSavesTheServersCurrentConfig() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		login("CA1001");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		server.setConfig("facilityName", "Hill Field Office");

		dashboard.handleCardClick(5);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		// The item is found by its text, so the test keeps working if the dialog items are
		// reordered. An absent item gives index -1.
		shadowOf(settings).clickOnItem(Arrays.asList(shadowOf(settings).getItems()).indexOf("Sync App"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("App Refreshed Successfully !!!", ShadowToast.getTextOfLatestToast());
		assertEquals("Hill Field Office", PMLAppCache.getCarrierConfig(context).getFacilityName());
		// activate() stores one activation record for each a1002/s1001 call, so two records means
		// the sync made one more such call beyond the one already recorded.
		assertEquals(2, server.records("activation").size());
	}

	@Test
	public void syncAppAnsweredForAnotherCarrierIsAnError() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		login("CA1001");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// The device holds carrier 1002 (its password migrated by an earlier refresh) while the server
		// answers carrier 1001 for this login id.
		PMLAppCache.getCarrierConfig(context).setCarrierId(1002);
		new AppService(context).updatePwdEncryptedState("Y");

		dashboard.handleCardClick(5);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(settings).clickOnItem(Arrays.asList(shadowOf(settings).getItems()).indexOf("Sync App"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Error Occured while refreshing App !!!", ShadowToast.getTextOfLatestToast());
	}
}
