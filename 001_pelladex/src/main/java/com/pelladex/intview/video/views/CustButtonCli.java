/*
 * Self-painted canvas button that draws its text and, while the pointer is over it, a rounded
 * highlight. Colors and font come from the default button video property, with system gray as the
 * fallback highlight color. Mouse enter and exit set hovered and trigger a redraw, and
 * paintControl reads that flag. A mouse-down anywhere on the canvas, not a full click, calls
 * widgetSelected on every registered listener in order of registration. The preferred size is the
 * text extent plus padding.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.properties.VideoProperty;
import com.pelladex.intview.video.IntViewEnviroment;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * vButton
 *
 */
public class CustButtonCli extends CustButtonBase {
	/**
	 * Raw Vector of SelectionListener; add, remove and fire all synchronize on this button.
	 */
	private Vector listeners                = null;
	private String	text                    = null;
	private static final int PADDING        = 1;
	private static final int BORDER_WIDTH   = 1;
	/**
	 * True between mouseEnter and mouseExit; paintControl draws the highlight only while it is
	 * set.
	 */
	boolean hovered                         = false;

	/**
	 * May be null; each use in paintControl checks for that before reading colors or font.
	 */
	private VideoProperty property 	        = null;


	
	public CustButtonCli(Composite parent, int style) {

		super(parent, style);
		initialize();
	}
	

	private void initialize() {
		
		 // Loaded once at construction, before the first paint.
		 this.property = IntViewEnviroment.getVideoProperty(VideoAttributeType.BUTTON_DEFAULT);
		
		this.hovered = false;

		this.listeners = new Vector();

		this.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {

				// nothing to do
			}
		});

		this.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				CustButtonCli.this.paintControl(e);
			}
		});

		// Any mouse button press fires selection at once, with no MouseUp check, so pressing and
		// then dragging off the button still selects.
		this.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(Event e) {
				CustButtonCli.this.fireSelectionEvent(new SelectionEvent(e));
			}
		});

		/*
		 * This is needed otherwise the hovering will not change when moving
		 * out of the button, it will remain with a highlight
		 */
		this.addMouseTrackListener(new MouseTrackListener() {

			@Override
			public void mouseEnter(MouseEvent e) {

				CustButtonCli.this.hovered = true;
				CustButtonCli.this.redraw();
			}

			@Override
			public void mouseExit(MouseEvent e) {

				CustButtonCli.this.hovered = false;
				CustButtonCli.this.redraw();
			}

			@Override
			public void mouseHover(MouseEvent e) {

				// Do nothing
			}
		});
	}

	/**
	 * This method fills a rounded background if the button is hovered over and
	 * draws the text on top of it.
	 */

	protected void paintControl(PaintEvent e) {

		GC gc = e.gc;
		Rectangle rect = this.getClientArea();

		// Fill highlight background if hovering
		if (this.hovered) {
			if ((this.property != null) && (this.property.getBackgroundColor() != null)) {
				gc.setBackground(this.property.getBackgroundColor());
			}
			else {
				gc.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			}
			// Fills the client area, which getClientArea has already reduced by BORDER_WIDTH, with
			// corner arcs of 5 by 5.
			gc.fillRoundRectangle(0, 0, rect.width, rect.height, 5, 5);
		}

		if (this.text != null) {

			if ((this.property != null) && (this.property.getTextFont() != null)) {
				// When the property has no font or foreground color, the GC keeps its defaults for
				// the text.
				gc.setFont(this.property.getTextFont());
			}


			if ((this.property != null) && (this.property.getForegroundColor() != null)) {
				gc.setForeground(this.property.getForegroundColor());
			}
			
			// Drawn at offset 2,2 with a transparent background so the hover highlight shows
			// behind the text.
			gc.drawString(this.text, PADDING * 2, PADDING * 2, true);
		}
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {

		/*
		 * Get the size of the text
		 */

		int x = 0;
		int y = 0;

		// A temporary GC measures the text and is disposed to free its native resource; null text
		// leaves content 0x0, so the size is 2x2.
		if (this.text != null) {

			GC gc = new GC(this);
			x = gc.stringExtent(this.text).x;
			y = gc.stringExtent(this.text).y;
			y = Math.max(0, y);
			gc.dispose();
		}
		// Hints replace the measured size, but padding is still added: wHint 80 yields width 82.
		if (wHint != SWT.DEFAULT)
			x = wHint;
		if (hHint != SWT.DEFAULT)
			y = hHint;
		return new Point(x + PADDING * 2, y + PADDING * 2);
	}

	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {

		// Grows width and height by 2 each without shifting x or y.
		return new Rectangle(x, y, width + PADDING * 2, height + PADDING * 2);

	}

	public String getText() {
		
		return this.text;
	}

	public void setText(String value) {
		// Triggers a repaint only; the size is not recomputed, so the caller must lay the button
		// out again.
		this.text = value;
		redraw();
	}

	public synchronized void addSelectionListener(SelectionListener listener) {
		this.listeners.addElement(listener);
	}

	public synchronized void removeSelectionListener(SelectionListener listener) {
		this.listeners.removeElement(listener);
	}

	protected synchronized void fireSelectionEvent(SelectionEvent e) {
		// Listeners are called in registration order while the lock on this button is held.
		for (Iterator i = this.listeners.iterator(); i.hasNext();) {
			SelectionListener listener = (SelectionListener) i.next();
			listener.widgetSelected(e);
		}
	}

	/**
	 * Returns the valid drawing area given the potential borders of the Widget.
	 */
	@Override
	public Rectangle getClientArea() {
		// Shrinks width and height by 1: a 50x20 area becomes 49x19.
		Rectangle rect = super.getClientArea();
		return new Rectangle(rect.x, rect.y, rect.width - BORDER_WIDTH, rect.height - BORDER_WIDTH);
	}

}
