package com.pelladex.print.exports;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Settings for the Excel conversion of one spool; save and loaded are transient, so they reset to
 * false after deserialization.
 */
public class ExcelConversionParms implements Serializable {

	private static final long serialVersionUID = 6782110472592229710L;

	/**
	 * Nome dello spool che si analizza
	 */
	private String spoolName;

	/**
	 * Free text passed along with the spool name; its format is not checked here.
	 */
	private String userData;

	/**
	 * Vero se è in uso la modalità pattern di conversione
	 */
	private boolean pattern;

	/**
	 * Numero di righe da interpretare come header
	 */
	private int headerRows;

	/**
	 * Contiene l'informazione sulla presenza dei dati delle colonne
	 * true se esistono dati nella colonna rappresentata dall'indice dell'array
	 */
	private boolean[] columns;

	/**
	 * Contiene il tipo di colonna che si analizza
	 */
	private char columnType[];

	/**
	 * false se la configurazione non deve essere salvata
	 */
	private transient boolean save;

	/**
	 * True only when these settings came from stored settings, not from a fresh analysis.
	 */
	private transient boolean loaded;

	/**
	 * Stays null until set; callers must check for null before reading entries, and insertion
	 * order is kept.
	 */
	private LinkedHashMap<String, Integer> lPattern = null;
	/**
	 * Zero until set; nothing here ties it to the size of lPattern.
	 */
	private int lMaxPattern = 0;

	/**
	 *
	 * Ritorna true se è stato caricato da settings
	 *
	 * @return the loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 *
	 * Plugga il flag in caso di caricamento configurazioni
	 *
	 * @param loaded the loaded to set
	 */
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * @return the spoolName
	 */
	public String getSpoolName() {
		return spoolName;
	}

	/**
	 * @param spoolName
	 *            the spoolName to set
	 */
	public void setSpoolName(String spoolName) {
		this.spoolName = spoolName;
	}

	/**
	 * @return the userData
	 */
	public String getUserData() {
		return userData;
	}

	/**
	 * @param userData
	 *            the userData to set
	 */
	public void setUserData(String userData) {
		this.userData = userData;
	}

	/**
	 * @return the pattern
	 */
	public boolean isPattern() {
		return pattern;
	}

	/**
	 * @param pattern
	 *            the pattern to set
	 */
	public void setPattern(boolean pattern) {
		this.pattern = pattern;
	}

	/**
	 * @return the headerRows
	 */
	public int getHeaderRows() {
		return headerRows;
	}

	/**
	 * @param headerRows
	 *            the headerRows to set
	 */
	public void setHeaderRows(int headerRows) {
		this.headerRows = headerRows;
	}

	/**
	 * @return the columns
	 */
	public boolean[] getColumns() {
		// Returns the array itself, not a copy, so changes made by the caller reach this object.
		return columns;
	}

	/**
	 * @param columns
	 *            the columns to set
	 */
	public void setColumns(boolean[] columns) {
		this.columns = columns;
	}

	/**
	 * @return the columnType
	 */
	public char[] getColumnType() {
		return columnType;
	}

	/**
	 * @param columnType
	 *            the columnType to set
	 */
	public void setColumnType(char[] columnType) {
		this.columnType = columnType;
	}

	/**
	 * @return the save
	 */
	public boolean isSave() {
		return save;
	}

	/**
	 * @param save
	 *            the save to set
	 */
	public void setSave(boolean save) {
		this.save = save;
	}

	/**
	 * @return the lMaxPattern
	 */
	public int getlMaxPattern() {
		return lMaxPattern;
	}

	/**
	 * @param lMaxPattern the lMaxPattern to set
	 */
	public void setlMaxPattern(int lMaxPattern) {
		this.lMaxPattern = lMaxPattern;
	}

	/**
	 * @return the lPattern
	 */
	public LinkedHashMap<String, Integer> getlPattern() {
		return lPattern;
	}

	/**
	 * @param lPattern the lPattern to set
	 */
	public void setlPattern(LinkedHashMap<String, Integer> lPattern) {
		this.lPattern = lPattern;
	}

}
