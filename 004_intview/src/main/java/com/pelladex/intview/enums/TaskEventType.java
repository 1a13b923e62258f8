package com.pelladex.intview.enums;

/**
 * Defines all task event types 
 *
 */
public enum TaskEventType
{
	/**
	 * The lifecycle and error states reported for tasks.
	 */
	START,
	END,
	WORK,
	ERROR;
}
