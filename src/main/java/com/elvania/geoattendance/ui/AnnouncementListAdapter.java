/*
 * Binds announcements to list rows, reusing recycled row views. Date formats and the "today"
 * reference are fixed when the adapter is built. Task rows ("T") show the customer and, on their
 * due day, a START VISIT action. Link rows ("L") get a symbol prefix, and file rows ("F") show a
 * PDF or image icon that opens the body as a URI. A day header is shown whenever a row's creation
 * day differs from the row above it.
 */
package com.elvania.geoattendance.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.pojo.AnnouncementData;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This adapter class as for binding the notification list
 * with view for display
 */
public class AnnouncementListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * sdf holds the format chosen for the row being bound; it is reassigned on every getView.
     */
    SimpleDateFormat onlyTime, dateTime, onlyDate, sdf;
    Drawable drawableImg, drawablePdf;
    Context context = null;
    /**
     * Captured once at construction; the activity builds a new adapter on each reload, which is
     * when "today" is refreshed.
     */
    Date currentDate = null;
    AnnouncementListActivity activity;
    private ArrayList<AnnouncementData> dataList;

    /**
     * Constructor for instance creation
     */
    public AnnouncementListAdapter(AnnouncementListActivity activity, ArrayList<AnnouncementData> dataList, Context context) {
        this.context = context;
        this.activity = activity;
        this.dataList = dataList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        onlyTime = new SimpleDateFormat("hh:mm aaa");
        dateTime = new SimpleDateFormat("dd MMM hh:mm aaa");
        onlyDate = new SimpleDateFormat("dd MMM yyyy");
        currentDate = new Date();

        drawableImg = activity.getResources().getDrawable(R.drawable.image);
        drawablePdf = activity.getResources().getDrawable(R.drawable.pdf);
    }

    /**
     * Only swaps the list reference; the caller must call notifyDataSetChanged afterwards.
     */
    public void setData(ArrayList<AnnouncementData> dataList) {
        this.dataList = dataList;
    }

    /**
     * Function to get the count of total rows in the adapter.
     */
    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the announcement's own id.
        return dataList != null ? dataList.get(position).getAnnouncementId() : 0;
    }


    /**
     * This is the main method which is invoked by system
     * to show the view for a row
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the previous row's texts, icons, listeners and visibility, so every
        // view below is set or reset on each bind.
        View rowView = convertView;
        try {
            final AnnouncementData message = dataList.get(position);
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.row_announcement, parent, false);
            }

            TextView tvBody = rowView.findViewById(R.id.tvBody);
            TextView tvActionDate = rowView.findViewById(R.id.tvActionDate);
            TextView tvCreatedTime = rowView.findViewById(R.id.tvCreatedTime);
            TextView tvCustomerName = rowView.findViewById(R.id.tvCustomerName);
            TextView tvCreateVisit = rowView.findViewById(R.id.tvCreateVisit);
            TextView tvSub = rowView.findViewById(R.id.tvSub);
            TextView tvSender = rowView.findViewById(R.id.tvSender);

            tvBody.setText(message.getMessageBody().trim());
            // Clears the icon and click handler an "F" row may have left on this recycled view.
            tvBody.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvBody.setOnClickListener(null);

            // A literal "null" string from the data counts as absent, just like a blank value.
            if (AppUtil.isNotBlank(message.getSender()) && "null".equals(message.getSender()) == false) {
                tvSender.setText("From: " + message.getSender());
                tvSender.setVisibility(View.VISIBLE);
            } else {
                tvSender.setVisibility(View.GONE);
            }

            if (AppUtil.isNotBlank(message.getSubject()) && "null".equals(message.getSubject()) == false) {
                tvSub.setText("Subject: " + message.getSubject());
                tvSub.setVisibility(View.VISIBLE);
            } else {
                tvSub.setVisibility(View.GONE);
            }

            if ("T".equals(message.getType())) {
                rowView.findViewById(R.id.taskLayouts).setVisibility(View.VISIBLE);

                // The visit action appears only when there is a due time and it falls on the same
                // calendar day as currentDate.
                if (message.getActionTime() > 0 && AndroidAppUtil.isDateSame(currentDate, new Date(message.getActionTime()))) {
                    tvCreateVisit.setVisibility(View.VISIBLE);

                    // A visit reference of 0 means no visit exists yet, so the action is
                    // clickable; otherwise it shows a non-clickable started label.
                    if (message.getVisitRefId() == 0) {
                        tvCreateVisit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // These values are stored before the dialog opens, so they belong
                                // to this row when the confirmation is answered.
                                activity.announcementIdForVisit = message.getAnnouncementId();
                                activity.vistitngPersonName = message.getCustomerName();
                                activity.vistitngPersonId = message.getCustomerId();

                                new AndroidDialogUtil(context).customConfirmationDialog(activity, 43, "Do you want to start visit for this?", "OK", "Cancel");
                            }
                        });
                        tvCreateVisit.setText("START VISIT");
                    } else {
                        tvCreateVisit.setOnClickListener(null);
                        tvCreateVisit.setText("VISIT STARTED \u2713");
                    }
                } else {
                    tvCreateVisit.setOnClickListener(null);
                    tvCreateVisit.setVisibility(View.GONE);
                }

                if (AppUtil.isNotBlank(message.getCustomerName())) {
                    tvCustomerName.setVisibility(View.VISIBLE);
                    tvCustomerName.setText("Customer: " + message.getCustomerName());
                } else {
                    tvCustomerName.setVisibility(View.GONE);
                }
            } else {
                // Non-task rows hide the task-only views that a recycled task row may have shown.
                rowView.findViewById(R.id.tvCustomerName).setVisibility(View.GONE);
                rowView.findViewById(R.id.taskLayouts).setVisibility(View.GONE);
                if ("L".equals(message.getType())) {
                    tvBody.setText("\uD83D\uDD17 " + message.getMessageBody().trim());
                } else if ("F".equals(message.getType())) {
                    tvBody.setText("");
                    // Any body containing "pdf" gets the PDF icon; for example, a body ending in
                    // "report.pdf" does, while one ending in "photo.jpg" gets the image icon.
                    if (message.getMessageBody().contains("pdf")) {
                        tvBody.setCompoundDrawablesWithIntrinsicBounds(drawablePdf, null, null, null);
                    } else {
                        tvBody.setCompoundDrawablesWithIntrinsicBounds(drawableImg, null, null, null);
                    }
                    tvBody.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The trimmed body is treated as a URI and handed to whichever app
                            // handles ACTION_VIEW for it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getMessageBody().trim()));
                            activity.startActivity(intent);
                        }
                    });
                }
            }
            // Rows created on the same day as currentDate show only the time ("hh:mm aaa"); older
            // rows also show day and month.
            sdf = AndroidAppUtil.isDateSame(currentDate, message.getCreatedTime()) ? onlyTime : dateTime;

            if (message.getActionTime() > 0) {
                tvActionDate.setText("\uD83D\uDCC5 Due Date: " + onlyDate.format(new Date(message.getActionTime())));
                tvActionDate.setVisibility(View.VISIBLE);
            } else {
                tvActionDate.setVisibility(View.GONE);
            }
            tvCreatedTime.setText(sdf.format(message.getCreatedTime()));


            // A header is shown for the first row and wherever the creation day changes, which
            // groups rows by day when the list is ordered by time.
            if (position == 0 || AndroidAppUtil.isDateSame(dataList.get(position - 1).getCreatedTime(), message.getCreatedTime()) == false) {
                rowView.findViewById(R.id.headTextViewL).setVisibility(View.VISIBLE);
                TextView tvDate = rowView.findViewById(R.id.headTextView);
                // The time-only format was chosen exactly when the row is from today, so it
                // doubles as the test for the "Today" label.
                String txt = sdf == onlyTime ? "Today" : onlyDate.format(message.getCreatedTime());
                tvDate.setText(txt);
            } else {
                rowView.findViewById(R.id.headTextViewL).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure while binding is only printed, and the row is returned as far as it was
            // filled in.
            e.printStackTrace();
        }

        return rowView;
    }
}
