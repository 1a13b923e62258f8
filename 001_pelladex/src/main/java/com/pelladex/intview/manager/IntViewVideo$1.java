/*
 * Forwards any event it is registered for to the owning video, which starts a printer export with
 * no extra parameters.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.enums.ExportType;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$1 implements Listener {
	private IntViewVideo video;

	IntViewVideo$1(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event event) {
		video.exportVideo(ExportType.PRINTER, null);
	}
}
