package com.pelladex.intview.exports;

/**
 * <code><b>ExportHandler</b></code> implements the basic elements to provide 
 * data views, printing or cut-and-paste functions in Intview.<br>
 * 
 */
public abstract class ExportHandler {

	/** The export token for the export handler */
	protected ExportToken token = null;
	
	/**
	 * Default constructor
	 */
	public ExportHandler() { }
	
	/**
	 * Sets the export token for the handler
	 * 
	 * @param token				the token to set
	 */
	public void setToken(ExportToken token) { this.token = token; }
	
	/**
	 * Gets a reference to the export token for the handler
	 *	
	 * @return					the token object set previously
	 */
	public ExportToken getToken() { return token; }

	/**
	 * Generates the export callback when an export handler is needed
	 * 
	 * @return 					<i>true</i> when the export was performed successfully
	 */
	public abstract boolean export();
}
