/*
 * Lets the user drag a rectangle over the video's content canvas and exports that area as a copy.
 * start() finds the first Canvas child, sets a cross cursor and adds a display-wide MouseDown
 * filter. The press adds MouseMove and MouseUp filters and a paint listener that draws the
 * rectangle. The release records the end point, calls stop(), and passes the four coordinates to
 * exportVideo with COPY. The helper is reused across copies: it keeps its corners in its own
 * fields, while the cursors, the display and the shells belong to the video.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExportType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$CopyHelper implements PaintListener, Listener {
	/**
	 * True between start() and stop(); a second start() while it is true tears down the earlier
	 * selection first.
	 */
	private boolean active;
	private int startX;
	private int endX;
	private int startY;
	private int endY;
	private Canvas canvas;
	private IntViewVideo video;
	
	public IntViewVideo$CopyHelper(IntViewVideo video) {
		this.video = video;
		this.active = false;
		this.startX = 0;
		this.endX = 0;
		this.startY = 0;
		this.endY = 0;
		this.canvas = null;
		this.active = false;
		this.canvas = null;
	}

	public final void start() {
		this.canvas = null;
		// When the video is in a window, the window's main area is searched; otherwise the video
		// canvas is searched. The first Canvas found is taken.
		for (Control widg : (video.inWindow ? video.window.getCMain().getChildren() : video.videoCanvas.getChildren())) {
			if (widg instanceof Canvas) {
				this.canvas = (Canvas) widg;
				break;
			}
		}
		
		// Restarting while a selection is in progress first tears the previous one down through
		// stop().
		if (this.active) {
			this.stop();
		}
		
		this.active = true;
		
		this.startX = 0;
		this.endX = 0;
		this.startY = 0;
		this.endY = 0;
		
		// The cross cursor is created once and kept on the video for later starts.
		if (video.extraCursor == null) {
			video.extraCursor = VideoBuilder.getCursor(video.shell.getDisplay(), SWT.CURSOR_CROSS);
		}
		
		if (video.inWindow) {
			video.window.getDShell().setCursor(video.extraCursor);
		} else {
			video.shell.setCursor(video.extraCursor);	
		}
		
		// Only MouseDown is filtered until the first press; the move and release filters are added
		// in onMouseDown.
		video.display.addFilter(SWT.MouseDown, this);
	}
	
	/**
	 * Undoes start() and onMouseDown. Unless the canvas is disposed, it removes the paint listener
	 * and redraws to erase the rectangle. It drops all three display filters and sets the wait
	 * cursor.
	 */
	private void stop() {
		if (!this.canvas.isDisposed()) {
			this.canvas.removePaintListener(this);
			this.canvas.redraw();
		}
		
		video.display.removeFilter(SWT.MouseDown, this);
		video.display.removeFilter(SWT.MouseUp, this);
		video.display.removeFilter(SWT.MouseMove, this);
		
		if (video.inWindow) {
			video.window.getDShell().setCursor(video.waitCursor);
		} else {
			video.shell.setCursor(video.waitCursor);
		}
		
		this.active = false;
		
	}
	
	private void onMouseDown(Event e) {
		video.display.addFilter(SWT.MouseUp, this);
		video.display.addFilter(SWT.MouseMove, this);
		this.canvas.addPaintListener(this);
		
		
		// The press point becomes the rectangle's start corner, in canvas coordinates.
		int[] position = IntViewVideo$CopyHelper.getRelativePosition(e, this.canvas);
		
		this.startX = position[0];
		this.startY = position[1];
	}
	
	/**
	 * Converts an event point to canvas coordinates by adding each control's location while
	 * walking up the parents until the canvas is reached. For example, a click at (5, 5) inside a
	 * child placed at (10, 20) on the canvas gives (15, 25).
	 */
	private static int[] getRelativePosition(Event e, Canvas canvas) {
		int[] retVal = new int[2];
		retVal[0] = e.x;
		retVal[1] = e.y;
		if (e.widget != canvas && e.widget instanceof Control) {
			Control widg = (Control) e.widget;
			while (widg != null && widg != canvas) {
				retVal[0] += widg.getLocation().x;
				retVal[1] += widg.getLocation().y;
				widg = widg.getParent();
			}
		}
		
		return retVal;
	}
	
	/**
	 * Stops first, so the rectangle is erased and the filters are removed before the export runs.
	 * The params are startX, startY, endX and endY, in that order, boxed as Integers.
	 */
	private void finishCopy() {
		this.stop();
		Object[] params = {this.startX, this.startY, this.endX, this.endY};
		video.exportVideo(ExportType.COPY, params);
	}
	
	/**
	 * Updates the end corner and redraws, so paintControl draws the rectangle at its new size.
	 */
	private void onMouseMove(Event e) {
		int[] position = IntViewVideo$CopyHelper.getRelativePosition(e, this.canvas);
		this.endX = position[0];
		this.endY = position[1];
		if (!this.canvas.isDisposed()) {
			this.canvas.redraw();
		}
	}
	
	/**
	 * Width and height are signed. Dragging from (50, 40) to (20, 10) calls drawRectangle(50, 40,
	 * -30, -30).
	 */
	public void paintControl(PaintEvent e) {
		e.gc.setForeground(video.shell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		e.gc.drawRectangle(this.startX, this.startY, this.endX - this.startX, this.endY - this.startY);
	}

	/**
	 * MouseUp is first handled as a final move, so the release point becomes the end corner before
	 * finishCopy exports.
	 */
	public void handleEvent(Event event) {
		switch (event.type) {
			case SWT.MouseDown:
				this.onMouseDown(event);
			break;
			case SWT.MouseUp:
				this.onMouseMove(event);
				this.finishCopy();
			break;
			case SWT.MouseMove:
				this.onMouseMove(event);
			break;
		}
	}
}
