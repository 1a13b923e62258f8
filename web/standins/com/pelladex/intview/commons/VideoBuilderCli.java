/*
 * Web build stand-in, not the desktop class: VideoBuilderCli (001) paints with desktop SWT calls
 * that RAP lacks, so the web artifact builds this one in its place. VideoBuilder reaches it only
 * when IntViewEnviroment.CLIENT_TYPE is CLIENT, which the web client never sets.
 */
package com.pelladex.intview.commons;

import java.net.URL;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Widget;

public class VideoBuilderCli {

	/**
	 * The exception is returned rather than thrown, so every stub can write "throw desktopOnly()"
	 * whatever its return type.
	 */
	private static UnsupportedOperationException desktopOnly() {
		return new UnsupportedOperationException("desktop client only");
	}

	/**
	 * Every method keeps the desktop signature so callers compile in the web build, and each one
	 * throws if it is ever reached.
	 */
	public static Image loadImage(Device device, URL url) { throw desktopOnly(); }

	public static MenuItem buildMItem(Menu bar, int style, String txt, String accelX, int acc) { throw desktopOnly(); }

	public static int[] getControlPosition(Control ctrl) { throw desktopOnly(); }

	public static Cursor getCursor(Device device, int idStyle) { throw desktopOnly(); }

	public static void disposeResource(Resource toDispose) { throw desktopOnly(); }

	public static Font getFont(Device device, FontData fd) { throw desktopOnly(); }

	public static Color getColor(Device device, int red, int green, int blue) { throw desktopOnly(); }

	public static Rectangle getClientArea(Device device) { throw desktopOnly(); }

	public static void setWidgetBorder(Widget widget) { throw desktopOnly(); }

	public static boolean checkKeypadDecimal(VerifyEvent event) { throw desktopOnly(); }

	public static void traverseNext(Control control) { throw desktopOnly(); }

	public static void traversePrv(Control control) { throw desktopOnly(); }

	public static void closeApp(int status) { throw desktopOnly(); }

	public static Rectangle computeTrim(Scrollable scrollable, int x, int y, int width, int height) { throw desktopOnly(); }

	public static ScrollBar getVerticalBar(Composite composite) { throw desktopOnly(); }

	public static Control getVideoComposite(Control current) { throw desktopOnly(); }

	public static boolean openFile(String path) { throw desktopOnly(); }
}
