/*
 * Edit mask kinds, with a parser that maps the one-character codes Y, Z, 4, 2, M and K and the
 * word NONE to a kind.
 */
package com.pelladex.intview.enums;

public enum VideoFieldEditMaskType {
	NONE,
	CUSTOM,
	DATE,
	ZERO_SUPPRESS,
	DECIMAL_NOMINUS,
	DECIMAL_MINUS,
	DECIMAL_NOMINUS_SEPARATOR,
	DECIMAL_MINUS_SEPARATOR;
	
	public static synchronized VideoFieldEditMaskType getEditMaskTypeByString(String editType)
	{
		if (editType.equals("Y"))
			return VideoFieldEditMaskType.DATE;
		if (editType.equals("Z"))
			return VideoFieldEditMaskType.ZERO_SUPPRESS;
		if (editType.equals("4"))
			return VideoFieldEditMaskType.DECIMAL_NOMINUS;
		if (editType.equals("2"))
			return VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR;
		if (editType.equals("M"))
			return VideoFieldEditMaskType.DECIMAL_MINUS;
		if (editType.equals("K"))
			return VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR;
		if (editType.equals("NONE"))
			return VideoFieldEditMaskType.NONE;
		
		
		// Any other code, including the text "CUSTOM", gives the same result as "2", so this
		// parser never returns CUSTOM; a null code throws NullPointerException.
		return VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR;
	}
}
