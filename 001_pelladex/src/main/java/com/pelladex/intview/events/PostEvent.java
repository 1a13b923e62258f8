/*
 * Event carrying a VideoRecord and an AS400PostType, labelled by an event-name string as its
 * source. Both values are stored as passed and may be null; only the name must be non-null.
 */
package com.pelladex.intview.events;

import com.pelladex.intview.enums.AS400PostType;
import com.pelladex.intview.video.VideoRecord;

import java.util.EventObject;

public class PostEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private VideoRecord videoRecord = null;
	private AS400PostType postType = null;
	
	public PostEvent(String eventName, VideoRecord rec, AS400PostType pType)
	{
		super(eventName);
		videoRecord = rec;
		postType = pType;
	}
	
	public VideoRecord getVideoRec()
	{
		return videoRecord;
	}
	
	public AS400PostType getPostType()
	{
		return postType;
	}
}
