/*
 * Event carrying one message text alongside a string source that EventObject requires to be
 * non-null.
 */
package com.pelladex.intview.events;

import java.util.EventObject;

public class NetworkEvent extends EventObject {
	private String message = null;

	private static final long serialVersionUID = 1L;
	
	public NetworkEvent(String source, String messageText)
	{
		super(source);
		
		message = messageText;

	}
	
	public String getMessag()
	{
		return message;
	}
	
}
