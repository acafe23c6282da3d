/*
 * Plain holder for an attendance or leave entry, as PersonService builds it from the server's
 * '~'-separated report and leave texts.
 */
package com.elvania.geoattendance.pojo;

/**
 * One attendance or leave record from the server. type "ATTNDIN" is an IN, any other an OUT;
 * percenatgeLeave is 100 for a full day's leave, else a half day.
 */
public class AttendanceData extends CommonData {

	private String type;
	private String pointName;
	/**
	 * Set through parseInt, so a malformed point id in the report becomes 0.
	 */
	private int pointId;
	private String comment;
	/**
	 * Filled only by downloadStaffLeaves; attendance report entries leave it at 0.
	 */
	private int percenatgeLeave;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPointName() {
		return pointName;
	}
	public void setPointName(String pointName) {
		this.pointName = pointName;
	}
	public int getPointId() {
		return pointId;
	}
	public void setPointId(int pointId) {
		this.pointId = pointId;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public int getPercenatgeLeave() {
		return percenatgeLeave;
	}
	public void setPercenatgeLeave(int percenatgeLeave) {
		this.percenatgeLeave = percenatgeLeave;
	}
}
