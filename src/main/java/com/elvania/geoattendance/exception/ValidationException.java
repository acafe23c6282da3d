/*
 * Checked exception carrying either a message resource id or a text message; each constructor sets
 * only one, so getMessage returns null for an id-built instance and getMessageId returns 0 for a
 * text-built one.
 */
package com.elvania.geoattendance.exception;

public class ValidationException extends Exception {

	private int msgId;
	private String msg;
	
	public ValidationException(int msgId) {
        this.msgId = msgId;
    }
	
	public ValidationException(String msg) {
        this.msg = msg;
    }

    public int getMessageId() {
        return msgId;
    }
    
    public String getMessage() {
        return msg;
    }
}
