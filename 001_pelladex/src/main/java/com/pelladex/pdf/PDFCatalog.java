/*
 * Writes the document catalog object, which points to the page tree by indirect reference. setColl
 * must be called before content is generated; for example, a page collection numbered 2 yields
 * "/Pages 2 0 R".
 */
package com.pelladex.pdf;

public class PDFCatalog extends PDFClass
{
	private PDFPageCollection coll = null;
	
	public PDFCatalog(PDFFactory inner)
	{
		super(inner);
	}

	@Override
	protected void generaClasse()
	{
		this.setLength(0);
		
		this.scrivoRiga(this.getClassNum()+" 0 obj"); 
		this.scrivoRiga("<<");
		this.scrivoRiga("/Type /Catalog"); 
		this.scrivoRiga("/Pages " + this.coll.getClassNum() + " 0 R"); 
		this.scrivoRiga(">>"); 
		this.scrivoRiga("endobj");
	}

	public PDFPageCollection getColl()
	{
		return coll;
	}

	public void setColl(PDFPageCollection coll)
	{
		this.coll = coll;
	}
	

}
