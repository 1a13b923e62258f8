/*
 * Builds the resource dictionary of a PDF page. initPDFResources stores the shared image, shape
 * and text collection and registers fourteen Type1 fonts, F1 to F14. generaClasse then writes
 * those fonts, plus the collection's images when it reports any, as one numbered indirect object.
 * initPDFResources must run before generaClasse, or the Font dictionary is written empty, and
 * running it twice appends a second set of fourteen fonts.
 */
package com.pelladex.pdf;

import java.util.Enumeration;
import java.util.Vector;

public class PDFResources extends PDFClass {
	/**
	 * Fonts in insertion order; the position in this vector is the index getFont takes, so F1 is
	 * at 0 and F14 at 13.
	 */
	private Vector fonts = new Vector();
	/**
	 * Null until initPDFResources runs, then "F1" or the collection's default font.
	 */
	private String defaultFont = null;
	/**
	 * May stay null; every method here tests for that before using it.
	 */
	private PDFExtObjCollection extObjCollection = null;

	public PDFResources( PDFFactory pdfFactory ) {
		super( pdfFactory );
	}

	public void initPDFResources( PDFExtObjCollection extObjCollection ) {
		this.extObjCollection = extObjCollection;
		createFonts();
	}

	protected void generaClasse() {
		setLength( 0 );
		scrivoRiga( getClassNum() + " 0 obj" );
		scrivoRiga( "<<" );
		// /ImageB is added only under the same test that writes the XObject block below, so the
		// procedure set and the image references always agree.
		if( extObjCollection != null && extObjCollection.getBImage() )
			scrivoRiga( "/ProcSet[/PDF /ImageB /Text]" );
		else
			scrivoRiga( "/ProcSet[/PDF /Text]" );
		scrivoRiga( "/Font <<" );
		int i = 0;
		PDFFont font;
		// Walks indices from 0 until getFont returns null; each font becomes its name and an
		// object reference, e.g. F1 with class number 5 gives "/F1 5 0 R".
		while( ( font = getFont( i ) ) != null ) {
			scrivoRiga( "/" + font.getName() + " " + (new Integer(font.getClassNum())).toString() +
				" 0 R"  );
			i++;
		}
		scrivoRiga( ">>" );
		if( extObjCollection != null && extObjCollection.getBImage() ) {
			scrivoRiga( "/XObject <<" );
			Enumeration epi = extObjCollection.getImg();
			while( epi.hasMoreElements() ) {
				PDFImage pi = (PDFImage) epi.nextElement();
				// Each image is referenced as /Im plus its number, e.g. image 2 with class number
				// 9 gives "/Im2 9 0 R".
				scrivoRiga( "/Im" + pi.getImgNbr() + " " + (new Integer( pi.getClassNum() )).toString() +
					" 0 R" );
			}
			scrivoRiga( ">>" );
		}
		scrivoRiga( ">>" );
		scrivoRiga( "endobj" );
	}

	public PDFFont getFont( int i ) {
		try {
			// An index equal to the size passes this test, but Vector.get then throws
			// ArrayIndexOutOfBoundsException, which is caught below. So any index from the size
			// upward, or a negative one, yields null, and with fourteen fonts getFont(14) is the
			// first null.
			if( i > fonts.size() ) return null;
			return (PDFFont) fonts.get( i );
		} catch( Exception e ) {
			return null;
		}
	}

	public Enumeration getImg() {
		if( extObjCollection != null && extObjCollection.getBImage() )
			return extObjCollection.getImg();
		else
			return null;
	}

	/**
	 * Unlike getImg, no image flag is checked; null comes back only when there is no collection.
	 */
	public Enumeration getSqr() {
		if( extObjCollection == null )
			return null;
		else
			return extObjCollection.getSqr();
	}

	public Enumeration getTxt() {
		if( extObjCollection == null )
			return null;
		else
			return extObjCollection.getTxt();
	}

	private void createFonts() {
		PDFFont font = null;
		PDFFactory pdfFactory = PDFFactory.getFactory( this );
		if( extObjCollection == null )
			defaultFont = "F1";
		else
			defaultFont = extObjCollection.getDftFont();
		// Each block builds a font through the factory, names it, derives its base font from that
		// name and appends it, so this order fixes the fonts' indices.
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F1" );
		font.setBaseFont( font.getFontName( "F1" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F2" );
		font.setBaseFont( font.getFontName( "F2" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F3" );
		font.setBaseFont( font.getFontName( "F3" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F4" );
		font.setBaseFont( font.getFontName( "F4" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F5" );
		font.setBaseFont( font.getFontName( "F5" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F6" );
		font.setBaseFont( font.getFontName( "F6" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F7" );
		font.setBaseFont( font.getFontName( "F7" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F8" );
		font.setBaseFont( font.getFontName( "F8" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F9" );
		font.setBaseFont( font.getFontName( "F9" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F10" );
		font.setBaseFont( font.getFontName( "F10" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F11" );
		font.setBaseFont( font.getFontName( "F11" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F12" );
		font.setBaseFont( font.getFontName( "F12" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F13" );
		font.setBaseFont( font.getFontName( "F13" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
		font = (PDFFont) pdfFactory.buildPDFClass( PDFFont.class );
		font.setSubType( "Type1" );
		font.setName( "F14" );
		font.setBaseFont( font.getFontName( "F14" ) );
		font.setEncoding( "WinAnsiEncoding" );
		setFont( font );
	}

	/**
	 * Appends without checking for duplicates; a font added here is also written into the Font
	 * dictionary.
	 */
	public void setFont( PDFFont font ) {
		fonts.add( font );
	}

	public String getDftFont() {
		return defaultFont;
	}
}
