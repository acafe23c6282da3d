/*
 * Exposes methods that page JavaScript in a WebView can call through @JavascriptInterface, to show
 * a short Toast or open UserActivity. The calls arrive on a WebView background thread, not the UI
 * thread.
 */
package com.elvania.geoattendance.utility;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.elvania.geoattendance.ui.UserActivity;

public class WebAppInterface {
	Context context;

	public WebAppInterface(Context c) {
		context = c;
	}

	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void showAppLogin() {
		context.startActivity(new Intent(context, UserActivity.class));
	}
}
