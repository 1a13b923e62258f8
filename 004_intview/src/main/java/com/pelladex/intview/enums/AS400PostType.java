package com.pelladex.intview.enums;

/**
 * How a text is posted on the AS400 side.
 */
public enum AS400PostType
{
	// Post as a real text
	REAL_POST,
	// Post to the HIDDEN text/SPECIAL subfile
	SUBFILE_POST
}
