/*
 * Event object that carries its source plus a relevant flag, fixed at construction and read
 * through isRelevant.
 */
package com.pelladex.print.events;

import java.util.EventObject;

public class PrintNetEvent extends EventObject {

	private static final long	serialVersionUID	= 1L;
	private boolean				relevant			= false;


	public PrintNetEvent(final Object source, final boolean relevant) {
		super(source);
		this.relevant = relevant;
	}


	public boolean isRelevant() {
		return relevant;
	}


}
