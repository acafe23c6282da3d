/*
 * Sends the logged in person's requests to the server synchronously and turns the reply tables
 * into results. Every method builds its request from the cached carrier config through
 * createRequestObject, adds its own fields and calls processServerRequestInSyncMode with an action
 * and a sub-action. The two marking methods share postAttendance, which lets GeofenceAuditService
 * fill the attendance fields so that direct and offline postings match; the selfie path uploads
 * the file first and posts only after that succeeds. The report and leave downloads split
 * '~'-separated columns of the first reply row into AttendanceData, which
 * optimizeAttendanceRecords can then sort and thin out.
 */
package com.elvania.geoattendance.service.mediator;

import android.content.Context;
import android.text.TextUtils;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.exception.ApplicationException;
import com.elvania.geoattendance.pojo.AppGenericData;
import com.elvania.geoattendance.pojo.AttendanceData;
import com.elvania.geoattendance.pojo.FileUploadData;
import com.elvania.geoattendance.pojo.GeofenceAuditData;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.pojo.RowVO;
import com.elvania.geoattendance.pojo.TableVO;
import com.elvania.geoattendance.service.CommonService;
import com.elvania.geoattendance.utility.AndroidAppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * The logged in person's own server calls: attendance (a1038, as GeofenceAuditService posts it),
 * the attendance report, leaves and the last active time (a1011).
 */
public class PersonService extends CommonService {

	public PersonService(Context context) {
		super(context);
	}

	/**
	 * Reply ignored; the server takes the time from appCurTime.
	 */
	public void updateLastActiveTime() throws ApplicationException {
		// The config comes from PMLAppCache, which reads it from the database on first use.
		Map<String, String> reqObject = createRequestObject(PMLAppCache.getCarrierConfig(context));
		processServerRequestInSyncMode(reqObject, "a1011", "s1681");
	}

	/**
	 * Sends one attendance now. [0] "Y" sent, [1] "Y" when the server rejects it (attRejected).
	 * A failed call throws, so the caller keeps the record for later posting.
	 */
	public String[] markAttendance(String type, double lat, double lng, int pointId, String comment, String source) throws ApplicationException {
		// A null selfie name keeps the selfieFileName field out of the request.
		return postAttendance(type, lat, lng, pointId, comment, source, null);
	}

	/**
	 * Uploads the selfie from the client folder (a1016/s003), then sends the attendance with its
	 * file name. [0] "Y" selfie stored, [1] "Y" rejected. A failed upload or call throws.
	 */
	public String[] markAttendanceWithSelfie(String type, double lat, double lng, int pointId, String comment, String selfieFileName) throws ApplicationException {
		AppGenericData carrConfig = PMLAppCache.getCarrierConfig(context);
		// The upload metadata ties the file to this attendance: the object type is the attendance
		// type and the object id the point.
		FileUploadData fileInfo = new FileUploadData();
		fileInfo.setFileName(selfieFileName);
		fileInfo.setCreatedTime(new Date());
		fileInfo.setObjectType(type);
		fileInfo.setObjectId(pointId);
		fileInfo.setPurposeToken("SELFIE");
		fileInfo.setLattitude(lat);
		fileInfo.setLongitude(lng);

		FileUploadService uploadService = new FileUploadService(context, carrConfig, null, null, true);
		// The selfie must already be in the client folder under selfieFileName; getClientFile only
		// builds the path and does not check that the file exists.
		ResponseVO uploadVO = uploadService.uploadFileVieJava(AndroidAppUtil.getClientFile(context, selfieFileName), fileInfo);
		// Stops before any attendance is sent, so a failed upload never leaves an attendance that
		// names a selfie the server lacks.
		if(uploadVO.hasErrors())
			throw new ApplicationException(uploadVO.getErrorMessage());

		// The source is fixed to "MG" for selfie marking.
		return postAttendance(type, lat, lng, pointId, comment, "MG", selfieFileName);
	}

	/**
	 * ATTNDIN goes as s1108, any other type as s1107, with the fields of the offline posting.
	 */
	private String[] postAttendance(String type, double lat, double lng, int pointId, String comment, String source, String selfieFileName) throws ApplicationException {
		AppGenericData carrConfig = PMLAppCache.getCarrierConfig(context);
		GeofenceAuditData data = new GeofenceAuditData();
		data.setPointId(pointId);
		// The created time is the moment of posting.
		data.setCreatedTime(new Date());
		// Status "N" is set as on a new record before the shared field builder reads the data.
		data.setStatus("N");
		data.setLattitude(lat);
		data.setLongitude(lng);
		data.setComment(comment);
		data.setSource(source);

		Map<String, String> reqObject = createRequestObject(carrConfig);
		// Reusing the offline builder keeps the fields of a direct request identical to those of
		// records posted later from the database.
		new GeofenceAuditService(context).putAttendanceFields(data, reqObject, carrConfig);
		// Added after the shared fields, so this is the only selfie-specific field in the request.
		if(selfieFileName != null)
			reqObject.put("selfieFileName", selfieFileName);

		// E.g. type "ATTNDIN" goes as s1108; any other value, even null, goes as s1107.
		ResponseVO respVO = processServerRequestInSyncMode(reqObject, "a1038", "ATTNDIN".equals(type) ? "s1108" : "s1107");
		TableVO table = respVO.getTable();
		// Reaching here means the call did not throw, so [0] is always "Y"; only an "attRejected"
		// of "Y" in any letter case in the first row marks a rejection, and an empty table counts
		// as accepted.
		boolean rejected = !table.isEmpty() && "Y".equalsIgnoreCase(table.getRow(0).get("attRejected"));
		return new String[]{"Y", rejected ? "Y" : "N"};
	}

