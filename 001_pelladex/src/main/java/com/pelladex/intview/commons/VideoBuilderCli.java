/*
 * Static SWT helpers for the desktop client. They build images, menu items, cursors, fonts and
 * colors, dispose resources, draw a sunken border around a control, detect one key code, move
 * focus, open files and end the process. VideoBuilderWeb offers most of the same method names with
 * different behavior, so the same calling code gets platform-specific results. Each Image, Cursor,
 * Font and Color made here belongs to the caller, who frees it with disposeResource. Traversal and
 * getVideoComposite treat CustCComboCli specially, by working through its text widget or by
 * returning it in place of its inner child.
 */
package com.pelladex.intview.commons;

import com.pelladex.intview.video.views.CustCComboCli;

import java.net.URL;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Widget;

public class VideoBuilderCli {
	
	/**
	 * The Web variant sets 0 here and 15 for CUST_BUTTON_SEL_LIST, so code reading these constants
	 * gets values that depend on the platform.
	 */
	public static final int TOOL_STYLE = 4;
	public static final int CUST_BUTTON_SEL_LIST = 32;
	
	@SneakyThrows
	public static synchronized Image loadImage(final Device pDevice, final URL pResourceURL){
		// An IOException from openStream is rethrown undeclared through SneakyThrows, and the
		// class-level lock means only one image loads at a time.
		return new Image(pDevice,new ImageData(pResourceURL.openStream()));
	}
	
	public static synchronized MenuItem buildMItem(final Menu pBarMenu,final int pStyle, final String pTxt, final String pAccelX, final int pAcc) {

		final MenuItem _mItem = new MenuItem(pBarMenu, pStyle);
		// The accelerator label follows a tab, so "Save" and "Ctrl+S" become "Save\tCtrl+S", while
		// a null label leaves the plain text.
		_mItem.setText((pAccelX != null?pTxt + "\t" + pAccelX : pTxt));
		// Zero means no accelerator key is bound, so only the label is shown.
		if (pAcc != 0) {
			_mItem.setAccelerator(pAcc);
		}

		return _mItem;
	}
	
	public static int[] getControlPosition(Control ctrl) {
		// The result is the pointer position on the display that owns ctrl, and the control's own
		// location is not used; the Web variant sums parent offsets instead.
		int aRet[] = {ctrl.getDisplay().getCursorLocation().x,ctrl.getDisplay().getCursorLocation().y};
		
		return aRet;
	}
	
	public static Cursor getCursor(Device device, int idStyle){
		// The new cursor must be freed by the caller, for example through disposeResource.
		return new Cursor(device, idStyle);
	}
	
	public static void disposeResource(Resource toDispose){
		
		// Null and already-disposed resources are no-ops, so this can be called more than once on
		// the same resource.
		if(toDispose == null)
			return;
		
		if(toDispose.isDisposed())
			return;
		
		toDispose.dispose();
	}
	
	public static Font getFont(Device device, FontData fd){
		return new Font(device, fd);
	}
	
	public static Color getColor (Device pDevice, int pRedPrc, int pGreenPrc, int pBluePrc){
		return new Color(pDevice, pRedPrc, pGreenPrc, pBluePrc);
	}
	
	public static Rectangle getClientArea(Device device){
		// The Web variant ignores the device and returns an unbounded rectangle.
		return device.getClientArea();
	}
	
	/**
	 * Configure the given widget so that it will show a border on all paint invocations.
	 * @param pWidget Targered widget.
	 */
	public static void setWidgetBorder(final Widget pWidget){
		
		// Widgets that are not Controls are skipped without error.
		if(!(pWidget instanceof Control))
			return;

        ((Control)pWidget).addPaintListener(new PaintListener() {

            public void paintControl(PaintEvent arg0)
            {
            	// Any exception while drawing is swallowed, so a failed border never interrupts
            	// the paint event.
            	try {
            		
            		if(!(arg0.widget instanceof Control))
            			return;
            		final Control 	_widget	=	(Control)arg0.widget;
                    final Rectangle bounds 	= 	_widget.getBounds();
                    // The GC draws on the parent because getBounds is in parent coordinates and
                    // the lines sit one pixel outside the control.
                    final GC 		g 		= 	new GC(_widget.getParent());
                    
                    g.setForeground(_widget.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
                    // With bounds x=10, y=5, w=100, h=20, the dark top edge runs from (9,4) to
                    // (110,4) and the left edge from (9,4) to (9,25).
                    g.drawLine(bounds.x - 1, bounds.y - 1, bounds.x + bounds.width, bounds.y - 1);
                    g.drawLine(bounds.x - 1, bounds.y - 1, bounds.x - 1, bounds.y + bounds.height);
                    g.setForeground(_widget.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
                    // The light bottom and right edges run along y=25 and x=110, which together
                    // with the dark edges gives a sunken look.
                    g.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height);
                    g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);

                    g.dispose();
            	}catch (Exception ex){
            		
            	}
            }
        });
	}
	
	public static boolean checkKeypadDecimal(final VerifyEvent pEvent){
		
		// The key code is compared with a fixed constant, while the Web variant checks the typed
		// text instead.
		if(pEvent.keyCode == 16777262){
			return true;
		}else{
			return false;
		}
	}
	
	public static void traverseNext(Control pControl){
		// For CustCComboCli, traversal starts from its inner text widget, so focus moves relative
		// to the text field.
		if(pControl instanceof CustCComboCli){
			((CustCComboCli)pControl).getTextWidget().traverse(SWT.TRAVERSE_TAB_NEXT);
		}else{
			pControl.traverse(SWT.TRAVERSE_TAB_NEXT);
		}
	}
	
	public static void traversePrv(Control pControl){
		if(pControl instanceof CustCComboCli){
			((CustCComboCli)pControl).getTextWidget().traverse(SWT.TRAVERSE_TAB_PREVIOUS);
		}else{
			pControl.traverse(SWT.TRAVERSE_TAB_PREVIOUS);
		}
	}
	
	public static void closeApp(final int status){		
		// This ends the whole JVM with the given status, while the Web variant does nothing.
		System.exit(status);
	}
	
	public static Rectangle computeTrim (Scrollable pScrollable,int x, int y, int width, int height){
		return (pScrollable).computeTrim(x, y, width, height);
	}
	
	public static ScrollBar getVerticalBar(Composite pComposite){
		return pComposite.getVerticalBar();
	}
	
	public static Control getVideoComposite(final Control pCurrentCmp){
		// When the control sits inside a CustCComboCli, the combo itself is returned, so callers
		// work with the composite rather than its part.
		if(pCurrentCmp.getParent() instanceof CustCComboCli){
			return pCurrentCmp.getParent();
		}else{
			return pCurrentCmp;
		}
	}	
	
	public static boolean openFile(final String pFilePath){
		// Program.launch opens the path with the program the OS associates with it and returns
		// whether that launch succeeded.
		return Program.launch(pFilePath);
	}
}
