/*
 * Event pairing a message text with a ControlBufferType, both set once in the constructor. The
 * source is a separate string that EventObject rejects if null; the text and type are stored
 * unchecked and may be null.
 */
package com.pelladex.intview.events;

import com.pelladex.intview.enums.ControlBufferType;

import java.util.EventObject;

public class CtrlMessagelEvent extends EventObject {

	private String message = null;
	private ControlBufferType bufferType = null;
	
	private static final long serialVersionUID = 1L;
	
	public CtrlMessagelEvent(String source, String messageText, ControlBufferType type)
	{
		super(source);
		
		message = messageText;
		bufferType = type;

	}
	
	public String getMessag()
	{
		return message;
	}
	
	public ControlBufferType getBType()
	{
		return bufferType;
	}

}
