package com.pelladex.common.exceptions;

/**
 * OLE object that can't be created (OLEViewer).
 */
public class OLEException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must catch or declare it.
	 */
	public OLEException(String msg) {
		super(msg);
	}
}
