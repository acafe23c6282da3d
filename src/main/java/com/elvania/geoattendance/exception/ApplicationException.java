/*
 * Checked exception carrying a message and an optional numeric error code.
 */
package com.elvania.geoattendance.exception;

/**
 * A failure to show or log: a server or transport error, with the response's error code when there
 * is one (0 otherwise).
 */
public class ApplicationException extends Exception {

	/**
	 * Stays 0 when the one-argument constructor is used.
	 */
	private int errorCode;

	public ApplicationException(String msg) {
		super(msg);
	}

	public ApplicationException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
