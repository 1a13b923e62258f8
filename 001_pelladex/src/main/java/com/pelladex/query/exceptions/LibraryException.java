package com.pelladex.query.exceptions;

/**
 * Libreria non valida o senza archivi.
 */
public class LibraryException extends QueryException {

	/**
	 * Kept fixed so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public LibraryException(String msg) {
		super(msg);
	}
}
