/*
 * Shows a banner that slides open inside an activity's or dialog's content view and slides shut
 * after four seconds, falling back to a plain short Toast if anything fails. Both show methods
 * inflate a layout, replace any earlier banner, measure it and grow its height from 0 over one
 * second. Static fields hold the latest banner, its height and one Handler/Runnable pair, so a new
 * banner cancels the pending close of the old one. Handler() binds to the calling thread's Looper,
 * so calls belong on the main thread.
 */
package com.elvania.geoattendance.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvania.geoattendance.R;

public class AndroidToastUtil {
	private static final String CLASS_ID = "AndroidToastUtil:";

	private static int SECONDS_1 = 1000;
	private static int SECONDS_2 = 2000;
	private static int SECONDS_4 = 4000;

	private static int height;
	private static View layout;
	private static Handler handler;
	private static Runnable runnable;

	public static void showToastMsg(Activity activity, String msg) {
		try {
			LayoutInflater inflater = activity.getLayoutInflater();
			layout = inflater.inflate(R.layout.toast_layout, null);
			TextView text = (TextView) layout.findViewById(R.id.txtViewToastMsg);
			text.setText(msg);
			FrameLayout rootLayout = (FrameLayout) activity.findViewById(android.R.id.content);
			// The inflated banner is expected to carry the id layoutToast, so this finds a banner
			// from an earlier call; removing it keeps at most one on screen.
			View previousView = rootLayout.findViewById(R.id.layoutToast);
			{
				if (previousView != null) {
					rootLayout.removeView(previousView);
				}

				rootLayout.addView(layout);
				Display display = activity.getWindowManager().getDefaultDisplay();
				// Measuring against the display size gives the banner's natural height before
				// layout. For example, a measured height of 60 animates from 0 to 65.
				layout.measure(display.getWidth(), display.getHeight());
				height = layout.getMeasuredHeight() + 5;

				new ResizeAnimation(layout, SECONDS_1, 0, height, 0, 0);
				// Java evaluates getHandler() first, so the old close runnable is removed before
				// getRunnable overwrites the field with the new one.
				getHandler().postDelayed(getRunnable(activity), SECONDS_4);
			}
		} catch (Throwable e) {
			showToastShort(activity, msg);
		}
	}

	/**
	 * Same flow as showToastMsg, but the banner goes into the dialog's content view. The activity
	 * only supplies the display size and the context for the fallback Toast.
	 */
	public static void showToastMsgDialog(AlertDialog dlg, Activity activity, String msg) {
		try {

			LayoutInflater inflater = dlg.getLayoutInflater();
			layout = inflater.inflate(R.layout.toast_layout_dialog, null);
			TextView text = (TextView) layout.findViewById(R.id.txtViewToastMsg);
			text.setText(msg);
			FrameLayout rootLayout = (FrameLayout) dlg.findViewById(android.R.id.content);
			View previousView = rootLayout.findViewById(R.id.layoutToast);
			{
				if (previousView != null) {
					rootLayout.removeView(previousView);
				}

				rootLayout.addView(layout);
				Display display = activity.getWindowManager().getDefaultDisplay();
				layout.measure(display.getWidth(), display.getHeight());

				height = layout.getMeasuredHeight() + 5;

				new ResizeAnimation(layout, SECONDS_1, 0, height, 0, 0);
				getHandler().postDelayed(getRunnable(activity), SECONDS_4);
			}
		} catch (Throwable e) {
			showToastShort(activity, msg);
		}
	}

	/**
	 * If a close is pending, it is cancelled and the handler reused. Otherwise, on the first call
	 * or after a close has run, a new Handler is created.
	 */
	private static Handler getHandler() {
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		} else {
			handler = new Handler();
		}
		return handler;
	}

	/**
	 * The runnable reads the static layout and height when it runs, so it collapses whichever
	 * banner was shown last. It starts from height + 5, for example 70 down to 0 when height is
	 * 65.
	 */
	private static Runnable getRunnable(Context context) {
		runnable = new Runnable() {
			@Override
			public void run() {
				new ResizeAnimation(layout, SECONDS_1, height + 5, 0, 0, 0);
				resetHandler();
			}
		};
		return runnable;
	}

	/**
	 * Clearing both makes the next getHandler create a fresh Handler instead of removing a
	 * callback that has already run.
	 */
	private static void resetHandler() {
		handler = null;
		runnable = null;
	}

	/**
	 * 
	 * This method displays a toast message
	 * Usage: AndroidToastUtil.showToast(context, message);
	 */
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
