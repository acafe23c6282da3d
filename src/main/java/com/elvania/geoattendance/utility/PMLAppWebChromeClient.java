/*
 * WebChromeClient that answers page JavaScript with native dialogs and grants geolocation
 * requests. alert() gets a non-cancelable dialog with one OK button. confirm() gets OK and Cancel,
 * where a back-press cancel also counts as Cancel. Returning true tells the WebView the app
 * handles the dialog, and the page's call waits until its JsResult is confirmed or cancelled.
 */
package com.elvania.geoattendance.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PMLAppWebChromeClient extends WebChromeClient {
	Context context;
	
	public PMLAppWebChromeClient(Context context){
		this.context = context;
	}
	
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// Grants every requesting origin. Passing false for retain means the grant is not
		// remembered, so this callback runs again on the next request.
		callback.invoke(origin, true, false);
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			createDialog(view, url, message, result);
		    return true;
		}
	
	/**
	 * Built with the WebView's context, while confirm uses the stored one. Being non-cancelable
	 * keeps a back press from leaving the JsResult unanswered.
	 */
	private AlertDialog createDialog(WebView view, String url, String message, final JsResult result){
	        AlertDialog dialog = new AlertDialog.Builder(view.getContext())
	        .setTitle("Alert!!")
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok,
	                new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int which)
	                    {
	                    	result.confirm();
	                    }
	                })
	        .setCancelable(false)
	        .create();
	        dialog.show();
	        return dialog;
	}
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			createConfirmDialog(message, result);
		    return true;
		}

	/**
	 * OK, Cancel and cancel by back press each resolve the JsResult, so the waiting page script
	 * can continue.
	 */
	private void createConfirmDialog(String message, final JsResult result){
        new AlertDialog.Builder(context)
        .setTitle("Confirm Alert!!")
        .setMessage(message)
        .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
        .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			})
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			}).create().show();
	}

}
