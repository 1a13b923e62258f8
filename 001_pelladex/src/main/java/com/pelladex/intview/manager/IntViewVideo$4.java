/*
 * Forwards any event it is registered for to the owning video, which starts a DEFAULTS export with
 * no extra parameters.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.enums.ExportType;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$4 implements Listener {
	private IntViewVideo video;

	IntViewVideo$4(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event e) {
		video.exportVideo(ExportType.DEFAULTS, null);
	}
}
