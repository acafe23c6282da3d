/*
 * Holds one device audit record extending CommonData: an id, a type, the info text, a carrier id
 * and three string flags, each with a getter and setter.
 */
package com.elvania.geoattendance.pojo;

public class DeviceAuditData extends CommonData {

	private String auditType;
	private String deviceauditinfo;
	private int deviceauditId;
	/**
	 * debugMsg and sendNotification start as N and post2Cloud as Y; the other fields are null or 0
	 * until set.
	 */
	private String debugMsg = "N";
	private String sendNotification = "N";

	private int carrierId;
	private String post2Cloud="Y";


	public String getSendNotification() {
		return sendNotification;
	}
	public void setSendNotification(String sendNotification) {
		this.sendNotification = sendNotification;
	}
	public String getAuditType() {
		return auditType;
	}
	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}
	public String getDebugMsg() {
		return debugMsg;
	}
	public void setDebugMsg(String debugMsg) {
		this.debugMsg = debugMsg;
	}
	public int getDeviceauditId() {
		return deviceauditId;
	}
	public void setDeviceauditId(int deviceauditId) {
		// The id is an int and stays 0 until set.
		this.deviceauditId = deviceauditId;
	}
	public String getDeviceauditinfo() {
		return deviceauditinfo;
	}
	public void setDeviceauditinfo(String deviceauditinfo) {
		this.deviceauditinfo = deviceauditinfo;
	}
	public int getCarrierId() {
		return carrierId;
	}
	public void setCarrierId(int carrierId) {
		this.carrierId = carrierId;
	}
	public String getPost2Cloud() {
		return post2Cloud;
	}
	public void setPost2Cloud(String post2Cloud) {
		// Accepts any string, not only Y or N.
		this.post2Cloud = post2Cloud;
	}
	
}
