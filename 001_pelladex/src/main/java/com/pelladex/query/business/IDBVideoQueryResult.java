/*
 * Shows a JDBC result set as a read-only Swing table model that loads rows a batch at a time. Each
 * loadMore call reads up to 64 more rows from the cursor into an in-memory list of object arrays,
 * then notifies listeners. Table lookups read only that list, passing each cell through its
 * column's formatter. The formatter array sets the column count and headers, and column i of a row
 * comes from result set column i+1.
 */
package com.pelladex.query.business;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Classe incapsulante il modello del risultato di una query
 */
public class IDBVideoQueryResult extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private ResultSet resSet = null;
	private IDBFieldFormatter[] fields = null;
	/**
	 * Set once the cursor runs out, so later loadMore calls return at once.
	 */
	private boolean eof = false;
	private Vector<Object> rows = null;

	public IDBVideoQueryResult(ResultSet resSet, Connection conn, IDBFieldFormatter[] fields) {
		super();
		this.resSet = resSet;
		this.fields = fields;
		rows = new Vector<Object>();
		eof = false;
	}

	public void loadMore() throws Exception {
		if (eof)
			return;
		// The cursor is taken as exhausted unless the 64-row limit below is hit first; for
		// example, 150 rows take three calls: 64, then 64, then 22, after which eof stays true.
		eof = true;
		Object[] strTra;
		int j = 0;
		while (resSet.next()) {
			// copio in strTra
			strTra = new Object[fields.length];
			for (int i = 0; i < fields.length; i++)
				try {
					strTra[i] = resSet.getObject(i + 1);
				} catch (Exception e) {
					strTra[i] = null;
				}
			// lo aggiungo
			rows.add(strTra);
			// carico al massimo 64 righe per volta
			if (++j == 64) {
				eof = false;
				break;
			}
		}
		// notifico
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return fields.length;
	}

	@Override
	public String getColumnName(int col) {
		return fields[col].getDes();
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	@Override
	public Object getValueAt(int row, int col) {
		Object obj[];
		try {
			obj = (Object[]) rows.elementAt(row);
			return fields[col].getFormattedData(obj[col]);
		} catch (Exception e) {
			return null;
		}
	}

	public Object getOriginalValueAt(int row, int col, boolean nomanipulate) {
		try {
			Object[] obj = (Object[]) rows.elementAt(row);
			return nomanipulate ? obj[col] : fields[col].getManipulatedData(obj[col]);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void setValueAt(Object aValue, int row, int col) {
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			resSet.close();
		} catch (Exception ex) {
		}
		super.finalize();
	}

	public IDBFieldFormatter[] getFFormatt() {
		return fields;
	}
}
