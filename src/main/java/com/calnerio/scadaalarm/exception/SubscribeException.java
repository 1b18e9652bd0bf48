/*
 * Checked AndroidException subtype whose four constructors pass an optional message and cause
 * through to the superclass untouched.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class SubscribeException extends AndroidException {
	private static final long serialVersionUID = 1L;
	public SubscribeException() {
		super();
	}
	public SubscribeException(String name) {
		super(name);
	}
	public SubscribeException(Exception cause) {
		super(cause);
	}
	public SubscribeException(String name, Throwable cause) {
		super(name, cause);
	}
}
