/*
 * Selection listener for the tray menu's show item: it makes the owner's shell visible if it is
 * hidden.
 */
package com.pelladex.save;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SaveUI$1 implements Listener {
    private SaveUI owner;
    SaveUI$1(SaveUI owner) {
    	this.owner = owner;
    }

    public void handleEvent(Event event) {
        if (!this.owner.shell.isVisible())
            this.owner.shell.setVisible(true);
    }
}
