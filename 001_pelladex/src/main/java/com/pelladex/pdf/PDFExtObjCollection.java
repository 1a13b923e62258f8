package com.pelladex.pdf;

import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Raccolta di oggetti PDF non previsti nel template (immagini, testi,
 * rettangoli e font di default) da includere nel PDF in costruzione.
 * 
 * La collection si costruisce con un file oppure con un array di righe.
 * Il file puo' essere un XML oppure un file a righe con colonne fisse,
 * quindi righe come <pre>
 * IMG pagina
 * IMG colonna
 * IMG height
 * IMG width
 * IMG colore [RGB | altro = scala di grigi]
 * IMG scope
 * IMG nome file con path fisico
 * </pre>
 */

public class PDFExtObjCollection {

    /**
     * flag di gestione immagine
     */
    private boolean bImage = false;

    /**
     * Vector con delle immagini
     */
    private Vector<PDFImage> img = null;
    
    /**
     * Both stay null until the first TXT or SQR entry (or XML load) creates them, so getTxt and
     * getSqr may return null.
     */
    private Vector<PDFExtText> txt = null;
    private Vector<PDFSqr> sqr = null;
    /**
     * codice del font di default 
     */
    private String dftFont = "F1";
    /**
     * Every image is built through this factory, so each one gets a constructor taking PDFFactory.
     */
    private final PDFFactory factory;
    
    /**
     * costruisco l'oggetto vuoto
     */
    public PDFExtObjCollection(PDFFactory factory) {
        this.factory = factory;
    }  
    
    /**
     * A null path leaves the collection empty rather than failing.
     */
    public PDFExtObjCollection(PDFFactory factory,String collFile) {
        this(factory);
        if (collFile != null)
            loadExtData(collFile);
    }
    
    public PDFExtObjCollection(PDFFactory factory,String[] collData) {
        this(factory);
        if (collData != null)
            loadExtDataFromArray(collData);
    }
    
    protected void loadExtDataFromArray(String[] collData)
		 {
   // Each entry goes through loadRow, so every entry needs at least three characters and must
   // follow the fixed column layout.
   for(int i=0;i<collData.length;i++)
        loadRow(collData[i]);

}

protected void loadExtData(String file)
                {
    RandomAccessFile raf = null;
    try {
        	raf = new RandomAccessFile(file,"r");
			String linea = null;
			boolean prima=true;
			// Only the first line is checked for an XML prolog; a file that starts with a blank
			// line or a BOM is read as fixed-column rows.
			while((linea = raf.readLine()) != null) {
			    if(prima) {
			        if(linea.startsWith("<?xml")) {//c'è un XML
			            // Rows already read are discarded, because the whole file is parsed again
			            // as XML and nothing after this call is read as rows.
			            loadFromXML(file);
			            return;
			        }
			        prima=false;
			    }
			    loadRow(linea);
			}
    } catch (Exception e) {
		    // Any failure, including a bad number in a row, stops loading and is only printed;
		    // rows already added stay in the collection.
		    System.out.println(e.toString());
    } finally {
    	if (raf != null) try {raf.close(); raf = null;} catch (Exception e) {};
    }
}

	/**
	 * carica gli oggetti da un file XML
	 * @param file
	 * @throws Exception 
	 */
	private void loadFromXML(String file) throws Exception 
	{
	    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	    // niente entita' o DTD esterne
	    builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    // These features are Xerces-specific; setFeature throws if the parser in use does not know
	    // them, and that exception is caught in loadExtData.
	    builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();

		Document domDoc = builder.parse(file);
		// IMG entries are added before BC entries, so in getImg all file images come before all
		// barcode images, whatever their order in the XML.
		loadFileImagesFromXML(domDoc.getElementsByTagName("IMG"));
		loadBarcodeImagesFromXML(domDoc.getElementsByTagName("BC"));
		loadTextFromXML(domDoc.getElementsByTagName("TXT"));
		loadSquareFromXML(domDoc.getElementsByTagName("SQR"));
		loadFontFromXML(domDoc.getElementsByTagName("FNT"));	    
	}



