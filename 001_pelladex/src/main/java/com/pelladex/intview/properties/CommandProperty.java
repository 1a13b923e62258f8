package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnviromentPropertyType;

import java.util.Properties;

/**
 * <p>Title: CommandProperty </p>
 */
public class CommandProperty extends EnviromentProperty
{
	/** this variable is used to store the prefix of the command that will be execute when the 
	 * CF key is pressed. */
	private String cfPrefix = null;
	/** this variable is used to store the prefix of the command that will be execute when the
	 * ENTER key is pressed. */
	private String enterPrefix = null;
	/** this variable is used to store the character used to separate multiple words in the same command. */
	private String charSeparator = null;
	
	public static final String CF_PREFIX = ".cfprefix";
	public static final String ENTER_PREFIX = ".enterprefix";
	public static final String CHAR_SEPARATOR = ".charseparator";	
	
	
	/**
	 * constructor
	 *
	 */
	public CommandProperty()
	{
		localInit();
	}//Ends the constructor.

	/** @see com.pelladex.intview.properties.EnviromentProperty#localInit() */
	protected void localInit()
	{
		super.localInit();
		cfPrefix = null;
		enterPrefix = null;
		charSeparator = null;
	}//Ends the method localInit().

	/**
	 * @see com.pelladex.intview.properties.EnviromentProperty#getEnviromentPropertyType()
	 */
	public EnviromentPropertyType getEnviromentPropertyType() 
	{
		return EnviromentPropertyType.COMMAND;
	}//Ends the method getEnviromentPropertyType().
	
	/**
	 * <p>This method retrieve the prefix set on the CF key text field 
	 * of the Command section with the Enviroment Properties dialog. </p>
	 * 
	 * @return the cfPrefix, or an empty string if none is set
	 */
	public String getCfPrefix() 
	{
		if (this.cfPrefix == null)
			return "";
		return this.cfPrefix;
	}//Ends the method getCfPrefix().
	
	/**
	 * <p>This method receives the prefix set on the CF key text field 
	 * of the Command section with the Enviroment Properties dialog. </p>
	 * 
	 * @param prefix the cfPrefix to set
	 */
	public void setCfPrefix(String prefix) 
	{
		this.cfPrefix = prefix;
	}//Ends the method setCfPrefix( String prefix ).
	
	/**
	 * <p>This method retrieve the prefix set on the Enter key text field 
	 * of the Command section with the Enviroment Properties dialog. </p>
	 * 
	 * @return the enterPrefix, or an empty string if none is set
	 */
	public String getEnterPrefix() 
	{
		if (this.enterPrefix == null)
			return "";
		return this.enterPrefix;
	}//Ends the method getEnterPrefix().
	
	/**
	 * <p>This method receives the prefix set on the Enter key text field 
	 * of the Command section with the Enviroment Properties dialog. </p>
	 * 
	 * @param enterPrefix the enterPrefix to set
	 */
	public void setEnterPrefix( String enterPrefix) 
	{
		this.enterPrefix = enterPrefix;
	}//Ends the method setEnterPrefix( String enterPrefix) .
	
	/**
	 * <p>This method retrieve the character used to separate each word of the command
	 * that will be executed when a key of pc is pressed. </p>
	 * 
	 * @return the charSeparator, or an empty string if none is set
	 */
	public String getCharSeparator() 
	{
		if (this.charSeparator == null)
			return "";
		return this.charSeparator;
	}//Ends the method getCharSeparator().
	
	/**
	 * <p>This method receives the character used to separate each word of the command
	 * that will be executed when a key of pc is pressed. </p>
	 * 
	 * @param charSeparator the charSeparator to set
	 */
	public void setCharSeparator( String charSeparator) 
	{
		this.charSeparator= charSeparator;
	}//Ends the method setCharSeparator( String charSeparator) .

	/** @see com.pelladex.intview.properties.EnviromentProperty#loadProperties(java.util.Properties) */
	public void loadProperties(Properties prop)
	{
		super.loadProperties(prop);
		
		String propPrefix = getEnviromentPropertyType().getPropertyDescription();
		if (propPrefix == null)
			return;
		
		this.setCfPrefix(prop.getProperty(propPrefix+CommandProperty.CF_PREFIX));
		this.setEnterPrefix(prop.getProperty(propPrefix+CommandProperty.ENTER_PREFIX));
		this.setCharSeparator(prop.getProperty(propPrefix+CommandProperty.CHAR_SEPARATOR));
	}//Ends the method loadProperties(Properties prop).

	/** @see com.pelladex.intview.properties.EnviromentProperty#storeProperties(java.util.Properties) */
	public void storeProperties(Properties prop)
	{
		super.storeProperties(prop);
		
		String propPrefix = getEnviromentPropertyType().getPropertyDescription();
		if (propPrefix == null)
			return;
		
		prop.setProperty(propPrefix+CommandProperty.CF_PREFIX,this.getCfPrefix());
		prop.setProperty(propPrefix+CommandProperty.ENTER_PREFIX,this.getEnterPrefix());
		prop.setProperty(propPrefix+CommandProperty.CHAR_SEPARATOR,this.getCharSeparator());
	}//Ends the method storeProperties(Properties prop).

	/**
	 * @see com.pelladex.intview.properties.EnviromentProperty#getCustomManager()
	 */
	public String getCustomManager() 
	{
		// CCmd:cfPrefix:enterPrefix:charSeparator
		return "CCmd:"+this.getCfPrefix()+":"+this.getEnterPrefix()+":"+this.getCharSeparator();
	}//Ends the method getCustomManager().
	
}//Ends the class CommandProperty.
