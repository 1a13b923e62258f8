/*
 * Creates the video's copy helper on first use, then starts a new rectangle selection with that
 * same helper every time the event fires.
 */
package com.pelladex.intview.manager;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$3 implements Listener {
	private IntViewVideo video;

	IntViewVideo$3(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event event) {
		if (video.copyHelper == null) {
			video.copyHelper = new IntViewVideo$CopyHelper(video);
		}
		video.copyHelper.start();
	}
}
