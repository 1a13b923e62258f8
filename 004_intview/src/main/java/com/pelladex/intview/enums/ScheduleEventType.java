package com.pelladex.intview.enums;

/**
 * Defines all schedule event types 
 *
 */
public enum ScheduleEventType
{
	/**
	 * The severity levels for schedule events.
	 */
	INFO,
	WARNING,
	ERROR;
}
