/*
 * Listener that disposes the main shell unless it is already disposed, which ends the event loop
 * in VelaDocs.
 */
package com.pelladex.docs;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class VelaDocs$2 implements Listener {
	private VelaDocs docs;

	VelaDocs$2(VelaDocs docs) {
		this.docs = docs;
	}

	public void handleEvent(Event e) {
		if (!this.docs.shell.isDisposed())
			this.docs.shell.dispose();
	}
}
