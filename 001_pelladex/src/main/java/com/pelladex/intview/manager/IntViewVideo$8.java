/*
 * Opens a SpoolUI on the display of the video's shell when the event fires.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.print.SpoolUI;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$8 implements Listener {
	private IntViewVideo video;

	IntViewVideo$8(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event e) {
		// In the web client the video's no-web message is shown instead, and no SpoolUI is
		// created.
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			video.showNoWebMessage();
			return;
		}

		new SpoolUI(true, video.shell.getDisplay());

	}
}
