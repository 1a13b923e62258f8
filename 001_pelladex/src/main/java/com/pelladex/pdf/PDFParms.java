/*
 * Holds the shared layout settings (column width, row height, font size, border) with their
 * defaults, plus two counters that hand out sequential class and image numbers starting at 1.
 */
package com.pelladex.pdf;

public class PDFParms {
	
	private double colMult = 5.38462;
	private double rowMult = 8;
	/**
	 * Kept as a string, but PDFPageStream parses it with Integer.parseInt, so it must hold a whole
	 * number.
	 */
	private String fontDim = "9";
	private int border = 5;
	private int classCounter = 0;
	private int imageCounter = 0;

	public int getNewClassNum() {
		classCounter++;
		return classCounter;
	}

	public void setColmult(double colmult) {
		colMult = colmult;
	}

	public double getColmult() {
		return colMult;
	}

	public void setRowmult(double rowmult) {
		rowMult = rowmult;
	}

	public double getRowmult() {
		return rowMult;
	}

	public void setFontdim(String fontdim) {
		fontDim = fontdim;
	}

	public String getFontdim() {
		return fontDim;
	}

	public void setBorder(int borderIn) {
		border = borderIn;
	}

	public int getBorder() {
		return border;
	}

	public int getNewImageNum() {
		imageCounter++;
		return imageCounter;
	}
}
