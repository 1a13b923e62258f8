/*
 * Shows a modal preview dialog that lists the given rows in a table and lets the user pick a type
 * for each column by clicking its header. The first row's size fixes the column count, which sets
 * the number of header columns and the cells filled per row. On Ok, each header label is turned
 * into a type character and stored, with the save checkbox state, in the shared conversion
 * parameters. The open call blocks until the dialog closes and reports whether Ok was pressed.
 */
package com.pelladex.print.exports;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

public class ExcelParserUI extends Dialog
{
	public static final int WIDTH = 600;
	public static final int HEIGHT = 400;

	private Shell shell = null;
	private Composite composite = null;
	private Button bOk = null;
	private Button bCancel = null;
	private Button bSave = null;
	private Color colorPari = null;
	private Color colorDispari = null;
	private Table table = null;

	private static final String GENERICA = "Generica";
	private static final String TESTO	 = "Testo";
	private static final String DATA	 = "Data";
	private static final String SALTA	 = "Salta";

	private Vector<Vector<String>> rows = null;
	private int columnNumber = 0;
	private char[] columnType = null;

	private final ExcelConversionParms eParms;
	private boolean ok = false;


	/**
	 * The column count comes from the first row only, so an empty vector leaves it at zero and
	 * open returns false without building any window.
	 */
	public ExcelParserUI(Vector<Vector<String>> name, Shell sShell,ExcelConversionParms eParms)
	{
		super(sShell);
		this.eParms = eParms;
		this.rows = name;
		if(name.size() > 0)
			columnNumber = name.elementAt(0).size();
	}

	/**
	 * Runs its own event loop until a button handler disposes the shell, then returns ok, which
	 * only the Ok branch sets to true.
	 */
	public boolean open()
	{
		if(columnNumber == 0)
			return false;

		this.setText("Anteprima conversione in formato excel");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);

		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);

		loadUI();

		shell.open();
		Display display = parent.getDisplay();

		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		return ok;
	}

	private void loadUI()
	{
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		shell.setLayout(layout);

		composite = new Composite(shell, SWT.NULL);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);

		layout = new GridLayout(1, false);
		layout.marginWidth = 2;
		composite.setLayout(layout);

		// Even-indexed rows get the white colour and odd ones the yellow colour, giving striped
		// rows in the preview.
		colorPari = new Color(shell.getDisplay(), 255, 255, 255);
		colorDispari = new Color(shell.getDisplay(), 244, 243, 171);

		loadTable();

		ButtonHandler bh = new ButtonHandler();

		// The button strip has no layout manager, so each button is placed by the absolute bounds
		// set below.
		Composite bComp = new Composite(shell, SWT.NULL);

		bComp.setLayout(null);


		bOk = new Button(bComp, SWT.PUSH);
		bOk.setText("Ok");
		bOk.setToolTipText("Conferma ed elaborazione");
		bOk.addListener(SWT.Selection, bh);
		bOk.setBounds(10, 10, 100, 30);

		bCancel = new Button(bComp, SWT.PUSH);
		bCancel.setText("Cancel");
		bCancel.setToolTipText("Annullamento elaborazione");
		bCancel.addListener(SWT.Selection, bh);
		bCancel.setBounds(110, 10, 100, 30);

		bSave = new Button(bComp, SWT.CHECK);
		bSave.setText("Salva Parametri");
		bSave.setToolTipText("Salvare i parametri di conversione");
		bSave.setBounds(220, 10, 150, 30);
		// The checkbox starts from the saved-parameters flag, so a previous choice is shown again.
		bSave.setSelection(eParms.isSave());

		bOk.setFocus();
	}

	private void loadTable()
	{
		if(table == null)
			createTable();
		for(int i=0;i<rows.size();i++)
		{
			TableItem item = new TableItem(table, SWT.NONE);
			if (i % 2 == 0)
				item.setBackground(colorPari);
			else
				item.setBackground(colorDispari);
			// Cells beyond a short row stay null and entries beyond columnNumber are dropped, so
			// with three columns a two-cell row leaves its third cell null.
			String[] trans = new String[columnNumber];
			for(int j=0;j<columnNumber && j <rows.elementAt(i).size();j++)
				trans[j] = rows.elementAt(i).elementAt(j);
			item.setText(trans);
		}
	}

	private void createTable()
	{
		ColumnListener colList = new ColumnListener();
		int style = SWT.SINGLE
		| SWT.BORDER
		| SWT.H_SCROLL
		| SWT.V_SCROLL
		| SWT.FULL_SELECTION
		| SWT.HIDE_SELECTION;

		table = new Table(composite, style);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.heightHint = 300;
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// Every column starts labelled GENERICA and shares one listener that changes its label on
		// header clicks.
		for(int i=0;i<columnNumber;i++)
		{
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setWidth(100);
			column.setText(GENERICA);
			column.addSelectionListener(colList);
		}

	}

	/**
	 * Handles both Ok and Cancel; only Ok writes results into eParms, and both close the dialog.
	 */
	class ButtonHandler implements Listener
	{
		public void handleEvent(Event event)
		{


			if(event.widget == bOk)
			{
				// Header labels map to T, D, S or G, so headers Generica, Data, Salta yield
				// {'G','D','S'}.
				columnType = new char[columnNumber];
				TableColumn[] tc = table.getColumns();
				// The loop is bounded by both the stored count and the real column count, so
				// neither array is overrun.
				for(int i=0;i<columnNumber && i < tc.length;i++)
				{
					if(tc[i].getText().equals(TESTO))
						columnType[i] = 'T';
					else if(tc[i].getText().equals(DATA))
						columnType[i] = 'D';
					else if(tc[i].getText().equals(SALTA))
						columnType[i] = 'S';
					else
						columnType[i] = 'G';
				}
				ok = true;
				eParms.setColumnType(columnType);
				eParms.setSave(bSave.getSelection());

			}
			// Disposing the shell ends the loop in open, so Cancel returns with ok false and
			// eParms untouched.
			Widget widget = event.widget;
			try
			{
				shell.dispose();
			}
			catch (Throwable e) {

			}

		}
	}
	/**
	 * Disposes the shell if it is still open when the dialog object is collected.
	 */
	protected void finalize() throws Throwable
	{
		if(shell != null)
		{
			if(!shell.isDisposed())
				shell.dispose();
		}

		super.finalize();
	}

	class ColumnListener implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e)
		{   }

		/**
		 * The labels cycle Generica, Testo, Data, Salta and back, so four clicks restore the start
		 * and any unknown text resets to Generica.
		 */
		public void widgetSelected(SelectionEvent e)
		{
			// Ogni click sull'intestazione passa al tipo di colonna successivo
			if(((TableColumn)e.widget).getText().equals(GENERICA))
				((TableColumn)e.widget).setText(TESTO);
			else if(((TableColumn)e.widget).getText().equals(TESTO))
				((TableColumn)e.widget).setText(DATA);
			else if(((TableColumn)e.widget).getText().equals(DATA))
				((TableColumn)e.widget).setText(SALTA);
			else
				((TableColumn)e.widget).setText(GENERICA);
		}
	 }

}
