package com.pelladex.intview.extensions.cust.phonebook.data;

import java.util.Vector;

/**
 * Una classe generica per gestire i dati
 * 
 *
 * @param <D>
 */
public class DataEventManager<D> {

	/**
	 * I tipi di evento
	 * 
	 *
	 */
	public enum EventType {INIT, DATA, END};
	
	/**
	 * Listeners are kept in registration order, and a listener added twice is notified twice.
	 */
	private Vector<LoadDataInterface<D>> listeners = null;
	
	/**
	 * Costruttore
	 */
	public DataEventManager() {
		this.listeners = new Vector<LoadDataInterface<D>>();
	}
	
	/**
	 * Aggiunge un listener
	 * 
	 * @param listener
	 */
	public synchronized void addDataListener(LoadDataInterface<D> listener) {
		this.listeners.add(listener);
	}
	/**
	 * Rimuove un listener
	 * 
	 * @param listener
	 */
	public synchronized void removeDataListener(LoadDataInterface<D> listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * Attiva un evento 
	 * 
	 * @param dataEvent
	 */
	public void fireManagerEvent(EventType evtType, DataEvent<D> dataEvent) {
		// Listeners are called synchronously on the caller's thread, in registration order. Each
		// event type maps to exactly one callback.
		for (LoadDataInterface<D> l: this.listeners) {
			switch (evtType) {
				case DATA:
					l.loadData(dataEvent);
					break;
				case INIT:
					l.initData(dataEvent);
					break;
				case END:
					l.endData(dataEvent);
					break;
			}
		}
	}
	
}
