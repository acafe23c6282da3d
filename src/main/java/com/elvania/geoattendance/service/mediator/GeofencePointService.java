/*
 * Keeps the device's table of geofence points in step with the server and exposes small reads and
 * updates on it, each through a new GeofencePointDBHandler. getGeofencePointListFromServer
 * downloads the point list and updates or inserts each point. While doing so it carries over the
 * local transition state, registration flag and transition time supplied by the caller. It then
 * removes local points the server no longer lists. downloadGeofencePointSetupIfNotExists starts
 * the sync-and-register service when no setup is stored.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;
import android.text.TextUtils;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.db.handler.GeofencePointDBHandler;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.pojo.RowVO;
import com.elvania.geoattendance.pojo.TableVO;
import com.elvania.geoattendance.service.AndroidServiceManager;
import com.elvania.geoattendance.service.CommonService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GeofencePointService extends CommonService {


	public GeofencePointService(Context context) {
		super(context);
	}	
	
	public ArrayList<GeofencePointData> getGeofencePointListFromDB() {
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
		return handler.getGeofencePointsFromDB();
	}
	
	public int getAssociatedGeofencePointCount() {
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
		return handler.getAssociatedGeofencePointCount();		
	}	
	


	public GeofencePointData getLastGeofencePointWith(int transitionStatus){
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);
		return handler.getLastGeofencePointWith(transitionStatus);
	}

	public String getLastGeofencePointsWith(int transitionStatus){
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);
		// Today at 00:00:01.000 local time bounds the query from below.
		Calendar fromCal = Calendar.getInstance();
		fromCal.set(Calendar.HOUR_OF_DAY, 0);
		fromCal.set(Calendar.MINUTE, 0);
		fromCal.set(Calendar.SECOND, 1);
		fromCal.set(Calendar.MILLISECOND, 0);
		return handler.getLastGeofencePointsWith(transitionStatus, fromCal.getTimeInMillis());
	}

	public GeofencePointData getGeofencePointFromDB(int pointId) {
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
		return handler.getGeofencePointFromDB(pointId);
	}
	
	/**
	 * status is a Geofence transition constant, as GeofenceAuditService passes it, and createdTime
	 * is in epoch milliseconds.
	 */
	public void updateGeofenceStatus(int status, int pointId, long createdTime) {
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
		handler.updateGeofenceStatus( status,  pointId,  createdTime);
	}

	public void resetGeofenceStatus4LastDay() {
		// The bound here is today at 00:00:00.001 local time, one millisecond after midnight,
		// unlike the 00:00:01.000 bound used by the reads.
		Calendar fromCal = Calendar.getInstance();
		fromCal.set(Calendar.HOUR_OF_DAY, 0);
		fromCal.set(Calendar.MINUTE, 0);
		fromCal.set(Calendar.SECOND, 0);
		fromCal.set(Calendar.MILLISECOND, 1);
		
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
		handler.resetGeofenceStatus4LastDay(fromCal.getTimeInMillis());		
	}
	
	public void updateGeofenceRegisterationStatus(String registerationFlag, int pointId){
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
		handler.updateGeofenceRegisterationStatus(registerationFlag, pointId);		
	}
	
	/**
	 * The three maps are keyed by point id and may be null; a point missing from a map gets no
	 * value set for that field. ApplicationException from the server request propagates.
	 */
	public void getGeofencePointListFromServer(Map<Integer,Integer> geoTransitionMap, Map<Integer,String> geoStatusMap, Map<Integer,Long> geoTransitionTimeMap) throws ApplicationException {
		AppGenericData carrierConfig = PMLAppCache.getCarrierConfig(context);
		Map<String,String> reqObject = createRequestObject(carrierConfig);
	
		// Request a1038 with code s1115, and only the first row of the response table is used.
		ResponseVO responseVO = processServerRequestInSyncMode(reqObject, "a1038","s1115");
		TableVO table = responseVO.getTable();
		
		// An empty table leaves local points untouched and deletes none.
		if (!table.isEmpty()) {
			RowVO row = table.getRow(0);
			Iterator<String> it = row.keySet().iterator();
			GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
			
			//Point ids received from the server
			Set<Integer> serverPointIds = new HashSet<Integer>();
			// Each column of the row is one point: the key is its id and the value holds its
			// fields joined by ~.
			while (it.hasNext()) {
				String currPointId = it.next();
			    String datatoParse = row.get(currPointId);
			    // The fields are lattitude, longitude, radius, notification in, notification out,
			    // status, then an optional name. Example: 12.9~77.6~150~a~b~c gives six pieces and
			    // no name, and adding ~Gate sets the name. split drops trailing empty pieces, and
			    // fewer than six pieces makes the indexing below throw
			    // ArrayIndexOutOfBoundsException.
			    String geoEntries[] = datatoParse.split("~");
			    
			    GeofencePointData pointData = new GeofencePointData();
			    pointData.setPointId(AppUtil.parseInt(currPointId));
			    pointData.setLattitude(AppUtil.parseDouble(geoEntries[0]));
			    pointData.setLongitude(AppUtil.parseDouble(geoEntries[1]));
				// The radius stays as text and is parsed with AppUtil.parseFloat where distances
				// are compared.
				pointData.setGeofenceRadius(geoEntries[2]);
			    pointData.setNotificationIn(geoEntries[3]);
			    pointData.setNotificationOut(geoEntries[4]);
			    pointData.setStatus(geoEntries[5]);
			    if (geoEntries.length > 6) {
				    pointData.setGeofenceName(geoEntries[6]);
			    }
				//Preserve the local transition and registration state of existing points
				if(geoTransitionMap != null && geoTransitionMap.get(pointData.getPointId()) != null) {
					pointData.setTransitionState(geoTransitionMap.get(pointData.getPointId()));
				}
				if(geoStatusMap != null && geoStatusMap.get(pointData.getPointId()) != null) {
					pointData.setIsRegistered(geoStatusMap.get(pointData.getPointId()));
				}
				
				if(geoTransitionTimeMap != null && geoTransitionTimeMap.get(pointData.getPointId()) != null) {
					pointData.setTransitionTime(geoTransitionTimeMap.get(pointData.getPointId()));
				}
			    
			    // The update runs first, and when it matches no row (count 0 or less) the point is
			    // inserted, so a new server id becomes a new row.
			    int count = handler.updateRecord(pointData);
			    if(count <= 0) {
			    	handler.createRecord(pointData);
			    }
				serverPointIds.add(pointData.getPointId());
			}
			//Delete geofence points that are no longer in the server list
			if(serverPointIds.size() > 0){
				// Example: ids 4 and 9 give 4,9, though HashSet iteration order is not fixed.
				String whereIn = TextUtils.join(",", serverPointIds);
				int deletedCount = handler.deleteExcludedPoints(whereIn);
				// A device audit with the count is logged only when at least one point was
				// deleted.
				if(deletedCount > 0){
					DeviceAuditService deviceAuditService = new DeviceAuditService(context);
					deviceAuditService.createDeviceAuditEntry_DoNotPost(deletedCount+" points deleted after downloading new points.", "M");
				}
			}
		}
	}
	
	public void deleteGeofencePointDatabase() {
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
		handler.deleteGeofencePoints();
	}
	
	public void downloadGeofencePointSetupIfNotExists() {
		GeofencePointDBHandler handler = new GeofencePointDBHandler(context);	
		// A device audit is logged and the sync-and-register service started only when no setup is
		// stored; otherwise nothing happens.
		if(!handler.isGeofencePointSetupExists()) {
			DeviceAuditService deviceAuditService = new DeviceAuditService(context);
			deviceAuditService.createDeviceAuditEntry_DoNotPost("Geofence point setup not found. Downloading it again.", "M");
			AndroidServiceManager manager = new AndroidServiceManager(context);
			manager.startService_SyncGeofenceAndRegisterService();			
		}
	}	
}
