/*
 * Holds one help entry: its key (field, record, file), its type, the help text and a help file
 * path, with plain getters and setters. getHtmlHelp wraps the text in a minimal HTML page.
 */
package com.pelladex.intview.help;

public class HelpObj {

	public enum HelpType
	{
	    FIELD, PROGRAM;
	}

	private String   helpText    = null;
	private String   helpFilePath = null;
	private String   helpField    = null;
	private String   helpRecord   = null;
	private String   helpFile     = null;
	private HelpType help_type    = null;

	public String getHelpField() {
		return helpField;
	}

	public void setHelpField(String helpField) {
		this.helpField = helpField;
	}

	public String getHelpRecord() {
		return helpRecord;
	}

	public void setHelpRecord(String helpRecord) {
		this.helpRecord = helpRecord;
	}

	public String getHelpFile() {
		return helpFile;
	}

	public void setHelpFile(String helpFile) {
		this.helpFile = helpFile;
	}

	public HelpObj()
	{
		helpText = null;
		help_type = null;
		helpFile = null;
		helpRecord = null;
	}
	
	public String getHelpText()
	{
		return helpText;
	}

	public void setHelpText(String helpText)
	{
		this.helpText = helpText;
	}
	
	public HelpType getHelpType()
	{
		return help_type;
	}

	public void setHelpType(HelpType helpType)
	{
		help_type = helpType;
	}
    
    public String getHtmlHelp()
    {
    	// The title is fixed, and the text is inserted without escaping, so any HTML markup in it
    	// is rendered.
    	String htmlHelp = "<HTML><HEAD><TITLE>testo di aiuto</TITLE></HEAD><BODY>";
    	htmlHelp += helpText != null ? getHelpText() : "";
    	htmlHelp += "</BODY></HTML>";
    	
    	// The replacement runs over the whole page after wrapping, so "a\nb" becomes
    	// "...<BODY>a<br>b</BODY></HTML>". A null text gives an empty body.
    	htmlHelp = htmlHelp.replace("\n", "<br>");
    	
    	return htmlHelp;
    }

	public String getHelpFilePath() {
		return helpFilePath;
	}

	public void setHelpFilePath(String helpFilePath) {
		this.helpFilePath = helpFilePath;
	}
}
