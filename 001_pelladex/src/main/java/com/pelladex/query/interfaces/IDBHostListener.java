package com.pelladex.query.interfaces;

import com.pelladex.query.events.HostFoundEvent;

import java.util.EventListener;

/**
 * Implemented by objects notified during a host search each time a host accepts the given
 * credentials.
 */
public interface IDBHostListener extends EventListener{
	/**
	 * Questo evento è generato quando la classe di ricerca
	 * degli host trova un host che soddisfa la coppia USER-PASS
	 * @param ev - Evento da inviare
	 */
	public void hostFound(HostFoundEvent ev);
}
