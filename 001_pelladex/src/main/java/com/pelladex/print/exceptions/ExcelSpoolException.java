package com.pelladex.print.exceptions;

/**
 * {@link Exception} gestita in fase di conversione XLS
 */
public class ExcelSpoolException extends SpoolException {

	private static final long serialVersionUID = 1L;


	public ExcelSpoolException() {
		super("Eccezione generica in fase di conversione XLS");
	}


	public ExcelSpoolException(final String msg) {
		super(msg);
	}


}
