package com.pelladex.print.exceptions;

/**
 * {@link Exception} gestita in caso di assenza utente
 */
public class UserSpoolException extends SpoolException {

	private static final long serialVersionUID = 1L;


	public UserSpoolException() {
		super("Indicare un utente valido");
	}

}
