/*
 * Plain holder for one contact's name and number, plus the shared CommonData fields.
 */
package com.elvania.geoattendance.pojo;

/**
 * One contact (table CONTACTS_TABLE).
 */
public class ContactData extends CommonData {

	private String contactName;
	/**
	 * Kept as text, so leading zeros and a '+' prefix survive.
	 */
	private String contactNumber;

	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getContactNumber() {
		return contactNumber;
	}
	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}
}
