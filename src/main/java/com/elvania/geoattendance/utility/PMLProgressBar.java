/*
 * Indeterminate progress dialog that shows itself as soon as it is built, with a default
 * in-progress message when none is given; stop() dismisses it only while it is showing.
 */
package com.elvania.geoattendance.utility;

import android.app.ProgressDialog;
import android.content.Context;

import com.elvania.geoattendance.R;

public class PMLProgressBar extends ProgressDialog {
	Context context;

	public PMLProgressBar(Context context, String message) {
		super(context);
		this.context = context;
		start(message);
	}

	public PMLProgressBar(Context context) {
		this(context,  AndroidAppUtil.getString(context, R.string.requestInProgressString));
	}

	public void start(String message) {
		// show() can throw, for example for a finishing activity. The exception is swallowed and
		// the dialog stays hidden.
		try {
			setMessage(message);
			setIndeterminate(true);
			show();
		} catch (Exception e) {
		}
	}

	public void stop() {
		if (isShowing()) {
			dismiss();
		}
	}
}
