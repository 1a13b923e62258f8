package com.pelladex.intview.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.UnitConverter;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

import lombok.SneakyThrows;

/**
 * <code><b>PrinterHandlerCli</b></code> implements a standard printing handler for the export handler 
 * 
 *
 */
public class PrinterHandlerCli extends ExportHandler {
	
	/** Left margin of the printer */
	private int left = 0;
	
	/** Right margin of the printer */
	private int right = 0;
	
	/** Top margin of the printer */
	private int top = 0;
	
	/** Bottom margin of the printer */
	private int bottom = 0;
	
	/** Line heigth for the print */
	private int lineHeight = 0;
	
	/** Current height to print */
	private int currentY = 0;
	
	/** Char width to print */ 
	private int charWidth = 0;

	/** Local printer reference */
	private Printer printer = null;
	
	/** Local graphics context reference */
	private GC gc = null;
	
	/** Local font reference */
	private Font font = null;
	
	public PrinterHandlerCli() { }
	
	/* (non-Javadoc)
	 * @see com.pelladex.intview.exports.ExportHandler#export()
	 */
	@Override
	@SneakyThrows
	public boolean export() {

		try {
			Object obj = null;
			VideoField fields [][] = null;
			VideoRecord rec = token.getRecord();
			PrinterData pdata = null;
			
			// Object 0 of the token must be the PrinterData that chooses the printer.
			if (!((obj = token.getObject()[0]) instanceof PrinterData)) {
				throw new ExportException(ExceptionType.ERROR,
						Messages.getString("error.exports.print"), null);
			}
			pdata = (PrinterData)obj;
			
			fields = rec.getFather().getManager().getVideoFields();
			
			int ncol = rec.getVideoCol();
			int nrow = rec.getVideoRow();
			
			/* Open the printer */
			printer = new Printer(pdata);
			// The job is started before the GC is made: on GTK a printer GC needs the job's surface
			printer.startJob("Intview_" + rec.getRecordName());
			gc = new GC(printer);
			Color black = printer.getSystemColor (SWT.COLOR_BLACK);
			Color white = printer.getSystemColor (SWT.COLOR_WHITE);
			
			// Courier is monospaced, so every screen column is exactly charWidth wide. Fitting
			// starts from 10 points.
			font = new Font(printer, "Courier", 10, SWT.NORMAL);
			
			gc.setFont(font);
			gc.setBackground(white);
			gc.setForeground(black);
			
			// Must run before the first page, because it sets the margins, charWidth, lineHeight
			// and the starting currentY.
			fitFontToColumns(ncol);
			
			printer.startPage();
			
			for (int row = 0; row < nrow; row++) {
				
				// The line is advanced before drawing, so the first row is printed at top plus
				// lineHeight.
				advanceLine();
				
				for (int col = 0; col < ncol; col++) {
					if (fields[row][col] == null) { 
						continue;
					}
					String val = fields[row][col].getFieldValue();
					
					// Column 10 with charWidth 60 and left 550 is drawn at x 1150.
					gc.drawString(val, col * charWidth + left, currentY);
				}
			}
			
			printer.endPage();
			printer.endJob();
			// black and white are SWT's shared system colours: they are not disposed here
			font.dispose();
			gc.dispose();
			printer.dispose();
			
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.exports.print"), e);
		}
		return true;
	}
	
	/**
	 * Fits the current font to the maximum number of columns allowed by the paper size
	 * 
	 * @param ncol				the number of columns to check
	 */
	private void fitFontToColumns(int ncol) {
		Rectangle clientArea = printer.getClientArea();
		Rectangle trim = printer.computeTrim (0, 0, 0, 0);
		Point dpi = printer.getDPI();
		// Margins are one inch on each side: dpi is the number of printer pixels per inch, and
		// trim moves them off the unprintable border. With dpi 600 and trim.x -50, left is 550.
		left = dpi.x + trim.x;
		right = clientArea.width - dpi.x + trim.x + trim.width;
		top = dpi.y + trim.y;
		bottom = clientArea.height - dpi.y + trim.y + trim.height;
		currentY = top;
		
		int data [] = UnitConverter.getDefaultWidthAndHeight(gc);
		charWidth = data[0];
		lineHeight = data[1];
		boolean smaller = false; 

		while (true) {
			// Shrinks the font one point at a time until ncol characters fit between left and
			// right.
			if (charWidth * ncol + left > right) {
				smaller = true; 
				FontData fdata = font.getFontData()[0];
				// The old font is disposed before it is replaced, so only one font created here is
				// alive at a time.
				font.dispose();
				font = new Font(printer, fdata.getName(), fdata.getHeight() - 1, fdata.getStyle());
				gc.setFont(font);
				data = UnitConverter.getDefaultWidthAndHeight(gc);
				charWidth = data[0];
				lineHeight = data[1];
				continue;
			}
			break;
		}
		
		// The font is enlarged only when no shrinking happened, so the two loops cannot undo each
		// other.
		if (!smaller) {
			Font tmp = null;
			FontData fdata = null;
			
			while (true) {
				fdata = font.getFontData()[0];
				tmp = new Font(printer, fdata.getName(), fdata.getHeight() + 1, fdata.getStyle());
				gc.setFont(tmp);
				data = UnitConverter.getDefaultWidthAndHeight(gc);
				
				// The first larger size that would reach the right margin is discarded and the
				// previous font is restored on the GC.
				if (data[0] * ncol + left >= right) {
					gc.setFont(font);
					tmp.dispose();
					break;
				}
				font.dispose();
				font = tmp;
				charWidth = data[0];
				lineHeight = data[1];
			}
		}
	}
	
	/**
	 * Advances the print to the next position
	 */
	private void advanceLine() {
		currentY += lineHeight;
		// A row that would reach the bottom margin opens a new page. Its first row is placed at
		// top plus lineHeight, the same position as on the first page.
		if (currentY >= bottom) {
			printer.endPage();
			printer.startPage();
			currentY = top + lineHeight;
		}
	}
}
