package com.pelladex.intview.enums;

/**
 * Tipo di campo gestito dal sistema
 *
 */
public enum VideoFieldType {
	
	/**
	 * Attributo alfanumerico
	 */
	ALFANUMERIC,
	/**
	 * Attributo numerico
	 */
	NUMERIC;

}
