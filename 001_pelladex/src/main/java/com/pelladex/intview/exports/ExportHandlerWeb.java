package com.pelladex.intview.exports;

/**
 * Export that runs on the web side and also supplies an HTTP content type and a label.
 */
public abstract class ExportHandlerWeb extends ExportHandler
{

	/**
	 * Ritorna il titolo thumb in configurazione web.
	 * 
	 * @return
	 */
	public abstract String getTitle();
	
	/**
	 * Individua il tipo di content.
	 * 
	 * @return
	 */
	public abstract String getContentType();
}
