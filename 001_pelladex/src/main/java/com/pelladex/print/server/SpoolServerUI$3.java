/*
 * Exit menu handler that tears down the reader thread, tray, images and window through the owner.
 */
package com.pelladex.print.server;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SpoolServerUI$3 implements Listener {
	private SpoolServerUI owner;

	SpoolServerUI$3(SpoolServerUI ui) {
		owner = ui;
	}
	public void handleEvent(Event event) {
		owner.releaseResources();
	}
}
