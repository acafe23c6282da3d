/*
 * Result of one server call: the reply table plus collected error and message texts, which callers
 * check with hasErrors before using the table.
 */
package com.elvania.geoattendance.pojo;

import java.util.ArrayList;

/**
 * A parsed server reply: the fields in its table, and the error and message texts. The error code
 * stays 0 unless set.
 */
public class ResponseVO {

	/**
	 * Starts empty rather than null, so callers can test isEmpty without a null check.
	 */
	private TableVO table = new TableVO();
	private ArrayList<String> errors = new ArrayList<String>();
	private ArrayList<String> messages = new ArrayList<String>();
	private int errorCode;

	public TableVO getTable() {
		return table;
	}
	public void addError(String error) {
		errors.add(error);
	}
	public void addMessage(String message) {
		messages.add(message);
	}
	public boolean hasErrors() {
		return !errors.isEmpty();
	}
	/**
	 * All error texts, one per line.
	 */
	public String getErrorMessage() {
		StringBuilder msg = new StringBuilder();
		for(String error : errors) {
			// A separator goes only between entries, e.g. errors "A" and "B" give "A\nB"; no
			// errors give an empty string.
			if(msg.length() > 0)
				msg.append("\n");
			msg.append(error);
		}
		return msg.toString();
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
