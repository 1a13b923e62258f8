package com.pelladex.query.events;

import java.util.EventObject;

/** evento sollevato quando trova un host per la
 * specifica della coppia USER-PASS */
public class HostFoundEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public HostFoundEvent(Object obj) {
		super(obj);
	}
}
