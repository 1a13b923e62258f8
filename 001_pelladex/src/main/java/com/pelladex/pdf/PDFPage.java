/*
 * A PDF /Page object. initPage stores its parent collection, shared resources, page number and row
 * buffer, and creates the page's content stream from them. generaClasse writes the dictionary that
 * links these objects by class number. initPage must be called before generaClasse or
 * getPageStream, because the collection, resources and stream are null until then.
 */
package com.pelladex.pdf;

public class PDFPage extends PDFClass {

	private PDFPageCollection collection = null;
	private PDFResources resources = null;
	private PDFPageStream pageStream = null;
	
	private int pageNumber = 0;
    private String[] rows = null;
    
	public PDFPage( PDFFactory pdfFactory ) {
		super(pdfFactory);
	}
	
	/**
	 * The rows array is the caller's buffer, not a copy. It is stored and also passed to the
	 * stream.
	 */
	public void initPage( PDFPageCollection collection, PDFResources resources, int pageNumber, String[] rows  ) {
		this.collection = collection;
		this.resources = resources;
		this.pageNumber = pageNumber;
        this.rows   = rows;
		initStream();
	}

	@Override
	protected void generaClasse() {
		// Clears the accumulated length so that regenerating the object does not append to earlier
		// output.
		setLength(0);

		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/Type /Page");
		scrivoRiga("/Parent " + collection.getClassNum() + " 0 R" );
		scrivoRiga("/Resources " + resources.getClassNum() + " 0 R" );
		scrivoRiga("/Contents " + getPageStream().getClassNum() + " 0 R" );
		scrivoRiga(">>");
		scrivoRiga("endobj");

	}

	public PDFPageStream getPageStream() {
		return pageStream;
	}

	/**
	 * The stream receives the page width and height, row and column counts, and default font from
	 * the collection and resources. It also receives the resources' image, text and square
	 * objects, plus the page number and row buffer.
	 */
	private void initStream() {
		pageStream = (PDFPageStream)PDFFactory.getFactory(this).buildPDFClass(PDFPageStream.class);
		pageStream.initPageStream( 
                collection.getXLength(), 
                collection.getYLength(), 
                collection.getRow(), 
                collection.getCol(), 
                resources.getDftFont(), 
                resources.getImg(),
                resources.getImg(),
                resources.getTxt(),
                resources.getSqr(),
                pageNumber,
                rows );
	}

}
