package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnviromentPropertyType;

/**
 * <p>Title: ApplicationNameProperty </p>
 */
public class ApplicationNameProperty extends EnviromentProperty 
{
	/** Constructor. */
	public ApplicationNameProperty(){}

	/* (non-Javadoc)
	 * @see com.pelladex.intview.properties.EnviromentProperty#getEnviromentPropertyType()
	 */
	public EnviromentPropertyType getEnviromentPropertyType() {
		return EnviromentPropertyType.APPNAME;
	}

	/** @see com.pelladex.intview.properties.EnviromentProperty#localInit() */
	protected void localInit() 
	{
		super.localInit();
	}

	/**
	 * @see com.pelladex.intview.properties.EnviromentProperty#getCustomManager()
	 */
	public String getCustomManager() 
	{
		return "CAppName";
	}
	
}//Ends the class ApplicationNameProperty.
