/*
 * Listener contract through which a TaskEvent is delivered to handleTaskEvent.
 */
package com.pelladex.intview.listeners;

import com.pelladex.intview.events.TaskEvent;

import java.util.EventListener;

public interface TaskListener extends EventListener {
	
	public void handleTaskEvent(TaskEvent event);

}
