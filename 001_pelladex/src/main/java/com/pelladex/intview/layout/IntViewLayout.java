package com.pelladex.intview.layout;

import com.pelladex.intview.commons.UnitConverter;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.video.views.CustCComboCli;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Scrollable;

public class IntViewLayout extends Layout {
	
	////////////
	// LOCALS //
	////////////
	
	
	/** Number of rows in the layout */
	private int rowCount = 0;
	
	/** Number of columns in the layout */
	private int columnCount = 0;
	
	/** Width of the layout */ 
	private int layoutWidth = 0;
	
	/** Height of the layout */ 
	private int layoutHeight = 0;
	
	/** True if font metrics are stale */
	private boolean metricsStale = true;

	/** Width of a field, borders included */
	private int cellFullWidth = 0;
	
	/** Width of a regular cell (ie. fields padding excluded). */
	private int cellWidth = 0;
	
	/** Height of a cell */
	private int cellHeight = 0;
	
	/** Font to use for the layout, if any */
	private Font fixedFont = null;
	
	/** Font used by the composite that is laid out, if any */
	private Font defaultFont = null;

	/** 
	 * Font actually calculated for the layout, if any.
	 * This is calculated only if there is no fixed font.
	 * This will be null if there is a fixed font defined. 
	 */
	private Font layoutFont = null;

	
	//////////////////
	// CONSTRUCTORS //
	//////////////////
	
	
	/**
	 *  Constructor
	 */
	public IntViewLayout(int rowCount, int columnCount, Font fixedFont) {
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.fixedFont = fixedFont;
		metricsStale = true;
	}

	
	/////////////////////
	// PRIVATE METHODS //
	/////////////////////
	
	
	/**
	 *  Called to determine the preferred size for the composite.
	 */
	@Override
	protected Point computeSize(Composite composite, int suggestedWidth, int suggestedHeight, boolean changed) {
		
		// Metrics are recomputed lazily; metricsStale starts true, so the first size or layout
		// call always measures fonts.
		if (changed || metricsStale) {
			computeMetrics(composite);
		}

		if (suggestedWidth == -1) {
			suggestedWidth = layoutWidth;
		}
		if (suggestedHeight == -1) {
			suggestedHeight = layoutHeight;
		}
		
		// Adds a 2-pixel margin to the suggested or computed size.
		return new Point(suggestedWidth + 2, suggestedHeight + 2);
	}

	
	/**
	 * Called to layout the children of the given composite.
	 */
	@Override
	protected void layout(Composite composite, boolean changed) {
		
		if (changed || metricsStale) {
			computeMetrics(composite);
		}

		Control[] childArray = composite.getChildren();
		
		for (int i = 0, n = childArray.length; i < n; i++) {
			
			Control control = childArray[i];
			Object data = control.getLayoutData();
			if (data instanceof IntViewLayoutData) {
				
				IntViewLayoutData layoutData = (IntViewLayoutData) data;

				Font oldControlFont = control.getFont();
				if (!layoutData.isForcedFont()) {

					// Only the style of the control's existing font is kept; its name and height
					// always come from the fixed font or the fitted layout font.
					if (oldControlFont.getFontData()[0].getStyle() == defaultFont.getFontData()[0].getStyle()) {
						// if new font has the same style as the default one, simply set it
						if (fixedFont != null) {
							control.setFont(fixedFont);
						} else {
							control.setFont(layoutFont);
						}
						
					} else {
						// if the style changed, build a new font (layoutfont or fixedfont) with new style
						FontData fontData;
						if (fixedFont != null) {
							fontData = fixedFont.getFontData()[0];
						} else {
							fontData = layoutFont.getFontData()[0];
						}
						FontData data_with_style = new FontData(fontData.getName(), fontData.getHeight(), oldControlFont.getFontData()[0].getStyle());
						Font font_with_style = VideoBuilder.getFont(control.getDisplay(), data_with_style);
						control.setFont(font_with_style);
					}
				}

				int x, y, width, height;
				
				// calculate position
				x = (layoutData.getCoor().getColIni() - 1) * cellWidth + 1;
				// Rows and columns are 1-based; each row step adds 3 pixels of spacing plus a
				// 1-pixel margin, e.g. row 3 gives y = 2*cellHeight + 7.
				y = (layoutData.getCoor().getRowIni() + layoutData.getCoor().getRowOffset() - 1) * cellHeight;
				y += (layoutData.getCoor().getRowIni() + layoutData.getCoor().getRowOffset() - 1) * 3 + 1;	// spacing

				// calculate width
				int maxWidth;
				if (layoutData.getDefaultWidth()) {
					control.pack();
					width = control.getBounds().width;
					maxWidth = 99999999;
				} else {
					width = layoutData.getCoor().getNumOfCols() * cellWidth;
					width += cellFullWidth - cellWidth;
					maxWidth = width + cellWidth;
				}

				// calculate height
				height = layoutData.getCoor().getNumOfRows() * cellHeight;
				height += (layoutData.getCoor().getNumOfRows() - 1) * 3;	// spacing

				// Buttons are widened by half a cell and shifted left by a quarter cell so they
				// stay centred on their columns.
				if (control instanceof Button) {		
					width += cellWidth / 2;
					x -= cellWidth / 4;
				}
				
				// add the border for scrollables if needed
				if (control instanceof Scrollable) {

					Rectangle trim = VideoBuilder.computeTrim((Scrollable) control, x, y, width, height);
					int widthBorders = trim.width - width;
					int heightBorders = trim.height - height;

					// If trim adds more than 3 pixels of height, the trim is recomputed with the
					// extra height removed, capping vertical border growth at about 3 pixels.
					if (heightBorders > 3) {
						trim = ((Scrollable) control).computeTrim(x, y, width, height - heightBorders + 3);
						widthBorders = trim.width - width;
						heightBorders = trim.height - height;
					}

					if (control instanceof Combo) {
						// don't add borders to the position
						x -= 2;
					} else if (control instanceof CustCComboCli) {
						// set the position to remove borders

						if (width + widthBorders / 2 > maxWidth && !((CustCComboCli) control).isBig()) {
							width = maxWidth - widthBorders / 2;
						}

						if (SWT.getPlatform().equals("gtk"))
							x -= 2;
						else
							x -= 4;		// workaround for the space between two adjacent CustCComboCli

						y -= heightBorders / 2;
					} else {
						// set the position to remove borders
						x -= widthBorders / 2;
						y -= heightBorders / 2;
					}

					// look for the final width and height
					width += widthBorders / 2 << 1;
					height += heightBorders / 2 << 1;
				}
				// Clips any control that would extend past the computed layout width, so the last
				// column never overflows the composite.
				if (x + width > layoutWidth) {
					width -= x + width - layoutWidth;
				}

				// set the size and position
				control.setBounds(x, y, width, height);	
				
			}
		}
	}


