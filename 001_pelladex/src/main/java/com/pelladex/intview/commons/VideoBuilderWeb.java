/*
 * Web-side counterparts of the VideoBuilderCli helpers, with platform-specific behavior. Images
 * come from the class path, control positions are summed up the parent chain, trims get extra
 * padding, and several desktop actions are no-ops or fixed results: borders, closing the app and
 * opening files.
 */
package com.pelladex.intview.commons;

import java.io.InputStream;

import lombok.SneakyThrows;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Widget;

/**
 * Web counterpart of VideoBuilderCli with the same signatures.
 */
public class VideoBuilderWeb {
	
	/**
	 * The desktop variant uses 4 and 32 for these constants.
	 */
	public static final int TOOL_STYLE = 0;
	public static final int CUST_BUTTON_SEL_LIST = 15;
	
	@SneakyThrows
	public static synchronized Image loadImage(final String pFileName){
		// RAP 3.x has no Graphics factory: the image is read from the class path
		try (InputStream in = VideoBuilderWeb.class.getClassLoader().getResourceAsStream(pFileName)) {
			// A missing resource yields null instead of an exception, and Display.getCurrent needs
			// the calling thread to be the UI thread.
			return in == null ? null : new Image(Display.getCurrent(), in);
		}
	}
	
	public static synchronized MenuItem buildMItem(final Menu pBarMenu,final int pStyle, final String pTxt, final String pAccelX, final int pAcc) {

		final MenuItem _mItem = new MenuItem(pBarMenu, pStyle);
		// The accelerator label and key are ignored, and only the plain text is set.
		_mItem.setText(pTxt);

		return _mItem;
	}
	
	public static int[] getControlPosition(Control ctrl) {
		
		int aRet[] = new int[2];
		// Each location is added while walking up through the parents, so a control at (5,8) in a
		// shell at (100,50) yields (105,58).
		while (ctrl != null) {
			Point loc = ctrl.getLocation();
			aRet[0] += loc.x;
			aRet[1] += loc.y;
			ctrl = ctrl.getParent();
		}
		
		return aRet;
	}
	
	public static Cursor getCursor(Device device, int idStyle){
		return new Cursor(device, idStyle);
	}
	
	public static Font getFont(Device device, FontData fd){
		return new Font(device, fd);
	}
	
	public static Color getColor (Device pDevice, int pRedPrc, int pGreenPrc, int pBluePrc){
		return new Color(pDevice, pRedPrc, pGreenPrc, pBluePrc);
	}
	
	public static Rectangle getClientArea(Device device){
		// The device is ignored, and the area is treated as unbounded.
		return new Rectangle(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
	}
	
	/**
	 * Borders are not drawn on this side.
	 */
	public static void setWidgetBorder(final Widget pWidget){}
	
	public static boolean checkKeypadDecimal(final VerifyEvent pEvent){
		
		// True when the typed text ends with ".", such as "." or "1."; empty text gives false.
		if(pEvent.text.endsWith(".")){
			return true;
		}else{
			return false;
		}
	}
	
	public static int cnvNullKeyCode(final int keycode){
		return keycode;
	}
	
	public static void closeApp(final int status){
		//Do nothing
	}
	
	public static Rectangle computeTrim (Scrollable pScrollable,int x, int y, int width, int height){
		Rectangle bounds =(pScrollable).computeTrim(x, y, width, height);
		// A Combo gains 22 pixels of width, and every result gains 2 of height, so a 100x20 combo
		// trim becomes 122x22.
		if (pScrollable instanceof Combo){
			bounds.width += 22;
		}
		bounds.height += 2;
		return bounds;
	}
	
	public static boolean openFile(final String pFilePath){
		// Always false, since no file is launched.
		return false;
	}
}
