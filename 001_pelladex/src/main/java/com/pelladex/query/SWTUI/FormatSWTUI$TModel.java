/*
 * Presents the query's selected formula fields and file fields as a five-column Swing table model
 * for the SWT format tab. Rows list formula fields first, then file fields, and the columns hold
 * name, description, maximum length, maximum decimals and a date flag. Both field vectors are read
 * from the owning FormatSWTUI's query when the model is built. Edits made through setValueAt are
 * written straight into the field objects, and the SWT listeners use them to keep the model in
 * step with the visible table.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBField;
import com.pelladex.query.business.IDBFileField;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class FormatSWTUI$TModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private Vector fileFields = null;
	private Vector formulaFields = null;

	private FormatSWTUI formatUI;

	public FormatSWTUI$TModel(FormatSWTUI formatUI){
		this.formatUI = formatUI;

		this.fileFields = this.formatUI.query.getSelectedFileFields();
		this.formulaFields = this.formatUI.query.getSelectedFormulaFields();
	}

	private void reloadFields(){
		this.fileFields = this.formatUI.query.getSelectedFileFields();
		this.formulaFields = this.formatUI.query.getSelectedFormulaFields();
	}

	public int getRowCount() {
		try {
			// Any exception here, such as a null vector, gives zero rows instead of propagating.
			return this.fileFields.size() + this.formulaFields.size();
		}
		catch (Exception e) {
			return 0;
		}
	}

	public int getColumnCount() {
		return 5;
	}

	public Class getColumnClass(int iColumnIndex) {
		switch(iColumnIndex){
			case 0:
				return String.class;
			case 1:
				return String.class;
			case 2:
				return Integer.class;
			case 3:
				return Integer.class;
			case 4:
				return Boolean.class;
			default:
				return null;
		}
	}

	public String getColumnName(int iColumnIndex) {
		switch (iColumnIndex) {
			case 0:
				return "Campo";
			case 1:
				return "Descrizione";
			case 2:
				return "Lunghezza";
			case 3:
				return "Decimali";
			case 4:
				return "Campo data";
			default:
				return "";
		}
	}

	/**
	 * Rows map to fields by offset. With 2 formula fields and 3 file fields, row 1 is formula
	 * field 1 and row 3 is file field 1 (3 − 2). The date column is true only for file fields
	 * whose isDataType is true, and false for formula fields. An unknown column or any exception,
	 * including a row out of range, yields null.
	 */
	public Object getValueAt(int iRowIndex, int iColumnIndex) {
		try{
			IDBField field = null;

			// prima i campi formula, poi i campi di file
			if(iRowIndex >= this.formulaFields.size())
				field = (IDBField)this.fileFields.elementAt(iRowIndex - this.formulaFields.size());
			else
				field = (IDBField)this.formulaFields.elementAt(iRowIndex);

			switch(iColumnIndex){
				case 0:
					return field.getFName();
				case 1:
					return field.getFDes();
				case 2:
					return new Integer(field.getMaxLen());
				case 3:
					return new Integer(field.getMaxDec());
				case 4:
					if(field instanceof IDBFileField)
						return new Boolean(((IDBFileField)field).isDataType());
					else
						return new Boolean(false);
				default:
					return null;
			}
		}
		catch (Exception e) {
			return null;
		}
	}

	public boolean isCellEditable(int nRowIndex, int nColIndex){
		// Column 0, the field name, is read-only, and every other column reports editable.
		if(nColIndex <= 0)
			return false;

		return true;
	}

	/**
	 * Uses the same formula-first row mapping as getValueAt. Column 2 and 3 values must be Integer
	 * and column 4 values Boolean; a wrong type throws ClassCastException, which is swallowed and
	 * leaves the field unchanged. The date flag can only be set on file fields.
	 */
	public void setValueAt(Object objValue, int nRowIndex, int nColIndex) {

		try{
			IDBField field = null;

			if(nRowIndex >= this.formulaFields.size())
				field = (IDBField)this.fileFields.elementAt(nRowIndex - this.formulaFields.size());
			else
				field = (IDBField)this.formulaFields.elementAt(nRowIndex);



			switch(nColIndex){
				case 0:

					break;
				case 1:
					field.setFDes(objValue.toString());
					break;
				case 2:
					field.setMaxLen(((Integer)objValue).intValue());
					break;
				case 3:
					field.setMaxDec(((Integer)objValue).intValue());
					break;
				case 4:
					if(field instanceof IDBFileField)
						((IDBFileField)field).setDataType(((Boolean)objValue).booleanValue());
					break;
				default:
					break;
			}
		}
		catch (Exception e) {
		}
	}
}
