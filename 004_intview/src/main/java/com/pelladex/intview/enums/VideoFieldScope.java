package com.pelladex.intview.enums;

/**
 * Ambito del campo, valori validi "I", "O", "B", "H", "C"
 */
public enum VideoFieldScope {
	
	/**
	 * Campo solo di input
	 */
	INPUT,
	/**
	 * Campo solo di output
	 */
	OUTPUT,
	/**
	 * Campo di input e output
	 */
	IO,
	/**
	 * Campo nascosto (manipolabile solo tramite programmazione)
	 */
	HIDDEN,
	/**
	 * Campo costante
	 */
	CONSTANT;

	
	/**
	 * Maps the one-letter scope code to a scope. Matching is exact and case-sensitive. Unknown
	 * codes return null, so callers must check the result.
	 */
	public static synchronized VideoFieldScope getScopeByString(String t) {
		if (t.equals("I")) {
			return VideoFieldScope.INPUT;
		}
		else if (t.equals("O")) {
			return VideoFieldScope.OUTPUT;
		}
		else if (t.equals("B")) {
			return VideoFieldScope.IO;
		}
		else if (t.equals("H")) {
			return VideoFieldScope.HIDDEN;
		}
		else if (t.equals("C")) {
			return VideoFieldScope.CONSTANT;
		}
		return null;
	}
}
