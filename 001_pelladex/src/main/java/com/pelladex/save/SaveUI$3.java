/*
 * MenuDetect listener on the tray icon that makes visible the popup menu given to its constructor.
 */
package com.pelladex.save;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

class SaveUI$3 implements Listener {
    private SaveUI owner;
	private final Menu menu;
    SaveUI$3(SaveUI owner, Menu menu) {
		this.menu = menu;
    }

    public void handleEvent(Event event) {
        this.menu.setVisible(true);
    }
}
