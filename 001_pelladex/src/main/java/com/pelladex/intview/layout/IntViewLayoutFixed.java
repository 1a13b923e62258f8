/*
 * Copies the default font's first FontData entry (same name, height and style) into the working
 * font. It then sizes the grid from that font's measured average cell width and height.
 */
package com.pelladex.intview.layout;

import com.pelladex.intview.commons.UnitConverter;
import com.pelladex.intview.commons.VideoBuilder;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;

public class IntViewLayoutFixed extends IntViewLayout {


	public IntViewLayoutFixed(int rows, int cols, Font manualFont) {
		super(rows,cols,manualFont);
	}

	@Override
	void initializeWithAutoScale(Composite composite) {
		String fontName = dftFont.getFontData()[0].getName();
		int fontHeight = dftFont.getFontData()[0].getHeight();
		int fontStyle = dftFont.getFontData()[0].getStyle();
		actFont = VideoBuilder.getFont(composite.getDisplay(), new FontData(fontName, fontHeight, fontStyle));

		int[] wh = UnitConverter.getDefaultWidthAndHeight(composite, actFont);
		avgWidth = wh[0];
		height = wh[1];
		maxWidth = wh[2];
		// Adds two spare character cells plus two pixels; for example, 80 columns at 8 px gives
		// 8*82+2 = 658.
		totalWidth = (avgWidth*(cols+2))+2;
		totalHeight = (height*rows);
		// Adds three pixels per row gap plus two; for example, 24 rows of 16 px gives 384+69+2 =
		// 455.
		totalHeight = totalHeight + ((rows-1)*3)+2;
		composite.setFont(actFont);
	}

}
