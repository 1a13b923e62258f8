/*
 * Checked IntViewException subtype, distinct only in type; each constructor forwards the
 * ExceptionType, optional message or cause, and original exception to the same-shaped parent
 * constructor.
 */
package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

public class SqlException extends IntViewException {

	private static final long serialVersionUID = 1L;

	public SqlException(ExceptionType type, Exception originalException) {
		super(type, originalException);
	}

	public SqlException(ExceptionType type, String msg, Exception originalException) {
		super(type, msg, originalException);
	}

	public SqlException(ExceptionType type, String msg, Throwable arg1, Exception originalException) {
		super(type, msg, arg1, originalException);
	}

	public SqlException(ExceptionType type, Throwable arg0, Exception originalException) {
		super(type, arg0, originalException);
	}
}
