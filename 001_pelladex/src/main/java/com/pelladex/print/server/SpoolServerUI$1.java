/*
 * Tray menu handler that shows the main window when it is hidden and leaves a visible one alone.
 */
package com.pelladex.print.server;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SpoolServerUI$1 implements Listener {
	private SpoolServerUI owner;

	SpoolServerUI$1(SpoolServerUI ui) {
		owner = ui;
	}
	public void handleEvent(Event event) {
		if(!owner.shell.isVisible()){
			owner.shell.setVisible(true);
		}
	}
}
