/*
 * Checked AndroidException subtype whose constructors pass message and cause through unchanged;
 * callers can tell it apart only by its type.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class LoginException extends AndroidException {
	private static final long serialVersionUID = 1L;
	public LoginException() {
		super();
	}
	public LoginException(String name) {
		super(name);
	}
	public LoginException(Exception cause) {
		super(cause);
	}
	public LoginException(String name, Throwable cause) {
		super(name, cause);
	}
}
