/*
 * Checked IntViewException subtype that lets callers catch this kind apart from its siblings; its
 * four constructors pass the ExceptionType, message, cause and original exception straight to the
 * matching parent constructor, adding no state.
 */
package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

public class ActionException extends IntViewException {

	private static final long serialVersionUID = 1L;

	public ActionException(ExceptionType type, Exception originalException) {
		super(type, originalException);
	}

	public ActionException(ExceptionType type, String msg, Exception originalException) {
		super(type, msg, originalException);
	}

	public ActionException(ExceptionType type, String msg, Throwable arg1, Exception originalException) {
		super(type, msg, arg1, originalException);
	}

	public ActionException(ExceptionType type, Throwable arg0, Exception originalException) {
		super(type, arg0, originalException);
	}

}
