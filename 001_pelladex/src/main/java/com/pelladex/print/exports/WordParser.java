/*
 * Converts a spool text file whose lines carry row-control prefixes into a Word document. parse
 * places each line's text on a grid of pDocumentLines rows by pDocumentColumns characters per
 * page, and fillRow overlays that text onto a row. writePage emits each finished grid in 10-point
 * Courier, with page breaks between pages.
 */
package com.pelladex.print.exports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public class WordParser {
	
	/**
	 * Becomes false once this instance writes its first page and stays false across later parse
	 * calls.
	 */
	private boolean firstPage=true;

	public void parse(File
			pSpoolFile, File pWordFile, boolean pLandscape, int pDocumentLines, int pDocumentColumns) {
		try {

			XWPFDocument newdoc = new XWPFDocument();
			RandomAccessFile myfile = new RandomAccessFile(pSpoolFile, "r");
			char[][] myline = null;

			int iLastRow=0;
			int iLastPrintedRow=9999;
			
			String s;
			while ((s = myfile.readLine()) != null) {

				// Lines under five characters are skipped. "005 ABC" sets row 5 from the first
				// three characters, while "   2XYZ" adds its fourth character to the row, moving
				// down two; an increment of 0 overprints the same row.
				if (s.length()<5) continue;
				if (s.startsWith("0")) {
					iLastRow=new Integer(s.substring(0,3));
				}
				else {
					iLastRow+=new Integer(s.substring(3,4));
					
				}
				// A row lower than the last printed one starts a new blank page, and the starting
				// value 9999 forces this on the first line.
				if (iLastRow < iLastPrintedRow ) {
					this.writePage(newdoc, myline);
					myline = new char[pDocumentLines][pDocumentColumns];
					for (int m = 0; m < myline.length; m++) {
						for (int n = 0; n < myline[m].length; n++) {
							myline[m][n] = ' ';
						}
					}
				}
				myline = fillRow(s.substring(4),myline,iLastRow);
				iLastPrintedRow= iLastRow;
			}

			//Output Word
			this.writePage(newdoc, myline);
			FileOutputStream out = new FileOutputStream(pWordFile);
			newdoc.write(out);
			out.close();
			// end Word output

			myfile.close();

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void writePage(XWPFDocument pDoc, char[][] pLines) {
		XWPFParagraph para;
		char[] c;
		XWPFRun run;
		
		if (pLines==null) return;
		
		para = pDoc.createParagraph();
		for (int i = 0; i < pLines.length; i++) {
			// first line, first item -> check page break
			run = para.createRun();
			if (i==0) {
				if (firstPage) 
					firstPage=false;
				else
					run.addBreak(BreakType.PAGE);
			}
			else
				run.addBreak();
			run.setFontSize(10);
			run.setFontFamily("Courier");
			c = pLines[i];
			run.setText(new String(c));
		}

	}

	private static char[][] fillRow(String pLine, char[][] pLines, int pPosLine) {
		char[] mychar=pLine.toCharArray();

			for (int j = 0; j < mychar.length; j++) {
				// Rows are 1-based. Characters past the column count are dropped, and spaces keep
				// what is already there, so text on the same row merges.
				if (j<pLines[pPosLine-1].length) {
					if (mychar[j] != ' ')
						pLines[pPosLine-1][j] = mychar[j];
				}
			}

		return pLines;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
