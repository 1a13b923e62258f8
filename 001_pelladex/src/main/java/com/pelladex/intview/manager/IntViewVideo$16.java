/*
 * Turns the owning video's help mode on when the item is selected; default selection does nothing.
 */
package com.pelladex.intview.manager;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class IntViewVideo$16 implements SelectionListener {
	private IntViewVideo video;

	IntViewVideo$16(IntViewVideo video) {
		this.video = video;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		video.setHelpMode(true);
	}
}
