/*
 * Writes the query result as a fixed-width text report laid out on PDF pages.
 * generateSpecificOutput sizes each column from its formatter and builds two box commands per
 * column as the page grid. It then fills one String array per page with a header from
 * fillPageHeader followed by rows from formatRow, and hands each full page to PDFManager through
 * flushRows. The page counter and number formats are fields because the header and box builders
 * read them during a run.
 */
package com.pelladex.query.SWTexports;

import com.pelladex.pdf.PDFFactory;
import com.pelladex.pdf.PDFManager;
import com.pelladex.pdf.PDFParms;
import com.pelladex.query.business.IDBFieldFormatter;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBVideoQueryResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.swt.widgets.Shell;

public class PDFGeneratorSWT extends GenericGeneratorSWT {
	private int pageCount=0;
	private NumberFormat pageNumberFormat=null;
	private NumberFormat positionFormat=null;
	private char[] titleChars=null;
	
	public PDFGeneratorSWT(String[] filterExtensions, String dialogName, IDBQuery query,	IDBVideoQueryResult queryRes, Shell shell, boolean video) {
		super(filterExtensions, dialogName, query, queryRes, shell, video);
	}

	@Override
	protected void generateSpecificOutput(File newFile, IDBFieldFormatter[] fFormatters) throws IOException {
		FileOutputStream fos=new FileOutputStream(newFile);
		
		int rowidx=0, colidx=0;
		
		pageCount = 0;
		titleChars=query.getQueryOptions().getPrintTitle().toCharArray();
		pageNumberFormat=new DecimalFormat("00000");
		positionFormat=new DecimalFormat("0000");
		loadResultSet();
		
		String[] grids = new String[fFormatters.length << 1];
		int gridLen = 0;
		int[] colStartsAt = new int[fFormatters.length];
		
		colidx=0;
		while (colidx < fFormatters.length) {
			colStartsAt[colidx] = gridLen;
			// Each column takes its length plus one separator character: lengths 10 and 5 give
			// starts 0 and 11 and a gridLen of 17, which the check below raises to 80.
			gridLen += (fFormatters[colidx].getLen() + 1);
			colidx++;
		}
		if (gridLen < 80) {
			//il tile formfeed
			gridLen = 80;
		}
		
		// Rows per page grow with line width at 66 rows per 80 characters, in integer math:
		// gridLen 80 gives 66, gridLen 120 gives 99.
		int pageRowsNum = (66 * gridLen / 80);

		//it prepares the grids commands for the PDF
		int gridsIdx = 0;
		colidx=0;
		while (colidx < colStartsAt.length) {
			grids[gridsIdx++] = buildBoxCommand(true, colStartsAt[colidx], pageRowsNum, fFormatters[colidx].getLen() + 1);
			grids[gridsIdx++] = buildBoxCommand(false, colStartsAt[colidx], pageRowsNum, fFormatters[colidx].getLen() + 1);
			colidx++;
		}

		int pageLinesNum = 0;

		PDFParms pdfParms = new PDFParms();

		pdfParms.setColmult(5.38462);
		pdfParms.setRowmult(8.);
		pdfParms.setFontdim("9");

		PDFManager ze=new PDFManager(PDFFactory.getFactory(pdfParms), pageRowsNum, gridLen, grids);
		String[] pageLines=null;
		while (rowidx < queryRes.getRowCount()) {
			// The array has pageRowsNum-1 slots and the header takes the first 5, so each page
			// holds pageRowsNum-5 data rows: with 66 that is 61 rows at indices 4 to 64.
			if (pageLinesNum >= pageRowsNum) {
				//it creates a pdf page
				flushRows(ze, pageLines);
				pageLines=null;
				pageLinesNum=0;
			}
			if (pageLinesNum == 0) {
				pageLines = new String[pageRowsNum-1];
				pageLinesNum = fillPageHeader(fFormatters, colStartsAt, gridLen, pageLines);
			}
			// pageLinesNum runs one ahead of the array index, so the first row after a header that
			// returns 5 lands at index 4.
			pageLines[pageLinesNum-1] = formatRow(fFormatters, colStartsAt, gridLen, rowidx);
			pageLinesNum++;
			rowidx++;
		}
		flushRows(ze, pageLines);

		ze.generatePDF(newFile.getCanonicalPath(), fos, null);
		
	}

	/**
	 * Sends each non-null line with its 1-based position on the page, so the empty slots 1 and 3
	 * and any unused tail of a last page become gaps.
	 */
	private static void flushRows(PDFManager ze, String[] pageLines) {
		if (pageLines == null) return;
		for (int rowIdx=0; rowIdx < pageLines.length; rowIdx++) {
			if (pageLines[rowIdx] != null) {
				ze.addRow(pageLines[rowIdx], rowIdx+1, pageLines);
			}
		}
	}

