/*
 * Records the user's last active time and then fetches location accuracy from the server, both in
 * the background. The inherited status field becomes 1 when both calls return and 2 when either
 * throws.
 */
package com.elvania.geoattendance.task;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.service.mediator.PersonService;

public class UpdateLastActiveTimeTask extends PMLCommonTask {

    public UpdateLastActiveTimeTask(AppCompatActivity activity) {
        super(activity,false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            PersonService uService = new PersonService(actContext);
            uService.updateLastActiveTime();

            CarrierUserService cuService = new CarrierUserService(actContext);
            cuService.getLocationAccuracyFromServer();
            // Only reached when both calls return; a throw from updateLastActiveTime skips the
            // accuracy fetch entirely.
            this.status = 1;
        } catch (Throwable e) {
            // Catching Throwable means errors as well as exceptions end the task with status 2
            // instead of crashing it.
            this.status = 2;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
