/*
 * A VideoCoordinate that also stores the subfile's starting row, its total row count and the
 * number of rows per page, all plain integers that default to 0.
 */
package com.pelladex.intview.video;

////////////////////////////////////////////////////////////////////////////////////
//
// class SflDecorationVideoCoordinate
// @explanation : Extension of video coordinate with subfile decoration
// properties
//
////////////////////////////////////////////////////////////////////////////////////
public class SflDecorationVideoCoordinate extends VideoCoordinate {

	// subfile parameters
	private int sflIniRow = 0;
	/**
	 * No check is made that this count is consistent with the rows per page or the start row.
	 * Callers must keep these values coherent.
	 */
	private int sflTotRows = 0;
	private int sflRowsPerPage = 0;

	public SflDecorationVideoCoordinate() {
	}

	public int getSflIniRow() {
		return sflIniRow;
	}

	public void setSflIniRow(int sflIniRow) {
		this.sflIniRow = sflIniRow;
	}

	public int getSflTotRows() {
		return sflTotRows;
	}

	public void setSflTotRows(int sflTotRows) {
		this.sflTotRows = sflTotRows;
	}

	public int getSflRowsPerPage() {
		return sflRowsPerPage;
	}

	public void setSflRowsPerPage(int sflRowsPerPage) {
		this.sflRowsPerPage = sflRowsPerPage;
	}

}
