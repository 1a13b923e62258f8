package com.pelladex.pdf.enumerations;

/**
 * Tipi di documento possibile
 *
 */
public enum PrintDocType {
	/**
	 * Portable Document Format
	 */
	PDF, 
	/**
	 * Immagine tiff
	 */
	TIF, 
	/**
	 * Immagine gif
	 */
	GIF, 
	/**
	 * Microsoft Excel
	 */
	XLS, 
	/**
	 * Microsoft Word
	 */
	DOC, 
	
	/**
	 * Constants keep their declaration order in values() and ordinal().
	 */
	PDFE, 
	/**
	 * Markdown
	 */
	MARKDOWN
}
