/*
 * Event object that carries only its source and no data of its own.
 */
package com.pelladex.print.events;

import java.util.EventObject;

public class PrintConversionEvent extends EventObject {

	private static final long		serialVersionUID	= 1L;


	public PrintConversionEvent(final Object source) {
		super(source);
	}


}
