/*
 * Resolves the server base and upload URLs, keeps them in static fields shared by all instances,
 * and sends a few one-off requests to the server. Saving new server tokens clears the cached URLs
 * so the next lookup rebuilds them; the version update runs in the background while the emergency
 * message is sent on the calling thread.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;
import android.os.AsyncTask;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.ServerURLDBHandler;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.Map;

public class MiscService extends CommonService {

    /**
     * Shared by every instance; null means not yet resolved, and only resetUrl clears it.
     */
    private static String URL = null;
    private static String PHP_URL = null;

    public MiscService(Context con) {
        super(con);
    }

    /**
     * Clearing the cache after saving makes getBaseUrl and getPHPUploadURL pick up the new tokens
     * on their next call.
     */
    public void saveServerURLTokens(String url, String isManual) {
        ServerURLDBHandler dbHandler = new ServerURLDBHandler(context);
        dbHandler.saveServerURLTokens(url, isManual);
        resetUrl();
    }

    public String getBaseUrl() {
        if (PMLAppCache.getCarrierConfig(context) != null) {
            String HTTPS_ENABLED = PMLAppCache.getCarrierConfig(context).getIsHttps();
            if ("Y".equalsIgnoreCase(HTTPS_ENABLED)) {
                // the HTTPS setting does not change the returned URL
            }
        }
        // Built from the stored server address (SERVER_URL_DATA); the fixed URL only when none is stored.
        if (URL == null) {
            // The first token is the address and /gisw/ is appended, so a stored address S yields
            // S/gisw/.
            String[] serverUrlTokens = getServerAddress();
            URL = (serverUrlTokens == null || serverUrlTokens[0] == null) ? "https://tracking-server.example:8443/gisw/" : serverUrlTokens[0] + "/gisw/";
        }
        return URL;
    }

    public String getPHPUploadURL() {
        // The literal text null also counts as unset. The carrier's file processing URL plus
        // /upload.php is used when a carrier is logged in and that URL is not blank, otherwise the
        // fixed upload URL; either result is cached until resetUrl.
        if (PHP_URL == null || "null".equals(PHP_URL)) {
            if (PMLAppCache.isCarrierLoggedIn(context)
                    && AppUtil.isNotBlank(PMLAppCache.getCarrierConfig(context)
                            .getFileProcessingUrl())) {
                PHP_URL = PMLAppCache.getCarrierConfig(context).getFileProcessingUrl()
                        + "/upload.php";
            } else {
                PHP_URL = "https://tracking-server.example/upload.php";
            }
        }
        return PHP_URL;
    }

    public String[] getServerAddress() {
        ServerURLDBHandler dbHandler = new ServerURLDBHandler(context);
        return dbHandler.getServerUrlTokens(null);
    }

    public void resetUrl() {
        URL = null;
        PHP_URL = null;
    }

    public void updateAppVersion(){
        // Without a connection nothing is started and nothing is retried here.
        if(AndroidAppUtil.isInternetAvailable(context)){
            new UpdateAppVersionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void deleteServerUrlData(){
        new ServerURLDBHandler(context).deleteUrlData();
    }

    /**
     * Runs on the calling thread; the reply is ignored and any ApplicationException reaches the
     * caller.
     */
    public void sendEmergencySmsFromServer(String message) throws ApplicationException {
        AppGenericData appGenericTo = PMLAppCache.getCarrierConfig(context);
        Map<String, String> postParam = createRequestObject(appGenericTo);
        postParam.put("message", message);
        processServerRequestInSyncMode(postParam, "a1022", "s1276");
    }

    private class UpdateAppVersionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                AppGenericData appGenericTo = PMLAppCache.getCarrierConfig(context);
                Map<String, String> postParam = createRequestObject(appGenericTo);
                // Index 0 is sent as the version name and index 1 as the version code.
                String appDisplayVersion[] = AndroidAppUtil.getAppVersionInfo(context);
                postParam.put("versionName", appDisplayVersion[0]);
                postParam.put("versionCode", appDisplayVersion[1]);
                processServerRequestInSyncMode(postParam, "a1002", "s1155");

                // The local version code is stored only after the request returns; an
                // ApplicationException skips it and is only logged.
                AppService appService = new AppService(context);
                appService.updateAppVersionCode(AndroidAppUtil.getAppVersionCode(context));
            } catch (ApplicationException ae) {
                AppLoggingUtility.logError(context, ae, "Error in UpdateAppVersionTask");
            }
            return null;
        }
    }
}
