/*
 * Stand-in for org.eclipse.rwt.graphics.Graphics of RAP 1.x (the RWT jar brings its own
 * org.eclipse.swt classes and cannot stand beside desktop SWT). Only the factory methods that
 * com.pelladex.intview.commons.VideoBuilderWeb calls, built on desktop SWT. As in RAP, the
 * resources are shared per display and kept until the display is disposed: callers must not
 * dispose them.
 */
package org.eclipse.rwt.graphics;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

public final class Graphics {

	private static final Map<Display, Map<Object, Resource>> SHARED = new HashMap<>();

	private Graphics() {
	}

	public static Color getColor(int red, int green, int blue) {
		return (Color) shared("color:" + red + "," + green + "," + blue, d -> new Color(d, red, green, blue));
	}

	public static Font getFont(FontData data) {
		return (Font) shared(data, d -> new Font(d, data));
	}

	public static Cursor getCursor(int style) {
		return (Cursor) shared("cursor:" + style, d -> new Cursor(d, style));
	}

	/**
	 * Loads an image from the class path (context class loader), null if it is not there
	 */
	public static Image getImage(String path) {
		if (path == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		return (Image) shared("image:" + path, d -> {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = Graphics.class.getClassLoader();
			}
			try (InputStream in = loader.getResourceAsStream(path)) {
				return in == null ? null : new Image(d, in);
			} catch (java.io.IOException e) {
				SWT.error(SWT.ERROR_IO, e);
				return null;
			}
		});
	}

	private interface Factory {
		Resource create(Display display);
	}

	private static synchronized Resource shared(Object key, Factory factory) {
		Display display = Display.getCurrent();
		if (display == null) {
			SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		}
		Map<Object, Resource> resources = SHARED.get(display);
		if (resources == null) {
			final Map<Object, Resource> created = new HashMap<>();
			resources = created;
			SHARED.put(display, created);
			display.disposeExec(() -> {
				synchronized (Graphics.class) {
					SHARED.remove(display);
				}
			});
		}
		Resource res = resources.get(key);
		if (res == null || res.isDisposed()) {
			res = factory.create(display);
			if (res != null) {
				resources.put(key, res);
			}
		}
		return res;
	}
}
