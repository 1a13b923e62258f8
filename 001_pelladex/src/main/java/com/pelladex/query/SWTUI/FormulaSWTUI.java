/*
 * Builds a tab page for editing a query's formula fields. The page holds a read-only table of the
 * query's file fields, a single-selection list of formula descriptions, and an edit panel with
 * name, description, formula and type inputs plus Add, Modify and Delete buttons. The list,
 * buttons, inputs and formulaFields vector are package-private so the two listener classes can
 * reach them. The list handler fills the editor from a selection, and the button handler writes
 * the editor back and returns the vector to the query.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBFileField;
import com.pelladex.query.business.IDBFormulaField;
import com.pelladex.query.business.IDBQuery;

import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class FormulaSWTUI extends Composite {
	IDBQuery query = null;
	private QuerySWTUI querySWTUI = null;
	/**
	 * Formula fields in list order; element i matches item i of formulaList.
	 */
	Vector formulaFields = null;
	/**
	 * Row background colours for the file table.
	 */
	private Color whiteColor = null;
	private Color yellowColor = null;

	List formulaList = null;
	Button addButton = null;
	Button modifyButton = null;
	Button deleteButton = null;

	private Composite editPanel = null;
	Text nameText = null;
	Text descriptionText = null;
	Text formulaText = null;
	Combo typeCombo = null;

	public FormulaSWTUI(IDBQuery query, QuerySWTUI querySWTUI) {
		// The panel becomes a page of the query view's tabbed pane.
		super(querySWTUI.getTabbedPane(), SWT.NONE);
		this.query = query;
		this.querySWTUI = querySWTUI;
		// Set before initWidgets so the vector exists when the listeners registered there first
		// run.
		formulaFields = query.getFormulaFields();
		initWidgets();
	}

	private void initWidgets() {
		// The colours must exist before buildFileTable runs, since its rows use them.
		whiteColor = new Color(querySWTUI.getShell().getDisplay(), 255, 255, 255);
		yellowColor = new Color(querySWTUI.getShell().getDisplay(), 244, 243, 171);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		setLayout(layout);

		buildFileTable();

		formulaList = new List(this, SWT.SINGLE);
		formulaList.addSelectionListener(new FormulaSWTUI$ListSelectionHandler(this));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 150;
		gd.grabExcessVerticalSpace = false;
		formulaList.setLayoutData(gd);
		// Adds descriptions in vector order, which gives the index alignment the listeners rely
		// on.
		fillFormulaList();

		editPanel = new Composite(this, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		gd.grabExcessVerticalSpace = true;
		editPanel.setLayoutData(gd);

		// Five columns give three rows: four labels and Add, then the four inputs and Modify, then
		// a four-column filler and Delete, so each button sits in the last column.
		layout = new GridLayout(5, false);
		layout.marginWidth = 4;
		editPanel.setLayout(layout);

		Label nameLabel = new Label(editPanel, SWT.NONE);
		nameLabel.setText("Nome");
		gd = new GridData();
		gd.widthHint = 80;
		nameLabel.setLayoutData(gd);

		Label descrLabel = new Label(editPanel, SWT.NONE);
		descrLabel.setText("Descrizione");
		gd = new GridData();
		gd.widthHint = 160;
		descrLabel.setLayoutData(gd);

		Label formulaLabel = new Label(editPanel, SWT.NONE);
		formulaLabel.setText("Formula");
		gd = new GridData();
		gd.widthHint = 200;
		formulaLabel.setLayoutData(gd);

		Label typeLabel = new Label(editPanel, SWT.NONE);
		typeLabel.setText("Tipo");
		gd = new GridData();
		gd.widthHint = 60;
		typeLabel.setLayoutData(gd);

		addButton = new Button(editPanel, SWT.PUSH);
		addButton.setText("Aggiungi");
		addButton.setEnabled(true);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 70;
		gd.grabExcessHorizontalSpace = true;
		addButton.setLayoutData(gd);

		nameText = new Text(editPanel, SWT.NONE);
		// The name accepts at most 10 characters; the description and formula inputs below allow
		// 35 and 2048.
		nameText.setTextLimit(10);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		nameText.setLayoutData(gd);

		descriptionText = new Text(editPanel, SWT.NONE);
		descriptionText.setTextLimit(35);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		descriptionText.setLayoutData(gd);

		formulaText = new Text(editPanel, SWT.NONE);
		formulaText.setTextLimit(2048);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		formulaText.setLayoutData(gd);

		// Item order matters: the listeners map index 0 to CHAR, 1 to NUMERIC and 2 to DECIMAL.
		String[] comboItems = { "TESTO", "INTERO", "DECIMALE" };
		// Without SWT.READ_ONLY the combo is editable, so typed text can leave its selection index
		// at -1.
		typeCombo = new Combo(editPanel, SWT.NONE);
		typeCombo.setItems(comboItems);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		typeCombo.setLayoutData(gd);

		modifyButton = new Button(editPanel, SWT.PUSH);
		modifyButton.setText("Modifica");
		modifyButton.setEnabled(false);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		modifyButton.setLayoutData(gd);

		Label filler = new Label(editPanel, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		gd.grabExcessHorizontalSpace = true;
		filler.setLayoutData(gd);

		deleteButton = new Button(editPanel, SWT.PUSH);
		deleteButton.setText("Elimina");
		deleteButton.setEnabled(false);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		deleteButton.setLayoutData(gd);

		// One listener instance serves all three buttons and tells them apart by event source.
		FormulaSWTUI$ButtonListener listener = new FormulaSWTUI$ButtonListener(this);
		addButton.addSelectionListener(listener);
		modifyButton.addSelectionListener(listener);
		deleteButton.addSelectionListener(listener);
	}

	private void fillFormulaList() {
		Vector v = query.getFormulaFields();
		for (int i = 0; i < v.size(); i++) {
			IDBFormulaField fld = (IDBFormulaField) v.elementAt(i);
			formulaList.add(fld.getFDes());
		}
	}

	private void buildFileTable() {
		Table dataTable = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION
				| SWT.HIDE_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessVerticalSpace = false;
		gd.heightHint = 150;
		dataTable.setLayoutData(gd);
		dataTable.setLinesVisible(true);
		dataTable.setHeaderVisible(true);

		TableColumn tableCol1 = new TableColumn(dataTable, SWT.LEFT, 0);
		tableCol1.setText("Nome");

		TableColumn tableCol2 = new TableColumn(dataTable, SWT.LEFT, 1);
		tableCol2.setText("Descrizione");

		TableColumn tableCol3 = new TableColumn(dataTable, SWT.LEFT, 2);
		tableCol3.setText("Tipo");

		// Adds one row per file field in vector order; the index counter drives the colour
		// alternation, so rows 0 and 2 are white and row 1 is yellow.
		Vector v = query.getFileFields();
		Enumeration elements = v.elements();
		int index = 0;
		while (elements.hasMoreElements()) {
			IDBFileField fld = (IDBFileField) elements.nextElement();
			TableItem item = new TableItem(dataTable, SWT.NONE);
			// alternate row colours
			if (index % 2 == 0) {
				item.setBackground(whiteColor);
			} else {
				item.setBackground(yellowColor);
			}
			item.setText(0, fld.getComplexName());
			item.setText(1, fld.getFDes());
			item.setText(2, fld.getFType());
			index++;
		}
		// Columns are packed after all rows exist so each width fits its longest text.
		for (int i = 0; i < dataTable.getColumnCount(); i++) {
			dataTable.getColumn(i).pack();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Disposes the widget if it is still live when collected; the check keeps it from being
		// disposed twice.
		if (!isDisposed()) {
			dispose();
		}
		super.finalize();
	}
}
