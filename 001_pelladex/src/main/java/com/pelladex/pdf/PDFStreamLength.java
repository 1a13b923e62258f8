/*
 * Writes a numbered PDF object whose only content is an integer length, e.g. class number 7 and
 * length 312 give "7 0 obj", "312", "endobj"; the length is 0 until setStreamLength is called.
 */
package com.pelladex.pdf;

public class PDFStreamLength extends PDFClass {

	public PDFStreamLength( PDFFactory pdfFactory ) {
		super( pdfFactory );
		setStreamLength( 0 );
	}

	protected void generaClasse() {
		setLength( 0 );
		scrivoRiga( getClassNum() + " 0 obj" );
		scrivoRiga( (new Integer( getStreamLength() )).toString() );
		scrivoRiga( "endobj" );
	}

	public int getStreamLength() {
		return( streamLength );
	}

	private void resetStreamLength() {
		setStreamLength( 0 );
	}

	public void setStreamLength( int streamLength ) {
		this.streamLength = streamLength;
	}

	private int streamLength = 0;
}
