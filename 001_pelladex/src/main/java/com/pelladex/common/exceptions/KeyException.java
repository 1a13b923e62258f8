package com.pelladex.common.exceptions;

/**
 * Licence key not valid, not for this system or expired (KManager.kCheck).
 */
public class KeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, unlike OLEException and PropertyException, so callers need not declare it.
	 */
	public KeyException(String msg) {
		super(msg);
	}
}
