package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.SflDecorationVideoCoordinate;
import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Slider;

/**
 * Client subfile decoration: a vertical slider that scrolls the subfile
 * <p>
 *
 */
public class SubfileDecorationCli implements SelectionListener {
	/** The correlated video record */
	private VideoRecord videoRecord = null;
	/** The last selection index */
	private int lastSelection = 0;
	/** If the slider is being positioned by grabbing the "thumb" we need to know it to avoid spurious effects */
	private boolean dragging = false;

	public SubfileDecorationCli(VideoRecord videoRecord) {
		super();
		// Store the reference to the original video record
		this.videoRecord = videoRecord;
		// Initialize the dragging state
		this.dragging = false;
	}

	public Control loadWidgetCorrelated(Composite parentComposite) {
		// Real goal
		try {
			// Decorator is transformed to SWT subfile widget
			SflDecorationVideoCoordinate obj = this.videoRecord.getSflDecorationCoordinates();
			Slider slideWidget = new Slider(parentComposite, SWT.VERTICAL);
			// The increment and thumb both equal one page, so a single step moves one page.
			slideWidget.setIncrement(obj.getSflRowsPerPage());
			slideWidget.setMaximum(obj.getSflTotRows());
			slideWidget.setThumb(obj.getSflRowsPerPage());
			// The initial row is 1-based and the slider selection is 0-based, e.g. row 1 maps to
			// selection 0.
			slideWidget.setSelection(obj.getSflIniRow() - 1);
			// Add the selection listener
			slideWidget.addSelectionListener(this);
			// And return the control
			return slideWidget;
		} catch (Exception e) {
			throw throwUnchecked(new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"), SubfileDecoration.getSymbolicName()), e));
		}
	}

	public SflDecorationVideoCoordinate getCoordinate() {
		return this.videoRecord.getSflDecorationCoordinates();
	}

	/** Load parameters for the widget */
	public void loadParameters(String[] parms) {
		// No parameters to load
	}

	/** Default selection is not handled */
	public void widgetDefaultSelected(SelectionEvent e) {
		// Nothing to do here
	}

	/** Translate slider movements into page up / page down key events */
	@Override
	public void widgetSelected(SelectionEvent arg0) {
		int evi = 0;
		// Get the source slider ref
		Slider slider = (Slider) arg0.widget;
		// See if it's a "grab and drag" or simple arrow manipulation (keep in mind that the arrows can auto-repeat so we must not lose them)
		if (arg0.detail == SWT.DRAG && !this.dragging) {
			// The first drag event only records the start position; later drag events are ignored
			// until the release event, which has detail 0.
			this.lastSelection = slider.getSelection();
			this.dragging = true;
			return;
		} else if (arg0.detail != SWT.DRAG) {
			// Dragging has ended
			this.dragging = false;
		}
		// Direction after a drag
		if (arg0.detail == 0 && slider.getSelection() > this.lastSelection) {
			// Detail 0 marks the end of a drag; the direction comes from comparing the final
			// position with the start.
			evi = SWT.PAGE_DOWN;
		}
		if ((arg0.detail == 0 && slider.getSelection() < this.lastSelection)) {
			evi = SWT.PAGE_UP;
		}
		// The regular standard way of doing it
		if ((arg0.detail == SWT.ARROW_DOWN || arg0.detail == SWT.PAGE_DOWN || arg0.detail == SWT.END)) {
			evi = SWT.PAGE_DOWN;
		}
		if ((arg0.detail == SWT.ARROW_UP || arg0.detail == SWT.PAGE_UP || arg0.detail == SWT.HOME)) {
			evi = SWT.PAGE_UP;
		}
		// If there is no key assigned let's leave
		if (evi == 0)
			return;
		// Handling the grab and go case
		int num = 1;
		if (arg0.detail == 0) {
			int mod = 0;
			if (slider.getSelection() < this.lastSelection)
				mod = this.lastSelection - slider.getSelection();
			else
				mod = slider.getSelection() - this.lastSelection;
			// The page count is rounded up, e.g. moving 25 rows with an increment of 10 gives 3
			// pages.
			num = mod / slider.getIncrement();
			num = (mod % slider.getIncrement()) > 0 ? num + 1 : num;
		}

		// Get the associated display
		Display display = arg0.widget.getDisplay();
		// Create an event
		Event event = new Event();
		event.keyCode = evi;
		event.display = display;
		event.type = SWT.KeyDown;
		// count carries how many pages to move, so the record handles a whole drag as one event.
		event.count = num;
		event.widget = arg0.widget;

		// Order the main object to send the event
		this.videoRecord.handleEvent(event);
	}

	/**
	 * Rethrows the given exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
