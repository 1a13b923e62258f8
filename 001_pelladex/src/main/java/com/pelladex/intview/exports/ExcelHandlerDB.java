/*
 * Exports an SQL view to the token stream as an XLS file by handing the stream to the ExcelSqlView
 * found at token object index 0, which does the writing. The handler only checks its inputs and
 * maps failures to the Excel save error.
 */
package com.pelladex.intview.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.views.excel.ExcelSqlView;

import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * <code><b>ExcelHandlerDB</b></code> implements a handler that runs an SQL view
 * to produce XLS file output
 */
public class ExcelHandlerDB extends ExportHandlerWeb {	
	
	/* (non-Javadoc)
	 * @see com.pelladex.intview.exports.ExportHandler#export()
	 */
	@Override
	@SneakyThrows
	public boolean export() {

		try {
			Object obj = token.getObject()[0];
			ExcelSqlView sql = null;

			// Both a missing view and a missing stream fail before any SQL runs.
			if (obj == null || !(obj instanceof ExcelSqlView)) {
				throw new ExportException(ExceptionType.ERROR,
						Messages.getString("error.exports.excelsave"), null);
			}
			sql = (ExcelSqlView)obj;
			
			OutputStream out = token.getStream();
			
			if (out == null) {
				throw new ExportException(ExceptionType.ERROR,
						Messages.getString("error.exports.excelsave"), null);
			}

			sql.startSql(out);

		} catch (IntViewException e) {
			// IntViewException passes through unchanged; any other exception is wrapped with the
			// Excel save message.
			throw e;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.exports.excelsave"), e);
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
		// This is the same title text as the file-based Excel export.
		return Messages.getString("text.exports.excelthumb");
	}
	
}
