/*
 * Event type that carries nothing beyond the source object passed to the EventObject constructor.
 */
package com.pelladex.email.events;

import java.util.EventObject;

/**
 * Mail send event. 
 */

public class MailSendEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public MailSendEvent(Object source) {
		super(source);

	}

}