	/**
	 * @param nl
	 * @throws Exception 
	 */
	private void loadFileImagesFromXML(NodeList nl) throws Exception
	{
	    // The image vector is created even when there are no IMG elements, so getImg returns an
	    // empty enumeration, not null, after any XML load.
	    if (!bImage) {
	        bImage = true;
	        img = new Vector<PDFImage>();
	    }
	    
	    if (nl == null || nl.getLength() == 0)
	        return;
	    for(int i=0;i<nl.getLength();i++) {
	        Node node = nl.item(i);
	        PDFImage pImg = factory.buildPDFClass(PDFFileImage.class);
	        img.add(pImg);
	        pImg.propertyFromXML(node);
	    }
	}
	
	/**
	 * @param nl
	 * @throws Exception 
	 */
	private void loadBarcodeImagesFromXML(NodeList nl) throws Exception
	{
	    if (!bImage) {
	        bImage = true;
	        img = new Vector<PDFImage>();
	    }
	    
	    if (nl == null || nl.getLength() == 0)
	        return;
	    for(int i=0;i<nl.getLength();i++) {
	        Node node = nl.item(i);
	        PDFImage pImg = factory.buildPDFClass(PDFBarcodeImage.class);
	        img.add(pImg);
	        pImg.propertyFromXML(node);
	    }
	}	

	/**
	 * @param nl
	 * @throws Exception 
	 */
	private void loadTextFromXML(NodeList nl) throws Exception
	{
	    // As with images, the text vector exists after an XML load even when there are no TXT
	    // elements.
	    if (txt == null)
	        txt = new Vector<PDFExtText>();
	    
	    if (nl == null || nl.getLength() == 0)
	        return;
	    for(int i=0;i<nl.getLength();i++) {
	        Node node = nl.item(i);
	        PDFExtText eTxt = new PDFExtText("ExtText");
	        txt.add(eTxt);
	        eTxt.propertyFromXML(node);
	    }
	}
	
	/**
	 * @param nl
	 * @throws Exception 
	 */
	private void loadSquareFromXML(NodeList nl) throws Exception
	{
	    if (sqr == null)
	        sqr = new Vector<PDFSqr>();
	    
	    if (nl == null || nl.getLength() == 0)
	        return;
	    for(int i=0;i<nl.getLength();i++) {
	        Node node = nl.item(i);
	        PDFSqr s = new PDFSqr("Sqr");
	        sqr.add(s);
	        s.propertyFromXML(node);
	    }
	}

	/**
	 * @param nl
	 * @throws Exception 
	 */
	private void loadFontFromXML(NodeList nl) throws Exception
	{
	    if (nl == null || nl.getLength() == 0)
	        return;
	    for(int i=0;i<nl.getLength();i++) {
	        Node node = nl.item(i);
	        // When there are several FNT nodes or documentFont children, the last one wins.
	        loadFontFromXML(node);
	    }
	}

