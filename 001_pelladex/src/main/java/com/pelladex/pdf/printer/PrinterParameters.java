/*
 * Mutable settings for one print run, read by PrintManager.init. A null printer name selects the
 * system's default printer, and a null job name makes init use its built-in job name. The column
 * and row counts, the print-as-image flag and the PDF parameters are only stored and returned
 * here.
 */
package com.pelladex.pdf.printer;

import com.pelladex.pdf.PDFParms;

public class PrinterParameters {

	private String printerName = null;
	private String printJobName = null;
	private int pageCols = 0;
	private int pageRows = 0;
	private boolean printAsImage = false;
	
	private PDFParms pdfParms = null;

	public PrinterParameters() {
		setPrinterName(null);
		setPrintJobName(null);
		// Columns and rows start at -1 rather than the field default of 0; name fields start null.
		setPageCols(-1);
		setPageRows(-1);
		setPrintAsImage(false);
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public int getPageCols() {
		return pageCols;
	}

	public void setPageCols(int pageCols) {
		this.pageCols = pageCols;
	}

	public int getPageRows() {
		return pageRows;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	public String getPrintJobName() {
		return printJobName;
	}

	public void setPrintJobName(String printJobName) {
		this.printJobName = printJobName;
	}

	public void setPDFParms(PDFParms pdfParms) {
		this.pdfParms = pdfParms;
	}

	public PDFParms getPDFParms() {
		return pdfParms;
	}

	public void setPrintAsImage(boolean printAsImage) {
		this.printAsImage = printAsImage;
	}

	public boolean isPrintAsImage() {
		return printAsImage;
	}

}
