package com.pelladex.intview.enums;

/**
 * Maschere di editing gestite dal sistema per i campi
 */
public enum VideoFieldEditMaskType {
	
	/**
	 * Nesso modello di editing applicato
	 */
	NONE,
	/**
	 * Modello custom applicato
	 */
	CUSTOM,
	/**
	 * Maschera per il tipo data
	 */
	DATE,
	/**
	 * Soppressione zeri
	 */
	ZERO_SUPPRESS,
	/**
	 * Maschera numerica
	 */
	DECIMAL_NOMINUS,
	/**
	 * Maschera numerica negativa
	 */
	DECIMAL_MINUS,
	/**
	 * Maschera numerica negativa allineata a sinistra
	 */
	DECIMAL_MINUS_LEFT,
	/**
	 * Maschera numerica positiva con inserimento delle virgole
	 */
	DECIMAL_NOMINUS_SEPARATOR,
	/**
	 * Maschera numerica negativa con inserimento delle virgole
	 */
	DECIMAL_MINUS_SEPARATOR,
	/**
	 * Maschera numerica negativa con inserimento delle virgole e allineata a sinstra
	 */
	DECIMAL_MINUS_SEPARATOR_LEFT;
	
	
	/**
	 * Maps a one-character mask code to a mask type. Unknown codes fall back to
	 * DECIMAL_NOMINUS_SEPARATOR, the same result as "2". A null argument throws
	 * NullPointerException.
	 */
	public static synchronized VideoFieldEditMaskType getEditMaskTypeByString(String v) {
		if (v.equals("Y")) {
			return DATE;
		}
		else if (v.equals("Z")) {
			return ZERO_SUPPRESS;
		}
		else if (v.equals("4")) {
			return DECIMAL_NOMINUS;
		}
		else if (v.equals("2")) {
			return DECIMAL_NOMINUS_SEPARATOR;
		}
		else if (v.equals("M")) {
			return DECIMAL_MINUS;
		}
		else if (v.equals("K")) {
			return DECIMAL_MINUS_SEPARATOR;
		}
		else if (v.equals("Q")) {
			return DECIMAL_MINUS_LEFT;
		}
		else if (v.equals("O")) {
			return DECIMAL_MINUS_SEPARATOR_LEFT;
		}
		else if (v.equals("NONE")) {
			// Only the full word "NONE" gives NONE. Any other unmatched value reaches the default
			// below.
			return NONE;
		}
		return DECIMAL_NOMINUS_SEPARATOR;
	}
}
