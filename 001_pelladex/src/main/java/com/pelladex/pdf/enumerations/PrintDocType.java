package com.pelladex.pdf.enumerations;

/**
 * The Enum PrintDocType.
 *
 *
 */
public enum PrintDocType {
	
	/** PDF. */
	PDF,
	/** TIF. */
	TIF,
	/** GIF. */
	GIF,
	/** XLS. */
	XLS,
	/** DOC. */
	DOC,
	/** PDFE. */
	PDFE
}
