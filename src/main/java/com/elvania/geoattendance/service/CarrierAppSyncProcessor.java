/*
 * Applies commands pushed from the server to the device, one message at a time, and records each
 * one in a local queue table so that a message already processed is not acted on again.
 * processRequest parses the message into key/value pairs, then looks up or creates the queue row
 * by carrierAppQueueId. It runs the branch picked by _subAction and then marks the row processed.
 * Most branches report back through DeviceAuditService, prefixing the caller's auditMessagePrefix
 * and, for several, the queue id.
 */
package com.elvania.geoattendance.service;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.CarrierAppQueueDBHandler;
import com.elvania.geoattendance.pojo.CarrierAppQueueData;
import com.elvania.geoattendance.service.mediator.AppRefreshService;
import com.elvania.geoattendance.service.mediator.CarrierUserService;
import com.elvania.geoattendance.service.mediator.DeviceAuditService;
import com.elvania.geoattendance.task.ForceLoginTask;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Process the request received by android app from server.
 */

public class CarrierAppSyncProcessor {

	Context context = null;
	
	public CarrierAppSyncProcessor(Context aContext) {
		super();
		this.context = aContext;
	}

    /**
     * Synchronized, so two deliveries on this instance cannot interleave their status check and
     * update. Any Throwable is recorded to Crashlytics and swallowed, which leaves the row at
     * status "N", so a later delivery of the same queue id runs again.
     */
    public synchronized void processRequest(String requestMsg, String auditMessagePrefix) {
    	boolean processTheRequest = false;
    	try {
    		Map<String, String> msgRecordMap = new HashMap<String, String>();
    		
    		// Records are separated by "#" and key from value by "=". For
    		// "_subAction=s1103#carrierAppQueueId=42" the map holds _subAction→s1103 and
    		// carrierAppQueueId→42. A record without "=" is dropped, a value containing "=" keeps
    		// only its text up to the next "=", and a repeated key keeps its last value.
    		String[] msgRecords = requestMsg.split("#");
    		for(String eachRecord : msgRecords) {
    			String[] array = eachRecord.split("=");
    			if(array.length >= 2)
    				msgRecordMap.put(array[0],array[1]);
    		}
    		
    		String subAction = msgRecordMap.get("_subAction");
        	int carrierAppQueueId = AppUtil.parseInt(msgRecordMap.get("carrierAppQueueId"));
        	CarrierAppQueueDBHandler queueProcessedDB = new CarrierAppQueueDBHandler(context);
    	
        	CarrierAppQueueData queueData = queueProcessedDB.getCarrierAppQueueRecord(carrierAppQueueId);
    		// The first time a queue id is seen, the raw message is stored with status "N" before
    		// acting on it. An existing row is rerun unless its status is already "Y".
    		if(queueData == null) {
    			queueData = new CarrierAppQueueData();
    			queueData.setCarrierAppQueueId(carrierAppQueueId);
    			queueData.setMessage(requestMsg);
    			queueData.setStatus("N");
    			queueProcessedDB.createAppQueueMessageInDB(queueData);
    			processTheRequest = true;
    		} else {
    			if(!"Y".equals(queueData.getStatus())) 
    				processTheRequest = true;
    		}
    		
    		if(!processTheRequest)
    			return;
    		
    		String queueIdToAppendToAuditMessage = " Queue Id: "+carrierAppQueueId;
        	
        	if("s1103".equals(subAction)) { //Health Check Request from server
        		
        		DeviceAuditService deviceAuditService = new DeviceAuditService(context);
    			String healthCheckMsg = auditMessagePrefix+ AndroidAppUtil.getHealthCheckMessage(context);
	    	    deviceAuditService.sendAuditToServer(healthCheckMsg + queueIdToAppendToAuditMessage, "Y", "H");
    	
        	} else if("s1113".equals(subAction)) { //Restart App
        		AndroidServiceManager serviceManager = new AndroidServiceManager(context);
    			serviceManager.stopAllServices();
    			serviceManager.startAllServices();
    	
        		String auditMsg = auditMessagePrefix+"App restarted successfully for the request sent by Admin."+ queueIdToAppendToAuditMessage;
        		DeviceAuditService deviceAuditService = new DeviceAuditService(context);
	    	    deviceAuditService.sendAuditToServer(auditMsg, "Y", "L");
	    	    
        	} else if("s1119".equals(subAction)) { //Restart Geofence Sync and location listener
        		AndroidServiceManager serviceManager = new AndroidServiceManager(context);
    			serviceManager.startService_SyncGeofenceAndRegisterService();
    	
        	} else if("s1120".equals(subAction)) { //Refresh App
        		AppRefreshService refreshService = new AppRefreshService(context.getApplicationContext(), false, "CAR", true, true);
        		refreshService.handleResponse(refreshService.processRefresh());
        		
        		String auditMsg = auditMessagePrefix+"Refreshing app."+ queueIdToAppendToAuditMessage;
        		DeviceAuditService deviceAuditService = new DeviceAuditService(context);
	    	    deviceAuditService.sendAuditToServer(auditMsg, "Y", "S");
        	} else if("s1215".equals(subAction)) { //Push Audit Logs
        		try {
        			DeviceAuditService deviceAuditService = new DeviceAuditService(context);
        			deviceAuditService.pushAuditLogs2Cloud();
        		} catch (Throwable t) {
        			
        		}
        	} else if("s1286".equals(subAction)) { //Force Login
        		try {
        			String carrierCode = msgRecordMap.get("carrierCode");
        			// Login is forced only for a non-blank code starting with "CA" that differs
        			// from the carrier already logged in, so a repeat for the current carrier does
        			// nothing.
        			if(AppUtil.isNotBlank(carrierCode) && carrierCode.startsWith("CA") 
        					&& !carrierCode.equals(PMLAppCache.getCarrierConfig(context).getAppLoginId())) {
        				ForceLoginTask forceLoginTask = new ForceLoginTask(context.getApplicationContext(), carrierCode, carrierCode, auditMessagePrefix);
		    			forceLoginTask.processLogin();
		    			forceLoginTask.handleResponse();
		    	    } 
        		} catch (Throwable t) {
        			FirebaseCrashlytics.getInstance().recordException(t);
        			AppLoggingUtility.logError(context, "GCM error- "+t.getMessage());	
        		}
        	} else if("s1003".equals(subAction)) { //Force Logout
		    	String carrierCode = msgRecordMap.get("carrierCode");
		    	// Logout runs only when the code names the logged-in carrier. The audit is sent
		    	// before the logout and the database clear, and a mismatch is only reported.
		    	if(carrierCode.equals(PMLAppCache.getCarrierConfig(context).getAppLoginId())) {
		    		DeviceAuditService deviceAuditService = new DeviceAuditService(context);
    	    		String auditMsg = auditMessagePrefix+"Logout process for "+carrierCode+" is initiated.";
    	    		deviceAuditService.sendAuditToServer(auditMsg, "N", "L");
		    		new CarrierUserService(context.getApplicationContext()).processCarrierLogout(null, context.getApplicationContext());
		    		new CarrierUserService(context.getApplicationContext()).clearCarrierDatabase(context.getApplicationContext());
		    	} else {
		    		DeviceAuditService deviceAuditService = new DeviceAuditService(context);
    	    		String auditMsg = auditMessagePrefix+ "Can not logout as carrier "+carrierCode+
					" is not same as logged in carrier "+PMLAppCache.getCarrierConfig(context).getAppLoginId();
    	    		deviceAuditService.sendAuditToServer(auditMsg, "N", "L");
		    	}
        	} else if("s1596".equals(subAction)) { //New announcement added.
        		int id = AppUtil.parseInt(msgRecordMap.get("id"));
        		AndroidAppUtil.createNotificationForAnnouncement(context, "New notification.", 
        				1006, true, null, id);
        		long ts = AppUtil.parseLong(msgRecordMap.get("time"));
        		// A reminder is set only for a positive time that is later than now or whose day
        		// of the month equals today's. For example, a time from earlier today still gets a
        		// reminder, while one from yesterday does not.
        		if(ts > 0) {
        			if(ts > (new Date()).getTime() || new Date().getDate() == (new Date(ts)).getDate())
        				new AndroidServiceManager(context).setNotificationReminder(id, ts);
        		}        		
        	} else if("s1426".equals(subAction)) { //Reset all the services
        		AndroidServiceManager serviceManager = new AndroidServiceManager(context);
    			serviceManager.checkServices();
    	
        	} 
        	
        	// Reached for every subAction, including unknown ones and branches that swallowed
        	// their own errors, so those rows are not retried.
        	queueProcessedDB.updateQueueProcessedStatusState(carrierAppQueueId, "Y");
    	} catch(Throwable t) {
    		FirebaseCrashlytics.getInstance().recordException(t);
    	}
	}
}
