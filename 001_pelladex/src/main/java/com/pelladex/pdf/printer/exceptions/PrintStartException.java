/*
 * Thrown by PrintManager.init when the requested printer is not found or when starting the job
 * fails.
 */
package com.pelladex.pdf.printer.exceptions;

public class PrintStartException extends GenericPrintException {


	private static final long serialVersionUID = 1L;

	public PrintStartException() {
		super();
	}

	public PrintStartException(String message, Throwable cause) {
		super(message, cause);
	}

	public PrintStartException(String message) {
		super(message);
	}

	public PrintStartException(Throwable cause) {
		super(cause);
	}


}
