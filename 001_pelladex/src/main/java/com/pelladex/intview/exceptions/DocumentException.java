/*
 * Checked IntViewException subtype that is itself the parent of DocumentAuthException and
 * DocumentWarningException, letting one catch cover all three; its constructors forward every
 * argument to IntViewException.
 */
package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

public class DocumentException extends IntViewException {

	private static final long serialVersionUID = 1L;

	public DocumentException(ExceptionType type, Exception originalException) {
		super(type, originalException);
	}

	public DocumentException(ExceptionType type, String msg, Throwable arg1, Exception originalException) {
		super(type, msg, arg1, originalException);
	}

	public DocumentException(ExceptionType type, String msg, Exception originalException) {
		super(type, msg, originalException);
	}

	public DocumentException(ExceptionType type, Throwable arg0, Exception originalException) {
		super(type, arg0, originalException);
	}

}
