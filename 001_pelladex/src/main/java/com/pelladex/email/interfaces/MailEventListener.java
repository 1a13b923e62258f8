package com.pelladex.email.interfaces;

import com.pelladex.email.events.MailSendEvent;

import java.util.EventListener;

/**
 * Listener interface for all events related to a MailAgent.
 * 
 * Class that must listen to MailAgents events should implement this listener.
 * 
 *
 */
public interface MailEventListener extends EventListener {

	/**
	 * This method need to be implemented to let an event trigger on the 
	 * MailSendEvent.
	 * 
	 * @param event the MailSendEvent that should be triggered
	 */
	public void mailSendEvent(MailSendEvent event);
	
}
