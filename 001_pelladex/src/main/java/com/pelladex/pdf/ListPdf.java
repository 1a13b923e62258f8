/*
 * Converts each entry of the fixed directory c:/temp to PDF. Each file is first copied to a ".tmp"
 * sibling with one literal text replaced, and the copy is rendered as a 132-column, 66-row layout
 * into the original name plus ".pdf".
 */
package com.pelladex.pdf;

import com.pelladex.pdf.printer.PrinterParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ListPdf
{

	public static void main(String[] args)
	{
		new ListPdf();
	}

	public ListPdf()
	{
		File dir = new File("c:/temp");
				
		for(File f : dir.listFiles())
		{
			
			try
			{
				PrinterParameters pp = new PrinterParameters();

				pp.setPageCols(132);
				pp.setPageRows(66);
				pp.setPrintJobName("test");
				pp.setPrinterName(null);
				
				new PDFGenerator(replaceCompanyName(f).getCanonicalPath(), f.getCanonicalPath()+".pdf",66,132,null,null,pp);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
	}

	private static File replaceCompanyName(File f) throws IOException
	{
		BufferedReader r = new BufferedReader(new FileReader(f));

		File tmp = new File(f.getCanonicalPath()+".tmp");
		tmp.deleteOnExit();
		
		BufferedWriter w = new BufferedWriter(new FileWriter(tmp));
		String s = null;
		
		while ((s=r.readLine()) != null)
		{
			// The replacement has the same length as the text it replaces, so the fixed-column
			// alignment of the line is kept.
			s = s.replace("SAMPLE CO. LTD", "ALFA SPA      ");
			
			w.write(s+"\n");
		}
		
		w.flush();
		w.close();
		
		return tmp;
	}

}
