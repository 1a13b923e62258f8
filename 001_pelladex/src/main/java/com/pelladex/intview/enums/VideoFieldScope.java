/*
 * Field scope kinds, parsed from the codes I, O, B, H and C; any other code returns null, and a
 * null code throws NullPointerException.
 */
package com.pelladex.intview.enums;

public enum VideoFieldScope {

	INPUT,
	OUTPUT,
	IO,
	HIDDEN,
	CONSTANT;
	
	public static synchronized VideoFieldScope getScopeByString(String scope)
	{
		if (scope.equals("I"))
			return INPUT;
		if (scope.equals("O"))
			return OUTPUT;
		if (scope.equals("B"))
			return IO;
		if (scope.equals("H"))
			return HIDDEN;
		if (scope.equals("C"))
			return CONSTANT;
		
		
		return null;
	}
}
