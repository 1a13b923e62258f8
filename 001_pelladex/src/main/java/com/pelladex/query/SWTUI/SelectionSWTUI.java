/*
 * Presents the query's field-selection model as an editable SWT table on the query's tabbed pane.
 * initialize fetches the model, builds the combo option arrays, fills the table and then
 * subscribes to model changes. Each tableChanged removes every row and rebuilds the table from the
 * model, so the table always mirrors the model's current contents. The option arrays and the
 * table, editor and model fields are package-private because TableL and its CellEditorListener
 * read and write them while editing cells.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBField;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBSelection;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SelectionSWTUI extends Composite implements TableModelListener {
	private IDBQuery query = null;
	private QuerySWTUI querySwtui = null;
	private Color whiteColor = null;
	private Color yellowColor = null;
	private SelectionSWTUI$TableL tableListener = null;

	IDBSelection selection = null;
	Table table = null;
	TableEditor tableEditor = null;
	/**
	 * The first entry of each option array is the empty string, so a cell can be set back to
	 * blank.
	 */
	String[] openParens = { "", "(" };
	String[] fieldNames = null;
	/**
	 * Comparison operators shown in column 2.
	 */
	String[] operators = { "", "uguale", "diverso", "minore", "min/uguale",	"maggiore", "magg/uguale", "incluso", "non incluso", "range", "no range", "simile", "non simile" };
	String[] comparedFieldNames = null;
	String[] closeParens = { "", ")" };
	String[] logicalOperators = { "", "AND", "OR" };
	String[] parameterNames = null;

	public SelectionSWTUI(IDBQuery query, QuerySWTUI querySwtui) {
		super(querySwtui.getTabbedPane(), SWT.NONE);
		this.querySwtui = querySwtui;
		this.query = query;
		initialize();
	}

	private void initialize() {
		// Two background colours used for alternating rows.
		this.whiteColor = new Color(this.querySwtui.getShell().getDisplay(), 255, 255, 255);
		this.yellowColor = new Color(this.querySwtui.getShell().getDisplay(), 244, 243, 171);
		GridLayout lself = new GridLayout(1, false);
		lself.marginWidth = 4;
		setLayout(lself);
		tableListener = new SelectionSWTUI$TableL(this);
		// The model is fetched before loadFieldNames and refreshTable because both read it; the
		// listener is added last, once the table exists.
		this.selection = this.query.getFieldSelection();
		loadFieldNames();
		refreshTable();
		this.selection.addTableModelListener(this);
	}

	private void refreshTable() {
		// The table is created only on the first call; later calls append rows, so callers clear
		// it first.
		if (table == null) {
			createTable();
		}
		for (int i = 0; i < this.selection.getRowCount(); i++) {
			TableItem row = new TableItem(this.table, SWT.NONE);
			// Even rows are white and odd rows yellow: row 0 white, row 1 yellow, row 2 white.
			if (i % 2 == 0) {
				row.setBackground(this.whiteColor);
			} else {
				row.setBackground(this.yellowColor);
			}
			String[] values = new String[this.selection.getColumnCount()];
			for (int j = 0; j < this.selection.getColumnCount(); j++) {
				// Columns 7 and 8 hold Boolean values shown as "si"/"no", the same strings TableL
				// toggles between.
				if (j == 7 || j == 8) {
					boolean booleanValue = ((Boolean) this.selection
							.getValueAt(i, j)).booleanValue();
					if (booleanValue) {
						values[j] = "si";
					} else {
						values[j] = "no";
					}
				} else {
					values[j] = this.selection.getValueAt(i, j).toString();
				}
			}
			row.setText(values);
		}
	}

	private void createTable() {
		// SINGLE with FULL_SELECTION selects whole rows one at a time; HIDE_SELECTION hides the
		// highlight when the table loses focus.
		this.table = new Table(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER);
		GridData gdtable = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdtable.grabExcessVerticalSpace = true;
		this.table.setLayoutData(gdtable);
		this.table.setLinesVisible(true);
		this.table.setHeaderVisible(true);
		for (int headerIndex = 0; headerIndex < this.selection
				.getColumnCount(); headerIndex++) {
			TableColumn column = new TableColumn(this.table, SWT.NONE);
			switch (headerIndex) {
			case 0:
				column.setWidth(40);break;
			case 1:
				column.setWidth(150);break;
			case 2:
				column.setWidth(80);break;
			case 3:
				column.setWidth(150);break;
			case 4:
				column.setWidth(150);break;
			case 5:
				column.setWidth(40);break;
			case 6:
				column.setWidth(50);break;
			case 7:
				column.setWidth(60);break;
			case 8:
				column.setWidth(100);break;
			case 9:
				column.setWidth(200);break;
			case 10:
				column.setWidth(200);break;
			case 11:
				column.setWidth(115);break;
			case 12:
				column.setWidth(115);break;
			}
			column.setText(this.selection.getColumnName(headerIndex));
		}
		// One TableEditor serves every cell; TableL binds a new control to it on each click, and
		// grabHorizontal stretches that control to the cell width.
		this.tableEditor = new TableEditor(this.table);
		this.tableEditor.horizontalAlignment = SWT.LEFT;
		this.tableEditor.grabHorizontal = true;
		this.table.addListener(SWT.MouseDown, this.tableListener);
	}

	private void clearRows() {
		if (this.table != null && !this.table.isDisposed())
			this.table.removeAll();
	}

	private void loadFieldNames() {
		// The leading empty entry lets the user leave the field column blank.
		Vector fieldNamesVec = new Vector();
		fieldNamesVec.add("");
		Vector fileFieds = this.query.getFileFields();
		// File fields come first, then formula fields. A field with complex name X and description
		// Y is listed as "X - Y", and the cell editor stores just "X".
		for (int i = 0; i < fileFieds.size(); i++) {
			// Entries read "complexName - description"; the cell editor cuts the text at the first
			// " - ".
			fieldNamesVec.add(((IDBField) fileFieds.elementAt(i))
					.getComplexName()
					+ " - "
					+ ((IDBField) fileFieds.elementAt(i)).getFDes());
		}
		Vector formulaFields = this.query.getFormulaFields();
		for (int i = 0; i < formulaFields.size(); i++) {
			fieldNamesVec.add(((IDBField) formulaFields.elementAt(i))
					.getComplexName()
					+ " - "
					+ ((IDBField) formulaFields.elementAt(i)).getFDes());
		}
		// Columns 1 and 3 get separate arrays with the same contents.
		this.fieldNames = new String[fieldNamesVec.size()];
		this.comparedFieldNames = new String[fieldNamesVec.size()];
		for (int i = 0; i < fieldNamesVec.size(); i++) {
			this.fieldNames[i] = ((String) fieldNamesVec.elementAt(i))
					.toString();
			this.comparedFieldNames[i] = ((String) fieldNamesVec.elementAt(i))
					.toString();
		}
		String[][] parameters = this.query.getParNumMap().getNames();

		// Three slots are reserved per parameter row, plus the leading blank. With 2 rows of 3
		// names the array has 7 entries: "" followed by the names in row order.
		int paramLength = parameters.length * 3;
		this.parameterNames = new String[paramLength + 1];
		int c = 0;
		this.parameterNames[c++] = "";
		for (int i = 0; i < parameters.length; i++)
			for (int k = 0; k < parameters[i].length; k++) {
				this.parameterNames[c++] = parameters[i][k];
			}
	}

	@Override
	protected void finalize() {
		try {
			if (!isDisposed())
				dispose();
			super.finalize();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Any model change discards all rows and rebuilds them, so edits show up in the order the
	 * model holds them.
	 */
	public void tableChanged(TableModelEvent arg0) {
		if (this.table != null && !this.table.isDisposed())
			this.table.removeAll();
		refreshTable();
	}

	public void dispose() {
		// Unsubscribes before disposing, so model events no longer reach the disposed table.
		this.selection.removeTableModelListener(this);
		super.dispose();
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
