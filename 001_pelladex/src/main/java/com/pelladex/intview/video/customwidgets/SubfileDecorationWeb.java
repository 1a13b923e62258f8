/*
 * Turns a vertical SWT slider into page-key input for a video record. loadWidgetCorrelated builds
 * the slider from the record's subfile decoration coordinates, stores its starting position in
 * lastSelection and registers this object as the slider's listener. On each slider move,
 * widgetSelected compares the new position with lastSelection and sends the record a synthetic
 * KeyDown of PAGE_DOWN or PAGE_UP through handleEvent. lastSelection must be set by
 * loadWidgetCorrelated before the first slider event, so that the direction is judged from the
 * initial position.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.SflDecorationVideoCoordinate;
import com.pelladex.intview.video.VideoRecord;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Slider;

public class SubfileDecorationWeb implements SelectionListener {

	private VideoRecord videoRecord = null;

	/**
	 * Last slider position seen; each new selection is compared with it to choose the paging
	 * direction.
	 */
	private int lastSelection = 0;

	public SubfileDecorationWeb(final VideoRecord videoRecord) {
		super();
		this.videoRecord = videoRecord;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {

		int iRet = 0;

		Slider sl = (Slider) e.widget;

		int iSel = sl.getSelection();

		// An unchanged position sends nothing, so a repeated notification at the same value does
		// not page.
		if (iSel == this.lastSelection) {
			return;
		} else if (iSel > this.lastSelection) {
			iRet = SWT.PAGE_DOWN;
		} else if (iSel < this.lastSelection) {
			iRet = SWT.PAGE_UP;
		}

		// Saved before dispatch so that the next move is compared with this position.
		this.lastSelection = iSel;

		Display display = e.widget.getDisplay();

		// One page key per change regardless of distance: dragging the thumb from 0 to 30 still
		// sends a single PAGE_DOWN with count 1.
		Event event = new Event();
		event.keyCode = iRet;
		event.display = display;
		event.type = SWT.KeyDown;
		event.count = 1;
		event.widget = e.widget;

		this.videoRecord.handleEvent(event);

	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
		/*
		 * do nothing
		 */
	}

	public void loadParameters(final String[] v) {
		/*
		 * do nothing
		 */
	}

	@SneakyThrows
	public Control loadWidgetCorrelated(final Composite parent) {

		Slider slRet = null;

		try {

			SflDecorationVideoCoordinate c = this.videoRecord.getSflDecorationCoordinates();

			slRet = new Slider(parent, SWT.VERTICAL);

			// Increment and thumb both equal the rows per page, so each arrow click moves one
			// page.
			slRet.setIncrement(c.getSflRowsPerPage());

			// With 50 total rows and 10 per page, maximum is 51 and the thumb is 10, so SWT allows
			// selections from 0 to 41.
			slRet.setMaximum(c.getSflTotRows() + 1);

			slRet.setThumb(c.getSflRowsPerPage());

			// The initial row is one-based while the slider selection is zero-based, so row 1 maps
			// to selection 0.
			slRet.setSelection(c.getSflIniRow() - 1);

			this.lastSelection = slRet.getSelection();

			slRet.addSelectionListener(this);

		} catch (Exception e) {
			// Any failure while building the slider is wrapped in a VideoException with the
			// generic video error message.
			throw new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"),
					SubfileDecoration.getSymbolicName()), e);
		}

		return slRet;
	}

	public SflDecorationVideoCoordinate getCoordinate() {

		// Read from the record on every call, never cached here.
		return this.videoRecord.getSflDecorationCoordinates();

	}

}
