/*
 * Thrown by PrintManager.printPage when rendering or drawing a page fails, after the print job has
 * been cancelled.
 */
package com.pelladex.pdf.printer.exceptions;

public class PrintPageException extends GenericPrintException {


	private static final long serialVersionUID = 1L;

	public PrintPageException() {
		super();
	}

	public PrintPageException(String message, Throwable cause) {
		super(message, cause);
	}

	public PrintPageException(String message) {
		super(message);
	}

	public PrintPageException(Throwable cause) {
		super(cause);
	}


}
