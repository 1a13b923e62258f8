package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Eccezione base di IntView
 *
 */
public class IntViewException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept apart from getCause(). Depending on the constructor, it may be null even when a cause
	 * exists, or set when there is none.
	 */
	private Exception originalException = null;
	/**
	 * Fixed at construction and never null-checked. Callers decide severity from it.
	 */
	private final ExceptionType type;

	/**
	 * Costruttore base
	 * 
	 * @param type Tipo di eccezione
	 * @param originalException Eccezione contenuta all'eccezione di IntView
	 */
	public IntViewException(ExceptionType type, Exception originalException) {
		// No message or cause is set, so getMessage() and getCause() return null. The only detail
		// kept is originalException.
		super();
		this.originalException = originalException;
		this.type = type;
	}

	/**
	 * Costruttore base
	 * 
	 * @param type Tipo di eccezione
	 * @param message Messaggio per l'eccezione
	 * @param cause Causa iniziale dell'eccezione
	 * @param originalException Eccezione contenuta all'eccezione di IntView
	 */
	public IntViewException(ExceptionType type, String message, Throwable cause, Exception originalException) {
		// The Throwable cause chain and originalException are independent. Either may be null.
		super(message, cause);
		this.originalException = originalException;
		this.type = type;
	}

	/**
	 * Costruttore base
	 * 
	 * @param type Tipo di eccezione
	 * @param message Messaggio per l'eccezione
	 * @param originalException Eccezione contenuta all'eccezione di IntView
	 */
	public IntViewException(ExceptionType type, String message, Exception originalException) {
		super(message);
		this.originalException = originalException;
		this.type = type;
	}

	/**
	 * Costruttore base
	 * 
	 * @param type Tipo di eccezione
	 * @param cause Causa iniziale dell'eccezione
	 * @param originalException Eccezione contenuta all'eccezione di IntView 
	 */
	public IntViewException(ExceptionType type, Throwable cause, Exception originalException) {
		super(cause);
		this.originalException = originalException;
		this.type = type;
	}

	/**
	 * Eccezione principale contenuta
	 * @return Eccezione principale contenuta
	 */
	public Exception getOriginalException() {
		return originalException;
	}
	
	/**
	 * Tipo di eccezione
	 * @return TIpo di eccezione
	 */
	public ExceptionType getType() {
		return type;
	}
}
