/*
 * Lays out row-addressed report lines on fixed-size character pages and renders the joined pages
 * as HTML through flexmark's Markdown parser, with the tables and autolink extensions. parse owns
 * the read loop and the current page. staPage appends a finished page to the shared buffer, and
 * addRiga overlays one line's text onto the page.
 */
package com.pelladex.print.exports;

import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.misc.Extension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MarkdownParser {
	
	public void parse(File input, File output, int len, int width) throws Exception {
	    MutableDataSet options = new MutableDataSet();
	    options.set(Parser.EXTENSIONS, Arrays.asList(new Extension[]{TablesExtension.create(), AutolinkExtension.create()}));
	    Parser parser = Parser.builder(options).build();
	    HtmlRenderer renderer = HtmlRenderer.builder(options).build();
	    StringBuilder sb = new StringBuilder();
	    RandomAccessFile raf = new RandomAccessFile(input, "r");
	    String linea = null;
	    int rown = 0;
	    // Starts above any real row, so the first line always opens a page.
	    int rowp = 9999;
	    char[][] riga = null;
	    while((linea = raf.readLine()) != null) {
	      if(linea.length()<5) {
	        continue;
	      }
	      // A leading 0 gives an absolute row from the first three characters. Otherwise the
	      // fourth character is added to the current row, so "010 A" then "   2B" land on rows 10
	      // and 12.
	      if(linea.startsWith("0")) {
	        rown = new Integer(linea.substring(0,3));
	      }
	      else {
	        rown+=new Integer(linea.substring(3,4));
	      }
	      // a row number lower than the previous one starts a new page
	      if(rown<rowp) {
	        staPage(sb, riga);
	        // Pages are len rows by width columns, filled with spaces so untouched cells stay
	        // blank; rown must fall in 1..len.
	        riga = new char[len][width];
	        for(int i=0; i<riga.length; i++) {
	          for(int j=0; j<riga[i].length; j++) {
	            riga[i][j] = ' ';
	          }
	        }
	      }
	      riga = addRiga(linea.substring(4), riga, rown);
	      rowp = rown;
	    }
	    // Flushes the last page, because a page is otherwise written only when the next one
	    // starts.
	    staPage(sb, riga);
	    Node document = parser.parse(sb.toString());
	    try (Writer writer = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8)) {
	    	renderer.render(document, writer);
	    }
	    raf.close();
	  }

	  
	  private void staPage(StringBuilder sb, char[][] riga) throws Exception {
	    if(riga==null) {
	      return;
	    }
	    for(char[] temp: riga) {
	      sb.append(temp);
	      sb.append("\n");
	    }
	  }
	
	  private char[][] addRiga(String string, char[][] riga, int rown) {
	    char[] temp = string.toCharArray();
	    // Only non-space characters are copied, so later fragments overlay earlier ones on the
	    // same row; text past width is dropped.
	    for(int i=0; i<temp.length && i<riga[rown-1].length; i++){
	      if(temp[i]!=' ') {
	        riga[rown-1][i] = temp[i];
	      }
	    }
	    return riga;
	  }
	
}
