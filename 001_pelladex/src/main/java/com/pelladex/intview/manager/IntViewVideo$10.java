/*
 * Re-lays out the Canvas children of the video canvas whenever the watched control is resized;
 * moves are ignored.
 */
package com.pelladex.intview.manager;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;

class IntViewVideo$10 implements ControlListener {
	private IntViewVideo video;

	IntViewVideo$10(IntViewVideo video) {
		this.video = video;
	}

	public void controlMoved(ControlEvent arg0) {
	}

	/**
	 * Only direct children that are Canvas instances get layout(true), which discards their cached
	 * sizes so they fit the new area.
	 */
	public void controlResized(ControlEvent arg0) {
		for (Control widg : video.videoCanvas.getChildren()) {
			if (widg instanceof Canvas) {
				((Canvas) widg).layout(true);
			}
		}

	}
}
