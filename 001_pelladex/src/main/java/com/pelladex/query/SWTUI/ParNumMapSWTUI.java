/*
 * Shows a modal dialog that lists a query's parameter map in a table with alternating row colours,
 * lets the user retype the first column in place, and saves the map when Conferma is pressed. open
 * builds the shell, reads the map from the query, fills the table, then runs its own event loop
 * until ButtonHandler disposes the shell after saving. TableL and ButtonHandler reach the dialog's
 * state through the package-private fields shell, table, parNumMap and tableEditor.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBParNumMap;
import com.pelladex.query.business.IDBQuery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/** 
 * La classe ParNumMapSWTUI costituisce un elemento di interfaccia grafica per la mappatura dei parametri di input di una query
 */
public class ParNumMapSWTUI extends Dialog
{
	/**
	 * Larghezza della finestra di dialogo
	 */
	public static final int	WIDTH			= 400;

	/**
	 * Altezza della finestra di dialogo
	 */
	public static final int	HEIGHT			= 400;
	
	private IDBQuery 		query			= null;
	private QuerySWTUI		querySwtui		= null;
	Shell					shell			= null;
	private Composite		contentComposite = null;
	
	private Button			confirmButton = null;
	
	private Color 			whiteColor = null;;
	private Color 			yellowColor = null;;
	Table	 		table;
	IDBParNumMap	parNumMap = null;
	TableEditor		tableEditor;
	
	private TableL 	tableListener = null;
	
	/**
	 * Costruisce un dialogo per la mappatura dei parametri di input della query.
	 * 
	 * @param parent la finestra di cui il dialogo e' figlio
	 * @param query la query da impostare
	 */
	public ParNumMapSWTUI(IDBQuery query, QuerySWTUI parent)
	{
		// Only stores the query and the parent; no widget exists until open is called.
		super(parent.getShell());
		
		this.query = query;
		this.querySwtui = parent;
	}

	/**
	 * Crea e mostra la finestra di dialogo.
	 */
	public void open()
	{
		setText( "Mappatura parametri di input");

		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		shell.setText(getText());
		shell.setSize(WIDTH,HEIGHT);
		GridLayout gl = null;
		GridData gd;
		
		gl = new GridLayout(1, false);
		gl.marginWidth = 4;
		shell.setLayout(gl);

		contentComposite = new Composite(shell, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		contentComposite.setLayoutData(gd);
		
		gl = new GridLayout(1, false);
		gl.marginWidth = 4;
		contentComposite.setLayout(gl);

		// Row colours used by populateTable: white for even rows and pale yellow for odd ones.
		whiteColor = new Color(querySwtui.getShell().getDisplay(), 255, 255, 255);
		yellowColor = new Color(querySwtui.getShell().getDisplay(), 244, 243, 171);

		// The listener and the map must both exist before populateTable, because createTable
		// registers tableListener on the new table and the rows and columns are read from
		// parNumMap.
		tableListener = new TableL(this);
		parNumMap = query.getParNumMap();
		populateTable();
		
		confirmButton = new Button(contentComposite, SWT.PUSH);
		confirmButton.setText("Conferma");
		confirmButton.setToolTipText("Conferma mappatura parametri");
		confirmButton.addListener(SWT.Selection, new ButtonHandler(this));
						
		shell.open();
		Display display = parent.getDisplay();
		// Blocks the caller until the shell is disposed, so open returns only after the dialog
		// closes.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Repeats open's layout, table and button setup on a shell that must already exist.
	 */
	private void buildControls()
	{
		GridLayout gl = null;
		GridData gd;
		gl = new GridLayout(1, false);
		gl.marginWidth = 4;
		shell.setLayout(gl);

		contentComposite = new Composite(shell, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		contentComposite.setLayoutData(gd);
		
		gl = new GridLayout(1, false);
		gl.marginWidth = 4;
		contentComposite.setLayout(gl);

		whiteColor = new Color(querySwtui.getShell().getDisplay(), 255, 255, 255);
		yellowColor = new Color(querySwtui.getShell().getDisplay(), 244, 243, 171);

		tableListener = new TableL(this);
		parNumMap = query.getParNumMap();
		populateTable();
		
		confirmButton = new Button(contentComposite, SWT.PUSH);
		confirmButton.setText("Conferma");
		confirmButton.setToolTipText("Conferma mappatura parametri");
		confirmButton.addListener(SWT.Selection, new ButtonHandler(this));

	}
	
	private void populateTable()
	{
		// The table is created on first use, so a second call appends the map's rows again below
		// the existing ones.
		if (table == null) {
			createTable();
		}
		for (int i = 0; i < parNumMap.getRowCount(); i++) {
			TableItem item = new TableItem(table, SWT.NONE);
			
			// Row 0 gets white, row 1 yellow, row 2 white, and so on.
			if( i % 2 == 0 )
			{
				item.setBackground(whiteColor);
			}
			else
			{
				item.setBackground(yellowColor);
			}

			String [] obj = new String[parNumMap.getColumnCount()];
			for( int j = 0; j < parNumMap.getColumnCount(); j++ )
			{
				// Each cell value must be non-null, since toString is called on it.
				obj[j] = parNumMap.getValueAt(i, j).toString(); 
			}				
			item.setText( obj );
		}		
	}

	private void createTable()
	{
		GridData gd;
		table = new Table(contentComposite, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 300;
		table.setLayoutData(gd);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn column;
		for( int k = 0; k < parNumMap.getColumnCount(); k++)
		{
			column = new TableColumn(table, SWT.NONE);
			// Only the first two columns get fixed widths, 200 and 120 pixels; any further column
			// keeps the default width.
			switch( k )
			{
				case 0:
					column.setWidth(200);
					break;
				case 1:
					column.setWidth(120);
					break;
			}
			column.setText( parNumMap.getColumnName(k) );
		}
		// grabHorizontal makes an editor placed by TableL fill the full width of its cell.
		tableEditor = new TableEditor(table);
		tableEditor.horizontalAlignment = SWT.LEFT;
		tableEditor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, tableListener);
	}

	@Override
	protected void finalize() throws Throwable
	{
		if ((shell != null) && !shell.isDisposed())
			shell.dispose();
		super.finalize();
	}
}
