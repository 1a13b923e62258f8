/*
 * Pairs the per-column separator flags with the header row count from the column dialog; the array
 * is stored and returned without copying.
 */
package com.pelladex.print.exports;

public class ExcelParms {

	private final boolean[] separators;
	private final int		headerRows;


	public ExcelParms(final boolean[] separators, final int headerRows) {
		this.separators = separators;
		this.headerRows = headerRows;
	}


	public boolean[] getSeparators() {
		return separators;
	}


	public int getHeaderRows() {
		return headerRows;
	}

}
