package com.elvania.geoattendance.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvania.geoattendance.AppTestBase;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.CustomConfirmationDialog;
import com.elvania.geoattendance.utility.WebAppInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebViewActivityTest extends AppTestBase {

	@Test
	public void webVersionLoadsHomePageBridgeWorksAndBackReturnsToDashboard() throws Exception {
		login("CA1001");
		String home = server.url() + "/gisw/pages/apps/appWeb.jsp?_action=a1013&_subAction=s1030";
		Intent start = new Intent(context, WebViewActivity.class).putExtra("url", home).putExtra("header", "Web version");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
		assertEquals("WEB VERSION", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
		WebView browser = activity.findViewById(R.id.browser);
		assertEquals(home + "&vcode=" + AndroidAppUtil.getAppVersionInfo(context)[1], shadowOf(browser).getLastLoadedUrl());

		WebAppInterface bridge = (WebAppInterface) shadowOf(browser).getJavascriptInterface("Android");
		bridge.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		bridge.showAppLogin();
		assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onBackPressed();
		Intent ask = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomConfirmationDialog.class.getName(), ask.getComponent().getClassName());
		assertEquals(activity.getString(R.string.moveToSimpleVersion), ask.getStringExtra("msg"));
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
