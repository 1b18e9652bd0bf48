/*
 * Checked AndroidException subtype; its constructors only forward an optional message and cause to
 * the superclass, so it carries nothing beyond its type.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class DeleteException extends AndroidException {
	private static final long serialVersionUID = 1L;
	public DeleteException() {
		super();
	}
	public DeleteException(String name) {
		super(name);
	}
	public DeleteException(Exception cause) {
		super(cause);
	}
	public DeleteException(String name, Throwable cause) {
		super(name, cause);
	}
}
