/*
 * Asks the owning video to exit the application, passing 0, when the item is selected; default
 * selection does nothing.
 */
package com.pelladex.intview.manager;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class IntViewVideo$14 implements SelectionListener {
	private IntViewVideo video;

	IntViewVideo$14(IntViewVideo video) {
		this.video = video;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		video.exitApp(0);
	}
}
