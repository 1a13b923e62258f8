package com.pelladex.print.interfaces;

import java.util.EventListener;

import com.pelladex.print.events.PrintConversionEvent;

/**
 * Receives the progress events of a spool conversion (SpoolManager).
 */
public interface PrintConversionListener extends EventListener {

	/**
	 * Called with each progress event of one spool conversion.
	 */
	public void printConversionEvent(PrintConversionEvent event);

}
