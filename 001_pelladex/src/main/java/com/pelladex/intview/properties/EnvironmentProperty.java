/*
 * Base class for a screen region described by a VideoCoordinate. Each subclass supplies the
 * property type, whose description prefixes every key, and a custom manager value. loadProperties
 * reads the region from a Properties set and storeProperties writes it back. initVideo turns the
 * region into absolute first and last rows and columns for a given screen size. contains then
 * tests whether a video coordinate lies wholly inside that region, so initVideo must run first.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnvironmentPropertyType;
import com.pelladex.intview.enums.EnvironmentVideoScope;
import com.pelladex.intview.enums.VideoCoordinateType;
import com.pelladex.intview.video.VideoCoordinate;

import java.util.Properties;

public abstract class EnvironmentProperty {

	public EnvironmentProperty() {

		localInit();
	}

	/**
	 * Key suffixes appended to the property description: a description "X" gives keys such as
	 * "X.rowini" and "X.num of rows".
	 */
	public static final String ROW_INI = ".rowini";

	public static final String COL_INI = ".colini";

	public static final String ROW_INI_TYPE = ".rowini type";

	public static final String COL_INI_TYPE = ".colini type";

	public static final String NUM_OF_ROWS = ".num of rows";

	public static final String NUM_OF_COLS = ".num of cols";

	public static final String SCOPE = ".scope";

	/**
	 * Null until loaded or set; while null, storeProperties and initVideo do nothing.
	 */
	private VideoCoordinate coordinate = null;

	/**
	 * Absolute bounds set by initVideo, inclusive at both ends; they stay 0 until then.
	 */
	private int rowIni = 0;

	private int rowFin = 0;

	private int colIni = 0;

	private int colFin = 0;

	private EnvironmentVideoScope videoScope = null;

	/**
	 * Also run from the constructor; clears the region and sets the default scope to BOTH.
	 */
	protected void localInit() {

		coordinate = null;

		rowIni = 0;

		rowFin = 0;

		colIni = 0;

		colFin = 0;

		videoScope = EnvironmentVideoScope.BOTH;

	}

	public abstract EnvironmentPropertyType getEnvironmentPropertyType();

	/**
	 * Default does nothing and reports true.
	 */
	public boolean close() {

		return true;
	}

	/**
	 * A null description means the subtype keeps no stored region, and the method returns without
	 * changing state. Otherwise a new coordinate replaces any previous one, and each key that is
	 * present sets its field. Absent keys keep the new coordinate's defaults. A non-numeric value
	 * makes parseInt throw to the caller.
	 */
	public void loadProperties(Properties pr) throws Exception {

		String key = this.getEnvironmentPropertyType().getPropertyDescription();

		if (key == null) {

			return;
		}

		coordinate = new VideoCoordinate();

		String rini = pr.getProperty(key + ROW_INI);

		String rtyp = pr.getProperty(key + ROW_INI_TYPE);

		String nrow = pr.getProperty(key + NUM_OF_ROWS);

		String cini = pr.getProperty(key + COL_INI);

		String ctyp = pr.getProperty(key + COL_INI_TYPE);

		String ncol = pr.getProperty(key + NUM_OF_COLS);

		String vsco = pr.getProperty(key + SCOPE);

		if (rini != null) {
			coordinate.setRowIni(Integer.parseInt(rini));
		}

		if (rtyp != null) {
			coordinate.setRowIniType(VideoCoordinateType.getCoordinateTypeByName(rtyp));
		}

		if (nrow != null) {
			coordinate.setNumOfRows(Integer.parseInt(nrow));
		}

		if (cini != null) {
			coordinate.setColIni(Integer.parseInt(cini));
		}

		if (ctyp != null) {
			coordinate.setColIniType(VideoCoordinateType.getCoordinateTypeByName(ctyp));
		}

		if (ncol != null) {
			coordinate.setNumOfCols(Integer.parseInt(ncol));
		}

		if (vsco != null) {
			videoScope = EnvironmentVideoScope.getVideoScopeByName(vsco);
		}

	}

	/**
	 * Writes all seven keys only when a coordinate exists and the description is not null. Both
	 * coordinate types and the scope must be set, because their names are read directly.
	 */
	public void storeProperties(Properties pr) throws Exception {

		if (coordinate == null) {
			return;
		}

		String key = this.getEnvironmentPropertyType().getPropertyDescription();

		if (key == null) {

			return;
		}

		pr.setProperty(key + ROW_INI, Integer.toString(coordinate.getRowIni()));

		pr.setProperty(key + ROW_INI_TYPE, coordinate.getRowIniType().getCoordinateName());

		pr.setProperty(key + NUM_OF_ROWS, Integer.toString(coordinate.getNumOfRows()));

		pr.setProperty(key + COL_INI, Integer.toString(coordinate.getColIni()));

		pr.setProperty(key + COL_INI_TYPE, coordinate.getColIniType().getCoordinateName());

		pr.setProperty(key + NUM_OF_COLS, Integer.toString(coordinate.getNumOfCols()));

		pr.setProperty(key + SCOPE, videoScope.getVideoScopeName());

	}

	public VideoCoordinate getCoordinate() {

		return coordinate;
	}

	public void setCoordinate(VideoCoordinate coordinate) {

		this.coordinate = coordinate;
	}

	/**
	 * Relative types count from the far edge. With totRow 24, a BOTTOM_RELATIVE rowIni of 3 and 2
	 * rows, rowIni becomes 21 and rowFin 22. Other types use the stored value as it is. Columns
	 * work the same way with RIGHT_RELATIVE and totCol.
	 */
	public void initVideo(int totRow, int totCol) {

		if (coordinate == null) {
			return;
		}

		if (coordinate.getRowIniType() == VideoCoordinateType.BOTTOM_RELATIVE) {

			this.rowIni = totRow - coordinate.getRowIni();

		} else {
			this.rowIni = coordinate.getRowIni();
		}

		this.rowFin = this.rowIni + coordinate.getNumOfRows() - 1;

		if (coordinate.getColIniType() == VideoCoordinateType.RIGHT_RELATIVE) {

			this.colIni = totCol - coordinate.getColIni();

		} else {
			this.colIni = coordinate.getColIni();
		}

		this.colFin = this.colIni + coordinate.getNumOfCols() - 1;
	}

	public boolean contains(VideoCoordinate vidCoor) {

		// A rowIni below 1 or a colIni below 0 means nothing is contained; this is the case before
		// initVideo, when rowIni is still 0.
		if ((this.rowIni < 1) || (this.colIni < 0)) {
			return false;
		}

		int rini = 0;

		int rfin = 0;

		// Only rows get the offset added; columns are compared as stored. Example: a region of
		// rows 21-22 and columns 0-79 contains a coordinate at row 20 with offset 1 and 2 rows,
		// since it spans rows 21-22.
		rini = vidCoor.getRowIni() + vidCoor.getRowOffset();

		rfin = rini + vidCoor.getNumOfRows() - 1;
		
		int cini = 0;

		int cfin = 0;

		cini = vidCoor.getColIni();

		cfin = cini + vidCoor.getNumOfCols() - 1;

		if (cini < this.colIni || cfin > this.colFin) {
			return false;
		}

		if (rini < this.rowIni || rfin > this.rowFin) {
			return false;
		}

		return true;
	}
	
	/**
	 * Each subclass supplies this value; this class does not read it.
	 */
	public abstract String getCustomManager();

	public EnvironmentVideoScope getVideoScope() {
		return videoScope;
	}

	public void setVideoScope(EnvironmentVideoScope videoScope) {
		this.videoScope = videoScope;
	}
	
}
