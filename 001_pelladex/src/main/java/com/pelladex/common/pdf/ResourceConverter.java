/*
 * Reads a line-based resource file, sorts its lines by a three-letter prefix (TXT, IMG, SQR or
 * FNT) into four lists, and writes them out as an XML file named after the input plus ".xml".
 * convFile fills the lists and then calls genXML, which reads them, so genXML depends on that
 * order. Each record type is cut from fixed character columns. Only TXT text passes through
 * parseChar for escaping.
 */
package com.pelladex.common.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

public class ResourceConverter {
	/**
	 * Raw lines for each prefix. They are null until convFile runs, and each convFile call
	 * replaces them with new empty lists.
	 */
	private Vector<String>img = null;
	private Vector<String>txt=null;
	private Vector<String>sqr=null;
	private Vector<String>fnt = null;
	
	public void convFile(String file) throws Exception{
		img = new Vector<String>();
		txt = new Vector<String>();
		sqr = new Vector<String>();
		fnt = new Vector<String>();
		
		// RandomAccessFile.readLine turns each byte into one char without decoding. Lines with
		// none of the four prefixes are dropped.
		RandomAccessFile raf = new RandomAccessFile(file,"r");
		String linea = null;
		
		while (true){
			linea = raf.readLine();
			if (linea == null) break;
			if (linea.startsWith("TXT")){
				txt.add(linea);
			}
			else if (linea.startsWith("IMG")){
				img.add(linea);
			}
			else if (linea.startsWith("SQR")){
				sqr.add(linea);
			}
			else if (linea.startsWith("FNT")){
				fnt.add(linea);
			}
		}
		
		// For example, "res.txt" is written to "res.txt.xml".
		genXML(file+".xml");
	}
	
	private void genXML(String fileXML) throws Exception{
		File fx = new File(fileXML);
		if (fx.exists()) fx.delete();
		
		FileOutputStream fos = new FileOutputStream(fx);
		fos.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n".getBytes());
		fos.write("<RESOURCE>\r\n".getBytes());
		
		int conta = 0;
		Iterator<String> iter = img.iterator();
		while (iter.hasNext()){
			String linea = iter.next();
			// The index counts from 0 separately for each record type.
			fos.write(("<IMG index=\""+Integer.toString(conta++)+"\">\r\n").getBytes());
			// Fixed columns: row 4-7, col 9-12, height 14-19, width 21-26, colour flag 28-30,
			// scope 32-36, and the file name from 38 to the end. A line shorter than 38 characters
			// throws StringIndexOutOfBoundsException.
			fos.write(("<file>"+linea.substring(38)+"</file>\r\n").getBytes());
			fos.write(("<col>"+linea.substring(9, 13)+"</col>\r\n").getBytes());
			fos.write(("<row>"+linea.substring(4, 8)+"</row>\r\n").getBytes());
			fos.write(("<height>"+linea.substring(14,20)+"</height>\r\n").getBytes());
			fos.write(("<width>"+linea.substring(21, 27)+"</width>\r\n").getBytes());
			// Any flag other than exactly "RGB" gives false.
			if (linea.substring(28, 31).equals("RGB")) fos.write("<color>true</color>\r\n".getBytes());
			else fos.write("<color>false</color>\r\n".getBytes());
			
			fos.write(("<scope>"+linea.substring(32, 37).trim()+"</scope>\r\n").getBytes());
			fos.write("</IMG>\r\n".getBytes());
		}
		
		conta = 0;
		iter = sqr.iterator();
		while (iter.hasNext()){
			String linea = iter.next();
			fos.write(("<SQR index=\""+Integer.toString(conta++)+"\">\r\n").getBytes());
			fos.write(("<startCol>"+linea.substring(9, 13)+"</startCol>\r\n").getBytes());
			fos.write(("<startRow>"+linea.substring(4, 8)+"</startRow>\r\n").getBytes());
			fos.write(("<endCol>"+linea.substring(19, 23)+"</endCol>\r\n").getBytes());
			fos.write(("<endRow>"+linea.substring(14, 18)+"</endRow>\r\n").getBytes());
			fos.write(("<edgeHeight>"+linea.substring(24, 26)+"</edgeHeight>\r\n").getBytes());
			fos.write(("<edgeColor>"+linea.substring(27, 41)+"</edgeColor>\r\n").getBytes());
			fos.write(("<innerColor>"+linea.substring(42, 56)+"</innerColor>\r\n").getBytes());
			
			// The length of the border flag moves the scope. After "true" (four chars) the scope
			// starts at 62; any other value is taken as five chars wide, so the scope starts at
			// 63.
			if (linea.substring(57, 61).equals("true")){
				fos.write("<border>true</border>\r\n".getBytes());
				fos.write(("<scope>"+linea.substring(62, 67)+"</scope>\r\n").getBytes());					
			}
			else{
				fos.write("<border>false</border>\r\n".getBytes());
				fos.write(("<scope>"+linea.substring(63, 68)+"</scope>\r\n").getBytes());					
			}
			
			fos.write("</SQR>\r\n".getBytes());
		}
		
		conta = 0;
		iter = txt.iterator();
		while (iter.hasNext()){
			String linea = iter.next();
			// TXT lines whose text from column 26 onward is blank are skipped before conta is
			// incremented, so indices stay consecutive.
			if (parseChar(linea.substring(26)).trim().isEmpty()) continue;
			fos.write(("<TXT index=\""+Integer.toString(conta++)+"\">\r\n").getBytes());
			fos.write(("<col>"+linea.substring(9, 13)+"</col>\r\n").getBytes());
			fos.write(("<row>"+linea.substring(4, 8)+"</row>\r\n").getBytes());
			fos.write(("<height>"+linea.substring(14, 16)+"</height>\r\n").getBytes());
			fos.write(("<scope>"+linea.substring(17,22)+"</scope>\r\n").getBytes());
			
			// The font code is two or three chars. If column 25 is ';', the font is 23-24 and the
			// text starts at 26; otherwise the font is 23-25 and the text starts at 27.
			if (linea.substring(25, 26).equals(";")){
				fos.write(("<font>"+linea.substring(23,25)+"</font>\r\n").getBytes());
				fos.write(("<text>"+parseChar(linea.substring(26))+"</text>\r\n").getBytes());
			}
			else{
				fos.write(("<font>"+linea.substring(23,26)+"</font>\r\n").getBytes());
				fos.write(("<text>"+parseChar(linea.substring(27))+"</text>\r\n").getBytes());
			}
			fos.write("</TXT>\r\n".getBytes());
		}
		
		conta = 0;
		iter = fnt.iterator();
		while (iter.hasNext()){
			String linea = iter.next();
			fos.write("<FNT>\r\n".getBytes());
			// Everything after the four-character prefix is written as the font name, without
			// escaping.
			fos.write(("<documentFont>"+linea.substring(4)+"</documentFont>\r\n").getBytes());
			fos.write("</FNT>\r\n".getBytes());
		}
		
		fos.write("</RESOURCE>\r\n".getBytes());
		fos.flush();
		fos.close();
	}
	
	/**
	 * Replaces <, > and & with XML entities and copies every other character unchanged, so "a<b&c"
	 * becomes "a&lt;b&amp;c".
	 */
	private String parseChar(String string){
		char[] buffer = string.toCharArray();

		StringBuffer sb = new StringBuffer();
		for (char element : buffer) {
			switch (element) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			default:
				sb.append(element);
				break;
			}
		}
		return sb.toString();
	}
}
