/*
 * Forwards any event it is registered for to the owning video, which starts an Excel export with
 * no extra parameters.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.enums.ExportType;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$2 implements Listener {
	private IntViewVideo video;

	IntViewVideo$2(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event event) {
		video.exportVideo(ExportType.EXCEL, null);
	}
}
