package com.pelladex.query.interfaces;

import com.pelladex.query.events.ConnectionChangedEvent;

import java.util.EventListener;

/**
 * Implemented by objects that must react when the active connection is replaced.
 */
public interface IDBConnectionListener extends EventListener{
	/**
	 * Avvisa gli oggetti di cambio connessione
	 * @param ev - L'evento da inviare
	 */
	public void connectionChanged(ConnectionChangedEvent ev);
}
