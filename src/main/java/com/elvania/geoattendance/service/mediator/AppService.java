/*
 * Manages app-wide state held by AppStateDBHandler and cached by PMLAppCache. Most update methods
 * write one column to the database and then call reinitializeAppState so that the cached AppState
 * matches it. updateLastLocInAppState works the other way round: it changes the cached object in
 * place and then writes the location. The class also sends identifying carrier fields to
 * Crashlytics and creates the app's client and server folders.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.AppStateDBHandler;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.AppState;
import com.elvania.geoattendance.pojo.LocationData;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AppService extends CommonService {
  
  public AppService(Context context) {
    super(context);
  }
  
  /**
   * Lazily creates the state row: when none exists, a new AppState holding the current version
   * code is inserted and returned. The cache is not refreshed here.
   */
  public AppState getAppState() {
    AppState appState = null;
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appState = appDBHandler.getAppState();
    if (appState == null) {
      appState = new AppState();
      appState.setCurrentAppVersionCode(AndroidAppUtil.getAppVersionCode(context));
      appDBHandler.createAppState(appState);
    }
    return appState;
  }
  
  public void deleteAppState() {
    new AppStateDBHandler(context).deleteAppState();
    // The cache is rebuilt after the delete so that it does not keep serving the deleted row.
    PMLAppCache.reinitializeAppState(context);
  }
  
  /**
   * Copies accuracy, position, provider and satellite count into the cached state. Time example:
   * cached time 1000 and location time 2000 with the flag true store 2000 in both places. With the
   * flag false, the location's own createdTime is overwritten to 1000.
   */
  public void updateLastLocInAppState(LocationData locData, boolean overrideTimeWithCurTime) {

    PMLAppCache.getAppState(context).setLastLocAccuracy(locData.getAccuracy());
    PMLAppCache.getAppState(context).setLastLocLat(locData.getLattitude());
    PMLAppCache.getAppState(context).setLastLocLng(locData.getLongitude());
    PMLAppCache.getAppState(context).setLastLocProvider(locData.getProvider());
    PMLAppCache.getAppState(context).setLastLocNoOfSat(locData.getNoOfSatUsed());

    //overriding old time with the location's time
    long locTime = PMLAppCache.getAppState(context).getLastLocTime();
    if(overrideTimeWithCurTime){
      locTime = locData.getCreatedTime().getTime();
    }

    locData.setCreatedTime(new Date(locTime));
    PMLAppCache.getAppState(context).setLastLocTime(locTime);

    // No reinitialize is needed after this write, because the cached object was already changed
    // above.
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateLastLoc(locData);
  }

  public void updateEmergencyState(String state) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateEmmergencyState(state);
    PMLAppCache.reinitializeAppState(context);    
  }
  
  public void updateLastLocRestartTime() {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateLastLocRestartTime();
    PMLAppCache.reinitializeAppState(context);
  }
  
  public void updateAppVersionChangedStatus(String status) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateAppVersionChangedStatus(status);
    PMLAppCache.reinitializeAppState(context);
  }
  
  public void updateNotificationSoundSetting(String soundSetting) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateNotificationSoundSetting(soundSetting);
    PMLAppCache.reinitializeAppState(context);
  }

  public void updateGeofenceFailTime(long failTime) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateGeofenceFailTime(failTime);
    PMLAppCache.reinitializeAppState(context);
  }
  
  /**
   * AppRefreshService sets this to "Y" before migrating the password, which keeps that migration
   * from repeating.
   */
  public void updatePwdEncryptedState(String val) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updatePwdEncryptedState(val);
    PMLAppCache.reinitializeAppState(context);
  }

  public void updateLastLocProvider(String lastLocProvider) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateLastLocProvider(lastLocProvider);
    PMLAppCache.reinitializeAppState(context);
  }
  
  public void updateNwProviderDisableStatus(String disableStatus) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateNetworkProviderDisableStatus(disableStatus);
    PMLAppCache.reinitializeAppState(context);
  }
  
  public void updateAppRegKey(String appRegKey) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateAppRegKey(appRegKey);
    PMLAppCache.reinitializeAppState(context);
  }
  
  public void updateAppVersionCode(int versionCode) {
    AppStateDBHandler appDBHandler = new AppStateDBHandler(context);
    appDBHandler.updateAppVersionCode(versionCode);
    PMLAppCache.reinitializeAppState(context);
  }

  /**
   * For a logged-in carrier, sets identifying custom keys and the Crashlytics user id. The phone
   * number is masked before it is sent. Otherwise only userLoggedIn=false is set. Failures are
   * recorded and not thrown.
   */
  public void logInfo2Crashlytics(){
    try{
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      if(PMLAppCache.isCarrierLoggedIn(context)) {
        AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
        crashlytics.setCustomKey("Name", carrierConfig.getLinkedCarrierName());
        crashlytics.setCustomKey("CarPersonId", carrierConfig.getCarrierPersonId());
        crashlytics.setCustomKey("UserId", carrierConfig.getUserId());
        crashlytics.setCustomKey("UserType", carrierConfig.getUserType());
        crashlytics.setCustomKey("FacilityName", carrierConfig.getFacilityName());
        crashlytics.setCustomKey("MobNo",AndroidAppUtil.maskStringByXXXX(carrierConfig.getCarrierPhoneNo()));
        crashlytics.setUserId(String.valueOf(carrierConfig.getUserId()));
      }else{
        crashlytics.setCustomKey("userLoggedIn", false);
      }
    } catch (Throwable t) {
      FirebaseCrashlytics.getInstance().recordException(t);
    }
  }
  
  /**
   * When the base folder is missing, creates the client and server folders, each with a ".nomedia"
   * file so Android's media scanner skips them. Otherwise the helper recreates whichever folder is
   * absent.
   */
  public void createAppFolder() {
    String nomedia = ".nomedia"; 
    if (!(new File(AndroidAppUtil.getBaseFolderPath(context))).exists()) {

      String filePath = AndroidAppUtil.getClientFolderPath(context);
      File actualFolder = new File(filePath);
      actualFolder.mkdirs();
      
      File noMediaFile = new File(AndroidAppUtil.getClientFilePath(context, nomedia));
      try {
        noMediaFile.createNewFile();
      } catch (IOException e) {
        // A failure creating the client marker is recorded, and the server folder is still
        // created.
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      
      filePath = AndroidAppUtil.getServerFolderPath(context);
      actualFolder = new File(filePath);
      actualFolder.mkdirs();
      noMediaFile = new File(AndroidAppUtil.getServerFilePath(context, nomedia));
      try {
        noMediaFile.createNewFile();
      } catch (IOException e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }

    } else {
      AndroidAppUtil.recreateClientServerFoldersIfNotExists(context);
    }
  }
  
}
