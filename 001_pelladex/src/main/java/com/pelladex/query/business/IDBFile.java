/*
 * Describes one database table (a library plus a file name) and loads its columns on demand
 * through JDBC metadata into a cached vector of IDBFileField objects. getVFields fills the cache
 * on first use, after checking the library. Connection type 1 accepts only the library LOCALE and
 * leaves it out of the lookup, while any other type uses the library as the schema. The file
 * marker is copied into each loaded field and pushed again when it changes, so the fields' complex
 * names follow it. getXML and propertyFromXML save and restore the name, description, library and
 * marker, and on type 0 connections the connection's current library is written as *CURLIB.
 */
package com.pelladex.query.business;

import com.pelladex.query.exceptions.FileException;
import com.pelladex.query.exceptions.LibraryException;
import com.pelladex.query.interfaces.IDBSaveRestore;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IDBFile implements IDBSaveRestore {
	private String fileName = null;
	private String libName = null;
	private String fileDescr = null;
	/**
	 * Single character that prefixes field names, as in A.CODE; it is a blank until set.
	 */
	private char fileMarker = ' ';
	private IDBConnection connection = null;
	/**
	 * Null until getVFields loads it, so null means either not loaded yet or the last load failed.
	 */
	private Vector fields = null;
	
	public IDBFile(IDBConnection connection) {
		this.connection = connection;
	}
	public String getFileDescr() {
		return fileDescr;
	}

	public void setFileDescr(String fileDescr) {
		this.fileDescr = fileDescr;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * Returns the cached columns and loads them only once; checked exceptions such as
	 * SQLException, and the library and file errors, pass out undeclared through rethrow.
	 */
	public Enumeration getVFields() {
		try {
			if (fields == null) {
				if (getLibName() == null || getLibName().equals("")) {
					throw new LibraryException("Occorre indicare la libreria");
				}
				// Type 1 connections accept only the library LOCALE in any letter case: 'locale'
				// passes and 'SALES' fails.
				if (this.connection.getConnType() == 1 && !this.getLibName().toUpperCase().equals("LOCALE")) {
					throw new FileException("E' solo possibile indicare la libreria 'LOCALE'");
				}
				// fields is assigned before the query runs and cleared again if the query fails,
				// so a later call retries.
				fields = new Vector(); 
				ResultSet rs = null;
				try {
					Connection con = this.connection.getConnection();
					DatabaseMetaData dbmd = con.getMetaData();
					if (this.connection.getConnType() == 1) {
						// For type 1 the library is not passed, so the named table's columns are
						// looked up without a schema filter.
						rs = dbmd.getColumns(null, null, getFileName(), null);
					} else {
						rs = dbmd.getColumns(null, getLibName(), getFileName(), "*ALL");
					}
					// Rows follow the JDBC getColumns layout: column 4 is the column name, 6 the
					// type name, 7 the size, 9 the decimal digits and 12 the remarks.
					while (rs.next()) {
						IDBFileField f = new IDBFileField();
						f.setFName(rs.getString(4));
						f.setFDes(rs.getString(12));
						f.setFType(rs.getString(6));
						f.setFLen(rs.getInt(7));
						f.setFDec(rs.getInt(9));
						f.setFileMarker(this.getFileMarker());
						// The field is added before the DATE/TIME adjustment, and the adjustment
						// still shows because the vector holds the same object.
						fields.add(f);
						// modifiche per i tipi DATE e TIME
						// di SQL
						if (f.getFType().equals("DATE") && f.getFLen() == 0) {
							f.setFLen(10);
						}
						if (f.getFType().equals("TIME") && f.getFLen() == 0) {
							f.setFLen(8);
						}
					}
				} catch (Exception e) {
					fields = null;
					throw e;
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			}
			// Each call returns a new Enumeration over the same cached vector.
			return fields.elements();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	/**
	 * Always replaces fields with a fresh load, using the same checks, query and DATE/TIME
	 * adjustment as getVFields.
	 */
	private void loadFields() {
		try {
		    if (getLibName() == null || getLibName().equals("")) {
		        throw new LibraryException("Occorre indicare la libreria");
		    }
		    if (connection.getConnType() == 1 && !this.getLibName().toUpperCase().equals("LOCALE")) {
		        throw new FileException("E' solo possibile indicare la libreria 'LOCALE'");
		    }
		    fields = new Vector(); 
		    ResultSet rs = null;
		    try {
		        Connection con = this.connection.getConnection();
		        DatabaseMetaData dbmd = con.getMetaData();
		        if (this.connection.getConnType() == 1) {
		            rs = dbmd.getColumns(null, null, getFileName(), null);
		        } else {
		            rs = dbmd.getColumns(null, getLibName(), getFileName(), "*ALL");
		        }
		        while (rs.next()) {
		            IDBFileField f = new IDBFileField();
		            f.setFName(rs.getString(4));
		            f.setFDes(rs.getString(12));
		            f.setFType(rs.getString(6));
		            f.setFLen(rs.getInt(7));
		            f.setFDec(rs.getInt(9));
		            f.setFileMarker(this.getFileMarker());
		            fields.add(f);
		            // modifiche per i tipi DATE e TIME
		            // di SQL
		            if (f.getFType().equals("DATE") && f.getFLen() == 0) {
		                f.setFLen(10);
		            }
		            if (f.getFType().equals("TIME") && f.getFLen() == 0) {
		                f.setFLen(8);
		            }
		        }
		    } catch (Exception e) {
		        throw e;
		    }
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	public String getLibName() {
		return libName;
	}
	public void setLibName(String libName) {
		this.libName = libName;
	}
	public char getFileMarker() {
		return fileMarker;
	}
	public void setFileMarker(char fileMarker) {
		this.fileMarker = fileMarker;
		// Before the first load there are no fields to update; they take the current marker when
		// they are loaded.
		if (fields != null) {
			updateFieldMarkers();
		}
	}
	private void updateFieldMarkers() {
		Enumeration en = fields.elements();
		while (en.hasMoreElements()) {
		    IDBFileField f = (IDBFileField) en.nextElement();
		    f.setFileMarker(this.fileMarker);
		}
	}
	/**
	 * Writes the name, description, library and marker as XML elements. Text values are escaped,
	 * and a null value is written as an empty element.
	 */
	public String getXML() {
	    // On type 0 connections, a library equal (ignoring case) to the connection's current
	    // library is saved as *CURLIB, so a restore maps it to whatever the current library is at
	    // that time.
	    String curlib = this.libName;
	    if (this.connection.getConnType() == 0) {
		    if (this.libName.equalsIgnoreCase(this.connection.getCurlib())) {
		        curlib = "*CURLIB";
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("      <fileName>");
		sb.append(IDBQuery.escapeXml(Objects.toString(this.fileName, "")));
		sb.append("</fileName>\r\n");
		sb.append("      <fileDescr>");
		sb.append(IDBQuery.escapeXml(Objects.toString(this.fileDescr, "")));
		sb.append("</fileDescr>\r\n");
		sb.append("      <libName>");
		sb.append(IDBQuery.escapeXml(Objects.toString(curlib, "")));
		sb.append("</libName>\r\n");
		sb.append("      <fileMarker>");
		// The marker always yields one character, a blank if it was never set.
		sb.append(IDBQuery.escapeXml(String.valueOf(this.fileMarker)));
		sb.append("</fileMarker>\r\n");
		return sb.toString();
	}
	/**
	 * The text content of each element is read, so an empty element such as <fileName/>
	 * yields an empty string.
	 */
	public void propertyFromXML(Node node) {
	    NodeList list = node.getChildNodes();
	    for (int i=0; i<list.getLength(); i++) {
	        Node nd = (Node) list.item(i);
	        if (nd.getNodeName().equals("fileName")) {
	            this.fileName = nd.getTextContent();
	        } else if (nd.getNodeName().equals("fileDescr")) {
	            this.fileDescr = nd.getTextContent();
	        } else if (nd.getNodeName().equals("libName")) {
	            this.libName = nd.getTextContent();
	        } else if (nd.getNodeName().equals("fileMarker")) {
	            String marker = nd.getTextContent();
	            // An empty fileMarker element keeps the current marker.
	            if (marker.length() > 0) {
	                this.fileMarker = marker.charAt(0);
	            }
			}
		}
		// *CURLIB is turned back into the connection's current library only on type 0 connections,
		// and the match is case-sensitive.
		if (this.connection.getConnType() == 0) {
		    if (this.libName.equals("*CURLIB")) {
		        this.libName = this.connection.getCurlib();
			}
		}
	}
	// Throws any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
