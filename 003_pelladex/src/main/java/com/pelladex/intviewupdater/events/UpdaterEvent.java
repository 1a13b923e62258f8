/*
 * Event carrying a status message, used both as EventObject source and value, tagged with one of
 * five kinds.
 */
package com.pelladex.intviewupdater.events;

import java.util.EventObject;

public class UpdaterEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	
	public enum EventType {INFO , WARNING , ERROR , START , STOP}


	
	
	private String valueStr = null;
	private EventType evtType = null;	

	
	public UpdaterEvent(String source,EventType evtType) {		
		super(source);
		// Kept typed so readers need no cast from getSource.
		this.valueStr=source;
		this.evtType = evtType;
	}


	public EventType getEvtType() {
		return evtType;
	}


	

	/**
	 * @return the value
	 */
	public String getValueStr() {
		return valueStr;
	}
	


}
