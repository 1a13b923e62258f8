/*
 * Base for numbered PDF objects. The constructor takes an object number from the factory's
 * parameters, subclasses write their object text through scrivoRiga in generaClasse, and the bytes
 * collect in baos while length counts them.
 */
package com.pelladex.pdf;

import java.io.ByteArrayOutputStream;

public abstract class PDFClass
{
	private int length = 0;
	private final int classNum;
	private final PDFFactory factory;
	protected ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	public PDFClass(PDFFactory fact)
	{
		factory = fact;
		classNum = fact.getParms().getNewClassNum();
	}

	/**
	 * Escapes backslash and parentheses for PDF literal strings, so a(b) becomes a\(b\); text
	 * without these characters is returned unchanged.
	 */
	protected final String cvtChar(String in)
	{
		if (in.indexOf("\\") == -1 && in.indexOf("(") == -1 && in.indexOf(")") == -1) return in;

		StringBuffer sb1 = new StringBuffer();
		
		char cc[] = in.toCharArray();
		
		for (int ii = 0 ; ii < in.length() ; ii++)
		{
			if (cc[ii] == '\\' || cc[ii] == '(' || cc[ii] == ')') sb1.append('\\');
			sb1.append(cc[ii]);
		}
		
		return sb1.toString();
	}
	
	protected abstract void generaClasse();
	
	public int getClassNum()
	{
		return classNum;
	}
	
	/**
	 * Content is regenerated on each call; subclasses reset the length and baos is reset here,
	 * so repeated calls return one copy.
	 */
	public byte[] getContent()
	{
		baos.reset();
		this.generaClasse();
		return baos.toByteArray();
	}
	
	public int getLength()
	{
		return length;
	}

	protected void scrivoRiga(byte[] riga)
	{
		// A null from a subclass, such as a failed barcode render, writes nothing.
		if (riga == null) return;
		
		try
		{
			this.setLength(this.getLength()+riga.length);
			
			for (int ii = 0 ; ii < riga.length ; ii++)
			{
				baos.write(riga[ii]);
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	protected void scrivoRiga(String riga)
	{
		try
		{
			// Adds two for the CRLF. ISO-8859-15 encodes each character it supports as one byte,
			// so the count matches the bytes written.
			this.setLength(this.getLength()+riga.length()+2);
			baos.write((riga+"\r\n").getBytes("ISO-8859-15"));
		}
		catch (Exception e)
		{
			// Write failures are printed, not thrown.
			System.out.println(e.toString());
		}
	}

	public void setLength(int length)
	{
		this.length = length;
	}
	
	protected PDFFactory getInnerFactory()
	{
		return this.factory;
	}
	
	
	protected PDFParms getParms()
	{
		return this.getInnerFactory().getParms();
	}
	
}
