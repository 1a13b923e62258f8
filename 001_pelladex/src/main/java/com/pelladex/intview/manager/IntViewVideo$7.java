/*
 * Turns the owning video's help mode off whenever the registered event fires.
 */
package com.pelladex.intview.manager;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$7 implements Listener {
	private IntViewVideo video;

	IntViewVideo$7(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event e) {
		video.setHelpMode(false);
	}
}
