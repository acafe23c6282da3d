/*
 * Starts the app's own dialog activities through Intents built from the stored Context. Alerts
 * carry a message and a type code in the "msg" and "type" extras, which CustomAlertDialog reads.
 * Confirmations carry the message, the button captions and any extra string pairs, which
 * CustomConfirmationDialog reads. Overloads that take resource ids resolve them to text and hand
 * off to the String overload with a params map, which builds the Intent; the answer reaches the
 * caller's onActivityResult under the given request code.
 */
package com.elvania.geoattendance.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class AndroidDialogUtil {
	/**
	 * Source for every dialog Intent; the two alert overloads without an Activity also use it to
	 * start the dialog.
	 */
	Context context = null;

	public AndroidDialogUtil(Context context) {
		this.context = context;
	}

	public void customAlert(String msg, String type) {
		customAlert(msg, type, false);
	}

	/**
	 * This method displays a custom alert dialog and passes in an Intent message that customizes this alert dialog
	 */
	public void customAlert(String msg, String type, boolean startNewTask) {
		Intent returnIntent = new Intent(context, CustomAlertDialog.class);
		returnIntent.putExtra("msg", msg);
		returnIntent.putExtra("type", type);
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
		// such as a service or the Application, so pass true in that case.
		if(startNewTask) {
			returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(returnIntent);
	}

	/**
	 * Unlike the other alert overloads, this one starts the dialog for a result, so its OK button
	 * delivers RESULT_OK to the activity under requestCode.
	 */
	public void customAlert(Activity activity, int requestCode, String msg, String type) {
		Intent returnIntent = new Intent(context, CustomAlertDialog.class);
		returnIntent.putExtra("msg", msg);
		returnIntent.putExtra("type", type);
		activity.startActivityForResult(returnIntent, requestCode);
	}

	/**
	 * This method is used to display a confirmation dialog and the implementing class
	 * needs to override the method onActivityResult.
	 */	
	public void customConfirmationDialog(Activity activity, int requestCode, int msg, int positiveButton, int negativeButton) {
		customConfirmationDialog(activity, requestCode, msg, positiveButton, negativeButton, null);
	}

	/**
	 * This method is used to display a confirmation dialog and the implementing class
	 * needs to override the method onActivityResult.
	 */	
	public void customConfirmationDialog(Activity activity, int requestCode, int msg, int positiveButton, int negativeButton, Map<String, String> params) {
		customConfirmationDialog(activity, requestCode, AndroidAppUtil.getString(activity, msg),
				AndroidAppUtil.getString(activity, positiveButton), AndroidAppUtil.getString(activity, negativeButton), params);
	}

	/**
	 * This method is used to display a confirmation dialog and the implementing class
	 * needs to override the method onActivityResult.
	 */	
	public void customConfirmationDialog(Activity activity, int requestCode, String msg, String positiveButton, String negativeButton) {
		customConfirmationDialog(activity, requestCode, msg, positiveButton, negativeButton, null);
	}

	/**
	 * This method is used to display a confirmation dialog and the implementing class
	 * needs to override the method onActivityResult.
	 */	
	public void customConfirmationDialog(Activity activity, int requestCode, String msg, String positiveButton, String negativeButton, Map<String, String> params) {
		Intent returnIntent = new Intent(context, CustomConfirmationDialog.class);
		returnIntent.putExtra("msg", msg);
		returnIntent.putExtra("positiveButtonString", positiveButton);
		returnIntent.putExtra("negativeButtonString", negativeButton);
		// Pairs are added after the fixed extras, so a key such as "msg" would replace the
		// message. Keys "alertTitle" and "neutralButtonString" are read by the dialog. On OK the
		// dialog returns this same Intent, so the pairs come back in onActivityResult.
		if(params!=null) {
			for(String key : params.keySet()){
				returnIntent.putExtra(key, params.get(key));
			}			
		}
		activity.startActivityForResult(returnIntent, requestCode);

	}
}
