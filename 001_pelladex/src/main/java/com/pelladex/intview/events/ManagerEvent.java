/*
 * Event carrying a VideoRecord and one of the nested EventType kinds, labelled by an event-name
 * string used as the source, which must be non-null.
 */
package com.pelladex.intview.events;

import com.pelladex.intview.video.VideoRecord;

import java.util.EventObject;

public class ManagerEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private VideoRecord videoRecord = null;
	private EventType eventType = null;
	
	public ManagerEvent(String eventName, VideoRecord rec, EventType eType)
	{
		super(eventName);
		videoRecord = rec;
		eventType = eType;
	}
	
	public VideoRecord getVideoRec()
	{
		return videoRecord;
	}
	
	public EventType getEvtType()
	{
		return eventType;
	}
	
	/**
	 * Kinds a ManagerEvent can report; getEvtType returns one of these four, or null if none was
	 * passed.
	 */
	public enum EventType {

		OUTPUT,
		IO,
		STARTUP,
		SHUTDOWN;
	}
	
}
