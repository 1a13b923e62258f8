package com.pelladex.print.interfaces;

import java.util.EventListener;

import com.pelladex.print.events.PrintNetEvent;

/**
 * Receives the events of the print server (PrintNetMajordomo): SpoolServer relays them, SQLLog stores them.
 */
public interface PrintEventListener extends EventListener {

	/**
	 * Called with each print server event being relayed or stored.
	 */
	public void printNetEvent(PrintNetEvent event);

}