	/**
	 * Calculate metrics of this layout
	 * @param composite
	 */
	private void computeMetrics(Composite composite) {
		
		layoutWidth = 0;
		layoutHeight = 0;
		// Cleared before measuring so that a later call to setFont does not trigger a second
		// computation.
		metricsStale = false;

		defaultFont = composite.getFont();
		
		if (fixedFont == null) {
			findFittingFont(composite);
		} else {
			composite.setFont(fixedFont);

			int[] sizes = UnitConverter.getDefaultWidthAndHeight(composite, fixedFont);
			cellWidth = sizes[0];
			cellHeight = sizes[1];
			cellFullWidth = sizes[2];
			// Two extra columns plus 2 pixels of margin; the same formula is used in
			// findFittingFont and must stay in step with it.
			layoutWidth = cellWidth * (columnCount + 2) + 2;
			layoutHeight = cellHeight * rowCount;
			layoutHeight += (rowCount - 1) * 3 + 2;	// spacing
		}		
	}	

	
	/**
	 * Find a font to use for the layout that matches parent size.
	 * @param composite
	 */
	private void findFittingFont(Composite composite) {
		
		// find our space
		int clientAreaWidth = composite.getParent().getClientArea().width;
		int clientAreaHeight = composite.getParent().getClientArea().height;

		// based on the parent size and the layout size, look for the more appropriate font
		String name = defaultFont.getFontData()[0].getName();
		int size = defaultFont.getFontData()[0].getHeight() - 1;
		// -1 because the size is incremented before the first try
		int style = defaultFont.getFontData()[0].getStyle();

		layoutFont = null;
		int direction = 1;
		boolean mustQuit = false;
		// Search upward from the composite's font size while fonts fit. If even the starting size
		// fails, direction turns to -1 and sizes shrink until one fits or the size reaches 0.
		do {
			size += direction;
			if (size <= 0) break;

			Font newFont = VideoBuilder.getFont(composite.getDisplay(), new FontData(name, size, style));

			int[] sizes = UnitConverter.getDefaultWidthAndHeight(composite, newFont);
			int curCellWidth = sizes[0];
			int curCellHeight = sizes[1];
			int curCellFullWidth = sizes[2];

			int curLayoutWidth = curCellWidth * (columnCount + 2) + 2;
			int curLayoutHeight = curCellHeight * rowCount;
			curLayoutHeight += (rowCount - 1) * 3 + 2;	// spacing

			if (clientAreaWidth > curLayoutWidth && clientAreaHeight > curLayoutHeight) {
				//fit
				VideoBuilder.disposeResource(layoutFont);
				layoutFont = newFont;
				cellWidth = curCellWidth;
				cellFullWidth = curCellFullWidth;
				cellHeight = curCellHeight;
				layoutWidth = curLayoutWidth;
				layoutHeight = curLayoutHeight;
				if (direction == -1) {
					mustQuit = true; 
					// exit because we stopped to be too small (and we go up)
				}
			} else {
				// don't fit
				VideoBuilder.disposeResource(newFont);
				// Growing stops at the first size that no longer fits once a fitting font exists;
				// the last fitting one is kept.
				if (direction == 1 && layoutFont != null) {
					mustQuit = true; 
					// exit because we stop to fit (and we go down)
				}
			}
			if ((clientAreaWidth > curLayoutWidth && clientAreaHeight > curLayoutHeight)) {
				//compatible
			} else {
				if (layoutFont == null) {
					direction = -1;
					mustQuit = false;			// we continue because layout is null (nothing was found, even smaller)
				}
			}

		} while (!mustQuit);

		// If nothing fits, the composite's font is reused so layout() never sees a null
		// layoutFont.
		if (layoutFont != null) {
			composite.setFont(layoutFont);
		} else {
			// to prevent to have a null font, assign it here
			layoutFont = composite.getFont();
		}
		
	}
	
	
}
