/*
 * Places the children of a Composite on a character grid, like a text screen, turning each child's
 * row and column coordinates into pixel bounds from font measurements held in a VideoData. Both
 * computeSize and layout first call initialize whenever flushCache is set or forceRebuild is still
 * true, so the grid measurements exist before any are read. For each child that carries
 * IntViewLayoutData, layout picks its font, works out position and size from the grid, and widens
 * that box by the widget's trim for Scrollable controls. It then cuts the width at the grid's
 * right edge.
 */
package com.pelladex.intview.layout;

import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoData;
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
	protected int rows = 0, cols = 0;
	protected int oRows = 0, oCols = 0;
	/**
	 * Starts true so that the first computeSize or layout call builds the grid measurements;
	 * initialize sets it to false.
	 */
	protected boolean forceRebuild = true;
	private Font manualFont = null;
	protected Font dftFont = null, actFont = null;

	/**
	 * Stays null until initialize runs; every size and position in layout is read from it.
	 */
	protected VideoData fontData;

	/**
	 * Construtor.
	 *
	 * @param r      número de linhas
	 * @param c      número de colunas
	 * @param oRows  offset para a coordenada em altura
	 * @param oCols  offset para a coordenada em largura
	 * @param mFont  fonte a ser utilizada para retornar o tamanho do vídeo
	 */
	public IntViewLayout(int r, int c, int oRows, int oCols, Font mFont) {
		this.rows = r;
		this.cols = c;
		this.oRows = oRows;
		this.oCols = oCols;
		this.manualFont = mFont;
		forceRebuild = true;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		if (flushCache || forceRebuild)
			initialize(composite);

		int width = wHint, height = hHint;
		if (wHint == SWT.DEFAULT)
			width = fontData.getTotalWidth();
		if (hHint == SWT.DEFAULT)
			height = fontData.getTotalHeight();

		// Two pixels are added to each dimension, and also to explicit width and height hints.
		return new Point(width + 2, height + 2);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		if (flushCache || forceRebuild)
			initialize(composite);

		for (Control c : composite.getChildren()) {
			// Children without IntViewLayoutData are skipped and keep whatever bounds they already
			// have.
			if (!(c.getLayoutData() instanceof IntViewLayoutData))
				continue;

			IntViewLayoutData lData = (IntViewLayoutData) c.getLayoutData();
			Font myFont = c.getFont();

			// font
			if (!lData.isForcedFont())
				if (myFont.getFontData()[0].getStyle() == dftFont.getFontData()[0].getStyle()) {

					// A child whose font style matches the parent's original font takes the manual
					// font, or else the grid font, unchanged; otherwise it keeps its own style,
					// such as bold, but uses the name and height of that font.
					if (manualFont != null)
						c.setFont(manualFont);
					else
						c.setFont(actFont);
				} else {
					FontData fontDataC = null;

					if (manualFont != null)
						fontDataC = manualFont.getFontData()[0];
					else
						fontDataC = actFont.getFontData()[0];

					FontData nFD = new FontData(fontDataC.getName(), fontDataC.getHeight(), myFont.getFontData()[0].getStyle());
					c.setFont(VideoBuilder.getFont(c.getDisplay(), nFD));
				}

			// coordinate
			int col = (lData.getCoor().getOutCoordinates()[1] - 1) * fontData.getAvgWidth() + 1;
			// The column is 1-based and the row is not: for out coordinates {2, 5}, an average
			// width of 8, a font height of 14, an additional height of 2 and a spacing of 4, the
			// column is 4*8+1 = 33 and the row is 2*16+2*4+1 = 41.
			int row = lData.getCoor().getOutCoordinates()[0] * (fontData.getHeight() + IntViewEnvironment.FONT_ADDITIONAL_HEIGHT) +
					lData.getCoor().getOutCoordinates()[0] * IntViewEnvironment.VIDEO_ROW_SPACING + 1;

			// width
			int lWidth = 0, auxW = 0;
			// With a default width the control is packed to its natural width, and auxW is made so
			// large that the width limit on CustCComboCli never applies.
			if (lData.getDefaultWidth()) {
				c.pack();
				lWidth = c.getBounds().width;
				auxW = 99999999;
			} else {
				// For 10 columns with an average width of 8 and a maximum of 12, the width is 80+4
				// = 84 and auxW, one column wider, is 92.
				lWidth = lData.getCoor().getNumOfCols() * fontData.getAvgWidth() +
						(fontData.getMaxWidth() - fontData.getAvgWidth());
				auxW = lWidth + fontData.getAvgWidth();
			}

			// height
			int lHeight = lData.getCoor().getNumOfRows() * (fontData.getHeight() + IntViewEnvironment.FONT_ADDITIONAL_HEIGHT) +
					(lData.getCoor().getNumOfRows() - 1) * IntViewEnvironment.VIDEO_ROW_SPACING;

			// Before this point lHeight is rows*(height+additional height)+(rows-1)*spacing; a
			// button is then widened by half a column and moved left by a quarter of one.
			if (c instanceof Button) {
				lWidth = lWidth + fontData.getAvgWidth() / 2;
				col = col - fontData.getAvgWidth() / 4;
			}

			// If the trim adds more height than one row spacing, it is worked out again from a
			// smaller inner height, which caps the outer height at lHeight plus one spacing. difW
			// and difH are the margins added on each side.
			if (c instanceof Scrollable) {
				Rectangle trim = VideoBuilder.computeTrim((Scrollable) c, col, row, lWidth, lHeight);
				int difH = trim.height - lHeight;
				if (difH > IntViewEnvironment.VIDEO_ROW_SPACING)
					trim = ((Scrollable) c).computeTrim(col, row, lWidth, lHeight - difH + IntViewEnvironment.VIDEO_ROW_SPACING);

				int difW = (trim.width - lWidth) / 2;
				difH = (trim.height - lHeight) / 2;

				// When the trim comes out narrower than the grid width, the control is packed and
				// the side margin is taken from its natural width instead, with any negative
				// margin set to 0.
				if (trim.width < lWidth && !lData.getDefaultWidth()) {
					c.pack();
					trim = VideoBuilder.computeTrim((Scrollable) c, col, row, c.getBounds().width, lHeight);
					difW = (trim.width - c.getBounds().width) / 2;

					if (difW < 0)
						difW = 0;
				}

				if (c instanceof Combo)
					col = col - 2;
				else if (c instanceof CustCComboCli) {
					if (lWidth + difW > auxW)
						if (!((CustCComboCli) c).isBig())
							lWidth = auxW - difW;

					if (SWT.getPlatform().equals("gtk") || SWT.getPlatform().equals("cocoa"))
						col = col - 2;
					else
						col = col - 4;

					row = row - difH;
				} else {
					col = col - difW;
					row = row - difH;
				}

				// The box grows by both side margins, so the content area keeps the grid size.
				lWidth = lWidth + 2 * difW;
				lHeight = lHeight + 2 * difH;
			}

			// The box is cut so its right edge never passes the grid's total width.
			if (col + lWidth > fontData.getTotalWidth())
				lWidth = lWidth - (col + lWidth - fontData.getTotalWidth());

			c.setBounds(col, row, lWidth, lHeight);
		}
	}

	/**
	 * The parent's font is read before it is replaced, so dftFont holds the font the parent had
	 * when initialize was called.
	 */
	void initialize(Composite parent) {
		forceRebuild = false;
		dftFont = parent.getFont();
		fontData = new VideoData(rows, cols, oRows, oCols);
		fontData.init(parent, manualFont);
		parent.setFont(fontData.getFont());
		actFont = fontData.getFont();
	}
}