	/**
	 * The upper variant uses fixed fields and a 0.90 grey triple, while the lower one puts ySq in
	 * its vertical field and uses a 1.00 triple. Positions are zero-padded to four digits, so a
	 * column at 11 with height 6 gives "0011" and "0017".
	 */
	private String buildBoxCommand(boolean isUpperHorizontalLn, int xFrom, int ySq, int height) {
		StringBuffer cmdToAppend = new StringBuffer();
		cmdToAppend.append("SQR;");
		if (isUpperHorizontalLn) {
			cmdToAppend.append("0002;");
		} else {
			cmdToAppend.append("0004;");
		}
		cmdToAppend.append(positionFormat.format(xFrom)+";");
		if (isUpperHorizontalLn) {
			cmdToAppend.append("0004;");
		} else {
			cmdToAppend.append(positionFormat.format(ySq)+";");
		}
		cmdToAppend.append(positionFormat.format(xFrom + height)+";");
		if (isUpperHorizontalLn) {
			cmdToAppend.append("00;0.00 0.00 0.00;0.90 0.90 0.90;false;A    ");
		} else {
			cmdToAppend.append("00;0.00 0.00 0.00;1.00 1.00 1.00;false;A    ");
		}
		return cmdToAppend.toString();
	}

	private String formatRow(IDBFieldFormatter[] fFormatters, int[] colStartsAt, int gridLen,  int rowidx) {
		char[] lineChar = new char[gridLen];
		int colidx=0;
		while (colidx < queryRes.getColumnCount()) {
			char[] value;
			if (queryRes.getValueAt(rowidx, colidx) == null) {
				value = new char[4];
				value[0] = ' ';
			} else {
				value = queryRes.getValueAt(rowidx, colidx).toString().toCharArray();
			}
			if (fFormatters[colidx].getType().equals("CHAR")) {
				int x = 0;
				int i = colStartsAt[colidx];
				while (i < gridLen && ( x + 1 <= value.length)) {
					lineChar[i++] = value[x++];
				}
			} else {	// numeric values
				// Other types are right-aligned so the last character sits at start+len-1: "42" in
				// a column at 11 with len 5 fills positions 14 and 15.
				int x = value.length;
				int j = colStartsAt[colidx] + fFormatters[colidx].getLen() - 1 ;
				while (j >= 0 && x > 0) {
					lineChar[j--] = value[--x];
				}
			}
			colidx++;
		}
		return new String(lineChar);
	}

	private int fillPageHeader(IDBFieldFormatter[] fFormatters,	int[] colStartsAt, int gridLen, String[] outString) {
		char[] lineChar = new char[gridLen];
		//1.° line
		++pageCount;
		char[] pncStr = pageNumberFormat.format(pageCount).toCharArray();
		for (int i=0; i < lineChar.length; i++) {
			if (i < titleChars.length) {
				lineChar[i] = titleChars[i];
			}
			// With gridLen 80, "Pag" sits at 70 to 72 and the five-digit page number at 74 to 78,
			// page 3 showing as "00003"; a title that reaches those cells is overwritten there.
			if (i == gridLen - 10) {
				lineChar[i] = 'P';
			}
			if (i == gridLen - 9) {
				lineChar[i] = 'a';
			}
			if (i == gridLen - 8) {
				lineChar[i] = 'g';
			}
			if (i == gridLen - 6) {
				lineChar[i] = pncStr[0];
			}
			if (i == gridLen - 5) {
				lineChar[i] = pncStr[1];
			}
			if (i == gridLen - 4) {
				lineChar[i] = pncStr[2];
			}
			if (i == gridLen - 3) {
				lineChar[i] = pncStr[3];
			}
			if (i == gridLen - 2) {
				lineChar[i] = pncStr[4];
			}
		}
		outString[0] = (new String(lineChar)).trim();
		
		//2.° line
		lineChar = new char[gridLen];
		int colidx=0;
		while (colidx < fFormatters.length) {
			int nidx = colStartsAt[colidx];
			int charidx=0;
			while (nidx < gridLen) {
				char[] name = queryRes.getColumnName(colidx).toCharArray();
				if (! (charidx + 1 <= name.length)) break;
				lineChar[nidx++] = name[charidx++];
			}
			colidx++;
		}
		outString[2] = (new String(lineChar)).trim();
		
		// separator line, built but not written to the page
		lineChar = new char[gridLen];
		for (int i=0; i < lineChar.length; i++) {
			lineChar[i] = '_';
		}
		return 5;
	}

	
}
