package com.pelladex.pdf;

/**
 * Class to set The Font if desired, usually there isn't
 * any need of setting The basic font elements
 */

public class PDFFont extends PDFClass {

    /**
     * sub type of the font (Type1 Type 2 Type3 MMType1 TrueType Type0 )
     */
    private String fieldSubType = "Type1";
    /**
     * font name
     */
    private String fieldName = "F1";
    /**
     * base font to use
     */
    private String fieldBaseFont = "Courier";
    /**
     * font encoding (WinAnsiEncoding, PDFDocEncodingMacRomanEncoding,
     * MacExpertEncoding, etc.)
     */
    private String fieldEncoding = "WinAnsiEncoding";

    /**
     * Standard method
     */
    public PDFFont(PDFFactory factory) {
        super(factory);
        setDefault();
    }

    @Override
    protected void generaClasse() {
        setLength(0);
        scrivoRiga(getClassNum() + " 0 obj");
        scrivoRiga("<<");
        // The /Type value is written with the case PDF names require.
        scrivoRiga("/Type /Font");
        scrivoRiga("/Subtype /" + getSubType());
        scrivoRiga("/Name /" + getName());
        // There is no space before the name, which PDF syntax allows because '/' starts a new
        // token.
        scrivoRiga("/BaseFont/" + getBaseFont());
        scrivoRiga("/Encoding /" + getEncoding());
        scrivoRiga(">>");
        scrivoRiga("endobj");
    }

    public String getBaseFont() {
        return fieldBaseFont;
    }

    public String getEncoding() {
        return fieldEncoding;
    }

    public String getName() {
        return fieldName;
    }

    public String getSubType() {
        return fieldSubType;
    }

    /**
     * @param baseFont
     */
    public void setBaseFont(String baseFont) {
        fieldBaseFont = baseFont;
    }

    /**
     * Repeats the field initialisers, so these values hold whichever constructor path runs.
     */
    private void setDefault() {
        setSubType("Type1");
        setName("F1");
        setBaseFont("Courier");
        setEncoding("WinAnsiEncoding");
    }

    /**
     * @param encoding
     */
    public void setEncoding(String encoding) {
        fieldEncoding = encoding;
    }

    /**
     * @param name
     */
    public void setName(String name) {
        fieldName = name;
    }

    /**
     * @param subType
     */
    public void setSubType(String subType) {
        fieldSubType = subType;
    }

    /**
     * @param inpName font code (F1 - F14)
     * @return the standard font name, or null if the code is unknown
     */
    public static String getFontName(String inpName) {
    		// Codes F1 to F14 map to the 14 standard PDF fonts in this order. Any other code
    		// returns null, and a null argument throws.
    		if (inpName.equals("F1")) 
    			return "Courier";
    		if (inpName.equals("F2")) 
    			return "Courier-Bold";
    		if (inpName.equals("F3")) 
    			return "Courier-Oblique";
    		if (inpName.equals("F4")) 
    			return "Courier-BoldOblique";
    		if (inpName.equals("F5")) 
    			return "Times-Roman";
    		if (inpName.equals("F6")) 
    			return "Times-Bold";
    		if (inpName.equals("F7")) 
    			return "Times-Italic";
    		if (inpName.equals("F8")) 
    			return "Times-BoldItalic";
    		if (inpName.equals("F9")) 
    			return "Helvetica";
    		if (inpName.equals("F10")) 
    			return "Helvetica-Bold";
    		if (inpName.equals("F11")) 
    			return "Helvetica-Oblique";
    		if (inpName.equals("F12")) 
    			return "Helvetica-BoldOblique";
    		if (inpName.equals("F13")) 
    			return "Symbol";
    		if (inpName.equals("F14")) 
    			return "ZapfDingbats";
    		return null;
    }

}
