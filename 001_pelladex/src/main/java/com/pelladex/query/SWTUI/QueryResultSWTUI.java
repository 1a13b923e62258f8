/*
 * Shows a query's result in its own SWT window: a toolbar with four export buttons above a table
 * that fills in batches. The constructor runs the query, loads the first batch, builds the table
 * through fillRows and runs the event loop, so it returns only after the window is disposed. The
 * scroll and sort handlers fetch more rows with result.loadMore and then call fillRows, and
 * renderedRows tracks how many rows are already shown. A window opened with a parent result
 * registers as its listener and reruns its query when the parent fires a QueryChangedEvent.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.SWTexports.ExcelGeneratorSWT;
import com.pelladex.query.SWTexports.GraphGeneratorSWT;
import com.pelladex.query.SWTexports.PDFGeneratorSWT;
import com.pelladex.query.SWTexports.SQLGeneratorSWT;
import com.pelladex.query.business.IDBFieldFormatter;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBVideoQueryResult;
import com.pelladex.query.events.QueryChangedEvent;
import com.pelladex.query.interfaces.IDBQueryListener;

import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class QueryResultSWTUI implements IDBQueryListener {

	/**
	 * Supplies the result, the window title, the output options and the connection; queryChanged
	 * gets a new result from it through reExecuteQuery.
	 */
	IDBQuery query = null;

	Table resultTable = null;

	private ToolBar toolBar = null;

	private ToolItem excelItem = null;

	private ToolItem pdfItem = null;

	private ToolItem graphItem = null;

	private ToolItem dbItem = null;

	/**
	 * The current batch-loaded result, replaced in queryChanged, so the handlers read it through
	 * this field each time.
	 */
	IDBVideoQueryResult result = null;

	/**
	 * The highest scroll-bar position the scroll handler has seen; it starts at -1, so the first
	 * scroll always loads more rows.
	 */
	int scrollSelection = -1;

	/**
	 * One formatter per column, taken from the result when the table is built and indexed like the
	 * table's columns.
	 */
	IDBFieldFormatter[] fieldFormatters = null;

	/**
	 * Still null when the constructor creates the shell and images; it is set from the parent just
	 * before the event loop.
	 */
	private Display display = null;
	
	Shell shell = null;

	/**
	 * Background for even result rows; odd rows use highlightColor.
	 */
	Color whiteColor = null;

	Color highlightColor = null;

	/**
	 * When false, an output type other than 1 starts its export at once and then disposes the
	 * window.
	 */
	private boolean directExport = true;

	/**
	 * The number of result rows already added to the table; fillRows appends from this index up to
	 * getRowCount.
	 */
	private int renderedRows = 0;

	/**
	 * The listeners that fireQuery notifies in the order they were added.
	 */
	private Vector listeners = null;

	/**
	 * Always this window, so the mouse handler can pass it on to a correlated QuerySWTUI.
	 */
	QueryResultSWTUI ownerResult = null;

	/**
	 * Not null only for a correlated window, which registers itself as this parent's listener.
	 */
	private QueryResultSWTUI parentResult = null;

	@SneakyThrows
	public QueryResultSWTUI(IDBQuery query, QuerySWTUI parent,
			boolean directExport, QueryResultSWTUI parentResult) {
		this.query = query;
		this.directExport = directExport;
		this.parentResult = parentResult; // viene settato solo se si tratta di
											// una correlata
		this.ownerResult = this;
		listeners = new Vector();
		if (this.parentResult != null)
			this.parentResult.addQueryListener(this);
		this.shell = new Shell(this.display);
		shell.setSize(QuerySWTUI.WIDTH, QuerySWTUI.HEIGHT);
		shell.setImage(new Image(display, loadImage("images/query.gif")));
		shell.setText(this.query.getQueryOptions().getPrintTitle());
		whiteColor = new Color(shell.getDisplay(), 255, 255, 255);
		highlightColor = new Color(shell.getDisplay(), 244, 243, 171);

		GridLayout gEngl = new GridLayout(1, false);
		gEngl.marginWidth = 4;
		shell.setLayout(gEngl);
		// executeQuery returns a result with no rows fetched, so loadMore must run before fillRows
		// or the table starts empty.
		this.result = query.executeQuery();
		// carico subito le prime righe
		result.loadMore();
		toolBar = new ToolBar(shell, SWT.FLAT);
		excelItem = new ToolItem(toolBar, SWT.PUSH);
		excelItem.setImage(new Image(display, loadImage("images/excel.gif")));
		excelItem.setToolTipText("Conversione in formato excel");
		excelItem.addListener(SWT.Selection, new QueryResultSWTUI$ButtonListener(this));

		pdfItem = new ToolItem(toolBar, SWT.PUSH);
		pdfItem.setImage(new Image(display, loadImage("images/acrobat.gif")));
		pdfItem.setToolTipText("Conversione in formato acrobat");
		pdfItem.addListener(SWT.Selection, new QueryResultSWTUI$ButtonListener(this));

		graphItem = new ToolItem(toolBar, SWT.PUSH);
		graphItem.setImage(new Image(display, loadImage("images/graph.gif")));
		graphItem.setToolTipText("Generazione grafico");
		graphItem.addListener(SWT.Selection, new QueryResultSWTUI$ButtonListener(this));

		dbItem = new ToolItem(toolBar, SWT.PUSH);
		dbItem.setImage(new Image(display, loadImage("images/db.gif")));
		dbItem.setToolTipText("Generazione data base locale");
		dbItem.addListener(SWT.Selection, new QueryResultSWTUI$ButtonListener(this));

		// riempe a destra
		GridData toolBarData = new GridData(GridData.FILL_HORIZONTAL);
		toolBarData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(toolBarData);

		fillRows();
		packColumns();

		if (!this.directExport
				&& this.query.getQueryOutput().getOutType() != 1) {

			// SETTO LA SHELL COME MINIMIZZATA E QUANDO HO FINITO DI
			// GENERARE QUEL BUTTON LA FACCIO CHIUDERE E LA NUKKO
			shell.setMinimized(true);

			// Types 2 to 5 run the Excel, PDF, graph and local database exports, while any other
			// type except 1 only minimizes the window.
			switch (this.query.getQueryOutput().getOutType()) {

			case 2:
				exportItem(excelItem);
				break;
			case 3:
				exportItem(pdfItem);
				break;
			case 4:
				exportItem(graphItem);
				break;
			case 5:
				exportItem(dbItem);
				break;
			}

		}

		// apre la shell e resta in attesa degli eventi fino alla chiusura
		if (!shell.isDisposed()) {
			// This runs only if exportItem has not disposed the shell; the loop then blocks until
			// the user closes the window.
			display = parent.getShell().getDisplay();
			shell.open();

			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}

	}

	/**
	 * Repeats the constructor's setup, including any automatic export, but does not open the
	 * window or run the event loop.
	 */
	@SneakyThrows
	private void initWindow() {
		if (this.parentResult != null)
			this.parentResult.addQueryListener(this);
		shell = new Shell(display);
		shell.setSize(QuerySWTUI.WIDTH, QuerySWTUI.HEIGHT);
		shell.setImage(new Image(display, loadImage("images/query.gif")));
		shell.setText(this.query.getQueryOptions().getPrintTitle());
		whiteColor = new Color(shell.getDisplay(), 255, 255, 255);
		highlightColor = new Color(shell.getDisplay(), 244, 243, 171);

		
		GridLayout gEngl = new GridLayout(1, false);
		gEngl.marginWidth = 4;
		shell.setLayout(gEngl);
		this.result = query.executeQuery();
		// carico subito le prime righe
		result.loadMore();
		toolBar = new ToolBar(shell, SWT.FLAT);
		excelItem = new ToolItem(toolBar, SWT.PUSH);
		excelItem.setImage(new Image(display, loadImage("images/excel.gif")));
		excelItem.setToolTipText("Conversione in formato excel");
		excelItem.addListener(SWT.Selection, new QueryResultSWTUI$ButtonListener(this));

		pdfItem = new ToolItem(toolBar, SWT.PUSH);
		pdfItem.setImage(new Image(display, loadImage("images/acrobat.gif")));
		pdfItem.setToolTipText("Conversione in formato acrobat");
		pdfItem.addListener(SWT.Selection, new QueryResultSWTUI$ButtonListener(this));

		graphItem = new ToolItem(toolBar, SWT.PUSH);
		graphItem.setImage(new Image(display, loadImage("images/graph.gif")));
		graphItem.setToolTipText("Generazione grafico");
		graphItem.addListener(SWT.Selection, new QueryResultSWTUI$ButtonListener(this));

		dbItem = new ToolItem(toolBar, SWT.PUSH);
		dbItem.setImage(new Image(display, loadImage("images/db.gif")));
		dbItem.setToolTipText("Generazione data base locale");
		dbItem.addListener(SWT.Selection, new QueryResultSWTUI$ButtonListener(this));

		// riempe a destra
		GridData toolBarData = new GridData(GridData.FILL_HORIZONTAL);
		toolBarData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(toolBarData);

		fillRows();
		packColumns();

		if (!this.directExport
				&& this.query.getQueryOutput().getOutType() != 1) {

			// SETTO LA SHELL COME MINIMIZZATA E QUANDO HO FINITO DI
			// GENERARE QUEL BUTTON LA FACCIO CHIUDERE E LA NUKKO
			shell.setMinimized(true);

			switch (this.query.getQueryOutput().getOutType()) {

			case 2:
				exportItem(excelItem);
				break;
			case 3:
				exportItem(pdfItem);
				break;
			case 4:
				exportItem(graphItem);
				break;
			case 5:
				exportItem(dbItem);
				break;
			}

		}
	}

	/**
	 * Runs the generator that matches the clicked button; each generator does its work in its
	 * constructor. It then shows a success dialog, or a warning with the exception's message. When
	 * directExport is false and the output type is not 1, the window is disposed afterwards, which
	 * also ends the constructor's event loop.
	 */
	void exportItem(ToolItem pItem) {

		try {
			if (pItem == excelItem)
				new ExcelGeneratorSWT(new String[] { "*.xlsx", "*.xls" },
						"Cartella di excel", this.query, this.result, shell,
						this.directExport);
			if (pItem == pdfItem)
				new PDFGeneratorSWT(new String[] { "*.pdf" }, "File acrobat",
						this.query, this.result, shell, this.directExport);
			if (pItem == dbItem)
				new SQLGeneratorSWT(this.query, this.result, shell,
						this.directExport);
			if (pItem == graphItem)
				new GraphGeneratorSWT(new String[] { "*.png" },
						"Grafico in formato png", this.query, this.result,
						shell, this.directExport);

			MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);

			dialog.setText("Esportazione");
			dialog.setMessage("Esportazione completata correttamente");
			dialog.open();

		} catch (Exception ex) {

			MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);

			dialog.setText("Esportazione");
			// Some exceptions have no message, so toString at least names the exception class.
			dialog.setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
			dialog.open();

		}

		if (!this.directExport) {
			if (this.query.getQueryOutput().getOutType() != 1) {

				shell.setMinimized(false);

				shell.dispose();
			}
		}
	}

	/**
	 * Sizes each column to fit its header and current cells; this runs after the first fill and
	 * after each refill.
	 */
	private void packColumns() {
		for (int i = 0; i < resultTable.getColumnCount(); i++) {
			resultTable.getColumn(i).pack();
		}
	}

	/**
	 * Builds the table on the first call. After that it only appends rows from renderedRows to
	 * getRowCount minus one, so repeated calls after loadMore add just the new rows. For example,
	 * with 50 rows shown and loadMore raising getRowCount to 100, rows 50 to 99 are added and
	 * renderedRows becomes 100.
	 */
	final void fillRows() {

		if (resultTable == null) {
			QueryResultSWTUI$ColumnListener cListener = new QueryResultSWTUI$ColumnListener(this);
			resultTable = new Table(this.shell, SWT.SINGLE | SWT.H_SCROLL
					| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION
					| SWT.BORDER);
			GridData tableFormData = new GridData(GridData.FILL_BOTH);

			resultTable.setLayoutData(tableFormData);

			resultTable.setLinesVisible(true);
			resultTable.setHeaderVisible(true);

			// The formatter array needs at least getColumnCount entries; only CHAR columns stay
			// left-aligned, and all others align right.
			this.fieldFormatters = result.getFFormatt();

			for (int i = 0; i < result.getColumnCount(); i++) {
				TableColumn column = new TableColumn(resultTable, SWT.NONE);

				column.setText(result.getColumnName(i));
				if (!this.fieldFormatters[i].getType().equals("CHAR")) {
					column.setAlignment(SWT.RIGHT);
				}

				// aggiungo il listener di ordinamento sulla colonna
				column.addListener(SWT.Selection, cListener);

			}

			renderedRows = 0;

			// The mouse and scroll handlers are added once, when the table is built, so later
			// refills never add duplicate listeners.
			resultTable.addListener(SWT.MouseDown, new QueryResultSWTUI$MouseHandler(this));

			resultTable.getVerticalBar().addSelectionListener(
					new QueryResultSWTUI$AdjHandler(this));
		}

		// aggiungo le righe non ancora visualizzate
		for (int i = renderedRows; i < result.getRowCount(); i++) {
			TableItem item = new TableItem(resultTable, SWT.NONE);

			// Rows are striped by result index, and the sort handler restripes them after
			// reordering.
			if ((i % 2) == 0) {
				item.setBackground(whiteColor);
			} else {
				item.setBackground(highlightColor);
			}
			String[] rowValues = new String[result.getColumnCount()];

			for (int j = 0; j < result.getColumnCount(); j++) {
				// A value that throws here, such as a null from getValueAt, shows as an empty cell
				// instead of stopping the fill.
				try {
					rowValues[j] = result.getValueAt(i, j).toString();
				} catch (Exception e) {
					rowValues[j] = "";
				}
			}

			item.setText(rowValues);
		}
		renderedRows = result.getRowCount();
	}

	/**
	 * Does the same table setup as the first branch of fillRows, but adds no rows.
	 */
	private void createTable() {
		QueryResultSWTUI$ColumnListener cListener = new QueryResultSWTUI$ColumnListener(this);
		resultTable = new Table(this.shell, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION
				| SWT.BORDER);
		GridData tableFormData = new GridData(GridData.FILL_BOTH);

		resultTable.setLayoutData(tableFormData);

		resultTable.setLinesVisible(true);
		resultTable.setHeaderVisible(true);

		this.fieldFormatters = result.getFFormatt();

		for (int i = 0; i < result.getColumnCount(); i++) {
			TableColumn column = new TableColumn(resultTable, SWT.NONE);

			column.setText(result.getColumnName(i));
			if (!this.fieldFormatters[i].getType().equals("CHAR")) {
				column.setAlignment(SWT.RIGHT);
			}

			// aggiungo il listener di ordinamento sulla colonna
			column.addListener(SWT.Selection, cListener);

		}

		renderedRows = 0;

		resultTable.addListener(SWT.MouseDown, new QueryResultSWTUI$MouseHandler(this));

		resultTable.getVerticalBar().addSelectionListener(new QueryResultSWTUI$AdjHandler(this));
	}

	/**
	 * When this object is garbage-collected, it leaves the parent's listener list and disposes the
	 * shell if it is still open.
	 */
	@Override
	protected void finalize() throws Throwable {

		try {

			if (this.parentResult != null)
				this.parentResult.removeQueryListener(this);
		} catch (Exception e) {
		}

		if (shell != null) {
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		}

		super.finalize();

	}

	/**
	 * Reads an image from the class path through ShowSWTUI's class loader. On any failure,
	 * including a missing resource that gives a null URL, it prints the error and returns null.
	 */
	private static ImageData loadImage(String name) {

		try {

			URL url = ShowSWTUI.class.getClassLoader().getResource(name);
			return new ImageData(url.openStream());
		} catch (Exception e) {

			System.out.println(e.toString());

		}

		return null;
	}

	/**
	 * Reruns the query with the event's properties, fetches the first batch and rebuilds the
	 * table's rows from index zero, then repacks the columns. It does nothing once the window is
	 * closed, and any failure shows in an error dialog.
	 */
	@Override
	public void queryChanged(QueryChangedEvent pEvent) {
		try {
			
			if(this.shell.isDisposed())
				return;
			
			this.result = query.reExecuteQuery(pEvent.getProp());
			// carico subito le prime righe
			this.result.loadMore();
	
			// Clearing is needed because fillRows only appends; without it the old rows would stay
			// above the new ones.
			if (renderedRows > 0)
				resultTable.removeAll();
			
			renderedRows=0;
			fillRows();
			packColumns();
		} catch (Exception ex) {
			
			MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);

			dialog.setText("Errore");
			if (ex.getMessage() != null) {
				dialog.setMessage(ex.getMessage());
			} else {
				dialog.setMessage(ex.toString());
			}
			dialog.open();

		}

	}
	
	public synchronized void addQueryListener(IDBQueryListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeQueryListener(IDBQueryListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The mouse handler calls this on a left click, and each listener's queryChanged runs in turn
	 * on the calling thread.
	 */
	protected void fireQuery(QueryChangedEvent event) {

		for (Iterator i = listeners.iterator(); i.hasNext();) {
			IDBQueryListener listener = (IDBQueryListener) i.next();
			listener.queryChanged(event);
		}
	}

}
