/*
 * Copies the values of the screen fields whose widgets intersect a selection rectangle to the
 * clipboard as plain text. export walks the video field grid row by row, starting a new line for
 * each row that contributes and calling padBuffer to keep the column gaps between fields of one
 * row; the Clipboard is disposed on every exit.
 */
package com.pelladex.intview.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import lombok.SneakyThrows;

/**
 * 
 * <code><b>CopyHandlerCli</b></code> implements a handler that can copy records to 
 * the clipboard
 * 
 *
 */
public class CopyHandlerCli extends ExportHandler {

	/**
	 * Creates a new copy handler
	 */
	public CopyHandlerCli() { }
	
	/* (non-Javadoc)
	 * @see com.pelladex.intview.exports.ExportHandler#export()
	 */
	@Override
	@SneakyThrows
	public boolean export() {
		
		Clipboard clip = null;
		
		try {
			StringBuffer buffer = new StringBuffer();
			Object objs[] = null;
			clip = new Clipboard(Display.getCurrent());

			VideoRecord rec = token.getRecord();
			
			// Indexes 1 to 4 must hold the Integer corners x1, y1, x2, y2; index 0 is not read
			// here.
			if ((objs = token.getObject()).length < 5) {
				throw new ExportException(ExceptionType.ERROR,
						Messages.getString("error.exports.copy"), null);
			}
			int x1 = ((Integer)objs[1]).intValue();
			int y1 = ((Integer)objs[2]).intValue();
			int x2 = ((Integer)objs[3]).intValue();
			int y2 = ((Integer)objs[4]).intValue();

			// Corners (10,20) and (110,60) give a 100 by 40 rectangle.
			Rectangle rect = new Rectangle(x1, y1, x2 - x1, y2 - y1);

			VideoField fields [][] = rec.getFather().getManager().getVideoFields();
			
			int ncol = rec.getVideoCol();
			int nrow = rec.getVideoRow();
			
			int last = 0;

			for (int row = 0; row < nrow; row++) {
				boolean first = true;
				for (int col = 0; col < ncol; col++) {
					if (fields[row][col] != null) {
					
						Rectangle frec = null;
						
						// If the bounds cannot be read, frec stays null and the field is skipped
						// instead of failing the copy.
						try {
							frec = fields[row][col].getCustomWidgetAttached().getInternalWidget().getBounds();
						} catch (Exception e1) { }
						
						if (frec == null || !frec.intersects(rect)) { 
							continue;
						}
						
						// The first hit in a row gets no leading spaces, and it gets a newline
						// only if earlier rows produced text.
						if (first) {
							first = false;
							if (buffer.length() > 0) {
								buffer.append("\n");
							}
						} else {
							padBuffer(col, last, buffer);
						}

						String v = fields[row][col].getFieldValue();

						buffer.append(v);
						// last is the column of the value's final character: a 5-character value
						// at column 2 gives 6.
						last = col + v.length() - 1;
					}
				}
			}

			String data = buffer.toString();
			
			// With no field selected, the clipboard is left as it was and success is still
			// reported.
			if (data.isEmpty()) {
				return true;
			}
			
			TextTransfer purefile = TextTransfer.getInstance();

			clip.setContents(new Object[] { data }, new Transfer[]{purefile});

		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.exports.copy"), e);
		} finally {
			if (clip != null) {
				try {
					clip.dispose();
				} catch (Exception e2) { }
			}
		}
		return true;
	}
	
	/**
	 * Pads the buffer to match the columns 
	 * 
	 * @param col				the current column to pad to
	 * @param last				the last column
	 * @param buffer			the buffer to pad
	 */
	private static void padBuffer(int col, int last, StringBuffer buffer) {
		// With last 6 and col 10 this appends 3 spaces; a field starting at or before last gets
		// none.
		int diff = col - last - 1;
		int pad = diff;
		
		for (int i = last + 1; i < (last + 1 + pad); i++) {
			buffer.append(" ");
		}
	}
}
