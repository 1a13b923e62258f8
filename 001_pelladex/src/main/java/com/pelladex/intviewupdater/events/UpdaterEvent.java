/*
 * Event carrying a text message and its severity or lifecycle kind; the message string is also the
 * event source, so getSource and getValueStr return the same object.
 */
package com.pelladex.intviewupdater.events;

import java.util.EventObject;

public class UpdaterEvent extends EventObject 
{
	public enum EventType {INFO, WARNING, ERROR,START,STOP}
	
	private static final long serialVersionUID = 1L;
	
    private String valueStr = null;
    private EventType evtType = null;
    public UpdaterEvent(String source,EventType et)
    {
        super(source);
        this.valueStr = source;
        this.evtType = et;
    }
    
    public EventType getEvtType()
	{
		return evtType;
	}

	public String getValueStr()
    {
        return valueStr;
    }
	
}
