package com.pelladex.intview.enums;

/**
 * In which video environment the server command or property should be used
 *
 */
public enum EnvironmentVideoScope
{
	// Normal desktop screen
	NORMAL("NORMAL"),
	// Window desktop screen. Could be different width and height than normal. The values are always equals or smaller then normal
	WINDOW("WINDOW"),
	// For all modes
	BOTH("BOTH");
	
	private String videoScopeName = null;
	
	private EnvironmentVideoScope( String videoScopeName )
	{
		this.videoScopeName = videoScopeName;
	}
	
	public String getVideoScopeName()
	{
		return this.videoScopeName;
	}
	
	/**
	 * Returns NORMAL, WINDOW, BOTH
	 * 
	 * @param name
	 * @return the matching scope or null
	 */
	public static synchronized EnvironmentVideoScope getVideoScopeByName( String name )
	{
		// The lookup is case-sensitive and exact. A null name gives null, since no scope name is
		// null.
		for( EnvironmentVideoScope v : EnvironmentVideoScope.values() )
			if( v.getVideoScopeName().equals(name) ) return v;
		return null;
	}
}
