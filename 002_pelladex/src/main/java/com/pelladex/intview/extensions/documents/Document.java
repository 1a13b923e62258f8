/*
 * Holds one document in memory: its id, name, description, dates, users, publication auto type,
 * path, file bytes and a map from attribute id to string value. DocsManager fills it from the
 * database and writes its fields back to the main, attribute and flattened tables, where id -1
 * means the document has never been stored.
 */
package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.enums.DocumentAutoType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
<p> 
   il sistema supporta varie modalità di pubblicazioni del documento
</p>
 @see DocumentAutoType
 */
public class Document
{
	public static final String SQL_TABLE_DOCS_NAME = "ivddocs";
	public static final String SQL_TABLE_DOCS_FLAT_NAME = "ivddocsflat";
	public static final String SQL_TABLE_JOIN_NAME = "ivdjoinda";
	public static final String DEFAULT_CONST = "*DEFAULT";
	
    /**
     * Stays -1 until set; DocsManager skips deletes and updates, and returns null on reads, for id
     * -1.
     */
    private long docId = -1;
    private String docName = null;
	private String crtUser = null;
	private String modUser = null;
    private String description = null;
    private Date creationDate = null;
    private Date modifyDate = null;
	private DocumentAutoType autoType = null;
	private String docPath = null;
    /**
     * Raw map from attribute id to string value; a null value is kept in the map, but DocsManager
     * writes no attribute row for it.
     */
    private HashMap attributes = null;

    private byte[] fileData = null;

    /**
    costruttore di default
     */
    public Document()
    {
        this.docId = -1;
        this.docName = null;
        this.description = null;
        this.creationDate = null;
        this.modifyDate = null;
        this.fileData = null;
		this.crtUser = null;
		this.modUser = null;
		this.docPath = null; //default
		// New documents default to public publication.
		this.autoType = DocumentAutoType.PUBLIC;
		this.attributes = new HashMap();
    }

	/**
	 * Restores the same defaults as the constructor, with a new empty attribute map.
	 */
	private void reset()
	{
		this.docId = -1;
		this.docName = null;
		this.description = null;
		this.creationDate = null;
		this.modifyDate = null;
		this.fileData = null;
		this.crtUser = null;
		this.modUser = null;
		this.docPath = null; //default
		this.autoType = DocumentAutoType.PUBLIC;
		this.attributes = new HashMap();
	}
    
// genetor methos

    public String getDocName()
    {
        return this.docName;
    }


    /**
       setta il nome associato al documento
    @param docName il nome del file associato al documento
     */
    public void setDocName(String docName)
    {
        this.docName = docName;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getCreationDate()
    {
        return this.creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    public Date getModifyDate()
    {
        return this.modifyDate;
    }

    public void setModifyDate(Date modifyDate)
    {
        this.modifyDate = modifyDate;
    }

    public void setAttribute(String id, String value)
    {
    	this.attributes.put(id, value);
    }

    public String getAttribute(String id)
    {
    	return (String)this.attributes.get(id);
    }

    /**
     * Valori dell'attributo per sequenza (dattseq): il documento tiene un valore per attributo,
     * alla sequenza 0; insieme vuoto se l'attributo non ha valore.
     */
    public Set<Map.Entry<Integer, String>> getAttributeValues(String id)
    {
    	// A fresh TreeMap is built on every call, so changes to the returned set do not reach the
    	// document.
    	Map<Integer, String> values = new TreeMap<Integer, String>();
    	String value = this.getAttribute(id);
    	if (value != null)
    		values.put(0, value);
    	return values.entrySet();
    }

    public void deleteAttribute(String id)
    {
    	this.attributes.remove(id);
    }

    public long getDocId()
    {
        return this.docId;
    }

    public void setDocId(long docId)
    {
        this.docId = docId;
    }

    public byte[] getFileData()
    {
        return this.fileData;
    }

    public void setFileData(byte[] fileData)
    {
        this.fileData = fileData;
    }

	/**
	 * Returns the live map, so changes made through it alter the document; DocsManager reads it to
	 * write the attribute and flattened rows.
	 */
	public HashMap getAttributes()
	{
		return this.attributes;
	}

	public String getCrtUser()
	{
		return this.crtUser;
	}

	public void setCrtUser(String crtUser)
	{
		this.crtUser = crtUser;
	}

	public String getModUser()
	{
		return this.modUser;
	}

	public void setModUser(String modUser)
	{
		this.modUser = modUser;
	}

	public DocumentAutoType getAutoType()
	{
		return this.autoType;
	}

	public void setAutoType(DocumentAutoType autoType)
	{
		this.autoType = autoType;
	}

	public String getDocPath()
	{
		// A null path is reported as an empty string, so DocsManager writes "" rather than null to
		// ddocpath.
		if(this.docPath != null) return this.docPath;
		return "";
	}

	public void setDocPath(String path)
	{
		this.docPath = path;
	}
}
