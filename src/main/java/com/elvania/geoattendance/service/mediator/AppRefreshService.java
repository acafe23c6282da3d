/*
 * Background task that re-authenticates the stored carrier with the server and refreshes the local
 * config. onPreExecute can show a progress dialog, doInBackground runs processRefresh, and
 * onPostExecute calls handleResponse, which resets the URL, closes the dialog and posts a result
 * toast. processRefresh first migrates the stored password once, then authenticates with the saved
 * credentials. Only when a config is saved does it clear the version-changed flag, write an audit
 * entry and optionally restart services. An inactive licence tears down the carrier session and
 * fails the refresh.
 */
package com.elvania.geoattendance.service.mediator;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.exception.ValidationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.pojo.RowVO;
import com.elvania.geoattendance.pojo.TableVO;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.app.CodeTypeCodeValueService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

public class AppRefreshService extends AsyncTask<Void, Void, Boolean>  {
  
  ProgressDialog progressDialog;
  boolean showDialog = false;
  String userType = "CAR";
  /**
   * When true, a successful refresh for a "CAR" user stops and restarts all services.
   */
  boolean restartCarServices = false;
  boolean syncSetupData = false;
  Context context;
  
  public AppRefreshService(Context context, boolean showDialog, String userType, boolean restartCarServices, boolean syncSetupData){
    this.context = context;
    this.showDialog = showDialog;
    this.userType = userType;
    this.restartCarServices = restartCarServices; 
    this.syncSetupData = syncSetupData; 
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    try{
      if(showDialog){
        progressDialog = new ProgressDialog(context);
        String message = AndroidAppUtil.getString(context, R.string.requestInProgressString);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
      }
    }catch(Exception ex){
      // Clearing showDialog means handleResponse will not try to close a dialog that was never
      // shown.
      progressDialog = null;
      showDialog = false;
    }
  }
  
