/*
 * Works out the pixel size of a character-grid screen from a font. rows and cols are the grid that
 * must fit the parent's client area, while oRows and oCols, the outer extent, set the stored
 * totals. init either measures a given font or searches font sizes for the largest one that fits.
 * The getters return zero or null until init has run.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.UnitConverter;
import com.pelladex.intview.commons.VideoBuilder;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;

/**
 * Classi di gestione delle misure video
 */
public class VideoData 
{
	private final int rows;
	private final int cols;
	private final int oRows;
	private final int oCols;
	private int totalWidth=0;
	private int totalHeight=0;
	private int maxWidth=0;
	private int avgWidth=0;
	private int height=0;
	private Font font=null;
	
	
	public VideoData(int rows, int cols,int oRows,int oCols) 
	{
		this.rows = rows;
		this.cols = cols;
		this.oRows = oRows;
		this.oCols = oCols;
	}
	
	public int getTotalWidth() {
		return totalWidth;
	}

	public int getTotalHeight() {
		return totalHeight;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getAvgWidth() {
		return avgWidth;
	}

	public int getHeight() {
		return height;
	}

	public Font getFont() {
		return font;
	}

	/**
	 * Inizializzazione misure video dato il font di default
	 * @param composite
	 * @param manualFont
	 */
	public void init(Composite composite,Font manualFont)
	{
		if(manualFont!=null)
		{
			int[] wh=UnitConverter.getDefaultWidthAndHeight(composite,manualFont);
			this.avgWidth=wh[0];
			this.height=wh[1];
			this.maxWidth=wh[2];
			// Width is avgWidth*(oCols+2)+2 and height is height*oRows+(oRows-1)*spacing+2. For
			// example, avg 8, oCols 80, height 16, oRows 24 and spacing 3 give 658 by 455.
			totalWidth=avgWidth*(oCols+2)+2;
			totalHeight=height*oRows;
			totalHeight=totalHeight+(oRows-1)*IntViewEnvironment.VIDEO_ROW_SPACING+2;
			this.font=manualFont;
			return;
		}
		Composite parent = composite.getParent();
		Font dftFont = composite.getFont();
		// Inside a ScrolledComposite the available area is measured on the scroller, not on the
		// scrolled content.
		if(parent.getParent()!=null && parent.getParent() instanceof ScrolledComposite)
			parent = parent.getParent();
		int actualWidth = parent.getClientArea().width;
		int actualHeight = parent.getClientArea().height;
		String fontName = dftFont.getFontData()[0].getName();
		// Starts one point below the current size because each loop step adds increase first, so
		// the first size tried is the current one.
		int fontHeight = dftFont.getFontData()[0].getHeight() - 1;
		int fontStyle = dftFont.getFontData()[0].getStyle();
		font = null;
		short increase=1;
		// Lo spazio sull'altezza viene recuperato!
		while(true)
		{
			fontHeight += increase;
			// No size down to 0 fits: the composite's own font becomes the result.
			if(fontHeight <= 0)
			{
				if(font != null)
				{
					composite.setFont(font);
				}
				else
				{
					font = composite.getFont();
				}
				return;
			}
			Font tmpFont = VideoBuilder.getFont(composite.getDisplay(),new FontData(fontName, fontHeight, fontStyle));
			int[] wh=UnitConverter.getDefaultWidthAndHeight(composite,tmpFont);
			int _avgWidth=wh[0];
			int _height=wh[1];
			int _maxWidth=wh[2];
			int _totalWidth=_avgWidth*(cols+2)+2;
			int _totalHeight=_height*rows;
			_totalHeight=_totalHeight+(rows-1)*IntViewEnvironment.VIDEO_ROW_SPACING+2;
			int _totalWidthO=_avgWidth*(oCols+2)+2;
			int _totalHeightO=_height*oRows;
			_totalHeightO=_totalHeightO+(oRows-1)*IntViewEnvironment.VIDEO_ROW_SPACING+2;
			//Il + due è per il bordo del video
			if(actualWidth > _totalWidth && actualHeight > _totalHeight)
			{
				// The earlier candidate is disposed of when a larger or fitting one replaces it.
				VideoBuilder.disposeResource(font);
				font = tmpFont;
				avgWidth=_avgWidth;
				maxWidth=_maxWidth;
				height=_height;
				totalWidth=_totalWidthO;
				totalHeight=_totalHeightO;
				if(increase == -1)
				{
					composite.setFont(font);
					break;
				}
			}
			else
			{
				VideoBuilder.disposeResource(tmpFont);
			}
			if(actualWidth > _totalWidth && actualHeight > _totalHeight)
			{
				continue;
			}
			if(font != null)
			{
				composite.setFont(font);
				break;
			}
			increase=-1;
		}
		// Ripristino del font di default
		composite.setFont(dftFont);
	}
}
