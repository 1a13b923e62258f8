/*
 * Selection listener for the tray menu's hide item: it hides the owner's shell if it is currently
 * visible.
 */
package com.pelladex.save;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SaveUI$2 implements Listener {
    private SaveUI owner;
    SaveUI$2(SaveUI owner) {
    	this.owner = owner;
    }

    public void handleEvent(Event event) {
        if (this.owner.shell.isVisible())
            this.owner.shell.setVisible(false);
    }
}