  @Override
  protected Boolean doInBackground(Void... params) {
    return processRefresh();
  }
  
  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    handleResponse(result);
  }
  
  /**
   * Throws ApplicationException when there is no internet. An ApplicationException raised during
   * authentication becomes a ValidationException with the same message. Returns null unless the
   * server's objectType is "CAR" and the carrier id check passes.
   */
  public AppGenericData fullAuthenticationinSyncMode(Context context, String loginId, String password, String carrierType, String continuoutLocAccuracy) 
      throws ValidationException, ApplicationException {

    RowVO row = null;
    AppGenericData appData = null;
    
    if (!AndroidAppUtil.isInternetAvailable(context.getApplicationContext())) {
      throw new ApplicationException(AndroidAppUtil.getString(context.getApplicationContext(), R.string.internetNotAvailable));
    }
    
    try {
      CarrierUserService carrierUserService = new CarrierUserService(context.getApplicationContext());
      ResponseVO r = carrierUserService.authenticateUser4Activation(loginId, password, carrierType, continuoutLocAccuracy);
      TableVO resultTable = r.getTable();
      row = resultTable.getRow(0);
    }catch (ApplicationException e) {
      throw new ValidationException(e.getMessage());
    }

    String authStatus = row.get("objectType");
    // A missing or non-numeric time throws NumberFormatException, which processRefresh handles in
    // its Throwable branch.
    long actStartTime = Long.parseLong(row.get("actStartTime"));
    long actEndTime =  Long.parseLong(row.get("actEndTime"));

    int carrierId = 0;
    
    if(authStatus.equalsIgnoreCase("CAR")){
      //Carrier Login
      if(PMLAppCache.isCarrierLoggedIn(this.context)){
        carrierId = PMLAppCache.getCarrierConfig(this.context).getCarrierId();
      }
      
      // A carrierId of 0 means no carrier is logged in, so any carrier is accepted. Example:
      // cached 42 and server 42 proceeds; cached 42 and server 43 records a conflict audit and
      // returns null.
      if(carrierId == 0 || carrierId == AppUtil.parseInt(row.get("carrierId"))){
        // The licence is checked before saving, so an inactive licence throws and nothing is
        // saved.
        isLicenseActive(actStartTime, actEndTime, "Carrier");
        CarrierUserService carrierUserService = new CarrierUserService(context.getApplicationContext());
        carrierUserService.saveCarrConfigs(row, loginId, password);
        // The config is read back from the cache after saveCarrConfigs so that the caller gets the
        // saved values.
        appData = PMLAppCache.getCarrierConfig(context.getApplicationContext());

        CodeTypeCodeValueService codeTypeCodeValueService = new CodeTypeCodeValueService(this.context);
        codeTypeCodeValueService.syncCodeTypeCodeValuesFromServer();
      }else{
        String auditText = "CarrierId conflict in refresh process. App carrier - "+carrierId+" and new carrier - "+AppUtil.parseInt(row.get("carrierId"));
        new DeviceAuditService(this.context).createAuditEntry(auditText, "Y", "L");
      }
    }
    return appData;
  }
    
  /**
   * Returns normally when the licence is active. Otherwise, if a carrier is logged in, it audits,
   * stops services and deletes the carrier config. It then always throws. Errors during teardown
   * are swallowed so that the throw still happens.
   */
  private void isLicenseActive(long actStartTime, long actEndTime, String objectType) throws ValidationException{
    
    if (AndroidAppUtil.isLicenseActive(actStartTime, actEndTime))
    {
      return;
    }
    
    //Stop all Services and applications as license is expired
    try{
      if(PMLAppCache.isCarrierLoggedIn(context)){
        String message = "Device deactivation process initiated in refresh request as licence is expired.";
        new DeviceAuditService(context).sendAuditToServer(message, "N", "L");
        AndroidServiceManager servicemgr = new AndroidServiceManager(context);
        servicemgr.stopAllServices();

        CarrierUserService carManager = new CarrierUserService(context);
        carManager.deleteCarrierConfig();
        PMLAppCache.resetCarrierProperties();
      }
    }catch(Throwable t){
    }

    //Throw exception to stop all further processing
    throw new ValidationException(objectType + " " +AndroidAppUtil.getString(context, R.string.licenceNotActiv));
    
  }

  public boolean processRefresh() {
    try {

      // The flag is persisted as "Y" before the password is handled, so this migration runs at
      // most once. Only a password equal to the login id is encrypted; any other password is saved
      // back unchanged.
      if(!"Y".equals(PMLAppCache.getAppState(context).getPwdEncrypted())){
        AppService appService = new AppService(context);
        appService.updatePwdEncryptedState("Y");
        
        if("CAR".equals(userType)){
          String pwd = PMLAppCache.getCarrierConfig(context).getAppPassword();
          if(pwd.equals(PMLAppCache.getCarrierConfig(context).getAppLoginId())){
            pwd = AndroidAppUtil.getEncryptedPassword(pwd);
          }

          CarrierUserService carService = new CarrierUserService(context);
          carService.updatePassword(pwd);
        }        
      }
      
      AppGenericData carConfig = PMLAppCache.getCarrierConfig(context);
      String loginId = carConfig.getAppLoginId();
      String password = carConfig.getAppPassword();
      // Null means nothing was saved (another carrier or object type was returned).
      if(fullAuthenticationinSyncMode(context.getApplicationContext(), loginId, password, "CAR", "") == null) {
        return false;
      }

    } catch (ValidationException e) {
      AppLoggingUtility.logError(context.getApplicationContext(), e.getMessage());
      return false;
    } catch (ApplicationException e) {
      AppLoggingUtility.logError(context.getApplicationContext(), e, "Error in RefreshAppAsyncTask");
      return false;
    } catch (Throwable e) {
      AppLoggingUtility.logError(context.getApplicationContext(), "Throwable - Error in RefreshAppAsyncTask");
      return false;
    }
    
    // These post-refresh steps run only after authentication saved the config without an exception.
    AppService appService = new AppService(context.getApplicationContext());
    appService.updateAppVersionChangedStatus("N");
    AndroidServiceManager servicemgr = new AndroidServiceManager(context.getApplicationContext());
    
    if("CAR".equals(userType)){
      String deviceInfo = AndroidAppUtil.getDeviceInfo(context);
      String message = AndroidAppUtil.getString(context.getApplicationContext(),R.string.appRefreshString) + deviceInfo;
      DeviceAuditService auditTrailService = new DeviceAuditService(context.getApplicationContext());
      auditTrailService.createAuditEntry(message, "Y", "L");

      // Services are restarted only for a "CAR" user with restartCarServices set.
      if(restartCarServices){
        servicemgr.stopAllServices();
        servicemgr.startAllServices();
      }
    }
    return true;
  }

  /**
   * Runs from onPostExecute. The URL is reset whatever the result. The toast and the version-code
   * update are posted to the main looper. The current version code is recorded only after a
   * successful refresh.
   */
  public void handleResponse(final boolean result) {

    try {
      MiscService miscService = new MiscService(context);
      miscService.resetUrl();
      if(showDialog){
        if(progressDialog != null && progressDialog.isShowing()){
          progressDialog.dismiss();
        }
      }
      
      Handler handler = new Handler(context.getMainLooper());
      handler.post(new Runnable() {
        public void run() {
        
          if (result) {
            AppService appService = new AppService(context);
            appService.updateAppVersionCode(AndroidAppUtil.getAppVersionCode(context));
            AndroidToastUtil.showToast(context.getApplicationContext(), "App Refreshed Successfully !!!");
          } else {
            AndroidToastUtil.showToast(context.getApplicationContext(), "Error Occured while refreshing App !!!");
          }
          
        }
      });
    } catch (Throwable e) {
      AppLoggingUtility.logError(context.getApplicationContext(), "Error in RefreshAppAsyncTask");
    }
  }

}
