/*
 * Tray menu handler that hides the main window when it is visible and leaves a hidden one alone.
 */
package com.pelladex.print.server;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SpoolServerUI$2 implements Listener {
	private SpoolServerUI owner;

	SpoolServerUI$2(SpoolServerUI ui) {
		owner = ui;
	}
	public void handleEvent(Event event) {
		if(owner.shell.isVisible()){
			owner.shell.setVisible(false);
		}
	}
}
