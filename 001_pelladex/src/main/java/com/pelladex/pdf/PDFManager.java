/*
 * Builds the PDF object graph and serializes it. init2 creates the catalog, an optional
 * external-object collection, the shared resources and the page collection, then links them.
 * addRow forwards each text row to the page collection. generatePDF asks getPDFObject for the
 * ordered object list. It writes each object while recording its byte offset, then emits the xref
 * table and trailer. When printer parameters are given, it also prints each page stream as it is
 * written and may rebuild the output from images of those pages.
 */
package com.pelladex.pdf;

import com.pelladex.pdf.printer.PrintManager;
import com.pelladex.pdf.printer.PrinterParameters;
import com.pelladex.print.exports.IMGParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class PDFManager {
	private Vector objects = null;
	private PDFCatalog catalog = null;
    private PDFResources resources = null;
    private PDFPageCollection pageCollection = null;
    private PDFExtObjCollection extObjCollection = null;


    private int pageRows = 0;
    private int pageCols = 0;
    private String extResourcesPath = null;
    private String[] extResources = null;
    private PDFFactory factory = null;

    
	/**
	 * The two constructors differ only in how external resources are given, as an array of entries
	 * or as a single path. init2 builds the external-object collection from whichever one is
	 * non-null.
	 */
	public PDFManager( PDFFactory factory, int pageRows, int pageCols, String[] extResources ) {
		this.pageRows = pageRows;
		this.pageCols = pageCols;
		this.factory = factory;
		this.extResources = extResources;
        init2();
	}

	public PDFManager( PDFFactory factory, int pageRows, int pageCols, String extResourcesPath ) {
		this.pageRows = pageRows;
		this.pageCols = pageCols;
		this.factory = factory;
		this.extResourcesPath = extResourcesPath;
        init2();
	}
	
	/**
	 * Order matters here. The external-object collection must exist before resources are
	 * initialised with it, and resources must exist before the page collection, which creates
	 * pages against them. extObjCollection stays null when neither source is set.
	 */
	private void init2() {
	    catalog = (PDFCatalog)factory.buildPDFClass(PDFCatalog.class);
	    if( extResourcesPath != null )
	        extObjCollection = new PDFExtObjCollection( factory, extResourcesPath );
	    if( extResources != null )
	        extObjCollection = new PDFExtObjCollection( factory, extResources );
	    
        resources = (PDFResources)factory.buildPDFClass(PDFResources.class);
        resources.initPDFResources(extObjCollection);

        pageCollection = (PDFPageCollection)factory.buildPDFClass(PDFPageCollection.class); 
        pageCollection.initPageCollection(pageRows, pageCols, resources);
        
	    catalog.setColl(pageCollection);
	}

	public void addRow( String row, int rowNum, String[] rows ) {
		pageCollection.addRow(row, rowNum, rows );
    }

	public void generatePDF( String fileOut, FileOutputStream afos, PrinterParameters parameters )
            throws IOException {
        List printedPages = new ArrayList();
        PrintManager printManager = null;
        if( parameters != null ) {
            printManager = new PrintManager();
            printManager.init( parameters );
        }
	    
		// getPDFObject must run before objects.size() is read, because it is the call that fills
		// objects.
		Enumeration rmkClasses = getPDFObject().elements();
		int i = 0;
		// One slot more than the object count, because entry 0 is the free-list head "0000000000
		// 65535 f".
		String[] xref = new String[objects.size()+1];
		xref[i++] = "0000000000 65535 f";

		String ultime10 = "0000000000 00000 n";
		String pdfVers = "%PDF-1.3\r\n";
		long byteProg = 0;
        afos.write( toBytes( pdfVers ) );
		
		/*
		 * SALVATAGGIO DEGLI OGGETTI NEL FILE PDF
		 */
		
		byteProg = 10;
		while( rmkClasses.hasMoreElements() ) {

			String seek = new String( new Long( byteProg ).toString() );
			// Left-pads the offset to 10 digits inside the 20-character entry template. Example:
			// offset 10 becomes "0000000010 00000 n".
			xref[i++] = ultime10.substring( 0, 10 - seek.length() ) + seek + ultime10.substring( 10 );
			PDFClass pdfClass = (PDFClass)rmkClasses.nextElement();
            afos.write( pdfClass.getContent() );
            // The running offset advances by each object's reported length. It must equal the
            // bytes just written for later xref entries and startxref to point at the right place.
            byteProg += pdfClass.getLength();
            // Pages are printed in the order their streams are written. The returned results are
            // collected for a later image rebuild.
            if( printManager != null && pdfClass instanceof PDFPageStream ) {
                printedPages.add( printManager.printPage( ((PDFPageStream)pdfClass).getPageContent() ) );
            }
		}

        String xrefString = "xref\r\n";
        afos.write( toBytes( xrefString ) );
		// Declares one xref subsection that starts at object 0 and holds every entry, including
		// the free head.
		xrefString = "0 " + xref.length + "\r\n";
        afos.write( toBytes( xrefString ) );

		for( int j = 0; j < xref.length; j++ ) {
            xrefString = xref[j] + "\r\n";
            afos.write( toBytes( xrefString ) );
		}

		xrefString = "trailer\r\n";
        afos.write( toBytes( xrefString ) );
        xrefString = "<<\r\n";
        afos.write( toBytes( xrefString ) );
        xrefString = "/Size " + (xref.length) + "\r\n";
        afos.write( toBytes( xrefString ) );
        xrefString = "/Root " + catalog.getClassNum() + " 0 R\r\n";
        afos.write( toBytes( xrefString ) );
        xrefString = ">>\r\n";
        afos.write( toBytes( xrefString ) );
        xrefString = "startxref\r\n";
        afos.write( toBytes( xrefString ) );
        // After the loop, byteProg is the offset where "xref" begins, which is the value startxref
        // needs.
        xrefString = new Long( byteProg ).toString() + "\r\n";
        afos.write( toBytes( xrefString ) );
        xrefString = "%%EOF\r\n";
        afos.write( toBytes( xrefString ) );

		afos.flush();
		// Closes the stream it was handed, so the caller must not write to it afterwards.
		afos.close();

        if( printManager != null ) {
            printManager.close();
            // Only when printing as image does IMGParser rebuild the output file from the printed
            // pages.
            if( parameters.isPrintAsImage() )
                IMGParser.getPDFFromImages(fileOut, printedPages);
        }
	 }
	
    /**
     * Encodes with the platform default charset.
     */
    private static byte[] toBytes(String rmkString) {
        return rmkString.getBytes();
    }

        /**
         * First lets each page stream replace its special values, then rebuilds the object list
         * from scratch on every call. The order is catalog; each image and its stream length, only
         * when the collection reports images; resources; fonts until getFont returns null; page
         * collection; then page, stream and stream length for each page. Xref entry k is written
         * for the k-th element here, counting from object 1. The file is therefore consistent only
         * if each object's class number equals its position in this list.
         */
        public Vector getPDFObject() {
		Enumeration pages = pageCollection.getPagesList().elements();
		while( pages.hasMoreElements() ) {
			PDFPage page = (PDFPage)pages.nextElement();
			page.getPageStream().replaceSpcValues();
		}

		objects = new Vector();

		// INSERISCO NEL VECTOR L'OGGETTO ROOT
		objects.add(catalog);
		
		if( extObjCollection != null && extObjCollection.getBImage() ) {
		    Enumeration images = extObjCollection.getImg();
		    while( images.hasMoreElements() ) {
		        PDFImage image =  (PDFImage)images.nextElement();
	            objects.add(image);
	            objects.add(image.getStreamLength());
		    }
		}
		
		objects.add(resources);

		int i = 0; 
		PDFFont font = null;
		while( (font = resources.getFont(i)) != null) {
	        objects.add(font);	            
            i++;
		}
		
		// INSERISCO NEL VECTOR L'OGGETTO pageCollection 
		objects.add(pageCollection);
		// INSERISCO NEL VECTOR L'OGGETTO LISTA PAGINE IN UN ARRAY NEL PDF
		Enumeration pageColl = pageCollection.getPagesList().elements();
		while(pageColl.hasMoreElements()) {
			PDFPage currPage = (PDFPage)pageColl.nextElement();
			objects.add(currPage);
			objects.add(currPage.getPageStream());
			objects.add(currPage.getPageStream().getStreamLength());
		}		

		
		return objects;
	}
}
