/*
 * Listener contract through which a CtrlMessagelEvent is delivered to handleMessage.
 */
package com.pelladex.intview.listeners;

import com.pelladex.intview.events.CtrlMessagelEvent;

import java.util.EventListener;

public interface CtrlMessageListener extends EventListener {
	
	public void handleMessage(CtrlMessagelEvent event);

}