	public void loadFontFromXML(Node node) throws Exception
	{
	    NodeList nl = node.getChildNodes();
	    
	    for(int i=0;i<nl.getLength();i++){
	        Node nd = nl.item(i);
	        if (nd.getNodeName().equals("documentFont")) {
	            // An empty documentFont element has no child node, so getFirstChild returns null
	            // here and throws.
	            dftFont = nd.getFirstChild().getNodeValue();
	        }
	    }
	}

/**
 * legge una riga a colonne fisse: i primi tre caratteri indicano il tipo
 * (IMG, TXT, SQR, FNT)
 * @param linea
 */
private void loadRow(String linea) {
    String type = null;

    // Lines shorter than three characters throw StringIndexOutOfBoundsException. Unknown types are
    // ignored.
    type = linea.substring(0, 3);

    if (type.equals("IMG")) {
        if (!bImage) {
            bImage = true;
	        img = new Vector<PDFImage>();
        }
        PDFFileImage pImg = factory.buildPDFClass(PDFFileImage.class);
        // The file name runs from column 38 to the end of the line, so trailing spaces become part
        // of the path.
        pImg.setFile(linea.substring(38));
        pImg.setRow((new Integer(linea.substring(4, 8))).intValue());
        pImg.setCol((new Integer(linea.substring(9, 13))).intValue());
        // Fields are fixed width and separated by one column: row 4-7, col 9-12, height 14-19,
        // width 21-26. new Integer does not trim, so they must be zero-padded, for example "0012",
        // not " 12".
        pImg.setHeight((new Integer(linea.substring(14, 20))).intValue());
        pImg.setWidth((new Integer(linea.substring(21, 27))).intValue());
        if (linea.substring(28, 31).equals("RGB"))
            pImg.setColor(true);
        else
            pImg.setColor(false);
        // Scope is exactly five characters, 32-36, and is kept with any padding.
        pImg.setScope(linea.substring(32, 37));
        img.addElement(pImg);
    }
    if (type.equals("TXT")){
        if (txt == null)
    	    txt = new Vector<PDFExtText>();
        PDFExtText eTxt = new PDFExtText("ExtText");
        eTxt.setRow((new Integer(linea.substring(4, 8))).intValue());
        eTxt.setCol((new Integer(linea.substring(9, 13))).intValue());
        eTxt.setHeight((new Integer(linea.substring(14, 16))).intValue());
        eTxt.setScope(linea.substring(17, 22));
        //c'è il punto e virgola o no ?
        if( (linea.substring(25, 26)).equals(";") ) {
            eTxt.setFont(linea.substring(23,25));
            eTxt.setText(linea.substring(26));
        }
        else {
            eTxt.setFont(linea.substring(23,26));
            eTxt.setText(linea.substring(27));
        }
        txt.addElement(eTxt);
    }
    if (type.equals("SQR")){
        if (sqr == null)
    	    sqr = new Vector<PDFSqr>();
        PDFSqr s = new PDFSqr("Sqr");
        s.setRow((new Integer(linea.substring(4, 8))).intValue());
        s.setCol((new Integer(linea.substring(9, 13))).intValue());
        s.setSRow((new Integer(linea.substring(14, 18))).intValue());
        s.setSCol((new Integer(linea.substring(19, 23))).intValue());
        s.setHeight((new Integer(linea.substring(24,26))).intValue());
        // Border and fill colours are 14-character fields, 27-40 and 42-55, passed unparsed.
        s.setBColor(linea.substring(27,41));
        s.setIColor(linea.substring(42,56));
        // The flag is "true" (4 characters) or "false" (5), so scope starts at 62 or 63. Any other
        // 5-character flag parses as false.
        if( (linea.substring(57, 61)).equals("true")) {
            s.setExtCoord((new Boolean(linea.substring(57,61))).booleanValue());
            s.setScope((linea.substring(62, 67)));
        }else {
            s.setExtCoord((new Boolean(linea.substring(57,62))).booleanValue());
            s.setScope((linea.substring(63, 68)));
        }
        sqr.addElement(s);
    }
  
    if (type.equals("FNT")){
        // The rest of the line is kept as is, trailing characters included.
        dftFont = linea.substring(4);
    }
}

/**
 * accesso al flag di immagini
 */
public boolean getBImage() {
    return bImage;
}

/**
 * accesso all'immagine
 */
public Enumeration<PDFImage> getImg() {
    // Returns null when no image entry has been loaded, so callers must check before iterating.
    if (img != null)
        return img.elements();
    else
        return null;
}

/**
 * accesso al rettangolo
 */
public Enumeration<PDFSqr> getSqr() {
    if (sqr != null)
        return sqr.elements();
    else 
        return null;
}

/**
 * accesso al testo
 */
public Enumeration<PDFExtText> getTxt() {
    if (txt != null)
        return txt.elements();
    else
        return null;
}

	/**
	 * codice del font di default
	 */
	public String getDftFont() {
	    return dftFont;
	}

}
