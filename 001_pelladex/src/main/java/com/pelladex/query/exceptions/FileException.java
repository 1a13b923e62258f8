package com.pelladex.query.exceptions;

/**
 * Archivio o file del query non valido.
 */
public class FileException extends QueryException {

	/**
	 * Kept fixed so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public FileException(String msg) {
		super(msg);
	}
}
