/*
 * Stores document files on the filesystem, under a directory tree set by one row of save
 * parameters read from the database. The constructor reads that row into a SaveParms. updateParms
 * writes a new row, with an update when a row was already loaded and an insert otherwise. addDoc
 * builds a directory from a base path plus one segment per save attribute, creates it, writes the
 * file and records the path on the document; loadDoc and deleteDoc work from that recorded path.
 * Each of these three file operations is synchronized and first needs loaded parameters with
 * filesystem saving switched on.
 */
package com.pelladex.intview.extensions.documents.save;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.DocumentWarningException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.attributes.DocsAttributeManager;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.sql.SqlAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;

public class DocsSaveManager {
	
	private SqlAgent agent = null;
	private SaveParms parms = null;
	/**
	 * Created lazily inside the synchronized sha1 and reused by later calls; digest() resets it
	 * after each use.
	 */
	private MessageDigest md;

	public DocsSaveManager(SqlAgent agent, EnvironmentManager envMgr) throws IntViewException {
		this.agent = agent;
		loadParms(envMgr.getAttribsMgr());
	}

	/**
	 * Only the first row of the table is read. With no row, parms stays null: checkEnv then
	 * rejects every document operation, and updateParms inserts instead of updating. Base paths
	 * are parsed only when filesystem saving is on. Attribute names are stored joined by ':' and
	 * are resolved through the attribute manager.
	 */
	private void loadParms(DocsAttributeManager attribs) throws IntViewException {
		parms = null;
		try {
			ResultSet rs = agent.executeSelect("select * from " + SaveParms.SQL_TABLE_NAME, false);
			if(rs.next()) {
				parms = new SaveParms();
				parms.setSaveFs(rs.getBoolean(SaveParms.SQL_SAVE_FS));
				String s = rs.getString(SaveParms.SQL_SAVE_PATH);
				if (s != null && !s.isEmpty() && parms.isSaveFs()) {
					parms.loadFromFlatPath(s);
				}
				s = rs.getString(SaveParms.SQL_SAVE_ATTRIBUTES);
				if (s != null && !s.isEmpty()) {
					parms.setSaveAttributes(attribs.getAttributesByNames(s.split(":")));
				} else {
					parms.setSaveAttributes(null);
				}
			}
			agent.closeSelect(rs);
			rs.close();
		} catch (IntViewException e) {
			// IntViewExceptions pass through unchanged; any other failure is wrapped below.
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.viewsload"), e);
		}
	}

	public boolean close() {
		return true;
	}
	
	/**
	 * parms is replaced only after the statement succeeds, so a failed insert leaves parms null
	 * and the next call tries an insert again. Both strings pass through the agent's
	 * fixStringSpecialChars before being placed between quotes.
	 */
	public synchronized void updateParms(SaveParms newParms) throws Exception {
		String sql = null;
		String flatPath = agent.fixStringSpecialChars(newParms.getFlatPath());
		String attrString = agent.fixStringSpecialChars(saveAttributes(newParms.getSaveAttributes()));
		if (parms != null) {
			sql = "update " + SaveParms.SQL_TABLE_NAME + " set " + 
					SaveParms.SQL_SAVE_FS + "=" + Boolean.toString(newParms.isSaveFs()) + ", " + 
					SaveParms.SQL_SAVE_PATH + "='" + flatPath + "', " + 
					SaveParms.SQL_SAVE_ATTRIBUTES + "='" + attrString + "'";
		} else {
			sql = "insert into " + SaveParms.SQL_TABLE_NAME + 
					"(" + SaveParms.SQL_SAVE_FS + ", " + SaveParms.SQL_SAVE_PATH + ", " + 
					SaveParms.SQL_SAVE_ATTRIBUTES + ") values(" + 
					Boolean.toString(newParms.isSaveFs()) + ", '" + 
					flatPath + "', '" + 
					attrString + "')";				
		}
		agent.executeUpdate(sql);
		parms = newParms;
	}
	
	/**
	 * Builds the ':'-joined form that loadParms splits back. Null entries are skipped and a null
	 * array gives an empty string; names A, null, B give "A:B".
	 */
	private String saveAttributes(DocsAttribute[] attrs) {
		if (attrs == null) return "";
		StringBuffer sb = new StringBuffer();
		for (DocsAttribute da : attrs) {
			if (da != null) {
				if (sb.length() > 0) sb.append(":");
				sb.append(da.getAttributeName());
			}
		}
		return sb.toString();
	}
	
	public SqlAgent getAgent() {
		return agent;
	}
	
	public SaveParms getParms() {
		return parms;
	}
	
