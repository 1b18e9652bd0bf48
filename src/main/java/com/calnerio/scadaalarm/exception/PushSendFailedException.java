/*
 * Checked exception built on AndroidException; the four constructors mirror the superclass ones
 * for no arguments, a message, a cause, or both.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class PushSendFailedException extends AndroidException {
	private static final long serialVersionUID = 1L;
	public PushSendFailedException() {
		super();
	}
	public PushSendFailedException(String name) {
		super(name);
	}
	public PushSendFailedException(Exception cause) {
		super(cause);
	}
	public PushSendFailedException(String name, Throwable cause) {
		super(name, cause);
	}
}
