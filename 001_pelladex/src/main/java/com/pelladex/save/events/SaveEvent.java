package com.pelladex.save.events;

import java.util.EventObject;

/**
 * Evento di save: la sorgente e' il testo dell'evento, che SaveServer spedisce ai client connessi.
 */
public class SaveEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The source is the event text, a String; read it back with getSource().
	 */
	public SaveEvent(Object source) {
		super(source);
	}

}
