/*
 * Lists the tables of one library as IDBFile objects, loading them once through JDBC getTables and
 * caching them until the library name changes. Type 1 connections list tables from every schema;
 * other types list only those in the schema named by the library. getFilesNames and
 * getFilesComplexNames return arrays with an empty first entry followed by one entry per table.
 * getNewFile builds a single IDBFile for a given library and table name without touching the
 * cache.
 */
package com.pelladex.query.business;

import com.pelladex.query.exceptions.LibraryException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

public class IDBLib {
	private Vector files = null;
	private String libName = null;
	private IDBConnection connection = null;
	public IDBLib(IDBConnection connection) {
		this.connection = connection;
	}
	/**
	 * Throws LibraryException when no library is set, and the load also throws it when the library
	 * has no tables.
	 */
	public Enumeration getFiles() throws LibraryException {
		if (libName == null) {
			throw new LibraryException("Indicare il nome della libreria");
		}
		if (files == null) {
			loadFiles();
		}
		return files.elements();
	}
	public String[] getFilesNames() throws LibraryException {
		if (libName == null) {
			throw new LibraryException("Indicare il nome della libreria");
		}
		if (files == null) {
			loadFiles();
		}
		// Index 0 holds an empty choice, so tables ORD and CUS give "", ORD, CUS.
		String[] out = new String[files.size()+1];
		out[0] = "";
		for (int i=1; i<=files.size(); i++) {
			out[i] = ((IDBFile) files.elementAt(i-1)).getFileName();
		}
		return out;
	}
	public String[] getFilesComplexNames() {
		try {
			if (libName == null) {
				throw new LibraryException("Indicare il nome della libreria");
			}
			if (libName == null) {
				throw new LibraryException("Indicare il nome della libreria");
			}
			// Unlike getFilesNames, this method checks that type 1 connections use the library
			// LOCALE, in any letter case.
			if (connection.getConnType() == 1  && !libName.equalsIgnoreCase("locale")) {
				throw new LibraryException("Per questa connessione il nome della libreria deve essere 'LOCALE'");
			}
			if (files == null) {
				loadFiles();
			}
			String[] out = new String[files.size()+1];
			out[0] = "";
			for (int i=1; i<=files.size(); i++) {
				// Entries read as name - description, such as ORD - Orders; a null description
				// prints as null.
				out[i] = new StringBuilder(String.valueOf(((IDBFile) files.elementAt(i-1)).getFileName())).append(" - ").
						append(((IDBFile) files.elementAt(i-1)).getFileDescr()).toString();
			}
			return out;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	private void loadFiles() {
		// files is set before loading. If the load fails, it is cleared so a later call reloads it.
		files = new Vector();
		ResultSet rs = null;
		try {
			Connection con = connection.getConnection();
			DatabaseMetaData dbmd = con.getMetaData();
			// Only objects of type TABLE are listed; in the result, column 3 holds the table name
			// and column 5 the remarks.
			String[] types = {"TABLE"};
			if (connection.getConnType() == 1) {
				rs = dbmd.getTables(null, null, null, types);
			} else {
				rs = dbmd.getTables(null, libName, null, types);
			}
			while (rs.next()) {
				IDBFile f = new IDBFile(connection);
				f.setFileName(rs.getString(3));
				f.setLibName(libName);
				f.setFileDescr(rs.getString(5));
				files.add(f);
			}
			if (files.size() == 0) {
				// An empty library is reported as an error and the empty list is not kept.
				throw new LibraryException("Non esistono archivi nella libreria inserita");
			}
		} catch (Throwable thrown) {
			// Any failure, including the empty-library error, clears the cache so the next call
			// reloads.
			files = null;
			throw rethrow(thrown);
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (Exception e) {}
			}
		}
	}
	public String getLibName() {
		return libName;
	}
	public void setLibName(String libName) {
		// The cache is dropped only when the name actually changes; setting the same name keeps
		// the loaded files.
		if (this.libName == null || !this.libName.equals(libName)) {
			files = null;
		}
		this.libName = libName;
	}
	public IDBFile getNewFile(String libName, String fileName) {
		try {
			IDBFile f = new IDBFile(connection);
			f.setLibName(libName);
			// An empty file name returns a file with only the library set, and no lookup is made.
			if (fileName.equals("")) {
				return f;
			}
			ResultSet rs = null;
			Connection con = connection.getConnection();
			DatabaseMetaData dbmd = con.getMetaData();
			String[] types = {"TABLE"};
			if (connection.getConnType() == 1) {
				rs = dbmd.getTables(null, null, fileName, types);
			} else {
				rs = dbmd.getTables(null, libName, fileName, types);
			}
			// Only the first matching table is used; with no match, the name and description stay
			// null.
			if (rs.next()) {
				f.setFileName(rs.getString(3));
				f.setFileDescr(rs.getString(5));
			}
			return f;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	// Throws any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
