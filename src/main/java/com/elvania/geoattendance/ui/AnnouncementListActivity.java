/*
 * Lists announcements from local storage, optionally syncing from the server first. Each
 * GetAnnouncementsTask marks itself as lastTask and shows the spinner. In the background it syncs
 * when asked and online, then loads either the single announcement named by the intent or all
 * announcements in descending order, restricted by the current filter. onPostExecute replaces the
 * adapter and installs a scroll listener that appends older entries on the UI thread. The text
 * watcher starts a new syncing task when the filter is cleared or is longer than three characters.
 */
package com.elvania.geoattendance.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.pojo.AnnouncementData;
import com.elvania.geoattendance.service.mediator.AnnouncementService;
import com.elvania.geoattendance.task.PMLCommonTask;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.SharedPreferenceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;

/**
 * This activity shows the announcements, with filtering and
 * loading of older entries on scroll.
 */
public class AnnouncementListActivity extends PMLCommonActivity {

    private static final String CLASS_ID = "AnnouncementListActivity:";

    EditText etFilter;
    AnnouncementListAdapter notificationAdapter;
    ArrayList<AnnouncementData> messageList = null;
    /**
     * True while an older page is being appended. It stays true after a page comes back empty, so
     * further scrolling stops requesting more, until a reload shows a new list.
     */
    boolean flagLoading = false;
    /**
     * The latest list task started. Only its result is shown, so an older filter's reload that
     * finishes later does not replace it.
     */
    GetAnnouncementsTask lastTask = null;
    /**
     * Lowercased filter text, null until the first edit; it is read by both the reload and the
     * scroll paging, so appended pages match the list shown.
     */
    String filter = null;
    AnnouncementService aService = null;
    /**
     * These three fields are filled by the adapter's START VISIT click just before the
     * confirmation dialog opens, so they hold that row's announcement and customer.
     */
    int announcementIdForVisit = 0;
    String vistitngPersonName = "";
    int vistitngPersonId = 0;
    /**
     * When above 0, every load, including filtered reloads, shows only this announcement; 0, the
     * default when the extra is absent, shows the full list.
     */
    int announcementId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_layout);
        setToolbar(true, "Notifications");
        etFilter = findViewById(R.id.etFilter);
        etFilter.addTextChangedListener(textWatcher);
        this.aService = new AnnouncementService(this);
        announcementId = getIntent().getIntExtra("announcementId", 0);
        (new GetAnnouncementsTask(this, true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AndroidAppUtil.removeNotification(this, 1006);
    }

    public void filterButtonClick(View v) {
        v.startAnimation(AndroidAppUtil.getClickAnimation());
        etFilter.setVisibility(View.VISIBLE);
        etFilter.requestFocus();
    }

    /**
     * Inner class used to invoke server service to get messages.
     */
    public class GetAnnouncementsTask extends PMLCommonTask {

        /**
         * Whether to pull from the server before reading the local list.
         */
        boolean sync = false;
        ArrayList<AnnouncementData> loadedList = null;

        /**
         * Runs on the caller's thread, so the spinner appears at once. lastTask is assigned here,
         * so the order in which tasks are created, not the order in which they finish, decides
         * which result is shown.
         */
        public GetAnnouncementsTask(AppCompatActivity activity, boolean sync) {
            super(activity, false);
            View v = findViewById(R.id.progressCircle);
            v.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutNoNotification).setVisibility(View.GONE);
            this.sync = sync;
            lastTask = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // When offline the server step is skipped, and only the locally stored
                // announcements are loaded.
                if (this.sync == true && AndroidAppUtil.isInternetAvailable(AnnouncementListActivity.this.context) == true) {
                    long anSyncTime = SharedPreferenceUtil.getLong(actContext, "anSyncTime");
                    boolean result = aService.getAnnouncementListFromServer(anSyncTime);
                    if (result) {
                        // The sync time advances only when the fetch reports success, so a failed
                        // fetch is retried from the same point next time.
                        SharedPreferenceUtil.putLong(actContext, "anSyncTime", (new Date()).getTime());
                    }
                    aService.updateAnnouncementReadStatus();
                }
            } catch (Throwable e) {

            }

            // Runs even when the sync threw, so the locally stored list is always loaded. It is
            // kept in the task until onPostExecute shows it.
            if (announcementId > 0) {
                loadedList = aService.getAnnouncementList("", 0, "", announcementId);
            } else {
                loadedList = aService.getAnnouncementList("DESC", 0, filter, 0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The activity may have been closed while the background work ran, or a newer task
            // started.
            if (actContext == null || actContext.isFinishing() || lastTask != this) {
                return;
            }
            try {
                // The list is replaced wholesale, and paging is re-enabled because a new list may
                // have older pages again.
                messageList = loadedList;
                flagLoading = false;
                notificationAdapter = new AnnouncementListAdapter(AnnouncementListActivity.this, messageList, AnnouncementListActivity.this.context);
                ListView list = findViewById(R.id.list);
                list.setAdapter(notificationAdapter);
                list.setCacheColorHint(Color.TRANSPARENT);
                list.setScrollbarFadingEnabled(false);
                list.setItemsCanFocus(false);
                list.setSelected(true);
                findViewById(R.id.progressCircle).setVisibility(View.GONE);

                if (messageList.size() > 0) {
                    list.setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutNoNotification).setVisibility(View.GONE);
                } else {
                    list.setVisibility(View.GONE);
                    findViewById(R.id.layoutNoNotification).setVisibility(View.VISIBLE);
                }

                list.setOnScrollListener(new AbsListView.OnScrollListener() {
                    private int mLastFirstVisibleItem;

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Paging only reacts to downward scrolling, when the first visible row has
                        // moved forward since the last callback.
                        if (mLastFirstVisibleItem < firstVisibleItem) {
                            // True when the last row is on screen; for example, with 20 rows, the
                            // first visible row at 15 and 5 visible rows, 15 + 5 == 20.
                            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                                if (flagLoading == false) {
                                    flagLoading = true;
                                    // The creation time of the bottom row is passed to the service
                                    // as the point to continue from.
                                    AnnouncementData lastRec = messageList.get(totalItemCount - 1);

                                    // This query runs synchronously on the UI thread inside the
                                    // scroll callback.
                                    ArrayList<AnnouncementData> oldMsgs = aService.getAnnouncementList("DESC", lastRec.getCreatedTime().getTime(), filter, 0);
                                    messageList.addAll(oldMsgs);
                                    notificationAdapter.setData(messageList);
                                    notificationAdapter.notifyDataSetChanged();

                                    if (oldMsgs.size() == 0) {
                                        flagLoading = true;
                                    } else {
                                        flagLoading = false;
                                    }
                                }
                            }
                        }
                        // Updated on every callback so the next one can tell scroll direction.
                        mLastFirstVisibleItem = firstVisibleItem;
                    }
                });
            } catch (Throwable e) {
                // Any failure while binding the list is reported to Crashlytics instead of
                // crashing the screen.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            filter = etFilter.getText().toString().toLowerCase();

            // One to three characters start nothing; for example, "abcd" reloads with the filter,
            // and clearing the field reloads the unfiltered list. Every reload also syncs with the
            // server.
            if (filter.length() > 3 || filter.length() == 0) {
                (new GetAnnouncementsTask(AnnouncementListActivity.this, true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };
}
