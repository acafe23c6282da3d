/*
 * Walks WebViewActivity through one session against the server's address. It checks the loaded
 * home URL and how the WebViewClient splits links between the WebView and outside apps. It then
 * dismisses a JavaScript confirm, calls the Android JavaScript bridge, and handles Back through a
 * confirmation screen that leads to the dashboard. Each step reads its effect from Robolectric
 * shadows of the WebView and the activity.
 */
package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.CustomConfirmationDialog;
import com.elvania.geoattendance.utility.WebAppInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class WebViewActivityTest extends AppTestBase {

	@Test
	public void webVersionLoadsHomePageBridgeWorksAndBackReturnsToDashboard() throws Exception {
		login("CA1001");
		String home = server.url() + "/gisw/pages/apps/appWeb.jsp?_action=a1013&_subAction=s1030";
		Intent start = new Intent(context, WebViewActivity.class).putExtra("url", home).putExtra("header", "Web version");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
		// The header extra is shown upper-cased in the toolbar.
		assertEquals("WEB VERSION", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
		WebView browser = activity.findViewById(R.id.browser);
		// The home URL already has a query, so the version code is joined with &. Index 1 of
		// getAppVersionInfo is the value the activity appends.
		assertEquals(home + "&vcode=" + AndroidAppUtil.getAppVersionInfo(context)[1], shadowOf(browser).getLastLoadedUrl());

		// Links on the server's host load here once; other hosts open in the browser, not beside the bridge.
		WebViewClient client = shadowOf(browser).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(browser, server.url() + "/gisw/FileRendererServlet?fileName=roster.pdf"));
		// The last loaded URL is still the home page. Returning false therefore left the load to
		// the WebView, and the client loaded nothing itself.
		assertEquals(home + "&vcode=" + AndroidAppUtil.getAppVersionInfo(context)[1], shadowOf(browser).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(browser, "https://example.org/news"));
		assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
		// A page's confirm() dismissed with Back is answered as cancelled.
		JsResult confirm = new JsResult(null);
		shadowOf(browser).getWebChromeClient().onJsConfirm(browser, home, "Discard?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Cancelling posts its handling to the main looper, which must run before the JsResult
		// records the cancel.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(confirm).wasCancelled());

		WebAppInterface bridge = (WebAppInterface) shadowOf(browser).getJavascriptInterface("Android");
		bridge.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		bridge.showAppLogin();
		assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onBackPressed();
		Intent ask = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomConfirmationDialog.class.getName(), ask.getComponent().getClassName());
		assertEquals(activity.getString(R.string.moveToSimpleVersion), ask.getStringExtra("msg"));
		// receiveResult answers the intent as if the dialog activity had returned OK. It only
		// matches an intent that was started for a result.
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
