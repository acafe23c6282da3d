/*
 * Shows the signed-in person's leaves for a chosen date range in a scrolling list. The from and to
 * bounds start as today 00:01 and today 23:59, and the two date pickers can change them through
 * onDatePicked. The show button starts DownloadLeavesTask, which fetches and sorts the leaves off
 * the UI thread. Its onPostExecute then shows the list through MyLeavesAdapter, an empty-range
 * message, or an error with a retry button. The show button stays disabled from the click until
 * the task's onPostExecute, so repeated taps don't start overlapping downloads.
 */
package com.elvania.geoattendance.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.pojo.AttendanceData;
import com.elvania.geoattendance.service.mediator.PersonService;
import com.elvania.geoattendance.task.PMLCommonTask;
import com.elvania.geoattendance.utility.AndroidDialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MyLeavesActivity extends PMLCommonActivity implements DatePickerPopup.DatePickerListener {

    public static final String CLASS_ID="AttendanceReportActivity";
    RecyclerView rvLeaves;
    ProgressBar pbMyLeaves;
    Button btnRetry;
    View layoutException;
    TextView tvException;
    TextView tvFromDate;
    TextView tvToDate;
    /**
     * Epoch milliseconds for the range bounds; the pickers, the range check and the download task
     * all read these two fields.
     */
    long fromDate;
    long toDate;
    View layoutLeaveHeader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_leaves);
        setToolbar(true,  getResources().getString(R.string.lblMyLeaves) );

        rvLeaves=findViewById(R.id.rvLeaves);
        pbMyLeaves=findViewById(R.id.pbMyLeaves);
        layoutException=findViewById(R.id.layoutException);
        tvException=findViewById(R.id.tvException);
        btnRetry=findViewById(R.id.btnRetry);
        tvFromDate=findViewById(R.id.fromDate);
        tvToDate=findViewById(R.id.toDate);
        layoutLeaveHeader=findViewById(R.id.layoutLeaveHeader);


        loadDefaultDates();

        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvLeaves.setLayoutManager(linearLayoutManager);
        rvLeaves.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    public void onFromDateClick(View view) {
        // The current bound is passed so the picker opens on it, and the "F" tag comes back
        // through onDatePicked to pick which bound to update.
        DatePickerPopup datePopup = new DatePickerPopup(this, this, "F", fromDate);
        datePopup.showPopup();
    }

    public void onToDateClick(View view) {
        DatePickerPopup datePopup = new DatePickerPopup(this, this, "T", toDate);
        datePopup.showPopup();
    }

    public void onShowReportButtonClick(View view) {
        // Equal bounds pass; only a to-date strictly before the from-date is rejected, using the
        // context field inherited from PMLCommonActivity.
        if(toDate < fromDate){
            new AndroidDialogUtil(context).customAlert("Please select valid date range", "IN");
        }else{
            Button button = (Button)findViewById(R.id.showOnReportButton);
            // Re-enabled in DownloadLeavesTask.onPostExecute, so a second tap can't start a
            // parallel download while one is running.
            button.setEnabled(false);
            new DownloadLeavesTask(this).executeParallelly();
        }
    }

    /**
     * Both bounds come from the current time, so the default range is today 00:01 to today 23:59.
     * Running getDateTime again on an already adjusted value changes nothing, so the shown text
     * matches the stored millis.
     */
    public void loadDefaultDates(){
        Date currentDateTime = new Date();
        Calendar calendarTime = getDateTime("F", currentDateTime.getTime());
        fromDate = calendarTime.getTimeInMillis();
        tvFromDate.setText(getDateTimeString(getDateTime("F", calendarTime.getTimeInMillis()).getTime(),"dd/MM/yyyy HH:mm"));


        calendarTime = getDateTime("T", new Date().getTime());
        toDate = calendarTime.getTimeInMillis();
        tvToDate.setText(getDateTimeString(getDateTime("T", calendarTime.getTimeInMillis()).getTime() ,"dd/MM/yyyy HH:mm"));
    }

    public String getDateTimeString(Date datetime, String format){
        String dateFormat = null;
        // The literal text "null" is treated like a blank format and falls back to the default
        // pattern.
        if(format.equalsIgnoreCase("null") || AppUtil.isBlank(format)){
            dateFormat = "dd/MM/yyyy HH:mm";
        }else{
            dateFormat = format;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(datetime);
    }

    /**
     * Moves a timestamp to the start or end of its own day in the device time zone: "F" gives
     * 00:01 and any other type gives 23:59. Seconds and milliseconds carry over from the input, so
     * 5 Mar 14:30:45 with "F" becomes 5 Mar 00:01:45.
     */
    public Calendar getDateTime(String type, long dateTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTime);
        calendar.set(Calendar.HOUR_OF_DAY, type.equalsIgnoreCase("F") ? 0 : 23);
        calendar.set(Calendar.MINUTE, type.equalsIgnoreCase("F") ? 1 : 59);
        return calendar;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onDatePicked(String dateType, long pickedDateTime) {
        if("F".equalsIgnoreCase(dateType)){
            fromDate = pickedDateTime;
            tvFromDate.setText(getDateTimeString(new Date(fromDate), "dd/MM/yyyy HH:mm"));
        }else{
            toDate = pickedDateTime;
            tvToDate.setText(getDateTimeString(new Date(toDate), "dd/MM/yyyy HH:mm"));
        }
    }

    /**
     * Fetches the leaves for the current fromDate/toDate. Its status field is 1 on success and 2
     * when the fetch throws, and onPostExecute uses it to choose which views to show.
     */
    private class DownloadLeavesTask extends PMLCommonTask {

        String errorMsg;
        ArrayList<AttendanceData> list = null;
        public DownloadLeavesTask(AppCompatActivity actContext) {
            super(actContext, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the progress bar stays visible while loading; earlier results, header and
            // errors are hidden.
            pbMyLeaves.setVisibility(View.VISIBLE);
            layoutException.setVisibility(View.GONE);
            layoutLeaveHeader.setVisibility(View.GONE);
            rvLeaves.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                list = new PersonService(appContext).downloadStaffLeaves(fromDate, toDate);
                if (list != null) {
                    // newest leaves first
                    Collections.sort(list, new Comparator<AttendanceData>() {
                        @Override
                        public int compare(AttendanceData o1, AttendanceData o2) {
                            // Sorts newest first: with o1 at 100 and o2 at 200, comparing 200 to
                            // 100 is positive, so o1 goes after o2.
                            return Long.valueOf(o2.getCreatedTime().getTime()).compareTo(o1.getCreatedTime().getTime());
                        }
                    });

                }
                // A null list still counts as success and ends up in the "no leaves" branch.
                status = 1;
            }catch (Exception e) {
                status = 2;
                // Kept so onPostExecute can show it; when the exception has no message, the
                // generic text is shown instead.
                errorMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Leaves the views alone when the screen is gone or closing, since the result arrives
            // asynchronously.
            if (actContext == null || actContext.isFinishing()) {
                return;
            }
            pbMyLeaves.setVisibility(View.GONE);
            findViewById(R.id.showOnReportButton).setEnabled(true);
            if (status == 1) {

                if (list != null && list.size() > 0) {
                    rvLeaves.setVisibility(View.VISIBLE);
                    layoutLeaveHeader.setVisibility(View.VISIBLE);
                    MyLeavesAdapter myLeavesAdapter = new MyLeavesAdapter(list);
                    rvLeaves.setAdapter(myLeavesAdapter);
                } else {
                    rvLeaves.setVisibility(View.GONE);
                    layoutException.setVisibility(View.VISIBLE);
                    // An empty result is not an error, so there is no retry here and the icon is
                    // cleared.
                    btnRetry.setVisibility(View.GONE);
                    tvException.setText(R.string.msgNoLeaves);
                    tvException.setTextColor(Color.BLACK);
                    tvException.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                rvLeaves.setVisibility(View.GONE);
                layoutException.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.VISIBLE);

                tvException.setText(AppUtil.isNotBlank(errorMsg) ? errorMsg : "Something went wrong. Please try again");
                tvException.setTextColor(Color.RED);
                tvException.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_connection_error, 0, 0);

                // Each failure sets a new listener. Retry reuses the current fromDate/toDate, so a
                // range picked after the failure is what gets fetched.
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DownloadLeavesTask(actContext).executeParallelly();
                    }
                });
            }
        }
    }



    /**
     * Binds each leave to a row showing its created date, whether it is full or half day, and an
     * optional comment.
     */
    class MyLeavesAdapter extends RecyclerView.Adapter<MyLeavesAdapter.MyLeaveViewHolder> {
        ArrayList<AttendanceData> listLeaves;

        SimpleDateFormat dateFormat;
        public MyLeavesAdapter(ArrayList<AttendanceData> listLeaves) {
            this.listLeaves = listLeaves;
            // Day-only pattern, since each row shows a leave date without time.
            dateFormat=new SimpleDateFormat("dd/MM/yyyy");
        }

        @NonNull
        @Override
        public MyLeaveViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_myleaves, parent, false);
            return new MyLeaveViewHolder(view);
        }

        @Override
        public void onBindViewHolder( @NonNull MyLeaveViewHolder holder, int position) {
            // Reads the holder's current adapter position rather than the passed position.
            int index=holder.getAdapterPosition();
            AttendanceData attendanceData=listLeaves.get(index);
            holder.tvLeaveDate.setText(dateFormat.format(attendanceData.getCreatedTime()));
            // Only exactly 100 is labelled full day; any other percentage shows as half day.
            if(attendanceData.getPercenatgeLeave()==100){
                holder.tvLeaveOption.setText("Full Day");
            }else{
                holder.tvLeaveOption.setText("Half Day");
            }

            if(AppUtil.isNotBlank(attendanceData.getComment())){
                holder.tvLeaveCmts.setText("Comments: "+ attendanceData.getComment());
                holder.tvLeaveCmts.setVisibility(View.VISIBLE);
            }else{
                // Set to GONE explicitly because recycled holders may still show a comment from an
                // earlier row.
                holder.tvLeaveCmts.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of throwing.
            return (listLeaves != null) ? listLeaves.size() : 0;
        }

        class MyLeaveViewHolder extends RecyclerView.ViewHolder {
            TextView tvLeaveDate;
            TextView tvLeaveOption;
            TextView tvLeaveCmts;

            public MyLeaveViewHolder(@NonNull View itemView) {
                super(itemView);
                tvLeaveDate=itemView.findViewById(R.id.tvLeaveDate);
                tvLeaveOption=itemView.findViewById(R.id.tvLeaveOption);
                tvLeaveCmts=itemView.findViewById(R.id.tvLeaveCmts);
            }
        }
    }
}
