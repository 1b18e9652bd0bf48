/*
 * Checked exception derived from AndroidException, with an explicit serialVersionUID; its
 * constructors forward message and cause unchanged.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class SignupException extends AndroidException {

	private static final long serialVersionUID = 4767643024490441355L;
	public SignupException() {
		super();
	}
	public SignupException(String name) {
		super(name);
	}
	public SignupException(Exception cause) {
		super(cause);
	}
	public SignupException(String name, Throwable cause) {
		super(name, cause);
	}
}
