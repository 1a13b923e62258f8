package com.pelladex.intview.enums;

/**
 * Auto document type. It will be published at database server.
 * STS_INF_LIBRARY field has to take this values as the public document 

Document type
000 = public  (documents visible and executable for all profiles)

001 = protected (documents visible and executable for particular list of profiles)

002 = private (documents NOT visible and NOT executable for any profile)

 */
public enum DocumentAutoType
{
	/**
	 * The stored short is 0, 1 or 2, while the server documents it as 000, 001 or 002.
	 */
	PUBLIC((short)0),
	PROTECTED((short)1),
	PRIVATE((short)2);
	
	private short type = 0;
	
	private DocumentAutoType(short type)
	{
		this.type = type;
	}
	
	public static synchronized DocumentAutoType getDocumentAutoTypeByVal(short inp)
	{
		for( DocumentAutoType d : DocumentAutoType.values() )
		{
			if( d.getType() == inp )
				return d;
		}
		// Any value outside 0 to 2 gives null.
		return null;
	}
	
	public short getType()
	{
		return this.type;
	}
}
