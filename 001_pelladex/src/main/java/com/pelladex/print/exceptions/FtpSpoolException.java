package com.pelladex.print.exceptions;

/**
 * {@link Exception} gestita in fase di invio file via FTP
 */
public class FtpSpoolException extends SpoolException {

	private static final long serialVersionUID = 1L;


	public FtpSpoolException() {
		super("Eccezione generica in fase di invio files via FTP");
	}


	public FtpSpoolException(final String msg) {
		super(msg);
	}

}
