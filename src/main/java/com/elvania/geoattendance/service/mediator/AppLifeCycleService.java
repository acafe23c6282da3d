/*
 * Thin wrapper over AppLifeCycleDBHandler for app lifecycle log entries. It writes a single entry,
 * reads all entries back as DeviceAuditData and deletes them all. Each call creates a new handler
 * from the context inherited from CommonService.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;

import com.elvania.geoattendance.db.handler.AppLifeCycleDBHandler;
import com.elvania.geoattendance.pojo.DeviceAuditData;
import com.elvania.geoattendance.service.CommonService;

import java.util.ArrayList;

public class AppLifeCycleService extends CommonService {
  
  public AppLifeCycleService(Context context) {
    super(context);
  }
  
  public void createAppLifecycleLog(String entry) {
    AppLifeCycleDBHandler dbHandler = new AppLifeCycleDBHandler(context);
    dbHandler.createAppLifecycleEntry(entry);
  }
  
  public ArrayList<DeviceAuditData> getAppLifecycleLogs() {
    AppLifeCycleDBHandler dbHandler = new AppLifeCycleDBHandler(context);
    return dbHandler.getAppLifecycleData();
  }
  
  public void deleteAppLifeCycleLogs() {
    AppLifeCycleDBHandler dbHandler = new AppLifeCycleDBHandler(context);
    dbHandler.deleteAppLifeCycleData();
  }

}
