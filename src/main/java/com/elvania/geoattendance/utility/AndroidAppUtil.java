/*
 * Stateless static helpers shared by screens, services and tasks. Several read the carrier config
 * through PMLAppCache, so their answers change only after that cache is reset or reloaded, and the
 * feature, licence and tracking window checks all give false while no config is stored. Files live
 * in a base folder under the app's private files directory with client and server subfolders.
 * Notifications create their channel first on Android 8 and later and are all posted through one
 * private notify.
 */
package com.elvania.geoattendance.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.service.app.GeofenceRemovalService;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.ui.UserActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnFailureListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for resources, app info, permissions and settings, the tracking window and
 * licence, config feature flags, geofences, the app's file folders, UI bits and notifications.
 */
public class AndroidAppUtil {

	/**
	 * Must match the authority of the FileProvider the app declares, or FileProvider.getUriForFile
	 * throws.
	 */
	private static final String FILE_PROVIDER_AUTHORITY = "com.elvania.geoattendance.fileprovider";

	//---------------------- Resources and app info ----------------------

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/**
	 * [0] is the version name, [1] the version code as text.
	 */
	public static String[] getAppVersionInfo(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The code goes out as text so both values fit one array; getAppVersionCode parses it
			// back.
			return new String[]{info.versionName, String.valueOf(info.versionCode)};
		} catch (PackageManager.NameNotFoundException e) {
			// The app looks up its own package, so this only covers the checked exception; it
			// yields an empty name and code 0.
			return new String[]{"", "0"};
		}
	}

	public static int getAppVersionCode(Context context) {
		// A failed lookup's "0" gives 0.
		return AppUtil.parseInt(getAppVersionInfo(context)[1]);
	}

	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getDeviceInfo(Context context) {
		// Starts with a space, so it can be appended straight after other text.
		return " Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (SDK " + Build.VERSION.SDK_INT + "), App v" + getAppVersionInfo(context)[0];
	}

	/**
	 * The text of a health audit (type "H"): the device state the app depends on.
	 */
	public static String getHealthCheckMessage(Context context) {
		int battery = getBatteryLevel(context);
		// The 101 marker from getBatteryLevel shows as "NA", since any real reading is 0 to 100.
		return "Health check. Battery: " + (battery > 100 ? "NA" : battery + "%")
				+ ", GPS: " + (isGpsEnabled(context) ? "ON" : "OFF")
				+ ", Internet: " + (isInternetAvailable(context) ? "ON" : "OFF")
				+ ", Location permission: " + (checkPermissionForFineLocation(context) ? "Y" : "N")
				+ ", Auto time: " + (isAutomaticDateTimeEnabled(context) ? "Y" : "N")
				+ ", Battery optimization ignored: " + (isIgnoringBatteryOptimizations(context) ? "Y" : "N")
				+ ", Version: " + getAppVersionInfo(context)[0];
	}

	/**
	 * Battery charge in percent; 101 when it cannot be read.
	 */
	public static int getBatteryLevel(Context context) {
		// Registering a null receiver for the sticky battery intent only returns its last value
		// and registers nothing.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus == null)
			return 101;
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Missing extras read as -1 and a zero scale would divide by zero, so both give the 101
		// marker.
		if (level < 0 || scale <= 0)
			return 101;
		// Float math keeps the fraction until the end: level 45 of scale 50 gives 90, and the cast
		// drops any remaining fraction.
		return (int) (level * 100f / scale);
	}

	/**
	 * Debug logging is on when the carrier config has debugMode "Y".
	 */
	public static boolean isDebug(Context context) {
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		// Case-insensitive, so "y" turns it on too; no stored config means off.
		return appGenericData != null && "Y".equalsIgnoreCase(appGenericData.getDebugMode());
	}

	//---------------------- Network and server ----------------------

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Same as isInternetAvailable, and tells the user when there is no connection.
	 */
	public static boolean isInternetAvailableWithMsg(Context context) {
		boolean available = isInternetAvailable(context);
		if (!available) {
			AndroidToastUtil.showToast(context, getString(context, R.string.internetNotAvailable));
		}
		return available;
	}

	/**
	 * The request processor under MiscService's base URL (the stored server address). It ends with
	 * '?', as the callers append "_action=..&_subAction=.." directly.
	 */
	public static String getAppRequestProcessorURL(Context context) {
		return new MiscService(context).getBaseUrl() + "AppRequestProcessor?";
	}

	/**
	 * One-way hash of the password (SHA-256, lower-case hex of its UTF-8 bytes); the server
	 * compares what the app sends.
	 */
	public static String getEncryptedPassword(String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// A fixed UTF-8 encoding gives the same hash on every device, whatever its default
			// charset; a null password throws here.
			byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// "%02x" keeps leading zeros, so each byte gives two characters and the result is
				// always 64 long: byte 10 gives "0a" and byte -1 gives "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected; it is rethrown
			// unchecked rather than returning a wrong value.
			throw new IllegalStateException(e);
		}
	}

	//---------------------- Permissions and settings ----------------------

	public static boolean checkPermissionForFineLocation(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The app's folders are in its own storage, which needs the permission only before Android 10.
	 */
	public static boolean checkPermissionForWriteExternalStorage(Context context) {
		// On Android 10 and later this is true without asking the system about the permission.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for the notification permission (Android 13+) when it is not granted yet.
	 */
	public static void checkPermissionForPostNotification(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// 55 is the request code that the activity's onRequestPermissionsResult receives.
			activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 55);
		}
	}

	/**
	 * 0 granted, 2 denied but the user can still be asked, 1 denied for good.
	 */
	public static int getPermissionStatus(Activity activity, String permission) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
			return 0;
		// The rationale flag is true only after an earlier denial without "don't ask again"; it is
		// false before the first request, so a permission never asked for also gives 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission))
			return 2;
		return 1;
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider only; network location being on does not count.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isGpsProviderAvailable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Whether the device has a GPS provider at all, enabled or not.
		return lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	/**
	 * The fused location client needs Google Play services; without it LocationManager is used.
	 */
	public static boolean isLocationClientProviderEnabled(Context context) {
		return isGooglePlayServiceAvailable(context);
	}

	/**
	 * Asks Play services to switch location on; the answer comes back to the activity under
	 * reqCode. When it cannot ask, the location settings screen is opened under reqCode instead.
	 */
	public static void enableLocationSettings(final Activity activity, final int reqCode) {
		LocationRequest locationRequest = LocationRequest.create();
		// High accuracy makes the check demand the settings needed for GPS-level location.
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest).setAlwaysShow(true).build();
		// Only failures are handled: when the settings already meet the request nothing happens
		// and no result reaches the activity.
		LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
				.addOnFailureListener(activity, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						try {
							// A resolvable failure shows the system dialog, whose result arrives
							// in onActivityResult with reqCode.
							if (e instanceof ResolvableApiException) {
								((ResolvableApiException) e).startResolutionForResult(activity, reqCode);
								return;
							}
						} catch (Throwable t) {
						}
						// Reached for failures that cannot be resolved and when the dialog could
						// not start, as the catch falls through to here.
						activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), reqCode);
					}
				});
	}

	/**
	 * Absent setting counts as on, the platform default.
	 */
	public static boolean isAutomaticDateTimeEnabled(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
	}

	public static void navigateDateTimeSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
	}

	public static boolean isIgnoringBatteryOptimizations(Context context) {
		// Before Android 6 there is no battery optimization, so the app counts as ignoring it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isIgnoringBatteryOptimizations(context.getPackageName());
	}

	public static void gotoAppPlaystore(Activity activity) {
		String packageName = activity.getPackageName();
		try {
			// The store app's scheme is tried first; with no app to handle it,
			// ActivityNotFoundException falls back to the web page.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public static boolean isGooglePlayServiceAvailable(Context context) {
		// Any result other than SUCCESS, including one that asks for an update, counts as
		// unavailable.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	//---------------------- Time and licence ----------------------

	public static long getTime(int count, int unitMillis) {
		// Casting before multiplying avoids int overflow: 30 days of 86400000 ms is 2592000000,
		// beyond int's 2147483647.
		return (long) count * unitMillis;
	}

	public static long getTimeDifferenceInMin(long fromTime, long toTime) {
		// Integer division truncates toward zero: 119999 ms gives 1 minute, and a span that runs
		// backwards gives a negative count.
		return (toTime - fromTime) / 60000;
	}

	/**
	 * Today at the tracking start, startTrackHr:startTrackMin.
	 */
	public static long getStartTime(AppGenericData appGenericData) {
		return getTodayAt(appGenericData.getStartTrackHr(), appGenericData.getStartTrackMin());
	}

	/**
	 * Today at the tracking end, endTrackHr:endTrackMin.
	 */
	public static long getEndTime(AppGenericData appGenericData) {
		return getTodayAt(appGenericData.getEndTrackHr(), appGenericData.getEndTrackMin());
	}

	private static long getTodayAt(int hour, int minute) {
		// Starts from now in the default time zone, so only the day comes from the current time;
		// an hour above 23 rolls into the next day, as Calendar is lenient by default.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * True when now lies within today's tracking window. A null config means the stored one.
	 */
	public static boolean isLifecycleActive(Context context, AppGenericData appGenericData) {
		if (appGenericData == null)
			appGenericData = PMLAppCache.getCarrierConfig(context);
		if (appGenericData == null)
			return false;
		long now = new Date().getTime();
		// Both ends are inclusive; a window that ends before it starts, e.g. 22:00 to 06:00, is
		// never active, as both bounds are taken on today.
		return now >= getStartTime(appGenericData) && now <= getEndTime(appGenericData);
	}

	public static boolean isLicenseActive(Context context) {
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		return appGenericData != null && isLicenseActive(appGenericData.getActStartTime(), appGenericData.getActEndTime());
	}

	/**
	 * The licence rule: active only when neither bound is -1 and now lies within the inclusive
	 * range.
	 */
	public static boolean isLicenseActive(long actStartTime, long actEndTime) {
		long currentTime = new Date().getTime();
		// E.g. start 1000 and end 2000 with now at 2000 is active; now at 2001, or either bound
		// -1, is not.
		return actStartTime != -1l && actEndTime != -1l && currentTime >= actStartTime && currentTime <= actEndTime;
	}

	/**
	 * True on a Saturday with saturdayTracking "N" or on a Sunday with sundayTracking "N".
	 */
	public static boolean isSatSunTrackingOff(AppGenericData appGenericData) {
		if (appGenericData == null)
			return false;
		// The device's current day in its default time zone.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Case-insensitive "N"; null or any other value keeps tracking on.
		return (day == Calendar.SATURDAY && "N".equalsIgnoreCase(appGenericData.getSaturdayTracking()))
				|| (day == Calendar.SUNDAY && "N".equalsIgnoreCase(appGenericData.getSundayTracking()));
	}

	public static boolean isSatSun() {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}

	public static boolean isDateSame(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		// Same calendar day by year and day of year in the default time zone, whatever the time of
		// day.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	//---------------------- Features (carrier config) ----------------------

	/**
	 * Automatic IN/OUT by geofence: attendanceType "GEO" (manual marking only otherwise).
	 */
	public static boolean isAutoGeofenceAttnEnabled(Context context) {
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		return appGenericData != null && "GEO".equalsIgnoreCase(appGenericData.getAttendanceType());
	}

	/**
	 * Attendance is marked with a selfie: attendDeviceType "SELFIE" (plain mobile is "MOB").
	 */
	public static boolean isSelfieAttnWithGeofenceEnabled(Context context) {
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		return appGenericData != null && "SELFIE".equalsIgnoreCase(appGenericData.getAttendDeviceType());
	}

	/**
	 * The geofence tracks a registered person rather than staff attendance ("ATTN"): geofenceType
	 * "PERSON".
	 */
	public static boolean isGeofence4PersonTrackingEnabled(Context context) {
		AppGenericData appGenericData = PMLAppCache.getCarrierConfig(context);
		return appGenericData != null && "PERSON".equalsIgnoreCase(appGenericData.getGeofenceType());
	}

	//---------------------- Geofences and geometry ----------------------

	/**
	 * Removes the geofence with this request id (the point id), or every stored point's geofence
	 * when requestId is null; those points are then marked unregistered so a later sync registers
	 * them again.
	 */
	public static void deRegisterGeofences(Context context, String requestId) {
		GeofencePointService geofencePointService = new GeofencePointService(context);
		List<String> geofenceIds = new ArrayList<String>();
		// Removing a single id leaves the registration flags alone; only the remove-all path
		// resets them.
		if (requestId != null) {
			geofenceIds.add(requestId);
		} else {
			for (GeofencePointData pointData : geofencePointService.getGeofencePointListFromDB()) {
				// The geofence request ids are the point ids as text, which is also the form a
				// single requestId must take.
				geofenceIds.add(String.valueOf(pointData.getPointId()));
			}
		}
		new GeofenceRemovalService(context, geofenceIds).removeGeofencesById();
		if (requestId == null)
			geofencePointService.updateGeofenceRegisterationStatus("N", 0);
	}

	/**
	 * Distance in metres.
	 */
	public static float getDistance(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		// distanceBetween writes the distance into results[0] and bearings only into a longer
		// array, so one slot is enough.
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	/**
	 * The address at the point, its lines joined by ", "; null when none is found.
	 */
	public static String decodeAddress(Context context, double latitude, double longitude) {
		try {
			// Geocoder may block on a network lookup; only the first match is requested.
			List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			if (addresses == null || addresses.isEmpty())
				return null;
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			// getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and
			// null is returned below.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (i > 0)
					text.append(", ");
				text.append(address.getAddressLine(i));
			}
			return text.length() > 0 ? text.toString() : null;
		} catch (IOException e) {
			// A lookup failure, e.g. no network, also gives null.
			return null;
		}
	}

	//---------------------- Arrays ----------------------

	public static String getValAtIndex(String[] values, int index) {
		// Bounds are checked, so a short split result gives null rather than an exception.
		if (values == null || index < 0 || index >= values.length)
			return null;
		return values[index];
	}

	//---------------------- Files ----------------------

	public static String getBaseFolderPath(Context context) {
		// Under getFilesDir, the app's private internal storage, so no storage permission is
		// needed and the files are removed with the app.
		return new File(context.getFilesDir(), "GeoAttendance").getAbsolutePath();
	}

	public static String getClientFolderPath(Context context) {
		return getBaseFolderPath(context) + File.separator + "client";
	}

	public static String getServerFolderPath(Context context) {
		return getBaseFolderPath(context) + File.separator + "server";
	}

	public static String getClientFilePath(Context context, String fileName) {
		return getClientFolderPath(context) + File.separator + fileName;
	}

	public static String getServerFilePath(Context context, String fileName) {
		return getServerFolderPath(context) + File.separator + fileName;
	}

	public static File getClientFile(Context context, String fileName) {
		// Only builds the File; the file need not exist.
		return new File(getClientFilePath(context, fileName));
	}

	public static void deleteClientFile(Context context, String fileName) {
		// The delete result is ignored, so a missing file is not an error.
		getClientFile(context, fileName).delete();
	}

	/**
	 * Creates the client and server folders, each with a .nomedia file, where they are missing.
	 */
	public static void recreateClientServerFoldersIfNotExists(Context context) {
		// Checked per folder, so a missing one is made even when the other exists.
		for (String folderPath : Arrays.asList(getClientFolderPath(context), getServerFolderPath(context))) {
			File folder = new File(folderPath);
			if (!folder.exists()) {
				// mkdirs also creates the base folder when needed.
				folder.mkdirs();
				try {
					// .nomedia makes media scanners skip the folder, keeping its files out of
					// gallery apps.
					new File(folder, ".nomedia").createNewFile();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * A content Uri for the file through the app's FileProvider, e.g. for the camera's output.
	 */
	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
	}

	//---------------------- UI ----------------------

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With nothing focused, the decor view's token still leads the call to the window.
		if (view == null)
			view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideEditTextKeyboard(Activity activity, EditText editText) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static boolean isActivityDestroyed(Activity activity) {
		// Null counts as destroyed, so callers can pass an activity that may be gone.
		return activity == null || activity.isFinishing() || activity.isDestroyed();
	}

	public static Animation getBlinkAnimation() {
		// Fades between 20% and full opacity over 600 ms, reversing each time, until the animation
		// is cleared.
		Animation animation = new AlphaAnimation(0.2f, 1.0f);
		animation.setDuration(600);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		return animation;
	}

	public static Animation getClickAnimation() {
		// A single 200 ms fade-in from 40% for tap feedback.
		Animation animation = new AlphaAnimation(0.4f, 1.0f);
		animation.setDuration(200);
		return animation;
	}

	/**
	 * All but the last four characters become 'X', e.g. "9876543210" gives "XXXXXX3210".
	 */
	public static String maskStringByXXXX(String text) {
		// Text of four or fewer characters is returned unmasked, e.g. "1234" stays "1234"; null
		// stays null.
		if (text == null || text.length() <= 4)
			return text;
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < text.length() - 4; i++) {
			masked.append('X');
		}
		return masked.append(text.substring(text.length() - 4)).toString();
	}

	/**
	 * The code an officer gives for registering a tracked person: today's date as ddMMyy.
	 */
	public static String getAuthCode() {
		// Locale.ENGLISH keeps ASCII digits on every device; the day is the device's, in its
		// default time zone.
		return new SimpleDateFormat("ddMMyy", Locale.ENGLISH).format(new Date());
	}

	//---------------------- Notifications ----------------------

	public static Notification getServiceNotification(Context context, String text, PendingIntent pendingIntent, String channelId) {
		// Low importance keeps the ongoing service notification silent.
		createNotificationChannel(context, channelId, "Background services", NotificationManager.IMPORTANCE_LOW, null);
		// Ongoing, so the user cannot swipe it away while the service shows it.
		return new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.ic_menu_attendance)
				.setContentTitle(getApplicationName(context))
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.build();
	}

	/**
	 * A notification that opens the app; it plays sound when given and stays until removed unless
	 * autoCancel.
	 */
	public static void createNotification(Context context, String message, int id, boolean autoCancel, Uri sound) {
		// One fixed channel for all alerts; on Android 8 and later the sound given when the
		// channel is first created stays, as an app cannot change a channel's sound afterwards.
		String channelId = "ncid_alert";
		createNotificationChannel(context, channelId, "Alerts", NotificationManager.IMPORTANCE_HIGH, sound);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.ic_error_notif)
				.setContentTitle(getApplicationName(context))
				.setContentText(message)
				.setContentIntent(getAppPendingIntent(context, id, 0))
				.setAutoCancel(autoCancel)
				.setOngoing(!autoCancel)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		if (sound != null)
			builder.setSound(sound);
		// Posting with an id already in use replaces the earlier notification with that id.
		notify(context, id, builder.build());
	}

	/**
	 * Like createNotification; a tap opens the app on the announcement (extra "announcementId").
	 */
	public static void createNotificationForAnnouncement(Context context, String message, int id, boolean autoCancel, Uri sound, int announcementId) {
		String channelId = "ncid_anncmt";
		createNotificationChannel(context, channelId, "Notifications", NotificationManager.IMPORTANCE_HIGH, sound);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.ic_menu_announcement)
				.setContentTitle(getApplicationName(context))
				.setContentText(message)
				.setContentIntent(getAppPendingIntent(context, id, announcementId))
				.setAutoCancel(autoCancel)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		if (sound != null)
			builder.setSound(sound);
		else
			builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		notify(context, id, builder.build());
	}

	public static void generateNotification(Context context, PendingIntent pendingIntent, String message, boolean autoCancel, int id,
			String title, boolean playSound, String channelId, NotificationCompat.Action[] actions) {
		// Creating a channel that already exists updates only its name, so this channel id is
		// named "Reminders" even if it was first made elsewhere.
		createNotificationChannel(context, channelId, "Reminders", NotificationManager.IMPORTANCE_HIGH, null);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.ic_menu_attendance)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(autoCancel)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		if (playSound)
			builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		// Null actions add none.
		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				builder.addAction(action);
			}
		}
		notify(context, id, builder.build());
	}

	public static NotificationCompat.Action getNotificationAction(int icon, String title, PendingIntent pendingIntent) {
		return new NotificationCompat.Action(icon, title, pendingIntent);
	}

	/**
	 * Shows the message under the app name; the notification id is the channel id's number.
	 */
	public static void showNotification(Context context, String message, PendingIntent pendingIntent, String channelId, boolean autoCancel, int icon) {
		createNotificationChannel(context, channelId, "Alerts", NotificationManager.IMPORTANCE_HIGH, null);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(icon)
				.setContentTitle(getApplicationName(context))
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentIntent(pendingIntent)
				.setAutoCancel(autoCancel)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		// The channel id must be numeric text, e.g. "12" gives id 12; any non-numeric id gives 0,
		// so all such notifications replace one another.
		notify(context, AppUtil.parseInt(channelId), builder.build());
	}

	public static void removeNotification(Context context, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	private static void notify(Context context, int id, Notification notification) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}

	/**
	 * Opens the app at UserActivity, which passes a positive announcementId on to the dashboard.
	 */
	private static PendingIntent getAppPendingIntent(Context context, int requestCode, int announcementId) {
		Intent intent = new Intent(context, UserActivity.class);
		// The 0 from createNotification adds no extra, and UserActivity then reads its default of
		// 0.
		if (announcementId > 0)
			intent.putExtra("announcementId", announcementId);
		// NEW_TASK with CLEAR_TASK starts a fresh task, so a tap always passes through
		// UserActivity's login check.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Each id is its own request code, so notifications keep separate intents; UPDATE_CURRENT
		// refreshes the extras when an id is reused, and IMMUTABLE meets Android 12's rule that
		// every PendingIntent states its mutability.
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void createNotificationChannel(Context context, String channelId, String name, int importance, Uri sound) {
		// Channels exist only from Android 8; before that NotificationCompat ignores the channel
		// id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			if (sound != null) {
				channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel again is allowed and keeps the importance and sound the channel
			// already has.
			nm.createNotificationChannel(channel);
		}
	}
}
