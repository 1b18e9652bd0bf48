/*
 * Checked exception extending AndroidException; its constructors simply relay an optional message
 * and cause, so it holds no state of its own.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class ResetPasswordException extends AndroidException {
	private static final long serialVersionUID = 1L;
	public ResetPasswordException() {
		super();
	}
	public ResetPasswordException(String name) {
		super(name);
	}
	public ResetPasswordException(Exception cause) {
		super(cause);
	}
	public ResetPasswordException(String name, Throwable cause) {
		super(name, cause);
	}
}
