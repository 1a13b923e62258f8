package com.pelladex.intview.enums;

/**
 * IntView can run on many platforms...
 *
 */
public enum IntViewClientType
{
	/**
	 * The kinds of client the program runs as.
	 */
	CLIENT,
	WEB
}
