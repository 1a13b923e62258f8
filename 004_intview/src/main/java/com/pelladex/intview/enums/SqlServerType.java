package com.pelladex.intview.enums;

public enum SqlServerType
{
	MYSQL( "MySQL" ),
	/**
	 * The lookup needs this exact spelling, "PostgreeSQL".
	 */
	POSTGRESQL( "PostgreeSQL" ),
	DB2400( "DB2400" ),
	SQLSERVER( "SqlServer" );
	
	private String serverName = null;
	
	private SqlServerType( String serverName )
	{
		this.serverName = serverName;
	}
	
	public String getServerName()
	{
		return this.serverName;
	}
	
	/**
	 * Returns Enum by a String name
	 * 
	 * @param s
	 * @return the matching server type or null
	 */
	public static SqlServerType getFromRaw( String s )
	{
		// The lookup is case-sensitive and exact against the server name. A null or unmatched name
		// gives null.
		for( SqlServerType st : SqlServerType.values() )
			if( st.getServerName().equals(s) ) return st;
		return null;
	}
}
