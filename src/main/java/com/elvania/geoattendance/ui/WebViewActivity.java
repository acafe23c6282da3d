/*
 * Shows a web page passed in through the "url" and "header" extras, with JavaScript and a script
 * bridge enabled, and appends the app version code to the URL. A progress dialog opens on every
 * page start and closes on finish, on error or on pause. Links on the same host load in place,
 * while other links open externally. Load failures and offline starts show an HTML error page with
 * a retry link. Back navigation depends on the current URL, and onStop finishes the activity, so
 * returning to the screen recreates it.
 */
package com.elvania.geoattendance.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;
import com.elvania.geoattendance.utility.PMLAppWebChromeClient;
import com.elvania.geoattendance.utility.WebAppInterface;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WebViewActivity extends PMLCommonActivity {

	private static final String CLASS_ID = "WebViewActivity:";

	WebView browser = null;
	ProgressDialog progressBar = null;
	String url = null;

	private static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.6; en-gb; GT-S5360 Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	private static final String INTERNET_NOT_AVAILABLE = "Request can not be processed as Internet is not available. Please try again later !!! ";
	private static final String ERROR_OCCURED = "Error occurred while processing request. Please try again later !!! ";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		setToolbar(true, getIntent().getStringExtra("header"));

		boolean isInternetAvailable = AndroidAppUtil.isInternetAvailable(this);
		url = getIntent().getStringExtra("url");
		// The URL is joined with "&", so the passed URL must already carry a query string. Element
		// 1 of the version info is the value appended.
		url += "&vcode="+AndroidAppUtil.getAppVersionInfo(context)[1];

		browser = findViewById(R.id.browser);
		String htmlErrorMessage = null;

		// Page scripts reach WebAppInterface through a global object named "Android".
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		browser.setWebChromeClient(new PMLAppWebChromeClient(this));
		browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		browser.getSettings().setUserAgentString(USER_AGENT);

		WebSettings settings = browser.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDatabaseEnabled(true);

		if (isInternetAvailable) {
			startProgressBar();
			browser.loadUrl(url);

		} else {
			// When offline, the page shows an error whose retry link points at the full url,
			// including vcode.
			htmlErrorMessage = getHTMLErrorMessage(INTERNET_NOT_AVAILABLE);
			browser.loadDataWithBaseURL(null, htmlErrorMessage, "text/html", "utf-8", null);
		}

		browser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages of the host this screen was opened for load here, with the app's script
				// bridge; any other link opens in the system's browser.
				String host = Uri.parse(url).getHost();
				// This compares against the activity field url, not the parameter of the same name
				// that shadows it. A link whose host differs only in case still loads in place.
				if (host != null && host.equalsIgnoreCase(Uri.parse(WebViewActivity.this.url).getHost()))
					return false;
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
				}
				// Returning true stops the WebView from loading the link; if no app can open it,
				// the failure is ignored and the tap does nothing.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					if (progressBar != null && progressBar.isShowing())
						progressBar.dismiss();
				} catch (Exception e) {
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				try {
					if (progressBar != null && progressBar.isShowing())
						progressBar.dismiss();
				} catch (Exception e) {
				}
				String htmlErrorMessage = null;
				// Connectivity is checked again at the moment of failure to pick which message
				// replaces the page.
				if (!AndroidAppUtil.isInternetAvailable(getApplicationContext()))
					htmlErrorMessage = getHTMLErrorMessage(INTERNET_NOT_AVAILABLE);
				else
					htmlErrorMessage = getHTMLErrorMessage(ERROR_OCCURED);

				browser.loadDataWithBaseURL(null, htmlErrorMessage, "text/html", "utf-8", null);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Redirects and same-host navigations call this repeatedly; startProgressBar
				// returns early if a dialog is already showing.
				startProgressBar();
			}
		});

	}

	public boolean isHomeURL() {
		try {
			String baseUrl = new MiscService(context).getBaseUrl();
			// The home page is recognised by a prefix built from the base URL. If getUrl returns
			// null, the exception is caught and the result is false.
			String iPlusHomeUrl = baseUrl + "pages/apps/appWeb.jsp?_action=a1013&_subAction=s1030";
			if (browser != null && browser.getUrl().startsWith(iPlusHomeUrl)) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	public boolean isImageReportURL() {
		try {
			// Any URL containing this substring counts, whatever its host or path.
			if (browser != null && browser.getUrl().contains("s1072")) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	private void startProgressBar() {
		if (progressBar != null && progressBar.isShowing())
			return;
		else if (!isFinishing()) {
			progressBar = ProgressDialog.show(this, "", AndroidAppUtil.getString(this, R.string.pleaseWaitWaitingBox), true);
			// Touching outside the dialog dismisses it, so a slow page does not block the screen.
			progressBar.setCanceledOnTouchOutside(true);
			progressBar.show();
		}
	}

	private String getHTMLErrorMessage(String errorMsg) {
		StringBuffer htmlMessage;
		htmlMessage = new StringBuffer("<html><body>");
		htmlMessage.append("<br/><br/>");
		htmlMessage.append(errorMsg);
		htmlMessage.append("<br/><br/>");
		htmlMessage.append("<a href='");
		htmlMessage.append(url);
		htmlMessage.append("'><center>");
		htmlMessage.append(" Click Here to Try Again </center></a>");
		htmlMessage.append("</body></html>");
		return htmlMessage.toString();
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means the page and its history are discarded whenever the screen
		// leaves view.
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// progressBar is still null if no load was ever started; the catch covers that case.
			if (progressBar.isShowing())
				progressBar.dismiss();
		} catch (Exception e) {
		}
	}


	public void onBackPressed() {
		// At the home page, or when offline, back asks for confirmation with request code 5
		// instead of navigating. The answer arrives in onActivityResult.
		if (isHomeURL() || !AndroidAppUtil.isInternetAvailable(context)) {
			try{
				new AndroidDialogUtil(context).customConfirmationDialog(this, 5, AndroidAppUtil.getString(context, R.string.moveToSimpleVersion), AndroidAppUtil.getString(context, R.string.okString), AndroidAppUtil.getString(context, R.string.cancelString));
			}catch (Throwable tr){
				FirebaseCrashlytics.getInstance().recordException(tr);
			}

		} else if (isImageReportURL()) {
			super.onBackPressed();

		} else if (browser.canGoBack()) {
            browser.goBack();

        } else {
			super.onBackPressed();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {
			// Code 5 matches the confirmation dialog opened in onBackPressed; only a confirmed
			// result loads the dashboard.
			if(requestCode == 5){
				loadDashboard();
			}
		}
	}
}
