/*
 * Swing table model that shows the query's selected formula and file fields as rows of name,
 * description and sort priority. Formula fields come first, then file fields. Only the priority
 * column is editable, and setValueAt writes it straight to the IDBField. Errors are swallowed,
 * giving 0 rows, null cells or no change.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBField;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class SortOrderSWTUI$TModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Snapshots taken from the query at construction; reloadFields fetches them again.
	 */
	private Vector fileFields = null;
	private Vector formulaFields = null;
	private SortOrderSWTUI owner;

	public SortOrderSWTUI$TModel(SortOrderSWTUI owner) {
		this.owner = owner;
		fileFields = owner.query.getSelectedFileFields();
		formulaFields = owner.query.getSelectedFormulaFields();
	}

	private void reloadFields() {
		fileFields = owner.query.getSelectedFileFields();
		formulaFields = owner.query.getSelectedFormulaFields();
	}

	public int getRowCount() {
		try {
			// If either list is null, the exception is caught and the table shows no rows.
			return fileFields.size() + formulaFields.size();
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getColumnCount() {
		return 3;
	}

	public Class getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return String.class;
		case 1:
			return String.class;
		case 2:
			return Integer.class;
		default:
			return null;
		}
	}

	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "Campo";
		case 1:
			return "Descrizione";
		case 2:
			return "Priorit\u00e0 ordinamento";
		default:
			return "";
		}
	}

	public Object getValueAt(int row, int column) {
		try {
			// With 2 formula fields and 3 file fields, row 1 is formula field 1, and row 3 is file
			// field 3 - 2 = 1.
			IDBField f = null;
			// formula fields come first, then file fields
			if (row >= formulaFields.size())
				f = (IDBField) fileFields.elementAt(row - formulaFields.size());
			else
				f = (IDBField) formulaFields.elementAt(row);
			switch (column) {
			case 0:
				return f.getFName();
			case 1:
				return f.getFDes();
			case 2:
				return new Integer(f.getSortOrder());
			default:
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public boolean isCellEditable(int row, int column) {
		if (column <= 1)
			return false;
		return true;
	}

	public void setValueAt(Object value, int row_, int column) {
		try {
			IDBField f = null;
			if (row_ >= formulaFields.size())
				f = (IDBField) fileFields.elementAt(row_ - formulaFields.size());
			else
				f = (IDBField) formulaFields.elementAt(row_);
			switch (column) {
			case 2:
				// The value must be an Integer; anything else throws, and the catch below ignores
				// it.
				f.setSortOrder(((Integer) value).intValue());
				break;
			}
		} catch (Exception ex) {
		}
	}
}
