/*
 * Toggles the main window between shown and hidden on the tray icon's default selection, such as a
 * double click.
 */
package com.pelladex.print.server;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SpoolServerUI$5 implements Listener {
	private SpoolServerUI owner;

	SpoolServerUI$5(SpoolServerUI ui) {
		owner = ui;
	}
	public void handleEvent(Event event) {
		owner.shell.setVisible(!owner.shell.isVisible());
	}
}
