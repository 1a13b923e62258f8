/*
 * Listener contract through which a ChatPresenceEvent is delivered to userPresent.
 */
package com.pelladex.intview.listeners;

import com.pelladex.intview.events.ChatPresenceEvent;

import java.util.EventListener;

public interface ChatPresenceListener extends EventListener {
	
	public void userPresent(ChatPresenceEvent event);

}
