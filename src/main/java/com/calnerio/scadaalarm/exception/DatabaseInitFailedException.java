/*
 * Checked exception derived from AndroidException; each of its four constructors hands its
 * message, cause or both straight to the matching superclass constructor and adds no state.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class DatabaseInitFailedException extends AndroidException {
	private static final long serialVersionUID = 1L;
	public DatabaseInitFailedException() {
		super();
	}
	public DatabaseInitFailedException(String name) {
		super(name);
	}
	public DatabaseInitFailedException(Exception cause) {
		super(cause);
	}
	public DatabaseInitFailedException(String name, Throwable cause) {
		super(name, cause);
	}
}
