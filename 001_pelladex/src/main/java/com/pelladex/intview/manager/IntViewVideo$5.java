/*
 * Shows the owning video's about information whenever the registered event fires.
 */
package com.pelladex.intview.manager;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$5 implements Listener {
	private IntViewVideo video;

	IntViewVideo$5(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event event) {
		video.showAbout();
	}
}
