package com.pelladex.print.exceptions;

/**
 * {@link Exception} gestita in fase di conversione PDF
 */
public class PDFSpoolException extends SpoolException {

	private static final long serialVersionUID = 1L;


	public PDFSpoolException() {
		super("Eccezione generica in fase di conversione PDF");
	}


	public PDFSpoolException(final String msg) {
		super(msg);
	}


}
