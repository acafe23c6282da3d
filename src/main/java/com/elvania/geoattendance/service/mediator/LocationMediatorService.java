/*
 * Stores location fixes in the app database and sends them to the server. Each new fix gets a
 * short provider code, is written to the table, becomes the last known location in app state, and
 * may trigger a geofence check. Posting reads rows with status c, marks them L, sends them in
 * batches and deletes each accepted batch, setting them back to c when an exception stops the
 * send. Geofence audit records are posted afterwards either way.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;
import android.os.AsyncTask;

import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.LocationDBHandler;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.LocationData;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppFeatureUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationMediatorService extends CommonService {

    LocationDBHandler dbAdapter = null;

    /**
     * Keeps the application context rather than the caller's, so this service and its database
     * handler do not hold on to an Activity.
     */
    public LocationMediatorService(Context context) {
        super(context);
        this.context = context.getApplicationContext();
        this.dbAdapter = new LocationDBHandler(this.context);
    }

    public void createLocationInAppDBAndProcessGeofence(LocationData loc) {
        String providerPrevious = loc.getProvider();
        // A missing provider becomes an empty string so the equalsIgnoreCase checks below cannot
        // throw; it is then stored as empty.
        if(providerPrevious == null) providerPrevious="";

        String providerNew;
        // Known provider names, in any letter case, become one letter (network to N, gps to G,
        // fused to F); any other name is stored unchanged.
        if (providerPrevious.equalsIgnoreCase("network")) {
            providerNew = "N";
        } else if (providerPrevious.equalsIgnoreCase("gps")) {
            providerNew = "G";
        } else if (providerPrevious.equalsIgnoreCase("fused")) {
            providerNew = "F";
        } else {
            providerNew = providerPrevious;
        }
        loc.setProvider(providerNew);
        dbAdapter.createLocationInAppDB(loc);

        AppService appService = new AppService(context);
        appService.updateLastLocInAppState(loc, true);

        // Receiving a fix clears a stored Y network-provider-disable flag back to N.
        String curNwDisableStatus = PMLAppCache.getAppState(context).getNetworkProviderDisableStatus();
        if ("Y".equalsIgnoreCase(curNwDisableStatus)) {
            appService.updateNwProviderDisableStatus("N");
        }

        AppGenericData appGenericTo = PMLAppCache.getCarrierConfig(context);
        if (AppFeatureUtil.featureEnabled_Geofence(context)
                && AndroidAppUtil.isAutoGeofenceAttnEnabled(context)) {
            // A configured accuracy of 0 means no limit; otherwise the fix must be strictly more
            // accurate. With a limit of 50, a fix of 30 is checked and a fix of 50 is skipped.
            if(appGenericTo.getLocationAccuracy() == 0 ||
                    appGenericTo.getLocationAccuracy() > loc.getAccuracy()) {
                new GeofenceAuditService(context)
                        .processGeofenceUsingLocation(loc.getLattitude(), loc.getLongitude(), loc.getAccuracy());
            }
        }
    }

    /**
     * Runs the posting on the shared thread pool, so it may overlap with other tasks; the variant
     * below queues it on the serial executor instead.
     */
    public void processLocationsAndGeofenceAudits2WebServer() {
        new LocationPostingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void processLocationsAndGeofenceAudits2WebServerSerialExecution() {
        new LocationPostingAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Works only on status c rows, which are set to L before the send and back to c if it throws,
     * so a later run picks them up again. When carrier config is missing or its posting frequency
     * is not positive, the rows are deleted unsent.
     */
    public void postLocationsAndGeofenceAuditToServer() {
        ArrayList<LocationData> locationList = new LocationMediatorService(context).getLocationListFromAppDB("c");
        if (locationList.size() > 0) {
            AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
            if(carrierConfig != null && carrierConfig.getLocPostingFreq() > 0) {
                lockLocations(locationList, "L");
                try {
                    cleanupAndPostLocations2WebServer(locationList);
                } catch (ApplicationException ae) {
                    AppLoggingUtility.logError(context, AndroidAppUtil.getString(context, R.string.errorSendLocationToServer));
                    unlockLocations(locationList, "c");
                } catch (Throwable t) {
                    AppLoggingUtility.logError(context, t.getMessage());
                    unlockLocations(locationList, "c");
                }
            } else {
                dbAdapter.deleteLocations(locationList);
            }
        }
        // Geofence audits are posted whether or not locations were sent; any failure is logged and
        // not rethrown.
        try {
            GeofenceAuditService geofenceAuditService = new GeofenceAuditService(context);
            geofenceAuditService.processGeofenceAuditRecords2WebServer();
        } catch (Throwable t) {
            AppLoggingUtility.logError(context, t.getMessage());
        }
    }

    /**
     * Throws before any request when there is no connection, which the caller turns into an
     * unlock.
     */
    private void cleanupAndPostLocations2WebServer(ArrayList<LocationData> locationList) throws ApplicationException{
        if (!AndroidAppUtil.isInternetAvailable(context)) {
            throw new ApplicationException(AndroidAppUtil.getString(context, R.string.networkInterentUnavailable));
        }

        int fromIndex = 0;
        int toIndex = 0;
        AppGenericData appGenericTo = PMLAppCache.getCarrierConfig(context);
        // Posts in slices of at most 60, so 130 rows go as 0-60, 60-120 and 120-130. A slice is
        // deleted only when the reply has no errors; otherwise its rows stay in the table and the
        // loop moves on.
        while (true) {
            toIndex = fromIndex+60;
            if(toIndex>locationList.size()) toIndex=locationList.size();
            List<LocationData> subList = locationList.subList(fromIndex, toIndex);

            Map<String, String> postParam = createLocationRequestObject(subList, appGenericTo);
            if (!processServerRequestInSyncMode(postParam, "a1013", "s003").hasErrors()) {
                dbAdapter.deleteLocations(subList);
            }
            if (toIndex >= locationList.size()) {
                break;
            }
            fromIndex = toIndex;
        }
    }

    /**
     * Joins location ids with commas into strings of at most 998 ids each, so 2000 locations give
     * three strings of 998, 998 and 4 ids for the handler's status update.
     */
    private ArrayList<String> getLocationIds(ArrayList<LocationData> locationList) {
        ArrayList<String> locationIds = new ArrayList<String>();

        String ids = null;
        int fromIndex = 0;
        int toIndex = 0;

        while (true) {
            toIndex = fromIndex+998;
            if(toIndex>locationList.size()) toIndex=locationList.size();
            List<LocationData> subList = locationList.subList(fromIndex, toIndex);

            int locationListSize = subList.size();
            for (int i = 0; i < locationListSize; i++) {
                if (i == 0) {
                    ids = String.valueOf(subList.get(i).getLocationId());
                } else {
                    ids += "," + String.valueOf(subList.get(i).getLocationId());
                }
            }
            locationIds.add(ids);

            if (toIndex >= locationList.size()) {
                break;
            }
            fromIndex = toIndex;
        }
        return locationIds;
    }

    /**
     * Lock and unlock differ only in the status passed.
     */
    public void unlockLocations(ArrayList<LocationData> locationList,String status){
        ArrayList<String> locationIds = getLocationIds(locationList);
        dbAdapter.updateLocation(locationIds, status);
    }

    public void lockLocations(ArrayList<LocationData> locationList,String status){
        ArrayList<String> locationIds = getLocationIds(locationList);
        dbAdapter.updateLocation(locationIds, status);
    }

    public ArrayList<LocationData> getLocationListFromAppDB(String status){
        return dbAdapter.getLocationListFromAppDB(status);
    }

    /**
     * Each location adds an entry keyed by its id with the value longitude~latitude~created time
     * getTime()~speed~accuracy~provider~passive flag~satellite count, and locRecords lists the
     * ids. The list must not be empty, since the trailing-comma removal and get(0) need at least
     * one row; the slicing above supplies that.
     */
    private Map<String,String> createLocationRequestObject(List<LocationData> locationList, AppGenericData appGenericTo){
        StringBuffer locs = new StringBuffer();
        Map<String, String> postParam = new HashMap<String, String>();
        int size = locationList.size();
        for (int i = 0; i < size; i++) {
            LocationData location = locationList.get(i);
            locs.append(location.getLocationId()).append(",");
            StringBuffer value = new StringBuffer();
            value.append(location.getLongitude()).append("~");
            value.append(location.getLattitude()).append("~");
            value.append(location.getCreatedTime().getTime()).append("~");
            value.append(location.getSpeed()).append("~");
            value.append(location.getAccuracy()).append("~");
            value.append(location.getProvider()).append("~");
            value.append(location.getPassiveLoc()).append("~");
            value.append(location.getNoOfSatUsed());

            String key = location.getLocationId()+"";
            postParam.put(key, value.toString());
        }
        locs.deleteCharAt(locs.length()-1);
        postParam.put("locRecords", locs.toString());
        postParam.put("rpf", appGenericTo.getSubscrReporting());
        // The carrier id is taken from the first row only.
        postParam.put("carrierId", locationList.get(0).getCarrierId()+"");

        // Organization and facility ids are added only when the posting protocol preference is
        // INT, in any letter case.
        if(appGenericTo.getPostingProtocolPref().equalsIgnoreCase("INT")){
            postParam.put("organizationId", appGenericTo.getOrganizationId()+"");
            postParam.put("facilityId", ""+appGenericTo.getFacilityId());
        }
        return postParam;
    }

    private class LocationPostingAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            postLocationsAndGeofenceAuditToServer();
            return null;
        }
    }
}
