/*
 * Plain data holder for one announcement, with the shared fields inherited from CommonData.
 */
package com.elvania.geoattendance.pojo;

/**
 * One announcement (table ANNOUNCEMENT_MASTER). type F is a file, T a task, L a link, else
 * text; actionTime is the due time in epoch milliseconds, 0 when there is none.
 */
public class AnnouncementData extends CommonData {

	/**
	 * Travels as the "announcementId" intent extra from the notification through UserActivity to
	 * the dashboard; a value of 0 or less is treated there as no announcement.
	 */
	private int announcementId;
	private String type;
	private String messageBody;
	/**
	 * A long because epoch milliseconds exceed the int range: a value around 1700000000000 is far
	 * beyond 2147483647.
	 */
	private long actionTime;
	private String ackFlag;
	/**
	 * customerName is carried beside customerId as a separate field, so a caller that changes one
	 * must set the other too.
	 */
	private int customerId;
	private String customerName;
	private int visitRefId;
	private String sender;
	private String subject;

	public int getAnnouncementId() {
		return announcementId;
	}
	public void setAnnouncementId(int announcementId) {
		this.announcementId = announcementId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public long getActionTime() {
		return actionTime;
	}
	public void setActionTime(long actionTime) {
		this.actionTime = actionTime;
	}
	public String getAckFlag() {
		return ackFlag;
	}
	public void setAckFlag(String ackFlag) {
		this.ackFlag = ackFlag;
	}
	public int getCustomerId() {
		return customerId;
	}
	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public int getVisitRefId() {
		return visitRefId;
	}
	public void setVisitRefId(int visitRefId) {
		this.visitRefId = visitRefId;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
}
