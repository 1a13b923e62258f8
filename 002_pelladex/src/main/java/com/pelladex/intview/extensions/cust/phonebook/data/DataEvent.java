package com.pelladex.intview.extensions.cust.phonebook.data;

import java.util.EventObject;

/**
 * Evento scatenato quando carichiamo una parte del risultato della query
 * 
 *
 * @param <D>
 */
public class DataEvent<D> extends EventObject {

	private static final long serialVersionUID = 1059420522496176691L;

	private D data = null;
	
	/**
	 * Costruttore
	 * 
	 * @param eDesc
	 * @param data
	 */
	public DataEvent(String eDesc, D data) {
		// The description string serves as the event source. data is null for INIT and END events.
		super(eDesc);
		this.data = data;
	}

	/**
	 * Ritorna l'oggetto con i dati
	 * 
	 * @return
	 */
	public D getData() {
		return this.data;
	}
}
