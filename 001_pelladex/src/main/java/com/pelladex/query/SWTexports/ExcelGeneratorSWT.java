/*
 * Writes a query result to an Excel workbook as the export step of GenericGeneratorSWT. The file
 * name picks the format: ".xlsx" gives XSSF, anything else the older HSSF binary format. Row 0
 * holds bold text-formatted column names. Each column gets a data style from its field formatter's
 * type, length and decimals. loadResultSet is called first so that every row is loaded. Each value
 * is then written as a typed cell into row index plus one. Any failure is rethrown unchecked to
 * generateExport, which reports it.
 */
package com.pelladex.query.SWTexports;

import com.pelladex.query.business.IDBFieldFormatter;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBVideoQueryResult;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.widgets.Shell;

public class ExcelGeneratorSWT extends GenericGeneratorSWT {

	/**
	 * The superclass constructor runs the whole export, so constructing this object writes the
	 * file.
	 */
	public ExcelGeneratorSWT(String[] filterExtensions, String dialogName, IDBQuery query, IDBVideoQueryResult queryRes, Shell shell, boolean video) 
	{
		super(filterExtensions, dialogName, query, queryRes, shell, video);
	}

	@Override
	protected void generateSpecificOutput(File expFile,IDBFieldFormatter[] fform) 
	{
		FileOutputStream fout = null;
		try 
		{
			fout = new FileOutputStream(expFile);
			Workbook wb = null;

			// The check ignores case, so "Report.XLSX" also gets the XSSF format.
			if (expFile.getName().toLowerCase().endsWith(".xlsx"))
				wb = new XSSFWorkbook();
			else
				wb = new HSSFWorkbook();

			DataFormat df = wb.createDataFormat();
			Sheet sh = wb.createSheet();
			wb.setSheetName(0, "Dati");

			// Creazione del font per le celle di testata
			Font font = wb.createFont();
			font.setFontHeightInPoints((short) 10);
			font.setBold(true);

			// Creo un foglio di stile x le testate
			CellStyle headerStyle = wb.createCellStyle();
			headerStyle.setDataFormat(df.getFormat("@")); // construct data format string								
			headerStyle.setFont(font);

			// Creazione del font per le celle di dati
			font = wb.createFont();
			font.setFontHeightInPoints((short) 10);

			// costruisco un vettore di stili particolari x ogni campo 
			CellStyle[] colStyle = new CellStyle[fform.length];
			// costruisco la riga con le testate			
			Row row = sh.createRow(0);
			for (int c = 0; c < fform.length; c++) 
			{
				colStyle[c] = wb.createCellStyle();
				colStyle[c].setFont(font);

				// Formato della colonna in base al tipo del campo
				if (fform[c].getType().equals("CHAR") || fform[c].getType().equals("CHARACTER"))
					colStyle[c].setDataFormat(df.getFormat("@"));
				else if(fform[c].getType().equals("DATE"))
					colStyle[c].setDataFormat(df.getFormat("dd/mm/yy"));
				else if(fform[c].getType().equals("TIME"))
					colStyle[c].setDataFormat(df.getFormat("hh:mm:ss"));
				else
				{
					String formatStr = "#,###";

					// Adds a decimal point and one zero per decimal place. For example, getDec() 2
					// gives "#,###.00" and 0 gives "#,###".
					for(int i = 0; i <fform[c].getDec();i++)
					{

						if(i == 0)
							formatStr += ".";
						formatStr+="0";
					}

					colStyle[c].setDataFormat(df.getFormat(formatStr));
				}


				// Width is in 1/256 of a character. Shifting left by 9 allows two characters per
				// unit of field length; for example, length 10 gives 5120, which is 20 characters.
				// The result is capped at 255 characters, the Excel maximum.
				sh.setColumnWidth(c, Math.min(fform[c].getLen() << 9, 255 * 256));

				Cell cellCode = row.createCell((short) c);
				cellCode.setCellStyle(headerStyle);
				cellCode.setCellValue(queryRes.getColumnName(c));				
			}

			// inizializzo la query, precaricando tutte le righe
			loadResultSet();

			// builda le righe dati
			for (int r = 0; r < queryRes.getRowCount(); r++) 
			{
				// creo una riga di dati
				row = sh.createRow(r + 1);

				for (int c = 0; c < queryRes.getColumnCount(); c++) {

					Cell cellCode = row.createCell((short) c);
					cellCode.setCellStyle(colStyle[c]);

					Object ovs = queryRes.getOriginalValueAt(r, c,false);
					if (ovs == null)
						cellCode.setCellValue("null");
					else 
					{
						if(ovs instanceof String)
							cellCode.setCellValue((String) ovs);
						else if(ovs instanceof Date)
							cellCode.setCellValue((Date)ovs);
						else if(ovs instanceof BigInteger)
							cellCode.setCellValue((Long)((BigInteger)ovs).longValue());
						else if(ovs instanceof BigDecimal)
							cellCode.setCellValue((Double)((BigDecimal)ovs).doubleValue());
						else if(ovs instanceof Byte)
							cellCode.setCellValue((Byte)ovs);
						else if(ovs instanceof Short)
							cellCode.setCellValue((Short)ovs);
						else if(ovs instanceof Integer)
							cellCode.setCellValue((Integer)ovs);
						else if(ovs instanceof Long)
							cellCode.setCellValue((Long)ovs);
						else if(ovs instanceof Float)
							cellCode.setCellValue((Float)ovs);
						else if(ovs instanceof Double)
							cellCode.setCellValue((Double)ovs);
						else
							cellCode.setCellValue(ovs.toString());
					}
				}
			}
			
			wb.write(fout);
			fout.close();
		} 
		catch (Throwable e) 
		{
			// Checked exceptions pass out without being declared and reach the catch in
			// generateExport.
			throw sneakyThrow(e);
		}	

	}

	// Rilancia l'eccezione senza doverla dichiarare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the original Throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}

}
