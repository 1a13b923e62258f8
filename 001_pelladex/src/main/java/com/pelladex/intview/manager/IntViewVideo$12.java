/*
 * Starts an Excel export of the owning video, with no extra parameters, when the item is selected;
 * default selection does nothing.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.enums.ExportType;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class IntViewVideo$12 implements SelectionListener {
	private IntViewVideo video;

	IntViewVideo$12(IntViewVideo video) {
		this.video = video;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		video.exportVideo(ExportType.EXCEL, null);
	}
}
