/*
 * Tab composite that shows the query's selected fields with their sort priority in a SWT table and
 * lets the priority be changed through a combo. initUI must create the listener and the model
 * before initRowNumbers and populateTable, since those steps read the row count and attach the
 * listener. packColumns then sizes the columns to the filled rows. TModel supplies the cells,
 * TableL opens the combo editor, and TableL$1 writes the chosen number back to the model.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQuery;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Tab for editing the sort priority of the selected fields.
 */
public class SortOrderSWTUI extends Composite {
	IDBQuery query = null;
	private QuerySWTUI queryUI = null;
	/**
	 * Alternating row backgrounds: even rows are white and odd rows a pale yellow.
	 */
	private Color whiteColor = null;
	private Color highlightColor = null;
	Table table = null;
	/**
	 * Package-visible so the combo listener can write the chosen priorities into it.
	 */
	SortOrderSWTUI$TModel model = null;
	/**
	 * Positions the combo over the clicked cell; it is created together with the table.
	 */
	TableEditor editor = null;
	private SortOrderSWTUI$TableL tableListener = null;
	/** Choices offered in the sort priority combo, from 0 to the row count. */
	String[] rowNumbers = null;

	public SortOrderSWTUI(IDBQuery query, QuerySWTUI queryUI) {
		super(queryUI.getTabbedPane(), SWT.NULL);
		this.query = query;
		this.queryUI = queryUI;
		initUI();
	}

	private void initUI() {
		whiteColor = new Color(queryUI.getShell().getDisplay(), 255, 255, 255);
		highlightColor = new Color(queryUI.getShell().getDisplay(), 244, 243, 171);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 4;
		setLayout(gridLayout);
		tableListener = new SortOrderSWTUI$TableL(this);
		model = new SortOrderSWTUI$TModel(this);
		initRowNumbers();
		populateTable();
		packColumns();
	}

	/**
	 * With 3 rows the choices are "0" to "3": four strings, one more than the row count.
	 */
	private void initRowNumbers() {
		rowNumbers = new String[model.getRowCount() + 1];
		for (int zz = 0; zz <= model.getRowCount(); zz++)
			rowNumbers[zz] = String.valueOf(zz);
	}

	private void populateTable() {
		// The table, its columns, the editor and the mouse listener are built only on the first
		// call; rows are appended on every call.
		if (table == null) {
			table = new Table(this, 101124);
			GridData gridData = new GridData(GridData.FILL_BOTH);
			gridData.grabExcessVerticalSpace = true;
			table.setLayoutData(gridData);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			for (int z = 0; z < model.getColumnCount(); z++) {
				final TableColumn floatColumn = new TableColumn(table, SWT.NULL);
				floatColumn.setText(model.getColumnName(z));
			}
			editor = new TableEditor(table);
			editor.horizontalAlignment = SWT.LEFT;
			editor.grabHorizontal = true;
			table.addListener(SWT.MouseDown, tableListener);
		}
		for (int row_ = 0; row_ < model.getRowCount(); row_++) {
			TableItem item = new TableItem(table, SWT.NULL);
			if ((row_ % 2) == 0)
				item.setBackground(whiteColor);
			else
				item.setBackground(highlightColor);
			String[] row = new String[model.getColumnCount()];
			for (int column = 0; column < model.getColumnCount(); column++)
				row[column] = model.getValueAt(row_, column).toString();
			item.setText(row);
		}
	}

	private void createTable() {
		table = new Table(this, 101124);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		for (int z = 0; z < model.getColumnCount(); z++) {
			final TableColumn floatColumn = new TableColumn(table, SWT.NULL);
			floatColumn.setText(model.getColumnName(z));
		}
		editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, tableListener);
	}

	private void packColumns() {
		for (int z = 0; z < table.getColumnCount(); z++)
			table.getColumn(z).pack();
	}

	/**
	 * Disposes the tab if it is still alive when collected; SneakyThrows covers the Throwable of
	 * super.finalize.
	 */
	@Override
	@SneakyThrows
	protected void finalize() {
		if (isDisposed() == false)
			dispose();
		super.finalize();
	}

}
