package com.pelladex.query.events;

import java.util.EventObject;

/**
 * Evento generato quando cambia la connessione
 */
public class ConnectionChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ConnectionChangedEvent(Object obj) {
		super(obj);
	}
}