	/**
	 * Each column of the first row is one record: type~pointId~pointName~createdTimeMs~comment.
	 * The comment is the last field, so it may hold '~'.
	 */
	public ArrayList<AttendanceData> getAttendanceReportData(long fromTime, long toTime) throws ApplicationException {
		Map<String, String> reqObject = createRequestObject(PMLAppCache.getCarrierConfig(context));
		reqObject.put("fromTime", String.valueOf(fromTime));
		reqObject.put("toTime", String.valueOf(toTime));
		// Same action as the last active time update, told apart by sub-action s1678.
		ResponseVO responseVO = processServerRequestInSyncMode(reqObject, "a1011", "s1678");

		ArrayList<AttendanceData> list = new ArrayList<AttendanceData>();
		TableVO table = responseVO.getTable();
		if (!table.isEmpty()) {
			RowVO row = table.getRow(0);
			// Records come in the RowVO's key order and are not sorted here;
			// optimizeAttendanceRecords does the sorting.
			for (String key : row.keySet()) {
				// The limit 5 keeps any '~' in the comment: "ATTNDIN~12~Gate~5000~a~b" gives point
				// 12, time 5000 and comment "a~b". Each column needs at least the first four
				// fields.
				String[] values = row.get(key).split("~", 5);
				AttendanceData data = new AttendanceData();
				data.setType(values[0]);
				// A non-numeric point id parses to 0, and a bad time below gives Date(0).
				data.setPointId(AppUtil.parseInt(values[1]));
				data.setPointName(values[2]);
				data.setCreatedTime(new Date(AppUtil.parseLong(values[3])));
				if (values.length > 4) {
					data.setComment(values[4]);
				}
				list.add(data);
			}
		}
		return list;
	}

	/**
	 * Oldest first; a record with the same type and point as the one before it adds nothing and
	 * is left out.
	 */
	public ArrayList<AttendanceData> optimizeAttendanceRecords(ArrayList<AttendanceData> attendanceList) {
		// Null in gives null out; an empty list gives an empty list.
		if (attendanceList == null)
			return null;

		// Sorts the caller's list in place, so the caller sees the new order too; every record
		// needs a created time, since compare reads it.
		Collections.sort(attendanceList, new Comparator<AttendanceData>() {
			public int compare(AttendanceData lhs, AttendanceData rhs) {
				// Long.compareTo avoids the overflow that subtracting two epoch-millisecond values
				// and casting the difference to int would bring.
				return Long.valueOf(lhs.getCreatedTime().getTime()).compareTo(Long.valueOf(rhs.getCreatedTime().getTime()));
			}
		});

		ArrayList<AttendanceData> optimizedList = new ArrayList<AttendanceData>();
		AttendanceData last = null;
		for (AttendanceData data : attendanceList) {
			// Compares only with the last kept record: IN@5, IN@5, OUT@5, IN@5 keeps IN, OUT, IN
			// and drops just the second. TextUtils.equals treats two null types as equal.
			if (last != null && last.getPointId() == data.getPointId() && TextUtils.equals(last.getType(), data.getType())) {
				continue;
			}
			optimizedList.add(data);
			last = data;
		}
		return optimizedList;
	}

	/**
	 * True when the server answers status "Y"; its error text comes as the exception message.
	 */
	public boolean addStaffLeave(long leaveDate, int perLeave, String comments) throws ApplicationException {
		Map<String, String> reqObject = createRequestObject(PMLAppCache.getCarrierConfig(context));
		reqObject.put("leaveDate", String.valueOf(leaveDate));
		// Sent as given, e.g. 100 for a full day, as AttendanceData reads it.
		reqObject.put("perLeave", String.valueOf(perLeave));
		reqObject.put("comments", comments);
		ResponseVO responseVO = processServerRequestInSyncMode(reqObject, "a1011", "s1679");

		TableVO table = responseVO.getTable();
		// Only an exact, case-sensitive "Y" counts, unlike the attRejected check; an empty table
		// or any other status gives false rather than an exception.
		return !table.isEmpty() && "Y".equals(table.getRow(0).get("status"));
	}

	/**
	 * Each column of the first row is one leave: leaveDateMs~perLeave~comment. The leave date
	 * becomes the created time.
	 */
	public ArrayList<AttendanceData> downloadStaffLeaves(long fromTime, long toTime) throws ApplicationException {
		Map<String, String> reqObject = createRequestObject(PMLAppCache.getCarrierConfig(context));
		reqObject.put("fromTime", String.valueOf(fromTime));
		reqObject.put("toTime", String.valueOf(toTime));
		ResponseVO responseVO = processServerRequestInSyncMode(reqObject, "a1011", "s1680");

		ArrayList<AttendanceData> list = new ArrayList<AttendanceData>();
		TableVO table = responseVO.getTable();
		if (!table.isEmpty()) {
			RowVO row = table.getRow(0);
			for (String key : row.keySet()) {
				// The limit 3 keeps '~' inside the comment, e.g. "86400000~50~half~day" gives
				// perLeave 50 and comment "half~day". Each column needs at least the date and the
				// percentage.
				String[] values = row.get(key).split("~", 3);
				AttendanceData data = new AttendanceData();
				// Type and point are not set on leaves, so they stay null and 0.
				data.setCreatedTime(new Date(AppUtil.parseLong(values[0])));
				data.setPercenatgeLeave(AppUtil.parseInt(values[1]));
				if (values.length > 2) {
					data.setComment(values[2]);
				}
				list.add(data);
			}
		}
		return list;
	}
}
