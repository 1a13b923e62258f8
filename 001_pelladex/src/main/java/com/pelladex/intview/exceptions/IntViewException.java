/*
 * Root checked exception for these types: every instance holds a final ExceptionType and, besides
 * the standard cause chain, a separate original exception. The four constructors mirror
 * Exception's combinations of message and cause.
 */
package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

public class IntViewException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept apart from getCause(): it is never handed to Exception, so getCause() returns only the
	 * Throwable argument, while this field is read through getOriginalException() and may be null.
	 */
	private Exception originalException = null;
	private final ExceptionType type;

	public IntViewException(ExceptionType type, Exception originalException) {
		super();
		this.originalException = originalException;
		this.type = type;
	}

	public IntViewException(ExceptionType type, String msg, Throwable arg1, Exception originalException) {
		super(msg, arg1);
		this.originalException = originalException;
		this.type = type;
	}

	public IntViewException(ExceptionType type, String msg, Exception originalException) {
		super(msg);
		this.originalException = originalException;
		this.type = type;
	}

	public IntViewException(ExceptionType type, Throwable arg0, Exception originalException) {
		super(arg0);
		this.originalException = originalException;
		this.type = type;
	}

	public Exception getOriginalException()
	{
		return originalException;
	}

	public ExceptionType getType() {
		return type;
	}

}
