/*
 * Presents the query's formula fields and file fields as a six-column Swing table model. Formula
 * fields come first and file fields follow them. Both lists are read from the owner's dbQuery
 * once, in the constructor, so that query must already be set when the model is built. Reads and
 * edits go straight to the IDBField objects in those lists. Lookup or cast failures are swallowed,
 * giving 0 rows, a null cell or no change.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBField;

import java.beans.PropertyChangeEvent;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class FieldSelectSWTUI$TModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	/**
	 * The model holds these two lists as read from dbQuery, and every row lookup indexes into
	 * them.
	 */
	private Vector fileFields = null, formulaFields = null;
	private FieldSelectSWTUI owner;
	public FieldSelectSWTUI$TModel(FieldSelectSWTUI setOwner) {
		super();
		owner = setOwner;
		fileFields = owner.dbQuery.getFileFields();
		formulaFields = owner.dbQuery.getFormulaFields();
	}
	@SuppressWarnings("unused")
	private void refresh() {
		fileFields = owner.dbQuery.getFileFields();
		formulaFields = owner.dbQuery.getFormulaFields();
	}
	/**
	 * A failure here, such as either list being null, reports 0 rows rather than throwing.
	 */
	public int getRowCount() {
		try {
			return fileFields.size() + formulaFields.size();
		} catch (Exception e) {
			return 0;
		}
	}
	public int getColumnCount() {
		return 6;
	}
	public Class getColumnClass(int col) {
		switch (col) {
			case 0: return String.class;
			case 1: return String.class;
			case 2: return Boolean.class;
			case 3: return Integer.class;
			case 4: return String.class;
			case 5: return String.class;
			default: return null;
		}
	}
	public String getColumnName(int col) {
		switch (col) {
			case 0: return "Campo";
			case 1: return "Descrizione";
			case 2: return "Selezione";
			case 3: return "Ordin.";
			case 4: return "Query da richiamare";
			case 5: return "Nr.param. da passare";
			default: return ""; 
		}
	}
	public Object getValueAt(int row, int col) {
		IDBField field = null;
		try {
			// Row indexes past the formula fields shift into the file fields: with 2 formula and 3
			// file fields, row 1 is formula field 1 and row 2 is file field 0.
			if (row >= formulaFields.size()) {
				field = (IDBField) fileFields.elementAt(row - formulaFields.size());
			} else {
				field = (IDBField) formulaFields.elementAt(row);
			}
			switch (col) {
				case 0: return field.getFName();
				case 1: return field.getFDes();
				case 2: return new Boolean(field.isFIsSelected());
				case 3: return new Integer(field.getSelectionOrder());
				// The correlated-query column holds no value here; clicks on it open a dialog
				// instead.
				case 4: return "";
				case 5: return field.getExportOrder();
				default: return null; 
			}
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Uses the same row mapping as getValueAt and gives null for a row outside both lists.
	 */
	public final IDBField getField(int row) {
		try {
			if (row >= formulaFields.size()) {
				return (IDBField) fileFields.elementAt(row - formulaFields.size());
			} else {
				return (IDBField) formulaFields.elementAt(row);
			}
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Name and description are read-only; columns 2 to 5 accept edits.
	 */
	public boolean isCellEditable(int row, int col) {
		if (col <= 1) return false; else return true;
	}
	public void setValueAt(Object value, int row, int col) {
		IDBField field = null;
		try {
			if (row >= formulaFields.size()) {
				field = (IDBField) fileFields.elementAt(row - formulaFields.size());
			} else {
				field = (IDBField) formulaFields.elementAt(row);
			}
			// Only columns 2, 3 and 5 are stored, and they need a Boolean, an Integer and any
			// object respectively; a wrong type fails the cast and is ignored.
			switch (col) {
				case 2: field.setFIsSelected(((Boolean) value).booleanValue()); break;
				case 3: field.setSelectionOrder(((Integer) value).intValue()); break;
				case 5: field.setExportOrder(value.toString()); break;
				default:
			}	
		} catch (Exception e) {
			// No action
		}
	}
	@SuppressWarnings("unused")
	private void onPropertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals( "formulaFields")) {
			fireTableDataChanged();
		}
	}
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
