/*
 * Event carrying one message string with any non-null source object, read back through getMessage.
 */
package com.pelladex.intview.events;

import java.util.EventObject;

public class SqlUpdateEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	private String message = null;

	public SqlUpdateEvent(Object source, String messageStr)
	{
		super(source);
		message = messageStr;
	}
	
	public String getMessage()
	{
		return message;
	}
}
