/*
 * Listener contract with three callbacks, for startup, shutdown and video management, each
 * receiving a ManagerEvent.
 */
package com.pelladex.intview.listeners;

import com.pelladex.intview.events.ManagerEvent;

import java.util.EventListener;

public interface ManagerListener extends EventListener {
	
	public void systemStartup(ManagerEvent event);

	public void systemShutdown(ManagerEvent event);
	
	public void manageVideo(ManagerEvent event);
}
