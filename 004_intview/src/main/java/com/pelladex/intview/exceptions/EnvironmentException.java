package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Eccezione per errori di "ambiente" della applicazione
 *
 */
public class EnvironmentException extends IntViewException {

	/**
	 * Same wrapping contract as IntViewException. It only marks the error as coming from the
	 * environment, such as a client-type check.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Costruttore base
	 * 
	 * @param type
	 * @param message
	 * @param originalException
	 */
	public EnvironmentException(ExceptionType type, String message, Exception originalException) {
		// message and originalException are stored separately. originalException is not set as the
		// Throwable cause.
		super(type, message, originalException);
	}

	/**
	 * Costruttore base
	 * 
	 * @param type
	 * @param message
	 * @param cause
	 * @param originalException
	 */
	public EnvironmentException(ExceptionType type, String message, Throwable cause, Exception originalException) {
		super(type, message, cause, originalException);
	}

	/**
	 * Costruttore base
	 * 
	 * @param type
	 * @param cause
	 * @param originalException
	 */
	public EnvironmentException(ExceptionType type, Throwable cause, Exception originalException) {
		// Here cause becomes the Throwable cause, and originalException is kept apart in its own
		// field.
		super(type, cause, originalException);
	}

	/**
	 * Costruttore base
	 * 
	 * @param type
	 * @param originalException
	 */
	public EnvironmentException(ExceptionType type, Exception originalException) {
		super(type, originalException);
	}

}
