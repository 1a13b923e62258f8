/*
 * Event pairing a message text with a ScheduleEventType under a string source, in the same shape
 * as CtrlMessagelEvent. The source must be non-null; text and type are stored unchecked.
 */
package com.pelladex.intview.events;

import com.pelladex.intview.enums.ScheduleEventType;

import java.util.EventObject;

public class ScheduleEvent extends EventObject {
	private String message = null;
	private ScheduleEventType scheduleEventType = null;

	private static final long serialVersionUID = 1L;
	
	public ScheduleEvent(String source, String messageText, ScheduleEventType type)
	{
		super(source);
		
		message = messageText;
		scheduleEventType = type;

	}
	
	public String getMessag()
	{
		return message;
	}
	
	public ScheduleEventType getSType()
	{
		return scheduleEventType;
	}
}
