/*
 * Describes a rectangle on the screen's character grid: a start row and column, each with a
 * coordinate type that defaults to ABSOLUTE, a size in rows and columns, and a row offset. All
 * values default to zero. All fields are primitives or enum values, so a clone shares no mutable
 * state with the original.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.enums.VideoCoordinateType;

////////////////////////////////////////////////////////////////////////////////////
//
// class VideoCoordinate
// @explanation : Generic coordinate for ask for the coordinates of different
// fields and wrappers into the video
//
////////////////////////////////////////////////////////////////////////////////////
public class VideoCoordinate implements Cloneable {

	private int rowIni = 0;
	private VideoCoordinateType rowIniType = VideoCoordinateType.ABSOLUTE;
	private int colIni = 0;
	private VideoCoordinateType colIniType = VideoCoordinateType.ABSOLUTE;
	private int numOfRows = 0;
	private int numOfCols = 0;

	/**
	 * Defaults to 0. It is stored separately from rowIni and is not applied to it by this class.
	 */
	private int rowOffset = 0;

	public int getRowOffset() {
		return rowOffset;
	}

	public void setRowOffset(int rowOffset) {
		this.rowOffset = rowOffset;
	}

	public int getRowIni() {
		return rowIni;
	}

	public void setRowIni(int rowIni) {
		this.rowIni = rowIni;
	}

	public int getColIni() {
		return colIni;
	}

	public void setColIni(int colIni) {
		this.colIni = colIni;
	}

	public int getNumOfRows() {
		return numOfRows;
	}

	public void setNumOfRows(int numOfRows) {
		this.numOfRows = numOfRows;
	}

	public int getNumOfCols() {
		return numOfCols;
	}

	public void setNumOfCols(int numOfCols) {
		this.numOfCols = numOfCols;
	}

	public VideoCoordinateType getRowIniType() {
		return rowIniType;
	}

	public void setRowIniType(VideoCoordinateType rowIniType) {
		this.rowIniType = rowIniType;
	}

	public VideoCoordinateType getColIniType() {
		return colIniType;
	}

	public void setColIniType(VideoCoordinateType colIniType) {
		this.colIniType = colIniType;
	}


	/**
	 * A copy of this coordinate, to be changed without touching the field's one
	 */
	@Override
	public VideoCoordinate clone() throws CloneNotSupportedException {
		// Object.clone copies every field. Because all of them are primitives or enums, changing
		// the copy leaves the field's own coordinate unchanged.
		return (VideoCoordinate) super.clone();
	}
}
