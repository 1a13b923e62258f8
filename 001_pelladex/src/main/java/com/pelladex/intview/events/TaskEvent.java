/*
 * Event describing a task by its name, a message text and a TaskEventType, all fixed at
 * construction.
 */
package com.pelladex.intview.events;

import com.pelladex.intview.enums.TaskEventType;

import java.util.EventObject;

public class TaskEvent extends EventObject {

	private String message = null;
	private String taskName = null;
	private TaskEventType taskEventType = null;

	private static final long serialVersionUID = 1L;
	
	public TaskEvent(String source, String messageText, TaskEventType type)
	{
		// The message text, not the task name, becomes the event source, so getSource returns the
		// text and a null message throws IllegalArgumentException.
		super(messageText);
		
		taskName = source;
		message = messageText;
		taskEventType = type;

	}
	
	public String getMessag()
	{
		return message;
	}
	
	public TaskEventType getTType()
	{
		return taskEventType;
	}

	public String getTaskName()
	{
		return taskName;
	}
}
