/*
 * Holds the details of one spooled print output: its name and number, the job name, user and
 * number that produced it, its page length and width, and the SpooledFile object from the IBM
 * Toolbox for Java. Strings and the SpooledFile start as null and the numbers start at 0 until
 * set.
 */
package com.pelladex.print;

import com.ibm.as400.access.SpooledFile;

public class PrintParameter 
{
    private String name = null;
    private String jobName = null;
    private String jobUser = null;
    /**
     * SpooledFile is the IBM Toolbox for Java handle to the actual spooled file.
     */
    private SpooledFile spoolFile = null;
	private String jobNumber = null;
	private int number = 0;
    /**
     * Page length and page width are stored exactly as given; nothing here checks them.
     */
    private int pageLen = 0;
    private int pageWidth = 0;
    
	public String getJobName() 
	{
		return jobName;
	}
	
	public void setJobName(String jobName) 
	{
		this.jobName = jobName;
	}
	
	public String getJobNumber() 
	{
		return jobNumber;
	}
	
	public void setJobNumber(String jobNumber) 
	{
		this.jobNumber = jobNumber;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public int getPageLen() 
	{
		return pageLen;
	}
	
	public void setPageLen(int pageLen) 
	{
		this.pageLen = pageLen;
	}
	
	public int getPageWidth() 
	{
		return pageWidth;
	}
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getJobUser() 
	{
		return jobUser;
	}
	public void setJobUser(String jobUser) 
	{
		this.jobUser = jobUser;
	}
	public SpooledFile getSpoolFile() 
	{
		return spoolFile;
	}
	public void setSpoolFile(SpooledFile spoolFile) 
	{
		this.spoolFile = spoolFile;
	}
	
	
}
