package com.pelladex.intview.listeners;

import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;

import java.util.EventListener;

/**
 * Listener for row selection and SQL update events; each method receives the event that describes
 * what happened.
 */
public interface SqlSelectionListener extends EventListener {

	/** 
	 * Called when a row is selected.
	 * 
	 * @param event The event details.
	 */
	void rowSelected(SqlSelectionEvent event);

	/** 
	 * Called when a row is default-selected.
	 * 
	 * @param event The event details.
	 */
	void rowDefaultSelected(SqlSelectionEvent event);

	/** 
	 * Called when an SQL update is executed.
	 * 
	 * @param event The event details.
	 */
	void updateExecuted(SqlUpdateEvent event);

}
