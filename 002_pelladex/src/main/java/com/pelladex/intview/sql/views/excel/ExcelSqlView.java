/*
 * Exports the result of one standalone query to an old-format Excel workbook written to a caller's
 * stream. setSqlToken must be called first with a SQL_STANDALONE token. startSql then normalizes
 * the SQL newlines and runs the query through the agent with the token's bind parameters. It
 * writes a label header row and one row per record, each column with its own number, date or text
 * format, then closes the stream and the result set. Failures other than IntViewException are
 * wrapped in SqlException.
 */
package com.pelladex.intview.sql.views.excel;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelSqlView {
	
	//Private variables
	private SqlToken sqlToken = null;
	private SqlAgent agent = null;
	private String intSqlString = null;
	private ResultSet intResSet = null;
	private String[][] namLab = null;
	
	//Constructor
	public ExcelSqlView(SqlAgent agent) {
		super();
		this.agent = agent;
		this.sqlToken = null;
		this.intSqlString = null;
		this.namLab = null;
	}
	
	//Public method for excel file creation
	public void startSql(OutputStream outFile) throws IntViewException {
		try {
			// If no token was set, this call throws NullPointerException, which the generic catch
			// below turns into a SqlException with the load message.
			this.intSqlString = SqlUtilities.fixNewLine(this.sqlToken.getSql());
			fileSql(outFile);
		} catch (IntViewException iviexc) {
			throw iviexc;
		} catch (Exception exc) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.load"), exc);
		}
	}
	
	//Private methods
	private void fileSql(OutputStream outFile) throws Exception {
		executeSql(outFile);
	}
	private void loadResultSet() throws Exception {
		this.intResSet = this.agent.executeSelect(this.intSqlString, false, null, this.sqlToken.getSqlParms(), this.sqlToken.getSqlParmsNames());
		// This name/label table supplies the header labels and sets how many cells each data row
		// gets.
		this.namLab = SqlUtilities.getColumnNameAndLabel(this.intResSet.getMetaData(), this.agent.isLegacy());
	}
	private void executeSql(OutputStream outFile) throws Exception {
		try {
			loadResultSet();
			Workbook wb = new HSSFWorkbook();
			DataFormat df = wb.createDataFormat();
			CellStyle textStyle = wb.createCellStyle();
			// "@" is the Excel text format, so header labels stay text rather than being parsed as
			// numbers or dates.
			textStyle.setDataFormat(df.getFormat("@"));
			Sheet sheet1 = wb.createSheet();
			wb.setSheetName(0, Messages.getString("test.sql.data"));
			loadHeader(sheet1, textStyle);
			CellStyle[] cellStyles = getStyles(this.intResSet.getMetaData(), wb, df);
			// Row 0 holds the header, so records start at row 1.
			int i = 1;
			while (this.intResSet.next()) {
				Row row1 = sheet1.createRow(i);
				for (int j = 0; j < this.namLab.length; j++) {
					Cell cell = row1.createCell(j);
					cell.setCellStyle(cellStyles[j]);
					// A value that fails to read or convert leaves its cell empty but styled, and
					// the export goes on.
					try {
						// JDBC columns are 1-based while cell indexes are 0-based. Each value type
						// maps to a native cell value so the column format applies; anything else
						// is written as its string form.
						Object o = this.intResSet.getObject(j+1);
						if (o instanceof BigDecimal) {
							cell.setCellValue(((BigDecimal)o).doubleValue());
						} else if (o instanceof BigInteger) {
							cell.setCellValue(((BigInteger)o).longValue());
						} else if (o instanceof Number) {
							cell.setCellValue(((Number)o).doubleValue());
						} else if (o instanceof Date) {
							cell.setCellValue((Date)o);
						} else {
							cell.setCellValue(this.intResSet.getString(j+1));
						}
					} catch (Exception exc) {
					}
				}
				i++;
			}
			wb.write(outFile);
			// The stream is closed here only on success; if an earlier step throws, it is left
			// open for the caller.
			outFile.close();
		} catch (IntViewException iviexc) {
			throw iviexc;
		} catch (Exception exc) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.filesave"), exc);
		} finally {
			try {
				// Runs on success and on failure alike; an error while closing the select is
				// swallowed.
				this.agent.closeSelect(this.intResSet);
			} catch (Exception exc) {
			}
		}
	}
	/**
	 * Builds one style per result column from its JDBC type, so data cells keep dates, times and
	 * numbers in Excel formats.
	 */
	private CellStyle[] getStyles(ResultSetMetaData metaData, Workbook wb, DataFormat df) throws Exception {
		int num = metaData.getColumnCount();
		CellStyle[] styles = new CellStyle[num];
		for (int i = 0; i < num; i++) {
			styles[i] = wb.createCellStyle();
			switch (metaData.getColumnType(i+1)) {
				case Types.DATE:
					styles[i].setDataFormat(df.getFormat("dd/mm/yy"));
				break;
				case Types.TIMESTAMP:
					styles[i].setDataFormat(df.getFormat("dd/mm/yy hh:mm:ss"));
				break;
				case Types.TIME:
					styles[i].setDataFormat(df.getFormat("hh:mm:ss"));
				break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					// The column scale sets the decimal places: scale 2 gives "#,###.00", and
					// scale 0 leaves "#,###" with no decimal point.
					String forNum = "#,###";
					for (int j = 0; j < metaData.getScale(i+1); j++) {
						if (j==0) {
							forNum = forNum+".";
						}
						forNum = forNum+"0";
					}
					styles[i].setDataFormat(df.getFormat(forNum));
				break;
				case Types.ROWID:
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					// Built-in format index 0 is Excel's General format, so integer and floating
					// types get no fixed pattern.
					styles[i].setDataFormat((short)0);
				break;
				default:
					// Any other type, character types included, gets the text format "@".
					styles[i].setDataFormat(df.getFormat("@"));
				break;
			}
		}
		return styles;
	}
	private void loadHeader(Sheet sheet, CellStyle style) throws Exception {
		Row row0 = sheet.createRow(0);
		for (int i = 0; i < this.namLab.length; i++) {
			Cell cell = row0.createCell(i);
			cell.setCellValue(namLab[i][1]);
			cell.setCellStyle(style);
		}
	}
	
	//Getters and Setters
	public SqlToken getSqlToken() {
		return sqlToken;
	}
	public void setSqlToken(SqlToken sqlToken) throws SqlException {
		// Only standalone tokens are accepted; a null token fails here with NullPointerException.
		if (sqlToken.getType() != SqlTokenType.SQL_STANDALONE) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.filetype"), null);
		}
		this.sqlToken = sqlToken;
	}

}
