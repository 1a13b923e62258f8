/*
 * Checked subtype of DocumentException, so a catch of DocumentException or IntViewException also
 * takes it; its four constructors forward type, message, cause and original exception unchanged up
 * that chain.
 */
package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

public class DocumentAuthException extends DocumentException {

	private static final long serialVersionUID = -6232414890349539292L;

	public DocumentAuthException(ExceptionType type, Exception originalException) {
		super(type, originalException);
	}

	public DocumentAuthException(ExceptionType type, String msg, Throwable arg1, Exception originalException) {
		super(type, msg, arg1, originalException);
	}

	public DocumentAuthException(ExceptionType type, String msg, Exception originalException) {
		super(type, msg, originalException);
	}

	public DocumentAuthException(ExceptionType type, Throwable arg0, Exception originalException) {
		super(type, arg0, originalException);
	}

}
