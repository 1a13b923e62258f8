/*
 * Names four environment properties, each with a fixed English description set in its constant and
 * returned unchanged by getPropertyDescription.
 */
package com.pelladex.intview.enums;

public enum EnvironmentPropertyType
{
	COMMAND( "Environment command" ),
	APPNAME( "Application name" ),
	PGMTITLE( "Program title" ),
	MESSAGE( "Program message" );
	
	private String propertyDescription = null;
	
	private EnvironmentPropertyType( String propertyDescription )
	{
		this.propertyDescription = propertyDescription;
	}
	
	public String getPropertyDescription()
	{
		return this.propertyDescription;
	}
}
