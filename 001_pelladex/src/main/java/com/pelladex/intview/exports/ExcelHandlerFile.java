/*
 * Builds an XLS workbook with Apache POI from the subfile records correlated to the token record
 * and writes it to the token stream. Each used record becomes one sheet row and each field one
 * cell, with strings stored as text and BigDecimal values as numbers; the stream is closed here
 * once the workbook is written.
 */
package com.pelladex.intview.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400RecordBuffer;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoRecord;

import java.io.OutputStream;
import java.math.BigDecimal;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import lombok.SneakyThrows;

/**
 * 
 * <code><b>ExcelHandlerFile</b></code> implements the handler that can produce an XLS file
 * from the subfile records of the video file
 * 
 *
 */
public class ExcelHandlerFile extends ExportHandlerWeb {
	
	public ExcelHandlerFile() { }
	
	/* (non-Javadoc)
	 * @see com.pelladex.intview.exports.ExportHandler#export()
	 */
	@Override
	@SneakyThrows
	public boolean export() {

		try {
			Workbook workbook = null;
			CellStyle styleStringData = null;
			CellStyle styleOtherData = null;
			DataFormat format = null;
			
			VideoRecord rec = token.getRecord();
			
			OutputStream out = token.getStream();
			
			if (out == null) {
				throw new ExportException(ExceptionType.ERROR,
						Messages.getString("error.exports.excelsave"), null);
			}

			AS400RecordBuffer buf = rec.getSubfileCorrelated().getAsRecBuf(false);

			workbook = new HSSFWorkbook();
			format = workbook.createDataFormat();
			
			styleStringData = workbook.createCellStyle();
			// Format "@" makes Excel treat string cells as text, so values such as codes with
			// leading zeros are not turned into numbers.
			styleStringData.setDataFormat(format.getFormat("@"));
			
			styleOtherData = workbook.createCellStyle();
			// Format index 0 is the built-in General format, used for numeric cells.
			styleOtherData.setDataFormat((short)0);

			Sheet excelSheet = workbook.createSheet();
			// Only one sheet is created, and it is named from the message text.
			workbook.setSheetName(0, Messages.getString("text.exports.data"));

			int vrow = buf.getUsedRecords();
			int vcol = buf.getNumberOfFields();

			for (int row = 0; row < vrow; row++) {
				Row xrow = excelSheet.createRow(row);
				for (int col = 0; col < vcol; col++) {
					// Buffer records are numbered from 1 and sheet rows from 0, so sheet row 0
					// reads record 1.
					Object obj = buf.getFieldValue(col, row + 1);
					Cell xcell = xrow.createCell(col);

					// A value of any other type leaves the cell created but empty.
					if (obj instanceof String) {
						xcell.setCellStyle(styleStringData);
						xcell.setCellValue((String)obj);
					}

					if (obj instanceof BigDecimal) {
						xcell.setCellStyle(styleOtherData);
						xcell.setCellValue(((BigDecimal)obj).doubleValue());
					}
				}
			}
			
			workbook.write(out);
			// The handler closes the caller's stream itself after writing.
			out.close();
			
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR,
					Messages.getString("error.exports.excelsave"), e);
		}
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelladex.intview.exports.ExportHandlerWeb#getContentType()
	 */
	@Override
	public String getContentType() {
		return "application/xls";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelladex.intview.exports.ExportHandlerWeb#getTitle()
	 */
	@Override
	public String getTitle() {
		return Messages.getString("text.exports.excelthumb");
	}
}