	/**
	 * Starts from the *DEFAULT base path and appends one directory per save attribute, in array
	 * order, then the document name unless onlyDir is set. Empty values become the localized
	 * default segment. The finished path must resolve inside the chosen base, or the add is
	 * rejected.
	 */
	private String buildDocPath(Document doc, boolean onlyDir) throws Exception {
		String path = parms.getBasePath("*DEFAULT");	// Default, se non trova niente
		String base = path;
		boolean first = true;
		// A null array (no save attributes) builds the path from the base alone.
		DocsAttribute[] attrs = parms.getSaveAttributes();
		for (DocsAttribute da : attrs == null ? new DocsAttribute[0] : attrs) {
			// Joins all values of the attribute with no separator. With two or more values the
			// result becomes its SHA-1 hex, a 40-character name: values "a" and "b" give
			// sha1("ab").
			String s = doc.getAttributeValues(da.getAttributeName()).stream().map(v -> v.getValue()).reduce("",(a, b) -> a + b);
			// se l'attributo è multivalore, e ho più di un valore, faccio un sha1 della stringa
			if (s != null && !s.isEmpty() &&
					doc.getAttributeValues(da.getAttributeName()).size() > 1) {
				s = sha1(s);
			}
			if (first) {
				first = false;
				// Only the first attribute can switch the base. If it is FIXED and its value is
				// itself a key in the base path map, that path replaces the default. A value X
				// mapped to /data/x gives /data/x/X as the first directory.
				if (s != null && da.getAttributeType() == AttributeType.FIXED) {
					String p1 = parms.getBasePath(s);
					// è un campo fisso, e ho trovato un path per quel valore
					// quindi il path fino a quel momento va sostituito
					if (p1 != null) {
						path = p1;
						base = p1;
					}
				}
			}
			if (s == null || s.isEmpty()) {
				s = Messages.getString("default.default");
			}
			path += File.separator + s;
		}
		if (!onlyDir) {
			path += File.separator + doc.getDocName();
		}
		// The check uses the base that was actually chosen, so an overridden path is checked
		// against its own directory.
		if (!isInsideBase(String.valueOf(base), path)) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docadd"), null);
		}
		return path;
	}

	/**
	 * Compares canonical forms, so '..' segments and symlinks are resolved first. The trailing
	 * separator on the prefix keeps /data/docs2 from counting as inside /data/docs.
	 */
	private boolean isInsideBase(String base, String path) throws IOException {
		String b = new File(base).getCanonicalPath();
		String p = new File(path).getCanonicalPath();
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return p.equals(b) || p.startsWith(prefix);
	}
	
	/**
	 * Returns the lowercase hex of the SHA-1 digest of the UTF-8 bytes, two characters per byte.
	 * If the algorithm is unavailable the input comes back unchanged, so path building still works
	 * with the raw concatenation.
	 */
	private synchronized String sha1(String s) {
		if (md == null) {
			try {
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {}
		}
		// se ancora null, non ha trovato l'algoritmo, ritorno i dati originali (non è un errore)
		if (md == null) return s;
		md.update(s.getBytes(StandardCharsets.UTF_8));
		byte[] digest = md.digest();
		StringBuilder hexString = new StringBuilder();
		for (byte b : digest) {
			hexString.append(String.format("%02x", b));
		}
	    return hexString.toString();
	}

	/**
	 * Uses the path that addDoc stored on the document instead of rebuilding it. A missing file is
	 * shown to the control through delWarning: a true answer returns false without error, a false
	 * answer raises a warning exception. Returns true only after the file is deleted.
	 */
	public synchronized boolean deleteDoc(Document doc, DocSaveCntrl control) throws IntViewException {
		checkEnv();
		try {
			String path = doc.getDocPath();
			File f = new File(path);
			if (!f.exists()) {
				String msg = String.format("File inesistente\n%s", path);
				if (control.delWarning(String.format("File inesistente\n%s\nContinuare?", path))) {
					return false;
				} else {
					throw new DocumentWarningException(ExceptionType.ERROR, msg, null);
				}
			}
			if (!f.isFile()) {
				throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.extensions.notafile"), path), null);				
			}
			if (!f.delete()) {
				throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.extensions.delerror"), path), null);				
			}
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docdel"), e);				
		}
		return true;
	}
	
	/**
	 * Builds the path twice: first the directory alone, created with mkdirs when absent and
	 * rejected when a plain file is there, then the full file path. An existing file is replaced
	 * only if addWarning returns true.
	 */
	public synchronized boolean addDoc(Document doc, DocSaveCntrl control) throws IntViewException {
		checkEnv();
		try {
			// Prima creo la directory
			String path = buildDocPath(doc, true);
			File f = new File(path);
			if (f.exists()) {
				if (f.isFile()) {
					throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.extensions.notadir"), path), null);
				}
			}
			if (!f.exists()) {
				if (!f.mkdirs()) {
					throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.extensions.mkdir"), path), null);					
				}
			}
			// Poi creo il file
			path = buildDocPath(doc, false);
			f = new File(path);
			if (f.exists()) {
				String msg = String.format(Messages.getString("error.extensions.fileexist"), path);
				if (!control.addWarning(msg + Messages.getString("error.extensions.fileovr"))) {
					throw new DocumentWarningException(ExceptionType.ERROR, msg, null);
				}
				f.delete();
			}
			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(f));
			fos.write(doc.getFileData());
			fos.flush();
			fos.close();
			// Set only after the bytes are written, so a failed write leaves the document's
			// previous path in place.
			doc.setDocPath(path);
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docadd"), e);				
		}
		return true;
	}
	
	/**
	 * Handles a missing file as deleteDoc does, but through loadWarning. Reads the whole file in
	 * one call into a buffer sized from available(), then stores it as the document's data.
	 */
	public synchronized boolean loadDoc(Document doc, DocSaveCntrl control) throws IntViewException {
		checkEnv();
		try {
			String path = doc.getDocPath();
			File f = new File(path);
			if (!f.exists()) {
				String msg = String.format("File inesistente\n%s", path);
				if (control.loadWarning(String.format("File inesistente\n%s\nContinuare?", path))) {
					return false;
				} else {
					throw new DocumentWarningException(ExceptionType.ERROR, msg, null);
				}
			}
			if (!f.isFile()) {
				throw new DocumentException(ExceptionType.ERROR, String.format(Messages.getString("error.extensions.notafile"), path), null);				
			}
			FileInputStream fis = new FileInputStream(f);
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			doc.setFileData(data);
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docload"), e);				
		}
		return true;	
	}
	
	/**
	 * Fails when no parameter row was loaded or saved, or when filesystem saving is off.
	 */
	private void checkEnv() throws IntViewException {
		if (parms == null) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docsaveparms"), null);
		}
		if (!parms.isSaveFs()) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docsavetype"), null);
		}
	}
}
