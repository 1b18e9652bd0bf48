/*
 * Checked AndroidException subtype; each constructor forwards message and cause to the superclass
 * and adds no behaviour beyond its type.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class SaveException extends AndroidException {
	private static final long serialVersionUID = 1L;
	public SaveException() {
		super();
	}
	public SaveException(String name) {
		super(name);
	}
	public SaveException(Exception cause) {
		super(cause);
	}
	public SaveException(String name, Throwable cause) {
		super(name, cause);
	}
}
