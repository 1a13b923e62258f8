/*
 * Embeds an image file in the PDF as an image XObject. generaClasse writes the dictionary, then
 * copies the file's bytes unchanged between stream and endstream, labelled /DCTDecode, so the file
 * is expected to already hold JPEG data. The stream length lives in a separate object referenced
 * indirectly, which leggoFile fills in as it reads the file.
 */
package com.pelladex.pdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class reads an image file and memorize it into a PDF page
 */

public class PDFFileImage extends PDFImage {
    
    public PDFFileImage(PDFFactory factory) {
        super(factory);
    }
    
    /**
     * @return true for a color image, false for a gray scaled image
     */
    public boolean getColor() {
        return fieldColor;
    }

    /**
     * @param color
     */
    public void setColor(boolean color) {
        fieldColor = color;
    }

    /**
     * @return the file to read, with $VALUE$ replaced if a value is set
     */
    @Override
    public String getFile() {
        // When a substitution value is present every $VALUE$ in the path is replaced, so
        // "img/$VALUE$.jpg" with value 42 reads img/42.jpg.
        if (getSostValue() != null)
            return file.replaceAll("\\$VALUE\\$",getSostValue());
        else
            return file;
    }

    /**
     * @param file
     */
    public void setFile(String file) {
        this.file = file;
    }
    /**
     * Returns null when no file is set or reading fails, and on success records the byte count in
     * the length object before returning the bytes.
     */
    private byte[] leggoFile() {
        if (getFile() == null)
            return null;

        byte[] b = null;
        try {
        	RandomAccessFile raf = new RandomAccessFile(getFile(),"r");
			b = new byte[(int)raf.length()];

			getStreamLength().setStreamLength((int)raf.length());
			raf.readFully(b);
			raf.close();
		} catch (Exception e) {
		    System.out.println(e.toString());
		    return null;
		}    
        return b;
    }

    @Override
    protected void generaClasse() {
        setLength(0);
        scrivoRiga(getClassNum() + " 0 obj");
        scrivoRiga("<<");
        scrivoRiga("/BitsPerComponent 8");
        if (getColor())
            scrivoRiga("/ColorSpace /DeviceRGB");
        else
            scrivoRiga("/ColorSpace /DeviceGray");

        try {
            // ImageIO reads the image only if a dimension is missing; if that read fails both stay
            // as they were, possibly 0.
            if (getHeight() == 0 || getWidth() == 0) {
                BufferedImage img = ImageIO.read(new File(getFile()));
                setHeight(img.getHeight());
                setWidth(img.getWidth());
            }
        } catch (Exception e) {}    //vabbhe è solo per la misura
        
        scrivoRiga("/Filter /DCTDecode");
        scrivoRiga("/Height " + getHeight());
        scrivoRiga("/Width " + getWidth());
        // An indirect reference lets the length be written here even though the file is only read
        // a few lines below.
        scrivoRiga("/Length " + (getStreamLength().getClassNum())+ " 0 R");
        scrivoRiga("/Type /XObject");
        scrivoRiga("/Subtype /Image");

        scrivoRiga(">>");
        scrivoRiga("stream");
        scrivoRiga(leggoFile());
        scrivoRiga("endstream");
        scrivoRiga("endobj");
    }

    /**
     * Prende eventuali proprietà dell'elemento xml
     * @param node
     */
    @Override
	public void propertyFromXML(Node node)
    {
        NodeList nl = node.getChildNodes();
        
        for(int i=0;i<nl.getLength();i++){
            Node nd = nl.item(i);
            if (nd.getNodeName().equals("file")) setFile(nd.getFirstChild().getNodeValue());
            else if (nd.getNodeName().equals("color")) setColor((new Boolean(nd.getFirstChild().getNodeValue())).booleanValue());
        }
        
        super.propertyFromXML(node);
    }



}
