/*
 * Holds the options for one print request: start page, end page, page count, copies and a save
 * string. The numbers start at 0, and the save string starts empty rather than null.
 */
package com.pelladex.print;

public class PrintProperties 
{
	private int startPage = 0;
	private int endPage = 0;
	private int pages = 0;
	private int copies = 0;
	private String save = "";
	
	public int getCopies()
	{
		return copies;
	}

	public int getEndPage()
	{
		return endPage;
	}

	public String getSave()
	{
		return save;
	}

	public int getStartPage()
	{
		return startPage;
	}
	
	public void setCopies(int copies)
	{
		this.copies = copies;
	}
	
	public void setEndPage(int endPage)
	{
		this.endPage = endPage;
	}

	public void setSave(String save)
	{
		this.save = save;
	}

	public void setStartPage(int startPage)
	{
		this.startPage = startPage;
	}

	public int getPages()
	{
		return pages;
	}

	public void setPages(int pages)
	{
		this.pages = pages;
	}
	
}
