package com.pelladex.intview.events;

import java.util.EventObject;

/**
 * Eventi di rete generati dal client video su download di una risorsa video
 */
public class NetworkEvent extends EventObject {

	/**
	 * Text shown to listeners. The event source passed to super is the description string.
	 */
	private String messag = null;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Costruisce l'evento di rete
	 * 
	 * @param eDesc Descrizione dell'evento
	 * @param messag Messaggio associato all'evento
	 */
	public NetworkEvent(String eDesc, String messag) {
		// EventObject rejects a null source, so eDesc must not be null.
		super(eDesc);
		this.messag = messag;
	}

	/**
	 * Messaggio associato all'evento
	 * 
	 * @return Messaggio
	 */
	public String getMessag() {
		return messag;
	}
}
