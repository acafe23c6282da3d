/*
 * Records device audit entries for troubleshooting. Each entry is either posted to the server
 * through processServerRequestInSyncMode with "a1017" and "s003", or stored through
 * DeviceAuditDBHandler for later delivery. The creation methods read the carrier config from
 * PMLAppCache and do nothing when it is null. Stored rows are later read back, sent in batches of
 * ten by postAuditRecords, and deleted once their batch succeeds. PushAudit2CloudTask first copies
 * app lifecycle logs into the audit table, then posts every stored record on a background thread.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;
import android.os.AsyncTask;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.DeviceAuditDBHandler;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.DeviceAuditData;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.pojo.RowVO;
import com.elvania.geoattendance.service.CarrierAppSyncProcessor;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AppLoggingUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAuditService extends CommonService {
	
	public DeviceAuditService(Context context) {
		super(context);
	}

	/**
	 * Logs the audit (for trouble shooting)
	 * 
	 * @param auditInfo
	 * @param debugMsg
	 */
	public void createAuditEntry(String auditInfo, String debugMsg, String auditType) {
		// Passes postCreation true and no carrier notification, so the entry is sent at once when
		// the internet is available and stored locally otherwise.
		createDeviceAuditEntry(auditInfo, true, false, debugMsg, auditType);
	}
	
	/**
	 * Copies the logs returned by AppLifeCycleService into the audit table, stamping each with the
	 * carrier id and fixed flags. The lifecycle logs are deleted after the loop whether or not
	 * each insert succeeded.
	 */
	public void createAuditForAppLogs() {
		
		AppGenericData appGD = PMLAppCache.getCarrierConfig(context);
		if (appGD == null) {
			return;
		}
		
		AppLifeCycleService appLifeCycleService = new AppLifeCycleService(context);
		ArrayList<DeviceAuditData> allLogs = appLifeCycleService.getAppLifecycleLogs();
		for (DeviceAuditData eachLogData : allLogs) {
			try {
				eachLogData.setStatus("c");
				eachLogData.setCarrierId(appGD.getCarrierId());
				eachLogData.setDebugMsg("Y");
				eachLogData.setAuditType("D");
				eachLogData.setSendNotification("N");
				// createDeviceAuditRequestData joins fields with "#", so a "#" left in the info
				// text would create an extra field.
				eachLogData.setDeviceauditinfo(eachLogData.getDeviceauditinfo().replace("#", "SEP"));
				DeviceAuditDBHandler dbHanlder = new DeviceAuditDBHandler(context);
				dbHanlder.createDeviceAuditEntry(eachLogData);
			} catch (Exception e) {} //ignore any exception
		}
		
		appLifeCycleService.deleteAppLifeCycleLogs();
	}
	
	/**
	 * Logs the audit (for trouble shooting)
	 * 
	 * @param auditInfo
	 * @param debugMsg
	 */
	public void createDeviceAuditEntry(String auditInfo, boolean postCreation, boolean sendCarrierNotification, String debugMsg, String auditType) {

		// Without carrier config there is no carrier id to attach, so nothing is created or
		// stored.
		AppGenericData appGD = PMLAppCache.getCarrierConfig(context);
		if (appGD == null) {
			return;
		}
		
		DeviceAuditData deviceAuditData = new DeviceAuditData();
		deviceAuditData.setStatus("c");
		deviceAuditData.setCreatedTime(new Date());
		deviceAuditData.setCarrierId(appGD.getCarrierId());
		deviceAuditData.setDeviceauditinfo(auditInfo);
		deviceAuditData.setDebugMsg(debugMsg);
		deviceAuditData.setAuditType(auditType);
		deviceAuditData.setSendNotification(sendCarrierNotification ? "Y" : "N");

		// The network check only decides whether to try posting; PostAuditTask itself stores the
		// entry locally if the call fails or the response has errors.
		if (postCreation && AndroidAppUtil.isInternetAvailable(context)) {
			new PostAuditTask(appGD, deviceAuditData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			DeviceAuditDBHandler dhandler = new DeviceAuditDBHandler(context);
			dhandler.createDeviceAuditEntry(deviceAuditData);
		}
	}

	/**
	 * Logs the audit (for trouble shooting)
	 * 
	 * @param auditInfo
	 * @param auditType
	 */
	public void createDeviceAuditEntry_DoNotPost(String auditInfo, String auditType) {

		AppGenericData appGD = PMLAppCache.getCarrierConfig(context);
		if (appGD == null) {
			return;
		}
		
		DeviceAuditData deviceAuditData = new DeviceAuditData();
		deviceAuditData.setStatus("c");
		deviceAuditData.setCreatedTime(new Date());
		deviceAuditData.setCarrierId(appGD.getCarrierId());
		deviceAuditData.setDeviceauditinfo(auditInfo);
		deviceAuditData.setDebugMsg("");
		deviceAuditData.setAuditType(auditType);
		deviceAuditData.setSendNotification("N");
		// Unlike the other creation paths, this one also sets Post2Cloud to "N"; the entry is
		// never sent from here and is only written locally.
		deviceAuditData.setPost2Cloud("N");
		DeviceAuditDBHandler dbHanlder = new DeviceAuditDBHandler(context);
		dbHanlder.createDeviceAuditEntry(deviceAuditData);
	}

	/**
	 * Logs the audit (for trouble shooting)
	 * 
	 * @param auditInfo
	 * @param debugMsg
	 */
	public void sendAuditToServer(String auditInfo, String debugMsg, String auditType) {

		DeviceAuditData deviceAuditData = null;
		ResponseVO serverResponseVO = null;
		// Any Throwable is swallowed and leaves serverResponseVO null, so the check below falls
		// back to storing the entry locally.
		try {
			AppGenericData appGD = PMLAppCache.getCarrierConfig(context);
			if (appGD == null) {
				return;
			}
			deviceAuditData = new DeviceAuditData();
			deviceAuditData.setStatus("c");
			deviceAuditData.setCreatedTime(new Date());
			deviceAuditData.setCarrierId(appGD.getCarrierId());
			deviceAuditData.setDeviceauditinfo(auditInfo);
			deviceAuditData.setDebugMsg(debugMsg);
			deviceAuditData.setAuditType(auditType);
			deviceAuditData.setSendNotification("N");

			List<DeviceAuditData> deviceAuditList = new ArrayList<DeviceAuditData>();
			deviceAuditList.add(deviceAuditData);
			Map<String,String> queryParamMap = createDeviceAuditRequestData(deviceAuditList, appGD);
			
			//Make the server call
			serverResponseVO = processServerRequestInSyncMode(queryParamMap, "a1017", "s003");			
		} catch (Throwable t) {
			//Ignore
		} 
		
		//In case of no network or service is not up store the audit for later processing
		if (serverResponseVO == null || serverResponseVO.hasErrors()) {
			DeviceAuditDBHandler dhandler = new DeviceAuditDBHandler(context);
			dhandler.createDeviceAuditEntry(deviceAuditData);
		}
		
	}

	/**
	 * getAll is passed straight to DeviceAuditDBHandler.getDeviceAuditList, which decides which
	 * stored records are returned.
	 */
	public ArrayList<DeviceAuditData> getDeviceAuditListFromAppDB(boolean getAll) {
		DeviceAuditDBHandler dhandler = new DeviceAuditDBHandler(context);
		return dhandler.getDeviceAuditList(getAll);
	}
	
	public void postAuditRecords(boolean isSyncGCM) throws ApplicationException {
		postAuditRecords(isSyncGCM, false);
	}
	
	/**
	 * Sends stored audits in batches of ten and leaves failed batches in the database for a later
	 * run. For example, 23 records give the sublists [0,10), [10,20) and [20,23), which means
	 * three server calls.
	 */
	public void postAuditRecords(boolean isSyncGCM, boolean getAll) throws ApplicationException {
		
		ArrayList<DeviceAuditData> allDevAudits = getDeviceAuditListFromAppDB(getAll);
		if(allDevAudits.size() == 0){ 
			return;
		}
		
		int i=0;
		int maxRecordLimit = 10;

		do {
			// The end index is capped at the list size, so the last batch may hold fewer than ten
			// records.
			List<DeviceAuditData> auditList = allDevAudits.subList(i, (i+maxRecordLimit) <= allDevAudits.size() ? (i+maxRecordLimit) : allDevAudits.size());			
		
			Map<String,String> auditRequestMap = createDeviceAuditRequestData(auditList, PMLAppCache.getCarrierConfig(context));
			if (isSyncGCM) {
				// The "syncGCM" key is added only when requested; otherwise it is absent from the
				// request.
				auditRequestMap.put("syncGCM", "Y");
			}
			ResponseVO responseVO = processServerRequestInSyncMode(auditRequestMap, "a1017", "s003");

			// Only a batch without errors is deleted, so a failed batch is sent again on the next
			// call.
			if (!responseVO.hasErrors()) {
				DeviceAuditDBHandler dbHandler = new DeviceAuditDBHandler(context);
				dbHandler.deleteAuditRecords(auditList);

				// Policy instructions come back in the "appPolRes" column of the first row; a
				// response with no rows or a blank value gives nothing to process.
				RowVO policyRow = responseVO.getTable().getRowCount() > 0 ? responseVO.getTable().getRow(0) : null;
				String appPolicyResponse = policyRow != null ? policyRow.get("appPolRes") : null;
				if (!AppUtil.isBlank(appPolicyResponse)) {
					// Several instructions arrive joined with "~", and each is passed separately
					// to CarrierAppSyncProcessor with the "AUDIT: " prefix.
					String[] policyResponseTokens = appPolicyResponse.split("~"); 
					for (String eachResponse : policyResponseTokens) {
						CarrierAppSyncProcessor processor = new CarrierAppSyncProcessor(context);
						processor.processRequest(eachResponse, "AUDIT: ");
					}
				}
			}
			i = i + maxRecordLimit;
		} while(i < allDevAudits.size());
	}
	
	/**
	 * Builds one map entry per audit, keyed by its id, holding info, creation time in
	 * milliseconds, debug message and audit type joined by "#". It also adds a comma list of the
	 * ids under "auditRecords"; for example, ids 5 and 9 give "5,9". The list must hold at least
	 * one record, because the trailing comma is removed and the carrier id is read from the first
	 * record.
	 */
	private Map<String, String> createDeviceAuditRequestData(List<DeviceAuditData> auditList, AppGenericData appGD) {

		Map<String,String> auditRequestMap = new HashMap<String, String>();
		
		StringBuffer auditIdBuff = new StringBuffer();
		int auditListSize = auditList.size();
		for (int i=0; i<auditListSize; i++) {
			DeviceAuditData deviceAuditData = auditList.get(i);
			auditIdBuff.append(deviceAuditData.getDeviceauditId()).append(",");

			StringBuffer eachAuditDataBuff = new StringBuffer();
			eachAuditDataBuff.append(deviceAuditData.getDeviceauditinfo());
			eachAuditDataBuff.append("#").append(deviceAuditData.getCreatedTime().getTime());
			eachAuditDataBuff.append("#").append(deviceAuditData.getDebugMsg());
			eachAuditDataBuff.append("#").append(deviceAuditData.getAuditType());
			auditRequestMap.put(String.valueOf(deviceAuditData.getDeviceauditId()), eachAuditDataBuff.toString());
		}
		auditIdBuff.deleteCharAt(auditIdBuff.length()-1);
		
		// The carrier id comes from the first record only, while the organization and facility
		// come from the passed config.
		auditRequestMap.put("carrierId", String.valueOf(auditList.get(0).getCarrierId()));
		auditRequestMap.put("auditRecords", auditIdBuff.toString());
		auditRequestMap.put("organizationId", String.valueOf(appGD.getOrganizationId()));
		auditRequestMap.put("facilityId", String.valueOf(appGD.getFacilityId()));		
		
		return auditRequestMap;
	}
	
    public void pushAuditLogs2Cloud() {
    	
		PushAudit2CloudTask task = new PushAudit2CloudTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
	/**
	 * createAuditForAppLogs must run first, so the lifecycle logs it copies in are included when
	 * postAuditRecords then reads all stored records with getAll true.
	 */
	private class PushAudit2CloudTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				createAuditForAppLogs();
				postAuditRecords(false, true);
			} catch(Throwable t) {
				//Ignore Exception
			}
			return null;
		}		
	}
	
	/**
	 * The cutoff is 00:00:01 on the day seven days back, keeping the current milliseconds. For
	 * example, a call at any time on the 20th passes 00:00:01 on the 13th to deleteAuditsByTime.
	 */
	public void deleteAuditsOlderThan7Days() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -7);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 1);
		DeviceAuditDBHandler dhandler = new DeviceAuditDBHandler(context);
		dhandler.deleteAuditsByTime(cal.getTimeInMillis());		
	}	

	/**
	 * Holds one entry and the config captured when the task was created, and posts the entry off
	 * the calling thread. If the call throws ApplicationException or the response has errors, the
	 * entry is stored locally instead.
	 */
	private class PostAuditTask extends AsyncTask<Void, Void, Void> {

		DeviceAuditData deviceAuditData = null;
		AppGenericData appGD = null;
		
		public PostAuditTask(AppGenericData apd, DeviceAuditData data){
			this.appGD = apd;
			this.deviceAuditData = data;
		}

		@Override
		protected Void doInBackground(Void... params) {

			//See if we can send it to server
			List<DeviceAuditData> deviceAuditList = new ArrayList<DeviceAuditData>();
			deviceAuditList.add(deviceAuditData);
			ResponseVO serverResponseVO = null;
			try {
				Map<String,String> auditRequestMap = createDeviceAuditRequestData(deviceAuditList, appGD);
				// Only this path sends "sendNotification"; batch posts from postAuditRecords omit
				// it.
				auditRequestMap.put("sendNotification", deviceAuditData.getSendNotification());
				
				//Make the server call
				serverResponseVO = processServerRequestInSyncMode(auditRequestMap, "a1017", "s003");

			} catch (ApplicationException aex) {
				AppLoggingUtility.logError(context, aex.getMessage());
				serverResponseVO = null;
			}
			
			//In case of no network or service is not up store the audit for later processing
			if (serverResponseVO == null || serverResponseVO.hasErrors()) {
				DeviceAuditDBHandler dhandler = new DeviceAuditDBHandler(context);
				dhandler.createDeviceAuditEntry(deviceAuditData);
			}
			
			return null;
		}
	}

}
