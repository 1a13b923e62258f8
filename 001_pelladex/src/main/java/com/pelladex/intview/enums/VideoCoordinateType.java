/*
 * Three coordinate modes, each named by a text equal to its constant name, with a linear lookup
 * from that text back to the constant.
 */
package com.pelladex.intview.enums;

public enum VideoCoordinateType {
	ABSOLUTE ("ABSOLUTE"),
	BOTTOM_RELATIVE ("BOTTOM_RELATIVE"),
	RIGHT_RELATIVE ("RIGHT_RELATIVE");
	
	private String coordinateName=null;
	
	private VideoCoordinateType(String coordinateName)
	{
		this.coordinateName=coordinateName;
	}
	
	public final String getCoordinateName()
	{
		return this.coordinateName;
	}
	/**
	 * Exact, case-sensitive match over values(); an unknown or null name returns null, since
	 * equals(null) is false.
	 */
	public static synchronized VideoCoordinateType getCoordinateTypeByName(String name)
	{
		for (VideoCoordinateType type : VideoCoordinateType.values())
		{
			if (type.getCoordinateName().equals(name))
				return type;
		}
		
		return null;
	}
}
