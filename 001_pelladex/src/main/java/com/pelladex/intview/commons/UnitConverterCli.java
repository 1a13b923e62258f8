package com.pelladex.intview.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

/**
 * This class provides methods to get size of GUI components
 * 
 *
 */

public class UnitConverterCli {
	/**
	 * Sample capital letters used to find the widest character of the font.
	 */
	private static char[] fontDim =  {
		'A','B','C','D','E','F','G',
		'H','K','L','M','N','O','P','Q',
		'R','S','T','U','V','X','Y','Z'
	};
	
	/**
	 * Get the default width and height for the font
	 * @param father (The father)
	 * @param fnt (The font)
	 * @return The default properties
	 */
	public static int[] getDefaultWidthAndHeight(Composite father,Font fnt) {
		int[] wh = new int[3]; 
		// A temporary composite lets the font be measured without changing the father's own font.
		Composite composite = new Composite(father, SWT.NONE);
		composite.setFont(fnt);
		GC gc = new GC(composite);
		// Measures before the composite and GC are disposed; errors while disposing are ignored.
		wh = getDefaultWidthAndHeight(gc);
		try {
			composite.dispose();
			gc.dispose();
		}catch (Exception e) {
		}
		return wh;
	}
	
	/**
	 * The method gets the dimensions of the graphics context
	 * @param gc (The graphics context)
	 * @return The default properties for graphics context
	 */
	public static int[] getDefaultWidthAndHeight(GC gc) {
		int tot=0;
		int cont=0;
		// Index 0 and 2 hold the widest sample character width, index 1 the font height.
		int[] wh = new int[3];
		
		//loading the font metrics
		FontMetrics fm = gc.getFontMetrics();
		wh[1] = fm.getHeight();
		
		//for each sample character
		for(char c: fontDim) {
			//calculate the current width
			int w = gc.getCharWidth(c);
			// Keeps the widest character seen so far; wh[2] starts at 0.
			wh[2] = Math.max(w, wh[2]);
			tot+=w;
			cont++;
		}
		
		// The sum and count of widths are not used; the width returned is the maximum one.
		wh[0] = wh[2];
		return wh;
	}
}
