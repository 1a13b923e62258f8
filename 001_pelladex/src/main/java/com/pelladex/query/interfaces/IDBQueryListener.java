package com.pelladex.query.interfaces;

import com.pelladex.query.events.QueryChangedEvent;

import java.util.EventListener;

/**
 * Implemented by objects that must reload when the current query changes.
 */
public interface IDBQueryListener extends EventListener{
	/**
	 * Avvisa gli oggetti di cambio query
	 * @param ev - L'evento da inviare
	 */
	public void queryChanged(QueryChangedEvent ev);
}
