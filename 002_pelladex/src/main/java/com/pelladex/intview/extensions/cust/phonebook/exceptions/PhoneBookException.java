package com.pelladex.intview.extensions.cust.phonebook.exceptions;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;

/**
 * Estensione IntViewException
 *
 */
public class PhoneBookException extends IntViewException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Costruttore
	 * 
	 * @param type
	 * @param originalException
	 */
	public PhoneBookException(ExceptionType type, Exception originalException) {
		// Every constructor only passes its arguments to the matching IntViewException
		// constructor. This class adds no state of its own, so it lets callers catch phone book
		// errors separately from other IntView errors.
		super(type, originalException);
	}

	/**
	 * Costruttore
	 * 
	 * @param type
	 * @param message
	 * @param originalException
	 */
	public PhoneBookException(ExceptionType type, String message, Exception originalException) {
		super(type, message, originalException);
	}

	/**
	 * Costruttore
	 * 
	 * @param type
	 * @param message
	 * @param cause
	 * @param originalException
	 */
	public PhoneBookException(ExceptionType type, String message, Throwable cause, Exception originalException) {
		// Here both a cause and an originalException are kept, so the failure that triggered this
		// one and the exception being reported can differ.
		super(type, message, cause, originalException);
	}
	/**
	 * Costruttore
	 * 
	 * @param type
	 * @param cause
	 * @param originalException
	 */
	public PhoneBookException(ExceptionType type, Throwable cause, Exception originalException) {
		super(type, cause, originalException);
	}
}
