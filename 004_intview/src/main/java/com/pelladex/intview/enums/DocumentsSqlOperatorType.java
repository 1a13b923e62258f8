/*
 * Pairs each comparison operator with a translated description and a short code, and finds a
 * constant from either one by scanning the values in order, giving null when nothing matches.
 */
package com.pelladex.intview.enums;

/**
 * Enumeration describes operator types. e.g. ==, !=, >, ...
 *
 */
public enum DocumentsSqlOperatorType
{
	/**
	 * Descriptions are read once when the enum loads, so they keep that locale after a later
	 * Messages.setActLocale; a missing key gives the key wrapped in '!'.
	 */
	EQ(com.pelladex.intview.commons.Messages.getString("text.enums.equal"),"=="),
	NOT_EQ(com.pelladex.intview.commons.Messages.getString("text.enums.notequal"),"!="),
	GT(com.pelladex.intview.commons.Messages.getString("text.enums.gt"),">"),
	GE(com.pelladex.intview.commons.Messages.getString("text.enums.ge"),">="),
	LT(com.pelladex.intview.commons.Messages.getString("text.enums.lt"),"<"),
	LE(com.pelladex.intview.commons.Messages.getString("text.enums.le"),"<="),
	CONTAIN(com.pelladex.intview.commons.Messages.getString("text.enums.inc"), "inc"),
	START(com.pelladex.intview.commons.Messages.getString("text.enums.start"), "str");
	
	private String description = null; 
	private String code = null;
	
	private DocumentsSqlOperatorType(String description, String code)
	{
		this.description = description;
		this.code = code;
	}
	
	public synchronized static DocumentsSqlOperatorType getConditionByDescr(String descr)
	{
		for(DocumentsSqlOperatorType ct : DocumentsSqlOperatorType.values() )
		{
			// Calling equals on the argument means a null descr throws NullPointerException
			// instead of returning null.
			if( descr.equals(ct.getDescription()) )
				return ct;
		}
		return null;
	}
	
	public synchronized static DocumentsSqlOperatorType getConditionByCode(String code)
	{
		for(DocumentsSqlOperatorType ct : DocumentsSqlOperatorType.values() )
		{
			// Codes match exactly, so "inc" gives CONTAIN but "INC" gives null.
			if( code.equals(ct.getCode()) )
				return ct;
		}
		return null;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public String getCode()
	{
		return this.code;
	}
}
