/*
 * Holds the save settings: whether files go to the filesystem, a map from key to base directory,
 * and the attributes that form the subdirectory levels. The map is kept in one database column as
 * a flat string of alternating keys and paths joined by '§'; getFlatPath writes that string and
 * loadFromFlatPath parses it. The *DEFAULT key gives the starting base, and other keys match
 * values of a FIXED first attribute.
 */
package com.pelladex.intview.extensions.documents.save;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;

import java.util.HashMap;
import java.util.Set;

public class SaveParms {

	public static final String SQL_TABLE_NAME = "ivdocsave";
	public static final String SQL_SAVE_FS = "ivdsfssave";	// il salvataggio dei file avviene sul filesystem
	public static final String SQL_SAVE_PATH = "ivdsbase";	// path iniziale del filesystem. Se in più campi o valori sono previste più directory
	public static final String SQL_SAVE_ATTRIBUTES = "ivdsprops";	// separati da :
	protected static final String SAVE_PATH_SEPARATOR = "§";
	
	private boolean saveFs = false;
	private HashMap<String, String> basePaths = null;
	private DocsAttribute[] saveAttributes = null;
	
	public SaveParms() {
		basePaths = new HashMap<String, String>();
	}
	
	public boolean isSaveFs() {
		return saveFs;
	}
	public void setSaveFs(boolean saveFs) {
		this.saveFs = saveFs;
	}
	public synchronized String getBasePath(String key) {
		return basePaths.get(key);
	}
	public synchronized void setBasePath(String key, String path) {
		basePaths.put(key, path);
	}
	public DocsAttribute[] getSaveAttributes() {
		return saveAttributes;
	}
	public void setSaveAttributes(DocsAttribute[] saveAttributes) {
		this.saveAttributes = saveAttributes;
	}
	
	/**
	 * Replaces the whole map. "*DEFAULT§/data§X§/x" gives two entries. An odd number of pieces
	 * means a key without a path and is rejected. split drops trailing empty pieces, so "K§" is
	 * rejected too. The map is cleared before the check, so a rejected string leaves it empty.
	 */
	public void loadFromFlatPath(String flatPath) throws IntViewException {
		try {
			basePaths.clear();
			String[] s = flatPath.split(SaveParms.SAVE_PATH_SEPARATOR);
			if (s.length % 2 != 0) {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.pathparse"), null);
			}
			for (int i=0; i< s.length; i+=2) {
				setBasePath(s[i],s[i+1]);
			}
		} catch (Exception e) {
			if (e instanceof IntViewException) {
				throw (IntViewException) e;					
			} else {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.pathload"), e);				
			}
		}
	}
	
	/**
	 * Produces the string that loadFromFlatPath parses. Order follows HashMap iteration, which
	 * parsing doesn't rely on. Returns null for an empty map.
	 */
	public synchronized String getFlatPath() throws IntViewException {
		try {
			String fp = null;
			Set<String> keys = basePaths.keySet();
			for (String s : keys) {
				if (fp != null) {
					fp += SaveParms.SAVE_PATH_SEPARATOR + s + SaveParms.SAVE_PATH_SEPARATOR + basePaths.get(s);
				} else {
					fp = s + SaveParms.SAVE_PATH_SEPARATOR + basePaths.get(s);
				}
			}
			return fp;
		} catch (Exception e) {
			if (e instanceof IntViewException) {
				throw (IntViewException) e;					
			} else {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.pathload"), e);				
			}
		}
	}
	
	public synchronized void delBasePath(String key) {
		basePaths.remove(key);
	}

	/**
	 * Returns the map itself, so changes made through it appear in later getFlatPath output.
	 */
	public HashMap<String, String> getBasePaths() {
		return basePaths;
	}

	public void setBasePaths(HashMap<String, String> basePaths) {
		this.basePaths = basePaths;
	}
	
}
