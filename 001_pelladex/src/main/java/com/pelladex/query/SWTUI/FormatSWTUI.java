/*
 * Builds the query-window tab where selected fields are formatted. An SWT table mirrors the rows
 * of a FormatSWTUI$TModel with alternating white and pale-yellow backgrounds, and a mouse listener
 * opens per-cell editors that write back into that model. The constructor's order matters: the
 * listener and model must exist before fillTable, which registers the listener and reads column
 * names and rows from the model. The combo item arrays must be filled before any edit opens. The
 * model, table, editor and item arrays have package visibility so the listener classes can reach
 * them.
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

/**
 * Formattazione dei Campi calcolati
 *
 */
public class FormatSWTUI extends Composite {
	IDBQuery query = null;
	private QuerySWTUI queryUI = null;
	private Color whiteColor = null;
	private Color yellowColor = null;

	Table table = null;
	FormatSWTUI$TModel model = null;
	TableEditor editor = null;

	private FormatSWTUI$TableL listener = null;

	String[] sizeItems = null;
	String[] decimalItems = null;

/**
 * FormatSWTUI costruttore
 *
 * @param IDBQuery query
 * @param QuerySWTUI queryUI
 */
	public FormatSWTUI(IDBQuery query, QuerySWTUI queryUI) {
		// The composite is placed inside the query window's tabbed pane.
		super(queryUI.getTabbedPane(), SWT.NONE);
		this.query = query;
		this.queryUI = queryUI;

		// Row background colors, allocated on the shell's display; fillTable uses white for even
		// rows and pale yellow for odd rows.
		this.whiteColor = new Color (this.queryUI.getShell ().getDisplay (), 255, 255, 255);
		this.yellowColor = new Color (this.queryUI.getShell ().getDisplay(), 244, 243, 171);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		this.setLayout(layout);

		this.listener = new FormatSWTUI$TableL(this);

		model = new FormatSWTUI$TModel(this);
		initSizeItems();

		fillTable();
		// Packing after the rows are added sizes each column to both its header and its cell text.
		packColumns();
	}

private void setUp(){
	this.whiteColor = new Color (this.queryUI.getShell ().getDisplay (), 255, 255, 255);
	this.yellowColor = new Color (this.queryUI.getShell ().getDisplay(), 244, 243, 171);

	GridLayout layout = new GridLayout(1, false);
	layout.marginWidth = 4;
	this.setLayout(layout);

	this.listener = new FormatSWTUI$TableL(this);

	model = new FormatSWTUI$TModel(this);
	initSizeItems();

	fillTable();
	packColumns();
}

private void packColumns(){
	for(int i = 0; i < this.table.getColumnCount(); i++ )
		table.getColumn(i).pack();
}

/**
 * Prepara le voci delle combo: lunghezze da 1 a 512, decimali da 0 a 10
 */
private void initSizeItems(){
	// The loop runs i from 0 to 512. sizeItems gets "1" to "512" at index i − 1, and decimalItems
	// gets "0" to "10" while i is below 11.
	sizeItems = new String[512];
	decimalItems = new String[11];

	for( int i = 0; i <= 512; i++ ){

		if( i > 0 )
			sizeItems[i - 1] = String.valueOf(i);
		if( i < 11 )
			decimalItems[i] = String.valueOf(i);
	}
}

/**
 * Crea la tabella se non esiste e aggiunge una riga per ogni campo del modello
 *
 */
private void fillTable(){
	int i, j;

	// The table, its columns, the editor and the mouse listener are created only on the first
	// call. A later call only appends rows and does not clear existing ones.
	if(table == null){
		table = new Table(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		data.grabExcessVerticalSpace = true;
		table.setLayoutData(data);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		for(i = 0; i < model.getColumnCount(); i++){
			TableColumn column = new TableColumn(table, SWT.NULL);
			column.setText(model.getColumnName(i));
		}

		// The shared editor is aligned left and stretched to the full cell width; the listener
		// reuses it for each cell edit.
		editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		table.addListener(SWT.MouseDown, listener);
	}

	for(i = 0; i < model.getRowCount(); i++){
		TableItem item = new TableItem(table, SWT.NULL);

		// Row 0 is white, row 1 yellow, row 2 white, and so on.
		if(i % 2 == 0)
			item.setBackground(whiteColor);
		else
			item.setBackground(yellowColor);

		String[] values = new String[model.getColumnCount()];

		for(j = 0; j < model.getColumnCount(); j++){
			// The date column turns the model's Boolean into "si" or "no", the same text TableL
			// compares when toggling. The other columns use the value's toString.
			if(j != 4)
				values[j] = model.getValueAt(i, j).toString();
			else if(model.getValueAt(i, j).toString().equals("true"))
				values[j] = "si";
			else
				values[j] = "no";
		}

		item.setText(values);
	}
}

	/**
	 * createTable crea una instanza di Table
	 */
	private void createTable(){

		table = new Table(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL |
					GridData.FILL_VERTICAL);
		data.grabExcessVerticalSpace = true;
		table.setLayoutData(data);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		for (int i = 0, n = model.getColumnCount(); i < n; i++) {
			TableColumn column = new TableColumn (table, SWT.NULL);
			column.setText (model.getColumnName (i));
		}

		editor = new TableEditor (table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		table.addListener (SWT.MouseDown, listener);
	}

/**
 * metodo finalize
 *
 * @throws Throwable
 */
	@Override
	protected void finalize() throws Throwable {
		// Disposes the composite if it is still alive before the superclass finalizer runs.
		if(!this.isDisposed())
			dispose();

		super.finalize();
	}
}
