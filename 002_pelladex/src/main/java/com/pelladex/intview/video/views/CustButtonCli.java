/*
 * Draws a clickable rounded button label with SWT, using the default button video property from
 * IntViewEnvironment for font, colours and border. The constructor registers paint, mouse-down and
 * mouse-track listeners. Mouse enter and exit flip the isSelected flag and request a redraw, and
 * paintControl reads that flag to choose the fill colour. A mouse press is wrapped in a
 * SelectionEvent and passed to every registered SelectionListener. Sizing adds a one-pixel trim
 * per side to the text extent, and getClientArea removes that trim again.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.properties.VideoProperty;
import com.pelladex.intview.video.IntViewEnvironment;

import java.util.Enumeration;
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

public class CustButtonCli extends CustButtonBase{
	
	/**
	 * Listeners are notified in the order they were added; the Vector allows duplicates, so a
	 * listener added twice is called twice.
	 */
	private Vector<SelectionListener> selectionListener = null;
	private String text = null;
	/**
	 * Trim added on each side by computeSize and computeTrim, and subtracted once from the client
	 * area width and height.
	 */
	private static final  int TRIM_WIDTH = 1;
	private static final  int TRIM_HEIGHT = 1;
	
	/**
	 * True only while the pointer is over the button; this is the highlight state, not a toggle.
	 */
	private boolean isSelected = false;

	private VideoProperty videoProp = null;
	
	public CustButtonCli(Composite parent, int style) {
		super(parent, style);
		localInit();
	}

	private void localInit(){
		// Read once at construction, so later changes to the environment's property object are
		// only seen if the same instance is mutated.
		videoProp = IntViewEnvironment.getVideoProperty(VideoAttributeType.BUTTON_DEFAULT);
		isSelected = false;
		selectionListener = new Vector<SelectionListener>();
		
		addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e){
			}
		});
		addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent e){
				CustButtonCli.this.paintControl(e);
			}
		});
		// Selection fires on mouse press rather than release, for any mouse button.
		addListener(SWT.MouseDown, new Listener(){
			public void handleEvent(Event evt){
				CustButtonCli.this.fireSelectionEvent(new SelectionEvent(evt));
			}
		});
		// evidenzia il pulsante mentre il mouse vi passa sopra
		addMouseTrackListener(new MouseTrackListener(){
			public void mouseEnter(MouseEvent e){
				isSelected = true;
				redraw();
			}

			public void mouseExit(org.eclipse.swt.events.MouseEvent e) {
				isSelected = false;
				redraw();
			}

			public void mouseHover(org.eclipse.swt.events.MouseEvent e) {
				
			}});
		
	}
	
	/**
	 * When a border is wanted, the whole client area is first filled with the border colour and
	 * then refilled one pixel smaller, so only the right and bottom edges keep the border colour.
	 * The text is then drawn at (2,2), or (2,1) with a border, with a transparent background.
	 */
	protected void paintControl(PaintEvent e) {
        GC gc = e.gc;
        int x = 2; int y = 2;
	    int offset = 0;
        Rectangle r = getClientArea();
        if(videoProp.isBorder() == true){
        	gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BORDER));
        	gc.fillRoundRectangle(0, 0, r.width, r.height, 5, 5);
	        offset = 1; y--;
        }
        // The property's background colour is used only for the hover highlight; otherwise the
        // system widget background is used.
        if (isSelected)
            if(videoProp!= null && videoProp.getBackgroundColor()!=null)
            	gc.setBackground(videoProp.getBackgroundColor());
            else
            	gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        else
        	gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	    gc.fillRoundRectangle(0, 0, r.width-offset, r.height-offset, 5, 5);
        
        if (text != null){
        	if(videoProp!= null && videoProp.getTextFont()!=null)
        		gc.setFont(videoProp.getTextFont());
        	if(videoProp!= null && videoProp.getForegroundColor()!=null)
        		gc.setForeground(videoProp.getForegroundColor());
            gc.drawString(text, x, y, true);
            
        }
    }

	/**
	 * The size is the string extent, or the hint where one is given, plus the trim on each side;
	 * for example, a 40x15 text extent with no hints gives 42x17. With no text and no hints the
	 * result is 2x2.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
        int width = 0;
        int height = 0;
        if (text != null) {
            // A temporary GC is needed to measure the text and is disposed at once to release the
            // native handle.
            GC gc = new GC(this);
            Point extent = gc.stringExtent(text);
            gc.dispose();
            width = extent.x;
            height = Math.max(height, extent.y);
        }
        if (wHint != SWT.DEFAULT)
            width = wHint;
        if (hHint != SWT.DEFAULT)
            height = hHint;
        return new Point(width + 2*CustButtonCli.TRIM_WIDTH, height +2*CustButtonCli.TRIM_HEIGHT);
    }
    public Rectangle computeTrim(int x, int y, int width, int height)  {
        return new Rectangle(x, y, width + 2*CustButtonCli.TRIM_WIDTH, height+ 2*CustButtonCli.TRIM_HEIGHT);
   }
    
    public String getText(){
        return text;
    }
    
    /**
     * Redraws but does not relayout, so a longer text is clipped until the parent recomputes
     * sizes.
     */
    public void setText(String text){
        this.text = text;
        redraw();
    }
    
    public synchronized void addSelectionListener(SelectionListener listener){
        selectionListener.addElement(listener);
    }
    
    public synchronized void removeSelectionListener(SelectionListener listener){
        selectionListener.removeElement(listener);
    }
    
    /**
     * Synchronized with add and remove, so the Vector is not changed while it is being enumerated.
     */
    protected synchronized void fireSelectionEvent(SelectionEvent evt){
        Enumeration<SelectionListener> listeners = selectionListener.elements();
        while(listeners.hasMoreElements())
        	listeners.nextElement().widgetSelected(evt);
    }
    
    /**
     * Reports one pixel less in width and height than the real area; paintControl fills rectangles
     * based on this reduced area.
     */
    public Rectangle getClientArea(){
    	Rectangle r = super.getClientArea();
    	return new Rectangle(r.x, r.y, r.width-CustButtonCli.TRIM_WIDTH,r.height-CustButtonCli.TRIM_HEIGHT);
    }
}
