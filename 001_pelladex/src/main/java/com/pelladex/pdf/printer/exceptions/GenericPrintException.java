/*
 * Checked base class for printing failures. PrintManager rethrows its subclasses unchanged and
 * wraps other exceptions in one of them.
 */
package com.pelladex.pdf.printer.exceptions;

public class GenericPrintException extends Exception {

	private static final long serialVersionUID = 1L;


	public GenericPrintException() {
		super();
	}

	public GenericPrintException(String message) {
		super(message);
	}

	public GenericPrintException(Throwable cause) {
		super(cause);
	}

	public GenericPrintException(String message, Throwable cause) {
		super(message, cause);
	}

}
