/*
 * Sits between callers and AnnouncementsDBHandler for announcement records and syncs them with the
 * server. Each local method builds a new handler from the context inherited from CommonService.
 * getAnnouncementListFromServer fetches announcements newer than a given time and decodes each
 * '~'-separated value. It inserts the ones not yet stored and schedules reminders for future
 * action times. updateAnnouncementReadStatus marks all local rows as acknowledged first and then
 * reports this to the server through the synchronous request helper.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.AnnouncementsDBHandler;
import com.elvania.geoattendance.pojo.AnnouncementData;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.IAppStates;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.pojo.RowVO;
import com.elvania.geoattendance.pojo.TableVO;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.CommonService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class AnnouncementService extends CommonService implements IAppStates{
  
  public AnnouncementService(Context context) {
    super(context);
  }
  
  public long createAnnouncementData(AnnouncementData announcementData){
    AnnouncementsDBHandler annDBHandler = new AnnouncementsDBHandler(context);
    return annDBHandler.createAnnouncementData(announcementData);
  }
  
  public ArrayList<AnnouncementData> getAnnouncementList(String sortBy, long createOn, String searchText, int announcementId){
    AnnouncementsDBHandler annDBHandler = new AnnouncementsDBHandler(context);
    return annDBHandler.getAnnouncementList(sortBy, createOn, searchText, announcementId);
  }  
  
  public void deleteAnnouncementDb(){
    AnnouncementsDBHandler annDBHandler = new AnnouncementsDBHandler(context);
    annDBHandler.deleteAnnouncementDb();
  }
  
  public AnnouncementData isDataAvailable(int announcementId){
    AnnouncementsDBHandler annDBHandler = new AnnouncementsDBHandler(context);
    return annDBHandler.isDataAvailable(announcementId);
  }
  
  public boolean isUnacknowledgedDataAvailable(){
    AnnouncementsDBHandler annDBHandler = new AnnouncementsDBHandler(context);
    return annDBHandler.isUnacknowledgedDataAvailable();
  }

  /**
   * Returns true once the request and all rows are processed, and false on any Exception. Rows
   * inserted before a failing row stay stored.
   */
  public boolean getAnnouncementListFromServer(long uTime){

    try {
      AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
      Map<String, String> reqObj = createRequestObject(carrierConfig);
      reqObj.put("uTime",String.valueOf(uTime));
      reqObj.put("pId",String.valueOf(carrierConfig.getCarrierPersonId()));
      
      ResponseVO response = processServerRequestInSyncMode(reqObj, "a1097", "s006");
      TableVO table = response.getTable();
      
      // Only row 0 is read: each column key is an announcement id, and each value holds that
      // announcement's fields.
      if (!table.isEmpty()) {
        MiscService  miscService = new MiscService(context);
        String baseUrl = miscService.getBaseUrl();
        String commonString = baseUrl + "FileRendererServlet?facilityId="+carrierConfig.getFacilityId()+"&fileName=";
        RowVO row = table.getRow(0);

        
        for(String key: row.keySet()){
          String value = row.get(key);
          // Field order: type, body, actionTime, ackFlag, customerId, createdTime, then optional
          // sender and subject. A value with fewer than six fields throws an index exception,
          // which ends the loop and returns false.
          String[] values = value.split("~");

          AnnouncementData data = new AnnouncementData();
          data.setAnnouncementId(AppUtil.parseInt(key));
          data.setType(values[0]);
          // For type "F" the body becomes a download URL. Example: "a%20b.pdf" decodes to "a
          // b.pdf", gains "&renderFile=Y", and is appended after "fileName=" without being
          // re-encoded.
          if("F".equals(data.getType()))
          {
            String fileName = URLDecoder.decode(values[1], "UTF-8");
            if(fileName.contains(".pdf"))
              fileName = fileName+"&renderFile=Y";
            data.setMessageBody(commonString+fileName);
          }
          else
            data.setMessageBody(URLDecoder.decode(values[1], "UTF-8"));

          data.setActionTime(AppUtil.parseLong(values[2]));
          data.setAckFlag(values[3]);
          data.setCustomerId(AppUtil.parseInt(values[4]));
          data.setCreatedTime(new Date(AppUtil.parseLong(values[5])));

          // Sender and subject are read only when there are at least eight fields. With exactly
          // seven, both are left empty.
          if(values.length > 7)
          {
            data.setSender(URLDecoder.decode(values[6], "UTF-8"));
            data.setSubject(URLDecoder.decode(values[7], "UTF-8"));
          }
          else{
            data.setSender("");
            data.setSubject("");
          }

          data.setCustomerName("");
          
          // An announcement that is already stored is never overwritten. Only its reminder is set
          // again, and only while it is unacknowledged locally.
          AnnouncementData remDataObj = isDataAvailable(data.getAnnouncementId());
          if(remDataObj == null){
            createAnnouncementData(data);
            
            // A reminder is set only for an action time in the future. Zero and past times
            // schedule nothing.
            if(data.getActionTime() > 0l && data.getActionTime() > new Date().getTime())
            {
              new AndroidServiceManager(context).setNotificationReminder(data.getAnnouncementId(), data.getActionTime());
            }
          }else{

            if(!remDataObj.getAckFlag().equals("Y") && data.getActionTime() > 0l && data.getActionTime() > new Date().getTime())
            {
              new AndroidServiceManager(context).setNotificationReminder(data.getAnnouncementId(), data.getActionTime());
            }

          }
        }   
      }
        return true; 
    }catch(Exception ex){
       return false;
    }
  }
  
  /**
   * Returns true only when the server row's status is "Y". It returns false when nothing is
   * unacknowledged (no request is sent) and on any Throwable.
   */
  public boolean updateAnnouncementReadStatus(){
    boolean status = false;
    
    try{
      
      if(isUnacknowledgedDataAvailable()){

        AnnouncementsDBHandler annDBHandler = new AnnouncementsDBHandler(context);
        // Local rows are marked "Y" before the request, so they stay marked even if the request
        // fails.
        annDBHandler.updateAnnouncementReadStatus("Y");
        AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
        Map<String, String> reqObj = createRequestObject(carrierConfig);
        reqObj.put("pId", String.valueOf(carrierConfig.getCarrierPersonId()));
        ResponseVO responseObject = processServerRequestInSyncMode(reqObj, "a1097", "s004");
        RowVO responseRow = null;
        
        if(responseObject != null && responseObject.getTable() != null && responseObject.getTable().size() > 0) {
          responseRow = responseObject.getTable().get(0);
        }
        
        if(responseRow != null){
          status = "Y".equals(responseRow.get("status"));
        }

      }
    } catch (Throwable ex) {
    }
    
    return status;
  }
}
