package com.pelladex.intview.exports;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoRecord;

import java.io.OutputStream;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * <code><b>PrinterHandlerWeb</b></code> implements the printing of the video records into a 
 * PDF document written to the token stream
 * 
 *
 */
public class PrinterHandlerWeb extends ExportHandlerWeb {

	/**
	 * Default constructor
	 */
	public PrinterHandlerWeb() { }

	/**
	 * Prints each screen row as one fixed-width line of ncol characters in a PDF written to the
	 * token stream.
	 */
	@Override
	@SneakyThrows
	public boolean export() {

		try {
			VideoRecord rec = token.getRecord();

			OutputStream out = token.getStream();
				
			if (out == null) {
				throw new ExportException(ExceptionType.ERROR,
					Messages.getString("error.exports.print"), null);
			}
			
			VideoField fields [][] = rec.getFather().getManager().getVideoFields();
			
			int ncol = rec.getVideoCol();
			int nrow = rec.getVideoRow();
			
			Document doc = createDocument(out, ncol);
			Font font = fontForColumns(ncol);
			
			for (int row = 0; row < nrow; row++) {
				int col = 0;
				// The row starts filled with spaces, so empty columns print blank and later fields
				// stay in their columns.
				char chars [] = new char[ncol];
				
				Arrays.fill(chars, ' ');
				for (col = 0; col < ncol; col++) {
					int base = col;
					if (fields[row][col] == null) { 
						continue;
					}
					String val = fields[row][col].getFieldValue();
					
					char cs [] = val.toCharArray();
					for (int i = 0; i < cs.length; i++) {
						// Each value is copied starting at its own column. A later field
						// overwrites any characters it overlaps.
						chars[base++] = cs[i];
					}
				}
				// One paragraph is added per screen row, in Courier, so the columns stay aligned.
				doc.add(new Paragraph(new String(chars), font));
			}
			// The PDF is complete only after the document is closed.
			doc.close();
		} catch (Exception e) {
			// Every failure is wrapped in a new print error, including the export error thrown
			// above for a missing stream.
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.exports.print"), e);
		}
		return true;
	}
	
	/**
	 * Chooses the base font for the number of columns of the output
	 * 
	 * @param cols				the number of columns to check
	 * @return					the recommended base font for the columns present
	 */
	private static Font fontForColumns(int cols) {
		Font font = null;
		// The threshold of 80 columns must match createDocument: wider screens get 9 points on a
		// landscape page.
		if (cols > 80) {
			font = FontFactory.getFont(FontFactory.COURIER, 9.0F);
		} else {
			font = FontFactory.getFont(FontFactory.COURIER, 10.0F);
		}
		return font;
	}
	
	/**
	 * Opens a document for the printing
	 * 
	 * @param stream			the stream to generate the document for
	 * @param cols				the number of columns to print
	 * @return					the document generated for the print process (to be closed at the end)
	 * @throws DocumentException	if the PDF writer cannot be created
	 */
	private static Document createDocument(OutputStream stream, int cols) throws DocumentException {
		Document document = null;
		Rectangle rec = null;
		
		if (cols > 80) {
			// rotate() swaps the A4 width and height to give a landscape page.
			rec = PageSize.A4.rotate();
		} else {
			rec = PageSize.A4;
		}

		document = new Document(rec);
		// The writer must be attached before open(), otherwise no PDF output reaches the stream.
		PdfWriter.getInstance(document, stream);
		document.open();

		return document;
	}

	@Override
	public String getContentType() {
		return "application/pdf";
	}

	@Override
	public String getTitle() {
		return Messages.getString("text.exports.printthumb");
	}
}
