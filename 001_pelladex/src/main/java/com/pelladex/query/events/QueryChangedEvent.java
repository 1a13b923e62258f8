/*
 * Event fired when a query changes, carrying its source and whatever Properties the sender
 * supplies, possibly null.
 */
package com.pelladex.query.events;

import java.util.EventObject;
import java.util.Properties;

/**
 * Evento generato quando cambia la query
 */
public class QueryChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private Properties prop = null;

	public QueryChangedEvent(Object obj, Properties prop) {
		super(obj);
		this.prop = prop;
	}

	public Properties getProp() {
		return prop;
	}
}
