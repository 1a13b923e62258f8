package com.pelladex.pdf.enumerations;

/**
 * The Enum PrintImageType.
 */
public enum PrintImageType {
	
	/** The tiff. */
	TIFF,
	
	/** The gif. */
	GIF
}
