package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Eccezioni di rete
 *
 */
public class NetworkException extends IntViewException {

	/**
	 * The two-argument constructor passes the Exception as originalException, not as the Throwable
	 * cause.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Costruttore base
	 * 
	 * @param type
	 * @param cause
	 */
	public NetworkException(ExceptionType type, Exception cause) {
		super(type, cause);
	}
	
	/**
	 * Costruttore base
	 * 
	 * @param type
	 * @param message
	 * @param cause
	 * @param originalException
	 */
	public NetworkException(ExceptionType type, String message, Throwable cause, Exception originalException) {
		super(type, message, cause, originalException);
	}

	/**
	 * Costruttore base
	 * 
	 * @param type
	 * @param message
	 * @param originalException
	 */
	public NetworkException(ExceptionType type, String message, Exception originalException) {
		super(type, message, originalException);
	}
	
	/**
	 * Costruttore base
	 * 
	 * @param type
	 * @param cause
	 * @param originalException
	 */
	public NetworkException(ExceptionType type, Throwable cause, Exception originalException) {
		super(type, cause, originalException);
	}
}
