/*
 * Asks the owning video to disconnect when the item is selected; default selection does nothing.
 */
package com.pelladex.intview.manager;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class IntViewVideo$19 implements SelectionListener {
	private IntViewVideo video;

	IntViewVideo$19(IntViewVideo video) {
		this.video = video;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		video.disconnect();
	}
}
