package com.pelladex.intview.commons;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

/**
 * Web counterpart of UnitConverterCli: the same measures (width, height, widest capital letter)
 * taken with string extents, since the web GC measures strings rather than single characters.
 */
public class UnitConverterWeb {
	private static final String FONT_DIM = "ABCDEFGHKLMNOPQRSTUVXYZ";

	public static int[] getDefaultWidthAndHeight(Composite father, Font fnt) {
		GC gc = new GC(father);
		try {
			gc.setFont(fnt);
			return getDefaultWidthAndHeight(gc);
		} finally {
			// The GC holds a native resource, so it is disposed even when measuring throws.
			gc.dispose();
		}
	}

	public static int[] getDefaultWidthAndHeight(GC gc) {
		// wh[0] is the width, wh[1] the height and wh[2] the widest letter. The width is set to
		// the widest letter.
		int[] wh = new int[3];
		wh[1] = gc.getFontMetrics().getHeight();
		for (char c : FONT_DIM.toCharArray()) {
			wh[2] = Math.max(gc.stringExtent(String.valueOf(c)).x, wh[2]);
		}
		wh[0] = wh[2];
		return wh;
	}
}
