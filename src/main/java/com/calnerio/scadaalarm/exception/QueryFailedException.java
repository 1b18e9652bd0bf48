/*
 * Checked AndroidException subtype with a fixed nonzero serialVersionUID; every constructor
 * forwards its message and cause to the superclass without adding fields.
 */
package com.calnerio.scadaalarm.exception;

import android.util.AndroidException;

public class QueryFailedException extends AndroidException {

	private static final long serialVersionUID = 6389476262640059293L;

	public QueryFailedException() {
		super();
	}
	public QueryFailedException(String name) {
		super(name);
	}
	public QueryFailedException(Exception cause) {
		super(cause);
	}
	public QueryFailedException(String name, Throwable cause) {
		super(name, cause);
	}
}
