package com.pelladex.intview.listeners;

import com.pelladex.intview.events.NetworkEvent;

import java.util.EventListener;

/**
 * Interfaccia per la gestione dell'evento di rete
 *
 */
public interface NetworkEventListener extends EventListener {
	
	/**
	 * Gestisce il messaggio sull'evendo di rete
	 * 
	 * @param netEvent
	 */
	public void handleMessage(NetworkEvent netEvent);

}
