/*
 * Fills a query's field-selection tab with an SWT table built from the table model. Each row is
 * one formula or file field. The constructor builds colours, the listener and the model first,
 * because loadChoices needs the model's row count and createTable needs its column names. The
 * table's mouse listener and its combo editors then read and write the package-visible fields
 * declared here. They edit the model directly and also update the cell text.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQuery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**	Workbench for field selection.
 */
public class FieldSelectSWTUI extends Composite {
	/**
	 * These fields have package access so the model, the mouse listener and the combo listener can
	 * all reach them.
	 */
	IDBQuery dbQuery = null;
	QuerySWTUI parentUI = null;
	Color whiteColor = null, yellowColor = null, lightGreenColor = null, greenColor = null;
	Table table = null;
	FieldSelectSWTUI$TModel model = null;
	TableEditor editor = null;
	private FieldSelectSWTUI$TableL tableListener = null;
	/**
	 * These are the combo choices: row numbers for the order column and parameter names for the
	 * parameter column.
	 */
	String[] rowNumbers = null, parNames = null;

	/**	Constructor.
	 * @param dbQuery			Linked {@link IDBQuery}.
	 * @param parentUI			Parent {@link QuerySWTUI}.	
	 */
	public FieldSelectSWTUI (IDBQuery dbQuery, QuerySWTUI parentUI) {		
		// The composite is placed in the parent's tabbed pane.
		super(parentUI.getTabbedPane(), SWT.NULL);
		this.dbQuery = dbQuery;
		this.parentUI = parentUI;
		initialize();
	}
	private void initialize() {
		whiteColor = new Color(parentUI.getShell().getDisplay(), 255, 255, 255);
		yellowColor = new Color(parentUI.getShell().getDisplay(), 244, 243, 171);
		lightGreenColor = new Color(parentUI.getShell().getDisplay(), 208, 251, 204);
		greenColor = new Color(parentUI.getShell().getDisplay(), 145, 222, 137);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		setLayout(layout);
		// The listener is created before fillRows so that createTable can register it.
		tableListener = new FieldSelectSWTUI$TableL(this);
		model = new FieldSelectSWTUI$TModel(this);	
		loadChoices();
		fillRows();
		packColumns();
	}
	private void packColumns() {
		for ( int i = 0; i < table.getColumnCount(); i++) table.getColumn(i).pack();
	}
	private void loadChoices() {
		// The choices run from 0 up to the row count inclusive, so 3 rows give "0", "1", "2", "3".
		rowNumbers = new String[model.getRowCount() + 1];
		for (int i = 0; i <= model.getRowCount(); i++) rowNumbers[i] = String.valueOf(i);
		String[][] names = dbQuery.getParNumMap().getNames();
		parNames = new String[names.length + 1];
		int i = 0;
		// An empty first entry lets the user choose no parameter.
		parNames[i] = "";
		// Only the first element of each name pair is shown.
		for (int j = 0; j < names.length; j++) parNames[++i] = names[j][0];
	}
	private void fillRows() {
		if (table == null) createTable();
		for (int i = 0; i < model.getRowCount(); i++) {
			TableItem tableItem = new TableItem(table, SWT.NULL);
			// Selected fields get green shades and the others white or yellow, with even and odd
			// rows alternating.
			if (model.getValueAt(i, 2).toString().equals("true")) {
				if (i % 2 == 0)
					tableItem.setBackground(lightGreenColor);
				else
					tableItem.setBackground(greenColor); 
			} else { 
				if (i % 2 == 0) 
					tableItem.setBackground(whiteColor); 
				else 
					tableItem.setBackground(yellowColor); 
			}
			String[] row = new String[model.getColumnCount()];
			for (int j = 0; j < model.getColumnCount(); j++) {
				// The selection column is shown as "si" or "no" instead of true or false, and the
				// mouse listener reads that text back.
				if (j != 2)
					row[j] = model.getValueAt(i, j).toString();
				else
					if (model.getValueAt(i, j).toString().equals("true"))
						row[j] = "si";
					else
						row[j] = "no";
			}
			tableItem.setText(row);
		}
	}
	private void createTable() {
		table = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		for (int i = 0; i < model.getColumnCount(); i++) {
			TableColumn tableColumn = new TableColumn(table, SWT.NULL);
			tableColumn.setText(model.getColumnName(i));
		}
		// grabHorizontal makes each combo editor span the whole width of its cell.
		editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// Clicks are handled on mouse-down, and the listener works out which cell was hit from the
		// event coordinates.
		table.addListener(SWT.MouseDown, tableListener);
	}

	/**	Destructor of this object.
	 *  @throws Throwable
	 */
	protected void finalize() throws Throwable {
		if (!this.isDisposed()) this.dispose();
		super.finalize();
	}
}
