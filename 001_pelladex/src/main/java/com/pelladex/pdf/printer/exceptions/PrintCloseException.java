/*
 * Thrown by PrintManager.close when ending the job or running the display's events fails; the
 * message carries the cause's text.
 */
package com.pelladex.pdf.printer.exceptions;

public class PrintCloseException extends GenericPrintException {


	private static final long serialVersionUID = 1L;

	public PrintCloseException() {
		super();
	}

	public PrintCloseException(String message, Throwable cause) {
		super(message, cause);
	}

	public PrintCloseException(String message) {
		super(message);
	}

	public PrintCloseException(Throwable cause) {
		super(cause);
	}


}
