/*
 * Checked base exception whose constructors pass the message and cause straight to Exception; the
 * Excel, FTP, PDF and user spool exceptions extend it, mostly with preset default messages.
 */
package com.pelladex.print.exceptions;

/**
 * {@link Exception} di base per l'applicazione di spool
 */
public class SpoolException extends Exception {

	private static final long serialVersionUID = 1L;


	public SpoolException() {
	}


	public SpoolException(final String msg) {
		super(msg);
	}


	public SpoolException(final String msg, final Throwable cause) {
		super(msg, cause);
	}


	public SpoolException(final Throwable cause) {
		super(cause);
	}


}
