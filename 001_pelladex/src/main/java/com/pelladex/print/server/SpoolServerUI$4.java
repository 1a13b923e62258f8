/*
 * Opens the popup menu passed to the constructor whenever the tray icon raises a menu-detect
 * event, typically a right click.
 */
package com.pelladex.print.server;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

class SpoolServerUI$4 implements Listener {
	private SpoolServerUI owner;
	private final Menu menu;

	SpoolServerUI$4(SpoolServerUI ui, Menu menu) {
		this.menu = menu;
	}
	public void handleEvent(Event event) {
		menu.setVisible(true);
	}
}
