/*
 * Listener contract through which a ScheduleEvent is delivered to handleScheduleEvent.
 */
package com.pelladex.intview.listeners;

import com.pelladex.intview.events.ScheduleEvent;

import java.util.EventListener;

public interface ScheduleListener extends EventListener {
	
	public void handleScheduleEvent(ScheduleEvent event);

}
