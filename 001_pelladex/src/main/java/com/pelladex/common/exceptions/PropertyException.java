package com.pelladex.common.exceptions;

/**
 * Properties file or signatures that can't be loaded.
 */
public class PropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must catch or declare it.
	 */
	public PropertyException(String msg) {
		super(msg);
	}
}
