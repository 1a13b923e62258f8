/*
 * The PDF /Pages node. It stores the page grid size, derives the MediaBox width and height from
 * the layout multipliers and border, and owns the ordered list of pages. addRow starts a new page
 * whenever row numbers fall back or on the very first row, then routes the text to the current
 * page's stream. generaClasse writes the page count, each page reference in /Kids, and the
 * MediaBox.
 */
package com.pelladex.pdf;

import java.util.Enumeration;
import java.util.Vector;

public class PDFPageCollection extends PDFClass {

	private int row=0;
	private int col=0;
	private int xLength=0;
	private int yLength=0;
	private PDFResources resources = null;
	private PDFPage currentPage = null;

	/**
	 * 0 means no row has been added yet. Row numbers from the caller start at 1, so 0 never occurs
	 * as a real row.
	 */
	private int lastRow = 0;
	
	private Vector pages = null;

	/**
	 * Pages are numbered from 1, and this counter supplies each new page's number.
	 */
	private int nbrPage = 0;

	public PDFPageCollection( PDFFactory pdfFactory ) {
		super(pdfFactory);
	}

    /**
     * Must be called before addRow, because it creates the page list. The doubled border is added
     * after the multiplication, and intValue truncates. Example: 80 columns at 5.38462 contribute
     * 430.7696 before the border.
     */
    public void initPageCollection(int row, int col, PDFResources resources) {

        setRow( row );
        setCol(col );
        this.resources = resources;
        // Page size: rows/columns times their multipliers plus a border on each side
        setXLength( new Double( ( getCol() * getParms().getColmult() ) + ( getParms().getBorder() << 1 ) ).intValue() );
        setYLength( new Double( ( getRow() * getParms().getRowmult() ) + ( getParms().getBorder() << 1 ) ).intValue() );
            
        lastRow=0;
        pages = new Vector();
        setNbrPage(0);
    }

	public void addRow( String line, int rowNum, String rows[] ) {
		// Example: rows 1, 2, 60 arrive, then row 1. The falling row number opens page 2, and
		// later rows go to that page's stream until the numbers fall again.
		if( rowNum < lastRow || lastRow == 0) {
			setNbrPage( getNbrPage() + 1 );
			currentPage = (PDFPage)PDFFactory.getFactory(this).buildPDFClass(PDFPage.class);
			currentPage.initPage( this, resources,getNbrPage(), rows );
			pages.add(currentPage);
		}
		lastRow= rowNum;
		PDFPageStream stream = currentPage.getPageStream();
		stream.addRiga( line, rowNum );
	}

	private void writePageRefs() {
		Enumeration en = pages.elements();
		while( en.hasMoreElements() ) {
			PDFPage page = (PDFPage)en.nextElement();
			scrivoRiga(page.getClassNum() + " 0 R" );
		}
	}

	@Override
	protected void generaClasse() {
		setLength(0);

		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/Type /Pages");
		// The count comes from the current page list, so it matches the references written by
		// writePageRefs.
		scrivoRiga("/Count " + pages.size() );
		scrivoRiga("/Kids [");
		writePageRefs();
		scrivoRiga("]");
		scrivoRiga("/MediaBox [ 0 0 " + getXLength() + " " + getYLength() + " ]");
		scrivoRiga(">>");
		scrivoRiga("endobj");

	}

	public int getCol() {
		return col;
	}

	public int getNbrPage() {
		return nbrPage;
	}

	public Vector getPagesList() {
		return pages;
	}

	public int getRow() {
		return row;
	}

	public int getXLength() {
		return xLength;
	}

	public int getYLength() {
		return yLength;
	}

	public void setCol(int i) {
		col = i;
	}
	
	private void reset() {
		lastRow=0;
		pages = new Vector();
		setNbrPage(0);
	}

	public void setNbrPage(int i) {
		nbrPage = i;
	}

	public void setRow(int i) {
		row = i;
	}

	public void setXLength(int i) {
		xLength = i;
	}

	private void computeLengths() {
		setXLength( new Double( ( getCol() * getParms().getColmult() ) + ( getParms().getBorder() << 1 ) ).intValue() );
        setYLength( new Double( ( getRow() * getParms().getRowmult() ) + ( getParms().getBorder() << 1 ) ).intValue() );
	}

	public void setYLength(int i) {
		yLength = i;
	}

}
