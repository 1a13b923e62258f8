/*
 * Opens the video's settings when the item is selected; default selection does nothing.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class IntViewVideo$15 implements SelectionListener {
	private IntViewVideo video;

	IntViewVideo$15(IntViewVideo video) {
		this.video = video;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		// The client-type check comes first, so in the web client openSettings is never reached
		// and the no-web message is shown instead.
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			video.showNoWebMessage();
			return;
		}

		video.openSettings();
	}
}
