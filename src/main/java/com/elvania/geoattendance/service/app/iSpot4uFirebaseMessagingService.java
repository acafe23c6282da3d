/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. When a carrier config is cached,
 * the first data value of a push goes to CarrierAppSyncProcessor. Otherwise the value is parsed as
 * '#'-separated key=value pairs, and a "_subAction" of "s1286" saves the pushed server URL and
 * runs a forced login for the pushed carrierCode. A new token is stored in app state and sent
 * through CarrierUserService only when a carrier config exists. Throwables are recorded to
 * Crashlytics and not rethrown.
 */
package com.elvania.geoattendance.service.app;

import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.service.CarrierAppSyncProcessor;
import com.elvania.geoattendance.service.mediator.AppService;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.service.mediator.MiscService;
import com.elvania.geoattendance.task.ForceLoginTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class iSpot4uFirebaseMessagingService extends FirebaseMessagingService {
  
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    try {
      if (remoteMessage.getData().size() > 0) {
        Map<String,String> requestMap = null;
        // Only one value of the data map is read, the first its iterator yields, so the sender
        // must put the whole request in a single entry.
        String inputString = remoteMessage.getData().values().iterator().next();
        if (PMLAppCache.getCarrierConfig(getApplicationContext()) != null) {
          CarrierAppSyncProcessor syncProcessor = new CarrierAppSyncProcessor(getApplicationContext());
          syncProcessor.processRequest(inputString, "FCM: ");
        } else {
          String action = null;
          requestMap = new HashMap<String, String>();
          // Example: "_subAction=s1286#carrierCode=ABC" gives {_subAction: s1286, carrierCode:
          // ABC}. A piece without '=' is skipped, "k=v=w" keeps only "v", and a repeated key keeps
          // its last value.
          String array[] = inputString.split("#");
          for (String element : array) {
            String keyValue[] = element.split("=");
            if(keyValue.length >= 2) {
              requestMap.put(keyValue[0], keyValue[1]);
            }
          }
          action = requestMap.get("_subAction");
          if ("s1286".equals(action)) {
            String carrierCode = requestMap.get("carrierCode");
            String baseUrl = requestMap.get("server");
            MiscService miscService = new MiscService(getApplicationContext());
            // The server URL is saved before the login so that the login task runs against the
            // pushed server.
            miscService.saveServerURLTokens(baseUrl, "N");
            ForceLoginTask forceLoginTask = new ForceLoginTask(getApplicationContext(), carrierCode, carrierCode, "FCM:");
            // processLogin runs before handleResponse, both on this thread.
            forceLoginTask.processLogin();
            forceLoginTask.handleResponse();
          }
        }
      }
    } catch(Throwable t) {
      FirebaseCrashlytics.getInstance().recordException(t);
    }
    
  }

  @Override
  public void onNewToken(String token) {
    String gcmRegKey = token;
    AppGenericData carConfig = PMLAppCache.getCarrierConfig(getApplicationContext());
    // With no carrier config the token is neither stored locally nor sent anywhere.
    if (carConfig == null) {
      return;
    }
    try {
      AppService appService = new AppService(getApplicationContext());
      appService.updateAppRegKey(gcmRegKey);
      
      CarrierUserService carrierUserService = new CarrierUserService(getApplicationContext());
      carrierUserService.processUpdateAppRegKey(gcmRegKey);
      
    } catch (Throwable e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    
  }
}
