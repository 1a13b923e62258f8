package com.pelladex.intview.enums;

/**
 * Defines and indicator type
 */
public enum IndType
{
	/**
	 * Indicator types, where COMMAND marks the row whose text is run as a PC command.
	 */
	NORMAL, // Normal indicator 
	COMMAND // Command row indicator (usually the last one in the panel. In this case the text is considered as PC command)
}
