package com.pelladex.query.exceptions;

/**
 * Errore del query tool (libreria, archivio, esportazione).
 */
public class QueryException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only, no cause; callers that need a cause must wrap it themselves.
	 */
	public QueryException(String msg) {
		super(msg);
	}
}
