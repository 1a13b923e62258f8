/*
 * Checked IntViewException subtype, separate from VideoException rather than derived from it, so
 * each must be caught on its own; its constructors forward all arguments to the parent.
 */
package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

public class VideoVersionException extends IntViewException {

	private static final long serialVersionUID = 1L;

	public VideoVersionException(ExceptionType type, Exception originalException) {
		super(type, originalException);
	}

	public VideoVersionException(ExceptionType type, String msg, Throwable arg1, Exception originalException) {
		super(type, msg, arg1, originalException);
	}

	public VideoVersionException(ExceptionType type, String msg, Exception originalException) {
		super(type, msg, originalException);
	}

	public VideoVersionException(ExceptionType type, Throwable arg0, Exception originalException) {
		super(type, arg0, originalException);
	}
}
