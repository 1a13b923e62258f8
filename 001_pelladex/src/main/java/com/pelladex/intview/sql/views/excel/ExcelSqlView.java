/*
 * Exports the result of one standalone SQL token as an HSSF (.xls) workbook written to a caller's
 * stream. setSqlToken must be called first, then startSql, which normalises the token's SQL with
 * fixNewLine and runs writeExcel. writeExcel runs the query through the agent, writes a header row
 * of column labels, and builds one cell style per column from the result metadata. It then fills
 * rows from index 1 with typed values, closes the stream and finally the result set. Failures
 * other than IntViewException are wrapped in SqlException.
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
import java.sql.SQLException;
import java.sql.Types;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import lombok.SneakyThrows;

public class ExcelSqlView {
	
	private SqlToken token = null;
	private SqlAgent agent = null;
	private String sql = null;
	private ResultSet resultSet = null;
	private String[][] columnNameAndLabel = null;
	
	public ExcelSqlView(SqlAgent agent) {
		this.agent = agent;
		token = null;
		sql = null;
		columnNameAndLabel = null;
	}
	
	@SneakyThrows
	public void startSql(OutputStream os) {
		try {
			sql = SqlUtilities.fixNewLine(token.getSql());
			writeExcel(os);
		} catch (Exception e) {
			// IntViewException (thrown unchecked by the callees) passes unchanged
			if (e instanceof IntViewException)
				throw e;
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.load"),e); //$NON-NLS-1$
		}
	}

	/**
	 * Export data to Excel file
	 * 
	 * @param os
	 */
	@SneakyThrows
	private void writeExcelTo(OutputStream os) { 
		try{
			Workbook wb = null;
			int r = 1;
			CellStyle styles[] = null;
			
			resultSet = agent.executeSelect(sql,false);
			columnNameAndLabel = SqlUtilities.getColumnNameAndLabel(resultSet.getMetaData(),agent.isLegacy());
			
			wb = new HSSFWorkbook();
			DataFormat format = wb.createDataFormat(); 
			CellStyle textStyle = wb.createCellStyle(); 
			textStyle.setDataFormat(format.getFormat("@"));
			
			Sheet s = wb.createSheet();
			wb.setSheetName(0,Messages.getString("test.sql.data")); //$NON-NLS-1$
			writeHeader(s,textStyle);
			styles = createCellStyles(resultSet.getMetaData(),wb,format);
			
			while (resultSet.next()) {
				Row row = s.createRow(r);
			    	for (int i = 0; i < columnNameAndLabel.length; i++) {
			      		Cell cell = row.createCell(i);
			      		cell.setCellStyle(styles[i]);
			      		try{
							Object o = resultSet.getObject(i+1);
							if(o instanceof BigDecimal){
								cell.setCellValue(((BigDecimal)o).doubleValue());
							}else if(o instanceof BigInteger){
								cell.setCellValue(((BigInteger)o).longValue());
							}else if (o instanceof Number){
								cell.setCellValue(((Number)o).doubleValue());
							}else if(o instanceof Date){
								cell.setCellValue((Date) o);
							} else {
								cell.setCellValue(resultSet.getString(i+1));
							}
						}catch(Exception e){
							
						}
			    	}
			    	r++;			    	
			}
			wb.write(os);
			os.close();			
		}catch (IntViewException e1) {
			throw e1;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.filesave"),e); //$NON-NLS-1$
		}finally{
			try {
				agent.closeSelect(resultSet);
			} catch (Exception e) {
			}
		}
	}
		
	/**
	 * Runs the stored SQL and captures the column names and labels without writing anything,
	 * leaving the result set open in the field; it must be closed with agent.closeSelect.
	 */
	private void loadResult() throws SqlException, SQLException{
		resultSet = agent.executeSelect(sql,false);
		columnNameAndLabel = SqlUtilities.getColumnNameAndLabel(resultSet.getMetaData(),agent.isLegacy());
	}
	/**
	 * Export data to Excel file
	 * 
	 * @param os
	 */
	@SneakyThrows
	private void writeExcel(OutputStream os) { 
		try{
			Workbook wb = null;
			// Starts at 1 because writeHeader fills row 0.
			int r = 1;
			CellStyle styles[] = null;
			
			resultSet = agent.executeSelect(sql,false);
			// Each entry's index 1 becomes the header text in writeHeader.
			columnNameAndLabel = SqlUtilities.getColumnNameAndLabel(resultSet.getMetaData(),agent.isLegacy());
			
			wb = new HSSFWorkbook();
			DataFormat format = wb.createDataFormat(); 
			CellStyle textStyle = wb.createCellStyle(); 
			textStyle.setDataFormat(format.getFormat("@"));
			
			Sheet s = wb.createSheet();
			wb.setSheetName(0,Messages.getString("test.sql.data")); //$NON-NLS-1$
			writeHeader(s,textStyle);
			// styles is indexed by the same i as columnNameAndLabel below, so both must have one
			// entry per result column.
			styles = createCellStyles(resultSet.getMetaData(),wb,format);
			
			while (resultSet.next()) {
				Row row = s.createRow(r);
			    	for (int i = 0; i < columnNameAndLabel.length; i++) {
			      		Cell cell = row.createCell(i);
			      		cell.setCellStyle(styles[i]);
			      		try{
							// BigDecimal becomes a double and can lose digits beyond double
							// precision. BigInteger keeps only its low 64 bits through longValue.
							// Only java.sql.Date takes the date branch; a Timestamp and a SQL NULL
							// fall to getString, so timestamps are written as text.
							Object o = resultSet.getObject(i+1);
							if(o instanceof BigDecimal){
								cell.setCellValue(((BigDecimal)o).doubleValue());
							}else if(o instanceof BigInteger){
								cell.setCellValue(((BigInteger)o).longValue());
							}else if (o instanceof Number){
								cell.setCellValue(((Number)o).doubleValue());
							}else if(o instanceof Date){
								cell.setCellValue((Date) o);
							} else {
								cell.setCellValue(resultSet.getString(i+1));
							}
						}catch(Exception e){
							
						}
			    	}
			    	r++;			    	
			}
			wb.write(os);
			// The caller's stream is closed here, so it cannot be written to after a successful
			// export.
			os.close();			
		}catch (IntViewException e1) {
			throw e1;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.filesave"),e); //$NON-NLS-1$
		}finally{
			// Runs on every path, including when the query failed; errors while closing are
			// ignored.
			try {
				agent.closeSelect(resultSet);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds one style per result column from its JDBC type: date, timestamp and time get
	 * day-first masks, NUMERIC and DECIMAL get a grouped mask sized by scale, integer and floating
	 * types get built-in format 0 (General), and every other type gets the text format "@".
	 */
	private static CellStyle[] createCellStyles(ResultSetMetaData meta, Workbook wb, DataFormat format) throws SQLException {
		CellStyle styles[];
		int colCount = meta.getColumnCount();
		styles = new CellStyle[colCount];
		for (int i = 0; i < colCount; i++) {
				styles[i] = wb.createCellStyle();
				switch(meta.getColumnType(i+1)){
				/**
				NUMERIC                                     2 
				DECIMAL                                     3 
				TINYINT                                     -6 
				SMALLINT                                    5 
				INTEGER                                     4 
				BIGINT                                      -5 
				REAL                                        7 
				FLOAT                                       6 
				DOUBLE                                      8 
				BINARY                                      -2 
				VARBINARY                                   -3 
				LONGVARBINARY                               -4 
				DATE                                        91 
				TIME                                        92 
				TIMESTAMP                                   93 			
				 **/				
				case Types.DATE:
					styles[i].setDataFormat(format.getFormat("dd/mm/yy"));
					break;
				case Types.TIMESTAMP:
					styles[i].setDataFormat(format.getFormat("dd/mm/yy hh:mm:ss"));
					break;
				case Types.TIME:
					styles[i].setDataFormat(format.getFormat("hh:mm:ss"));
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					// One "0" is added per decimal place: scale 2 gives "#,###.00", while scale 0
					// or a negative scale leaves "#,###".
					String mask = "#,###";
					if(meta.getScale(i+1) > 0){
						for(int c = 0;c<meta.getScale(i+1);c++){
							if(c==0){
								mask+=".";
							}
							mask+="0";
						}
					}
					styles[i].setDataFormat(format.getFormat(mask));
					break;
				case Types.ROWID:
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					styles[i].setDataFormat((short)0);
					break;
				default:
					// any other column type uses the text format
					styles[i].setDataFormat(format.getFormat("@"));
					break;
				}
		}
		return styles;
	}

	/**
	 * Writes the labels into row 0 in the text style; columnNameAndLabel must already be loaded,
	 * or this throws NullPointerException.
	 */
	private void writeHeader(Sheet s, CellStyle style) {
		Row row = s.createRow(0);
		for (int i = 0; i < columnNameAndLabel.length; i++) {
			Cell cell = row.createCell(i);
	      	cell.setCellValue(columnNameAndLabel[i][1]);
	      	cell.setCellStyle(style);
	    }
	}

	public SqlToken getSqlToken() {
		return token;
	}

	/**
	 * Only SQL_STANDALONE tokens are accepted; a token with a null type is also rejected, and a
	 * null token throws NullPointerException instead of SqlException.
	 */
	public void setSqlToken(SqlToken token) throws SqlException{
		if(!SqlTokenType.SQL_STANDALONE.equals(token.getType()))
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.filetype"),null); //$NON-NLS-1$
		this.token = token;
	}
	
	
}
