/*
 * Lets a staff member request leave for one date. fromTime holds the chosen date in epoch
 * milliseconds. initLayout sets it to now, and the date popup lets the user move it to any day
 * from today on. Submit reads the half-day or full-day choice as a percentage, along with the
 * trimmed comment, and runs AddStaffLeaveTask in the background. On success the task resets the
 * form through loadDefaultData and shows a confirmation; otherwise it shows the service's error
 * message or a generic one.
 */
package com.elvania.geoattendance.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.service.mediator.PersonService;
import com.elvania.geoattendance.task.PMLCommonTask;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddStaffLeaveActivity extends PMLCommonActivity {

    private static final String FROM_DATE = "F";
    EditText etLeaveComment;
    RadioGroup rgLeaveOptions;
    /**
     * Epoch milliseconds of the selected leave date, which is what is submitted; 0 means unset,
     * and getDateTimeFromUser then substitutes the current time.
     */
    private long fromTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff_leave);
        setToolbar(true, "Add Leave");
        initLayout();
    }

    private void initLayout() {
        // The form starts on today, so submitting without opening the picker sends today's date
        // with the current time of day.
        fromTime = new Date().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String fDate = sdf.format(new Date(fromTime));
        TextView tvFromDate = findViewById(R.id.fromDate);
        tvFromDate.setText(fDate);
        rgLeaveOptions = findViewById(R.id.rgLeaveOptions);
        etLeaveComment = findViewById(R.id.etLeaveComment);
    }


    public void onClickFromDate(View v) {
        v.startAnimation(AndroidAppUtil.getClickAnimation());
        AndroidAppUtil.hideKeyboard(this);
        getDateTimeFromUser(FROM_DATE);
    }

    /**
     * Shows a full-screen popup with a DatePicker opened on fromTime. Set writes the picked date
     * back into fromTime and the label; Cancel leaves both unchanged.
     */
    public void getDateTimeFromUser(final String selectorType) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.date_time_selector_layout, (ViewGroup) findViewById(R.id.outerLayout));

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        final PopupWindow dateSelectionPopup = new PopupWindow(popupView, width, height, focusable);
        // The popup is given a background drawable so that, together with focusable, touches
        // outside it can dismiss it.
        dateSelectionPopup.setBackgroundDrawable(new BitmapDrawable(getResources()));
        // show the popup window
        dateSelectionPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        Calendar c = Calendar.getInstance();

        if (fromTime == 0) {
            fromTime = Calendar.getInstance().getTimeInMillis();
        }
        c.setTimeInMillis(fromTime);
        TextView tvFromDate = findViewById(R.id.fromDate);
        tvFromDate.setText(tvFromDate.getText());

        final DatePicker datePicker = popupView.findViewById(R.id.datePicker);
        long now = new Date().getTime();
        // Days before today cannot be picked, and because fromTime defaults to now, the initial
        // date always lies inside the allowed range.
        datePicker.setMinDate(now);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, the same as DatePicker, so it is passed through unchanged;
        // March is 2 in both.
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        datePicker.updateDate(year, month, day);

        // Set button on popup
        View setButton = popupView.findViewById(R.id.setButton);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.clearFocus();
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                Calendar calendar = Calendar.getInstance();
                // set only changes the date fields, so the time of day from getInstance is kept;
                // picking 5 May at 14:30 stores 5 May 14:30 in fromTime.
                calendar.set(year, month, day);
                String date = getDateTimeString(calendar, "dd/MM/yyyy");

                TextView tvFromDate = findViewById(R.id.fromDate);
                tvFromDate.setText(date);
                fromTime = calendar.getTimeInMillis();
                dateSelectionPopup.dismiss();
            }
        });

        Button btnCancel = popupView.findViewById(R.id.cancelButton);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateSelectionPopup.dismiss();
            }
        });
        dateSelectionPopup.update();
    }

    /**
     * Used to construct string timestamp in specified format
     */
    public String getDateTimeString(Calendar calendar, String format) {
        // A blank format or the literal text "null" falls back to "dd/MM/yyyy HH:mm".
        if (AppUtil.isBlank(format) || "null".equalsIgnoreCase(format)) {
            format = "dd/MM/yyyy HH:mm";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(calendar.getTime());
    }

    public void onClickOfSubmitButton(View v) {

        int btnLeaveOptionId = rgLeaveOptions.getCheckedRadioButtonId();
        // Only the half-day button gives 50; the full-day button, and -1 when nothing is checked,
        // both give 100.
        int perLeave = (btnLeaveOptionId == R.id.rbHalfDayLeave) ? 50 : 100;

        String leaveComments = etLeaveComment.getText().toString().trim();
        (new AddStaffLeaveTask(this, fromTime, perLeave, leaveComments)).executeParallelly();
    }

    /**
     * Inner class used to send the staff leave to the server
     */
    class AddStaffLeaveTask extends PMLCommonTask {

        /**
         * Copied from the activity when the task is created, so later edits to the form do not
         * change this submission.
         */
        long leaveDate;
        int perLeave;
        String leaveComments;
        /**
         * Stays false when addStaffLeave throws, which routes onPostExecute to the error branch.
         */
        boolean result;
        /**
         * Set only for ApplicationException; other failures or a false result leave it null, so
         * the generic message is shown.
         */
        String errorMsg;

        public AddStaffLeaveTask(AppCompatActivity activity, long leaveDate, int perLeave, String leaveComments) {
            super(activity, true);
            this.leaveDate = leaveDate;
            this.perLeave = perLeave;
            this.leaveComments = leaveComments;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                PersonService pService = new PersonService(appContext);
                result = pService.addStaffLeave(leaveDate, perLeave, leaveComments);
            } catch (ApplicationException e) {
                errorMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // On success the form is cleared before the alert opens, so the next request starts
            // from today again.
            if (result == true) {
                loadDefaultData();
                (new AndroidDialogUtil(actContext)).customAlert("Leave added successfully.", "IN");
            } else {
                if (AppUtil.isNotBlank(errorMsg)) {
                    (new AndroidDialogUtil(actContext)).customAlert(errorMsg, "ER");
                } else {
                    (new AndroidDialogUtil(actContext)).customAlert("Something went wrong.Please try again", "ER");
                }
            }
        }
    }

    /**
     * Restores the defaults used when the screen opens: today, full day and an empty comment.
     */
    private void loadDefaultData() {
        fromTime = new Date().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String fDate = sdf.format(new Date(fromTime));
        TextView tvFromDate = findViewById(R.id.fromDate);
        tvFromDate.setText(fDate);
        RadioButton rbFullDayLeave = findViewById(R.id.rbFullDayLeave);
        rbFullDayLeave.setChecked(true);
        etLeaveComment.setText("");
    }
}
