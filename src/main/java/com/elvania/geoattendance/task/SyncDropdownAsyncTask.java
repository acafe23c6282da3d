/*
 * Refreshes the code-type and code-value data from the server in the background, then can open the
 * contact list. The sync runs in doInBackground, and a failure there is only logged, so
 * onPostExecute still runs afterwards and opens ContactListActivity with a fade transition
 * whenever the constructor flag asked for it.
 */
package com.elvania.geoattendance.task;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.geoattendance.service.app.CodeTypeCodeValueService;
import com.elvania.geoattendance.ui.ContactListActivity;
import com.elvania.geoattendance.utility.AppLoggingUtility;

public class SyncDropdownAsyncTask extends PMLCommonTask {
    /**
     * Decides whether onPostExecute opens the contact list; set once in the constructor.
     */
    boolean openContactActivity = false;

    public SyncDropdownAsyncTask(AppCompatActivity activity, boolean openContactActivity) {
        super(activity, true);
        this.openContactActivity = openContactActivity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            CodeTypeCodeValueService ctService = new CodeTypeCodeValueService(actContext);
            ctService.syncCodeTypeCodeValuesFromServer();
        } catch (Exception e) {
            // The exception is swallowed after logging, so the task still finishes normally and
            // the contact list still opens even when the sync failed.
            AppLoggingUtility.logError(actContext, e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (openContactActivity) {
            Intent intent = new Intent(actContext, ContactListActivity.class);
            actContext.startActivity(intent);
            actContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
