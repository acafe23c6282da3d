/*
 * The start, on the Robolectric host (README: mvn -B -q test -Dtest=StartApp ...). It starts the
 * stand-in attendance server and points the app's stored server address at it, does the host's
 * part (FirebaseApp.initializeApp, as FirebaseInitProvider would on a device), launches the
 * activity that the manifest names as launcher and prints the texts that the screen shows.
 */
package com.elvania.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvania.geoattendance.service.mediator.MiscService;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AttendanceServer server = AttendanceServer.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			FirebaseApp.initializeApp(context);
			new MiscService(context).saveServerURLTokens(server.url(), "N");
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			ShadowLooper.idleMainLooper();
			System.out.println("== " + launcher.getSimpleName() + " shows:");
			print(activity.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? "[" + text.getHint() + "]" : text.getText();
			if (shown != null && shown.length() > 0) {
				System.out.println(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
