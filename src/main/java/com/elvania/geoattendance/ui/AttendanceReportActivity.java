/*
 * Lets the user pick a from and to date, then downloads and lists the attendance records in that
 * range. The two chosen instants live in fromTime and toTime. loadDefaultDates sets them to
 * today's 00:01 and 23:59, and the date popup built in getDateTimeFromUser can change them, with
 * getDateTime pinning the clock part of either bound. onShowReportButtonClick checks the range,
 * disables the button and starts AttendanceSyncTask. That task fetches and condenses the records
 * off the main thread, then in onPostExecute re-enables the button and hands the list to
 * loadAttendanceList and AttendanceListAdapter.
 */
package com.elvania.geoattendance.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.AttendanceData;
import com.elvania.geoattendance.service.mediator.PersonService;
import com.elvania.geoattendance.task.PMLCommonTask;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AttendanceReportActivity extends PMLCommonActivity {

	public static final String CLASS_ID = "AttendanceReportActivity";
	/**
	 * Supplies the display format for dates picked in the popup.
	 */
	private AppGenericData subscriberData=null;
	/**
	 * Caller tags passed to getDateTime and getDateTimeFromUser. They are compared ignoring case
	 * and pick the start or end time of day.
	 */
	private static final String FROM_DATE ="F";
	private static final String TO_DATE ="T";
	/**
	 * Range bounds in epoch milliseconds. The background task reads them when the report is
	 * requested, and onCreate sets them through loadDefaultDates so they are filled before the
	 * first tap.
	 */
	private long fromTime =0;
	private long toTime=0;
	/**
	 * Inflated anew and replaced each time the popup opens.
	 */
	private View dateSelectionPopupLayout = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_report);
		setToolbar(true,"ATTENDANCE");

		subscriberData = PMLAppCache.getCarrierConfig(this);

		loadDefaultDates();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Puts both bounds on today, from 00:01 to 23:59. The labels use the fixed day/month/year
	 * 24-hour pattern here, not the subscriber format used for picked dates.
	 */
	public void loadDefaultDates(){
		((TextView)findViewById(R.id.fromDate)).setText(getDateTimeString(getDateTime(AttendanceReportActivity.FROM_DATE, Calendar.getInstance()),"dd/MM/yyyy HH:mm"));
		// Each call builds a fresh Calendar, so the label and the stored millis come from separate
		// readings of the clock. Only hour and minute are pinned; the seconds come from the
		// current time.
		fromTime = getDateTime(AttendanceReportActivity.FROM_DATE, Calendar.getInstance()).getTimeInMillis();

		((TextView)findViewById(R.id.toDate)).setText(getDateTimeString(getDateTime(AttendanceReportActivity.TO_DATE, Calendar.getInstance()),"dd/MM/yyyy HH:mm"));
		toTime = getDateTime(AttendanceReportActivity.TO_DATE, Calendar.getInstance()).getTimeInMillis();
	}


	public void onFromDateClick(View v) {
		getDateTimeFromUser(AttendanceReportActivity.FROM_DATE);
	}

	public void onToDateClick(View v) {
		getDateTimeFromUser(AttendanceReportActivity.TO_DATE);
	}


	public void onShowReportButtonClick(View view) {

		// The span is checked first, against AndroidAppUtil.getTime(10, 86400000), where 86400000
		// is one day in milliseconds.
		if(toTime - fromTime > AndroidAppUtil.getTime(10, 86400000)) {
			AndroidDialogUtil dialogUtil = new AndroidDialogUtil(AttendanceReportActivity.this.context);
			dialogUtil.customAlert("Please select date range within 10 days.", "IN");
			return;
		}

		// A reversed range has a negative span, so it passes the span check and is caught here.
		if(toTime < fromTime) {
			AndroidDialogUtil dialogUtil = new AndroidDialogUtil(AttendanceReportActivity.this.context);
			dialogUtil.customAlert("Please select valid date range", "IN");
			return;
		}

		((Button)findViewById(R.id.showOnReportButton)).setEnabled(false);

		// The button stays disabled until the task's onPostExecute re-enables it, so taps while
		// the download runs start no second task.
		AttendanceSyncTask attendanceDownloadTask = new AttendanceSyncTask(this);
		attendanceDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Opens a full-screen modal popup with a date picker seeded from the bound named by caller.
	 * Set writes the picked day back with the caller's fixed time; Cancel leaves both bounds
	 * unchanged.
	 */
	public void getDateTimeFromUser(final String caller) {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		dateSelectionPopupLayout = layoutInflater.inflate(R.layout.date_time_selector_layout,(ViewGroup)findViewById(R.id.outerLayout));

		final PopupWindow dateSelectionPopup = new PopupWindow(dateSelectionPopupLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		dateSelectionPopup.setBackgroundDrawable(new BitmapDrawable(getResources()));
		dateSelectionPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

		Calendar cal = Calendar.getInstance();
		if(caller.equalsIgnoreCase(AttendanceReportActivity.FROM_DATE)){
			// The picker starts on the bound being edited, not on today.
			cal.setTimeInMillis(fromTime);
			((TextView)findViewById(R.id.fromDate)).setText(((TextView)findViewById(R.id.fromDate)).getText());
		}else{
			cal.setTimeInMillis(toTime);
			((TextView)findViewById(R.id.toDate)).setText(((TextView)findViewById(R.id.toDate)).getText());
		}

		final DatePicker datePicker = (DatePicker)dateSelectionPopupLayout.findViewById(R.id.datePicker);
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		// Calendar and DatePicker both count months from zero, so the month passes through
		// unchanged.
		datePicker.updateDate(year, month, day);

		View button = dateSelectionPopupLayout.findViewById(R.id.setButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// clearFocus commits any value still being typed into the picker's fields before
				// they are read.
				datePicker.clearFocus();
				int day = datePicker.getDayOfMonth();
				int month = datePicker.getMonth();
				int year = datePicker.getYear();

				Calendar cal = Calendar.getInstance();
				cal.set(year, month, day);

				// getDateTime only supplies hour and minute. Picking a day for TO_DATE gives that
				// day at 23:59, and for FROM_DATE that day at 00:01.
				Calendar timeCal = getDateTime(caller, cal);
				// A fresh Calendar is built from the picked parts, so its seconds and milliseconds
				// come from the current clock.
				cal = Calendar.getInstance();
				cal.set(year, month, day, timeCal.get(Calendar.HOUR_OF_DAY), timeCal.get(Calendar.MINUTE));

				// When the subscriber format is blank or the text null, getDateTimeString falls
				// back to its default pattern.
				String datetime = getDateTimeString(cal, subscriberData.getDateTimeFormat());
				if(caller.equalsIgnoreCase(AttendanceReportActivity.FROM_DATE)){
					((TextView)findViewById(R.id.fromDate)).setText(datetime);
					fromTime = cal.getTimeInMillis();

					// With the to-date row hidden, the to bound follows the new from day and ends
					// at 23:59 of that same day, so one pick covers a whole day. The to label is
					// not updated.
					if(findViewById(R.id.toDateTextView).getVisibility() == View.GONE) {
						toTime = getDateTime(AttendanceReportActivity.TO_DATE, cal).getTimeInMillis();
					}
				}else{
					((TextView)findViewById(R.id.toDate)).setText(datetime);
					toTime = cal.getTimeInMillis();
				}

				dateSelectionPopup.dismiss();
			}
		});

		Button buttonCanel= (Button)dateSelectionPopupLayout.findViewById(R.id.cancelButton);
		buttonCanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateSelectionPopup.dismiss();
			}
		});

		dateSelectionPopup.update();
	}

	/**
	 * A blank pattern, or the literal text null in any letter case, falls back to day/month/year
	 * with 24-hour time.
	 */
	public String getDateTimeString(Calendar cal, String format){

		if(format.equalsIgnoreCase("null") || AppUtil.isBlank(format)){
			format = "dd/MM/yyyy HH:mm";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(cal.getTime());
	}

	// From-dates start at 00:01, to-dates end at 23:59 of the given day
    public Calendar getDateTime(String caller, Calendar cal) {

		// Works on a copy, so the caller's Calendar is not changed. Seconds and milliseconds carry
		// over from the input.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(cal.getTime());

		int hour = caller.equalsIgnoreCase(AttendanceReportActivity.FROM_DATE)? 0 : 23;
		int minute = caller.equalsIgnoreCase(AttendanceReportActivity.FROM_DATE)? 1 : 59;
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return calendar;
	}

	/**
	 * Builds a new adapter for each report, replacing any earlier list.
	 */
	public void loadAttendanceList(ArrayList<AttendanceData> attendanceList){


		AttendanceListAdapter attendanceListAdapter = new AttendanceListAdapter(attendanceList, AttendanceReportActivity.this);
		ListView listView = (ListView)findViewById(R.id.listViewAttendance);
		listView.setAdapter(attendanceListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setScrollbarFadingEnabled(true);
	}


	/////////////////////////////////////
	//// Async Task to download data
	////////////////////////////////////
	private class AttendanceSyncTask extends PMLCommonTask {

		/**
		 * Filled in the background and read in onPostExecute.
		 */
		ArrayList<AttendanceData> list = null;

		public AttendanceSyncTask(AppCompatActivity activityContext) {
			super(activityContext,true);
		}

		@Override
		protected Void doInBackground(Void... params){
			// Fetches the raw records for the range and passes them through
			// optimizeAttendanceRecords. Status 1 marks success, and 2 marks an exception from
			// either step.
			try {
				list = new PersonService(appContext).getAttendanceReportData(fromTime, toTime);
				list  = new PersonService(appContext).optimizeAttendanceRecords(list);
				status = 1;
			} catch (Exception e) {
				status = 2;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The activity may have finished while the download ran; in that case its views are
			// left alone.
			if(actContext==null || actContext.isFinishing()) return;

			// The button is re-enabled before the result checks, so it works again after an error
			// or an empty result too.
			try {
				((Button) findViewById(R.id.showOnReportButton)).setEnabled(true);
			} catch (Throwable e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			if(status == 2) {
				AndroidToastUtil.showToast(AttendanceReportActivity.this.context, "Error Occured");
				return;
			}
			// An empty result leaves the earlier list and view visibility as they were.
			if(list==null || list.size()==0){
				AndroidToastUtil.showToast(AttendanceReportActivity.this.context, "No attendance report found.");
				return;
			}

			loadAttendanceList(list);
			// glist is hidden and tvResult shown only once a non-empty list is loaded.
			findViewById(R.id.glist).setVisibility(View.GONE);
			findViewById(R.id.tvResult).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds each record to a row showing IN or OUT, the point name and the creation time.
	 */
	class AttendanceListAdapter extends BaseAdapter {

		private LayoutInflater inflater=null;
		private ArrayList<AttendanceData> dataList=null;
		Context context = null;
		SimpleDateFormat dateTime = null;

		public AttendanceListAdapter (ArrayList<AttendanceData> dataList, Context context){
			this.context = context;
			this.dataList = dataList;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Shows day, short month name, 12-hour time and an AM/PM marker.
			dateTime = new SimpleDateFormat("dd MMM hh:mm aaa");
		}

		public void setData(ArrayList<AttendanceData> points) {
			this.dataList = points;
		}

		@Override
		public int getCount() {
			return dataList!=null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			// Uses the record's point id, so records at the same point share an id.
			return dataList!=null ? dataList.get(pos).getPointId(): 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {

				// Only type ATTNDIN shows IN; every other type, null included, shows OUT.
				AttendanceData attendanceData = dataList.get(position);
				// Reuses the row the list hands back and inflates only when there is none.
				if(convertView == null) convertView = inflater.inflate(R.layout.row_attendance, parent, false);

				((TextView) convertView.findViewById(R.id.txtViewType)).setText("ATTNDIN".equals(attendanceData.getType()) ? "IN" : "OUT");
				((TextView) convertView.findViewById(R.id.txtViewPoint)).setText(attendanceData.getPointName());
				((TextView) convertView.findViewById(R.id.txtViewTime)).setText(dateTime.format(attendanceData.getCreatedTime()));

			}catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
