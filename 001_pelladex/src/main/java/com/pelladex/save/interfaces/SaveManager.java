package com.pelladex.save.interfaces;

import com.pelladex.save.events.SaveEvent;

/**
 * Gestore del server di save: porta di ascolto, dati di accesso al sistema iSeries e ricezione degli eventi di save.
 */
public interface SaveManager {

	public int getServerPort();

	public String getAs400Adr();

	public String getAS400User();

	public String getAS400Pwd();

	/**
	 * Called from the save server thread for each step and each error.
	 */
	public void saveEvent(SaveEvent event);

}
