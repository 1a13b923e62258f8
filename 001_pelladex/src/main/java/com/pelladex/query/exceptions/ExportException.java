package com.pelladex.query.exceptions;

/**
 * Esportazione non riuscita o annullata.
 */
public class ExportException extends QueryException {

	/**
	 * Kept fixed so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public ExportException(String msg) {
		super(msg);
	}
}
