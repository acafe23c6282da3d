/*
 * Base class of the record holders, giving each a creation time, a status text and owning
 * organization and facility ids.
 */
package com.elvania.geoattendance.pojo;

import java.util.Date;

/**
 * Fields shared by the stored records: creation time, status, and the organization and facility
 * they belong to. Nothing is set by default.
 */
public class CommonData {

	/**
	 * Null until set; PersonService's parsers set it from epoch-millisecond text, where unparsable
	 * text gives Date(0), the epoch start.
	 */
	private Date createdTime;
	private String status;
	private int organizationId;
	private int facilityId;

	public Date getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getOrganizationId() {
		return organizationId;
	}
	public void setOrganizationId(int organizationId) {
		this.organizationId = organizationId;
	}
	public int getFacilityId() {
		return facilityId;
	}
	public void setFacilityId(int facilityId) {
		this.facilityId = facilityId;
	}
}
