/*
 * Holds one message record extending CommonData: a queue id, a carrier id, the message text and a
 * sent status starting as N, each with a getter and setter.
 */
package com.elvania.geoattendance.pojo;

public class CarrierAppQueueData extends CommonData {

	private int carrierAppQueueId;
	private int carrierId;
	private String message;
	private String sentStatus = "N"; // S = Sent, N = not sent
	
	public String getSentStatus() {
		return sentStatus;
	}
	public void setSentStatus(String sentStatus) {
		// Any string is stored; S and N are the only values named at the field.
		this.sentStatus = sentStatus;
	}
	public int getCarrierAppQueueId() {
		return carrierAppQueueId;
	}
	public void setCarrierAppQueueId(int carrierAppQueueId) {
		this.carrierAppQueueId = carrierAppQueueId;
	}
	public int getCarrierId() {
		return carrierId;
	}
	public void setCarrierId(int carrierId) {
		this.carrierId = carrierId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	
}
