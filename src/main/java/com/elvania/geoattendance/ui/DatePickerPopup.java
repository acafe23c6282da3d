/*
 * Shows a full-screen popup for picking a calendar date and reports the chosen day to a listener
 * as epoch milliseconds, with a fixed time of day chosen by the type string. The constructor
 * stores the caller's inputs and registers the object as an observer of the activity's lifecycle.
 * showPopup must then be called: it creates the popup, seeds the picker from the stored time and
 * wires the Set and Cancel buttons. Both buttons dismiss the popup and unregister the observer. If
 * the activity is destroyed while the popup is still open, onActivityDestroy closes it.
 */
package com.elvania.geoattendance.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerPopup implements LifecycleObserver {

    PopupWindow dateSelectionPopup;
    DatePicker datePicker;
    long lastSelectedTime;
    String dateType;
    DatePickerListener callback;
    AppCompatActivity appCompatActivity;

    public DatePickerPopup(AppCompatActivity appCompatActivity, DatePickerListener callback, String dateType, long lastSelectedTime) {
        this.dateType = dateType;
        this.appCompatActivity = appCompatActivity;
        this.lastSelectedTime = lastSelectedTime;
        this.callback = callback;
        // Registering here means the destroy handler is active even before showPopup runs, which
        // is why it checks the popup for null; only the two buttons remove the observer.
        appCompatActivity.getLifecycle().addObserver(this);
    }

    public void showPopup() {
        // ask for date
        LayoutInflater inflater = (LayoutInflater) appCompatActivity.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.date_time_selector_layout, null);
        dateSelectionPopup = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        dateSelectionPopup.setBackgroundDrawable(new BitmapDrawable(appCompatActivity.getResources()));
        // Anchored to the activity's window: the inflated view has no window token of its own.
        dateSelectionPopup.showAtLocation(appCompatActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Calendar.MONTH is zero-based, the same convention DatePicker.updateDate expects, so the
        // fields pass straight through; for example, a time in March gives month 2.
        Calendar lastScheduleDate = Calendar.getInstance();
        lastScheduleDate.setTimeInMillis(lastSelectedTime);
        datePicker = customView.findViewById(R.id.datePicker);
        int day = lastScheduleDate.get(Calendar.DAY_OF_MONTH);
        int month = lastScheduleDate.get(Calendar.MONTH);
        int year = lastScheduleDate.get(Calendar.YEAR);
        datePicker.updateDate(year, month, day);
        customView.findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus commits any value still being typed into the picker's text
                // fields, so the getters below read the final value.
                datePicker.clearFocus();
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                Calendar selectedDate = Calendar.getInstance();
                // The instance still carries the current clock's hour and minute; getDateTime
                // replaces them.
                selectedDate.set(year, month, day);
                selectedDate = getDateTime(selectedDate);
                Calendar calendar = Calendar.getInstance();
                // Seconds and milliseconds come from the current clock because this is a fresh
                // instance. For a type of "F" and 5 March the result is 5 March 00:01; for any
                // other type it is 5 March 23:59.
                calendar.set(year, month, day, selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE));
                // The type is passed back unchanged, so one listener can tell apart several popups
                // that share it.
                callback.onDatePicked(dateType, calendar.getTimeInMillis());
                dateSelectionPopup.dismiss();
                appCompatActivity.getLifecycle().removeObserver(DatePickerPopup.this);
            }
        });
        Button cancelButton = customView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateSelectionPopup.dismiss();
                appCompatActivity.getLifecycle().removeObserver(DatePickerPopup.this);
            }
        });
        dateSelectionPopup.update();
    }

    /**
     * Returns a copy of the date set to 00:01 when the type equals "F" in any case, and to 23:59
     * for any other value, including null.
     */
    private Calendar getDateTime(Calendar date) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTime(date.getTime());
        selectedDate.set(Calendar.HOUR_OF_DAY, "F".equalsIgnoreCase(dateType) ? 0 : 23);
        selectedDate.set(Calendar.MINUTE, "F".equalsIgnoreCase(dateType) ? 1 : 59);
        return selectedDate;
    }

    /**
     * A literal "null" or a blank pattern is treated as missing and replaced with day/month/year
     * plus 24-hour time; the formatter uses the default locale and time zone.
     */
    private String getDateTimeString(Calendar dateTime, String dateFormat) {
        if (dateFormat.equalsIgnoreCase("null") || AppUtil.isBlank(dateFormat)) {
            dateFormat = "dd/MM/yyyy HH:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(dateTime.getTime());
    }

    /**
     * Dismissing the popup on destroy keeps it from outliving the activity window it was shown on;
     * the null check covers the case where showPopup was never called.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onActivityDestroy() {
        if (dateSelectionPopup != null) {
            dateSelectionPopup.dismiss();
        }
    }

    interface DatePickerListener {
        void onDatePicked(String dateType, long dateTimeInMillis);
    }
}
