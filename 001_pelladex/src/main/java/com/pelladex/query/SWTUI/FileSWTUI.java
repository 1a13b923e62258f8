/*
 * Builds an SWT panel inside the parent's tabbed pane where the user picks the library and file
 * pairs that a query works on. Beside the table are buttons to confirm, load, save, set connection
 * options, map input parameters and synchronize, and two radio buttons for the connection type. A
 * Swing AbstractTableModel wraps the query's file vector and always reports 25 rows. Each time
 * that model fires a change, the SWT table rows are rebuilt through tableChanged. A mouse listener
 * opens a text editor on the library column or a combo filled from the library's files on the file
 * column, and the editor's listener writes the value back into the model. Changing the connection
 * type, from a radio button or from a connection event, empties the query's files and reloads the
 * table.
 */
package com.pelladex.query.SWTUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.pelladex.query.business.IDBConnection;
import com.pelladex.query.business.IDBFile;
import com.pelladex.query.business.IDBLib;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBQuery.QueryType;
import com.pelladex.query.events.ConnectionChangedEvent;
import com.pelladex.query.exceptions.QueryException;
import com.pelladex.query.interfaces.IDBConnectionListener;

/**
 * Classe di testa dell'implementazione della User Interface (UI) in ambiente SWT
 * relativa alla selezione dei files interessati dal query.
 */
public class FileSWTUI extends org.eclipse.swt.widgets.Composite implements IDBConnectionListener, TableModelListener {
	/**
	 * Package-visible so that the static inner handlers can reach the query, the parent UI and the
	 * library access through their ui reference, since they have no enclosing instance.
	 */
	IDBQuery query = null;
	QuerySWTUI querySwtui = null;
	IDBLib dbLib = null;
	
	/**
	 * Allocated in initComponents and used by populateTable to give even rows a white background
	 * and odd rows a yellow one.
	 */
	private org.eclipse.swt.graphics.Color whiteColor = null;
	private org.eclipse.swt.graphics.Color yellowColor = null;
	/**
	 * Created before the table, because populateTable reads its column count, column names and row
	 * values to build the widget.
	 */
	TModel tableModel = null;
	/**
	 * tavola delle librerie e archivi.
	 */
	Table fileTable = null;
	/**
	 * Mouse-down handler attached to the table, which decides which cell was clicked and opens an
	 * editor on it.
	 */
	private TableL tableListener = null;
	/**
	 * Shared by every cell edit: each click attaches a newly created Text or CCombo to the clicked
	 * item and column through this editor.
	 */
	TableEditor tableEditor = null;
	/**
	 * Arrow and wait cursors set on the parent shell around calls that may be slow, such as
	 * reading a library's file names or confirming the files.
	 */
	org.eclipse.swt.graphics.Cursor defaultCursor = null;
	org.eclipse.swt.graphics.Cursor waitCursor = null;

	/**
	 * Bottone di conferma dei files.
	 */
	Button confirmButton = null;
	
	Button loadButton = null;

	/**
	 * Starts disabled and is enabled after the files are confirmed or a saved query is loaded.
	 */
	Button saveButton = null;
	
	Button optionsButton = null;
	
	Button mappingButton = null;
	
	/**
	 * Radio buttons that mirror the connection type: 0 selects iseriesButton and 1 selects
	 * localDbButton.
	 */
	Button iseriesButton = null;
	
	Button localDbButton = null;

	Button syncButton = null;

	/**
	 * cellulare che contiene i bottoni di controllo
	 * dell'interfaccia grafica. E' posizionato sulla sinistra.
	 */
	private org.eclipse.swt.widgets.Composite buttonPanel = null;

	/**
	 * Third grid column, to the right of the table, holding the two connection-type radio buttons.
	 */
	private org.eclipse.swt.widgets.Composite connectionPanel = null;

	/**
	 * Costruttore completo.
	 * @param query query interessato.
	 * @param querySwtui interfaccia padre.
	 * @param dbLib accesso alle librerie.
	 */
	public FileSWTUI(IDBQuery query, QuerySWTUI querySwtui, IDBLib dbLib) {
		// The panel is parented to the tabbed pane of querySwtui, so the parent UI must already
		// have built that pane.
		super(querySwtui.getTabbedPane(), org.eclipse.swt.SWT.NONE);
		this.query = query;
		this.dbLib = dbLib;
		this.querySwtui = querySwtui;
		this.query = query;

		// connectionChanged reads iseriesButton and localDbButton, which exist only after
		// initComponents below has run.
		query.getConn().addConnectionListener(this);

		initComponents();
	}
	
	/**
	 * Creazione ed inizializzazione completa degli oggetti
	 * che costituiscono la User Interface (UI) di questo pannello.
	 */
	private void initComponents() {
		org.eclipse.swt.layout.GridData gridData = null;
		org.eclipse.swt.layout.GridLayout mainLayout = null;
		org.eclipse.swt.layout.GridLayout buttonLayout = null;
		SelectionListener buttonHandler = null;

	
		// The cursors are created only when still null, while the two colors are allocated on
		// every call.
		if (defaultCursor == null) {
			defaultCursor = new org.eclipse.swt.graphics.Cursor(querySwtui.getShell().getDisplay(),  org.eclipse.swt.SWT.CURSOR_ARROW);
		}
		if (waitCursor == null) {
			waitCursor = new org.eclipse.swt.graphics.Cursor(querySwtui.getShell().getDisplay(),  org.eclipse.swt.SWT.CURSOR_WAIT);
		}
		whiteColor = new org.eclipse.swt.graphics.Color(querySwtui.getShell().getDisplay(), 255, 255, 255);
		yellowColor = new org.eclipse.swt.graphics.Color(querySwtui.getShell().getDisplay(), 244, 243, 171);

		// Three columns, filled in creation order: the button panel, the table created by
		// populateTable, and the connection panel.
		mainLayout = new org.eclipse.swt.layout.GridLayout(3, false);
		mainLayout.marginWidth = 4;
		this.setLayout(mainLayout);
		// The model constructor loads the query's files at once, and the listener must exist
		// before populateTable attaches it to the table.
		tableModel = new TModel(this);
		tableListener = new TableL(this);

		//	cellulare dei bottoni
		this.buttonPanel = new org.eclipse.swt.widgets.Composite(this, org.eclipse.swt.SWT.NONE);
		buttonLayout = new org.eclipse.swt.layout.GridLayout(1, false);
		buttonLayout.marginWidth = 4;
		gridData = 	new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.BEGINNING | org.eclipse.swt.layout.GridData.VERTICAL_ALIGN_BEGINNING);
		this.buttonPanel.setLayoutData(gridData);
		this.buttonPanel.setLayout(buttonLayout);
		// A single handler serves every push button and tells them apart by comparing the event
		// source with each button field.
		buttonHandler = new ButtonHandler(this);
		
		//	bottone di conferma
		confirmButton = new Button(this.buttonPanel, org.eclipse.swt.SWT.PUSH);
		confirmButton.setText("Conferma");
		confirmButton.setToolTipText("Conferma selezione files");
		confirmButton.addSelectionListener(buttonHandler);
		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		gridData.widthHint = 100;
		confirmButton.setLayoutData(gridData);

		//	bottone di caricamento di un query
		loadButton = new Button(this.buttonPanel, org.eclipse.swt.SWT.PUSH);
		loadButton.setText("Carica Query");
		loadButton.setToolTipText("Caricamento di un query salvato");
		loadButton.addSelectionListener(buttonHandler);
		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		gridData.widthHint = 100;
		loadButton.setLayoutData(gridData);

		//	bottone di registrazione di un query
		saveButton = new Button(this.buttonPanel, org.eclipse.swt.SWT.PUSH);
		saveButton.setText("Salva Query");
		saveButton.setToolTipText("Salvataggio del query attuale");
		// Saving stays off until ButtonHandler enables it after a confirm or a successful load.
		saveButton.setEnabled(false);
		saveButton.addSelectionListener(buttonHandler);
		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		gridData.widthHint = 100;
		saveButton.setLayoutData(gridData);

		//	bottone dell'interfaccia per la impostazione degli
		//	elementi di connessione
		optionsButton = new Button(this.buttonPanel, org.eclipse.swt.SWT.PUSH);
		optionsButton.setText("Opzioni");
		optionsButton.setToolTipText("Opzioni di collegamento al sistema");
		optionsButton.addSelectionListener(buttonHandler);
		// For a CALLED query the options button is hidden; its GridData does not set exclude, so
		// it still keeps its cell in the layout.
		if (query.getQueryType() == QueryType.CALLED) {
			optionsButton.setVisible(false);
		}

		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		gridData.widthHint = 100;
		optionsButton.setLayoutData(gridData);


		//	bottone dell'interfaccia di mappatura dei parametri
		//	di input
		mappingButton = new Button(this.buttonPanel, org.eclipse.swt.SWT.PUSH);
		mappingButton.setText("Mappatura");
		mappingButton.setToolTipText("mappatura dei parametri di ingresso");
		mappingButton.addSelectionListener(buttonHandler);
		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		gridData.widthHint = 100;
		mappingButton.setLayoutData(gridData);


		//	bottone dell'interfaccia di sincronizzazione dei query locali
		//	con gli altri PC in rete
		syncButton = new Button(this.buttonPanel, org.eclipse.swt.SWT.PUSH);
		syncButton.setText("Sincronizz.");
		syncButton.setToolTipText("sincronizzazione dei query locali con gli altri PC in rete");
		syncButton.addSelectionListener(buttonHandler);
		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		gridData.widthHint = 100;
		syncButton.setLayoutData(gridData);




		//	creazione della tavolo sottostante
		this.populateTable();

		// crea il pannello con la selezione dell'ambiente
		this.connectionPanel = new org.eclipse.swt.widgets.Composite(this, org.eclipse.swt.SWT.NONE);
		// This panel is created after populateTable, which puts the table in the middle grid
		// column and this panel in the third.
		buttonLayout = new org.eclipse.swt.layout.GridLayout(1, false);
		buttonLayout.marginWidth = 4;
		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.BEGINNING | org.eclipse.swt.layout.GridData.VERTICAL_ALIGN_BEGINNING);
		this.connectionPanel.setLayoutData(gridData);
		this.connectionPanel.setLayout(buttonLayout);

		this.iseriesButton = new Button(this.connectionPanel, org.eclipse.swt.SWT.RADIO);
		this.iseriesButton.setText("DB su Iseries");
		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		gridData.widthHint = 100;
		iseriesButton.setLayoutData(gridData);

		this.localDbButton = new Button(this.connectionPanel, org.eclipse.swt.SWT.RADIO);
		this.localDbButton.setText("DB locale");
		gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		gridData.widthHint = 100;
		localDbButton.setLayoutData(gridData);
		// Both radios are cleared first and then only the one matching the connection type is
		// selected, so any type other than 0 or 1 leaves both unselected.
		iseriesButton.setSelection(false);
		localDbButton.setSelection(false);
		// 0: DB su Iseries, 1: DB locale
		switch (query.getConn().getConnType()) {
			case 0 :
				this.iseriesButton.setSelection(true);
				break;
			case 1 :
				this.localDbButton.setSelection(true);
				break;
		}
		// One listener serves both radios; it ignores the button that loses its selection and acts
		// only on the one that gains it.
		Listener actionHandler = new ActionHandler(this);
		this.iseriesButton.addListener(org.eclipse.swt.SWT.Selection, actionHandler);
		this.localDbButton.addListener(org.eclipse.swt.SWT.Selection, actionHandler);		
	}
	
	/**
	 * Crea la tavola se non esiste ancora e la riempie
	 * con le righe del modello.
	 */
	private void populateTable() {
		// The widget, its columns, the shared editor and both listeners are created only on the
		// first call; later calls, after clearTable, only add new items.
		if (fileTable == null) {
			fileTable = new org.eclipse.swt.widgets.Table(this, org.eclipse.swt.SWT.SINGLE | org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.HIDE_SELECTION | org.eclipse.swt.SWT.FULL_SELECTION);
			org.eclipse.swt.layout.GridData gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.BEGINNING);
			gridData.grabExcessVerticalSpace = false;
			fileTable.setLayoutData(gridData);
			fileTable.setLinesVisible(true);
			fileTable.setHeaderVisible(true);
			
			// One column per model column, which is two (library and file), each 110 pixels wide
			// with the model's column name as header.
			for (int i = 0; i < tableModel.getColumnCount(); i++) {
				TableColumn column = new TableColumn(fileTable, 0);
				column.setWidth(110);
				column.setText(tableModel.getColumnName(i));
			}
			
			TableEditor edit = new org.eclipse.swt.custom.TableEditor(fileTable);
			edit.horizontalAlignment = org.eclipse.swt.SWT.LEFT;
			edit.grabHorizontal = true;
			tableEditor = edit;
			// The panel registers as a model listener, so every fireTableDataChanged from the
			// model reaches tableChanged and rebuilds the rows.
			fileTable.addListener(org.eclipse.swt.SWT.MouseDown, tableListener);
			tableModel.addTableModelListener(this);
		}
	

		TableItem item = null;
		// The model always reports 25 rows, so, for example, with 3 files rows 0 to 2 show library
		// and file and rows 3 to 24 show two empty strings.
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			item = new TableItem(fileTable, 0);
			// colora la riga alternando bianco e giallo
			if (i % 2 == 0) {
				// Even index gets white and odd index yellow, so rows 0, 2, 4 are white and rows
				// 1, 3, 5 are yellow.
				item.setBackground(whiteColor);
			} else {
				item.setBackground(yellowColor);
			}
			// Both column texts come from the model's getValueAt, which gives an empty string for
			// rows past the end of the file vector.
			item.setText(new String[]{tableModel.getValueAt(i, 0).toString(), tableModel.getValueAt(i, 1).toString()});
	
		}


	}

	/**
	 * Creazione della tavolo che definisce i files
	 * interessati dal query.
	 */
	private void createTable() {
		fileTable = new org.eclipse.swt.widgets.Table(this, org.eclipse.swt.SWT.SINGLE | org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.HIDE_SELECTION | org.eclipse.swt.SWT.FULL_SELECTION);
		org.eclipse.swt.layout.GridData gridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.BEGINNING);
		gridData.grabExcessVerticalSpace = false;
		fileTable.setLayoutData(gridData);
		fileTable.setLinesVisible(true);
		fileTable.setHeaderVisible(true);
		
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			TableColumn column = new TableColumn(fileTable, 0);
			column.setWidth(110);
			column.setText(tableModel.getColumnName(i));
		}
		
		TableEditor edit = new org.eclipse.swt.custom.TableEditor(fileTable);
		edit.horizontalAlignment = org.eclipse.swt.SWT.LEFT;
		edit.grabHorizontal = true;
		tableEditor = edit;
		fileTable.addListener(org.eclipse.swt.SWT.MouseDown, tableListener);
		tableModel.addTableModelListener(this);
	}

	/**
	 * Svuota la tavola, se esiste e non è stata distrutta.
	 */
	private void clearTable() {
		// Guarded so that a rebuild requested before the table exists, or after it was disposed,
		// does nothing.
		if ((fileTable != null) && (! fileTable.isDisposed())) {
			fileTable.removeAll();
		}
	}

	@Override
	protected void finalize() {
		try {
			if (! isDisposed()) {
				dispose();
			}
			super.finalize();
		} catch (Throwable t) {
			throw FileSWTUI.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Rilancia l'eccezione così com'è, senza doverla dichiarare.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is unchecked and erased at run time, so the throwable is rethrown
		// unchanged while no checked exception has to be declared; the RuntimeException return
		// type only lets callers write throw.
		throw (T) t;
	}

	/**
	 * Classe interna che definisce il modello per 
	 * l'interrogazione delle librerie e delle tavole.
	 */
	static class TModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Vettore dei files.
		 */
		private Vector files = null;
		/**
		 * Back-reference used to reach the query, the library access and the parent shell for
		 * error boxes.
		 */
		private FileSWTUI ui;

		/**
		 * Le righe sono 25 e le colonne due,
		 * libreria e archivio.
		 */
		public TModel(FileSWTUI ui) {
			// The query must already be set on the panel, because loadFiles reads its file vector
			// during construction.
			super();
			this.ui = ui;
			loadFiles();
		}

		/**
		 * Rilegge il vettore dei files dal query.
		 */

		public final void loadFiles() {
			// Takes the query's file vector; setValueAt then adds to, removes from and replaces
			// elements in the vector obtained here, and reload calls this again after the query's
			// files are replaced.
			files = ui.query.getFiles();
		}


		/**
		 * Fixed at 25 whatever the number of files: blank rows past the end invite new entries,
		 * and files beyond the 25th are not shown.
		 */
		public int getRowCount() {
			return 25;
		}

		public int getColumnCount() {		
			return 2;
		}

		/**
		 * Both columns hold strings; any other index has no class.
		 */
		public Class getColumnClass(int columnIndex) {
	        switch (columnIndex){
	            case 0: return String.class;
	            case 1: return String.class;
	            default:
	            	return null;
	        }
		}
	
		public String getColumnName(int column) {	        
			switch (column){
	            case 0: return "Libreria";
	            case 1: return "Archivio";
	            default:
	            	return "";
	        }
		}

		/**
		 * Ritorna il valore alla riga e colonna selezionata.
		 */
		
		public Object getValueAt(int row, int col) {
			// Rows past the end of the vector read as an empty string; with 2 files, row 5 returns
			// "" for either column.
			if (row >= files.size()) {
				return ""; 
			}
			// Any failure while reading the element, such as a non-IDBFile element, gives null; a
			// file with a null file name shows an empty string in column 1.
			try {
				IDBFile file = (IDBFile) files.elementAt(row);
				switch (col){
		            case 0:
		            	return file.getLibName();
		            case 1: 
		            	if (file.getFileName() != null) {
		            		return file.getFileName();
		            	} else {
		            		return "";
		            	}
		            default: 
		            	return null;
				}
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Every cell is editable as far as the model is concerned; whether an editor opens is
		 * decided in TableL.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}
		

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			try {
				// A null value is treated as an empty string, which on column 0 means removing the
				// row.
				if (aValue == null) { 
					aValue = "";
				}

				// Rows inside the vector are edited in place; rows past its end can only add a new
				// entry.
				if (rowIndex < this.files.size()) {
					// A value equal to the current one, ignoring case, returns without firing a
					// change, so typing "mylib" over "MYLIB" changes nothing.
					IDBFile item = (IDBFile) this.files.elementAt(rowIndex);
					// se non c'è nessuna variazione - esci subito
					if ((columnIndex == 0) && (item.getLibName().equalsIgnoreCase(aValue.toString()))) {
						return;
					}
					if ((columnIndex == 1) && (item.getFileName() != null) && (item.getFileName().equalsIgnoreCase(aValue.toString()))) {
						return;
					}

					// An empty library removes the row, shifting later files up by one; a new
					// library keeps the element but clears its file name, since the old file
					// belonged to the previous library.
					if (columnIndex == 0) {
						if (aValue.toString().equals(""))  {
							this.files.removeElementAt(rowIndex);
						} else {
							item.setLibName(aValue.toString());
							item.setFileName("");
						}
					}
					// A file name replaces the element with a new IDBFile built by dbLib for the
					// row's library and the chosen name.
					if (columnIndex == 1) {
						this.files.setElementAt(
							ui.dbLib.getNewFile(item.getLibName(), aValue.toString()), rowIndex);
					}
				} else {
					// Past the end only column 0 can add a file, with an empty file name, appended
					// at the end of the vector; typing a library in blank row 10 with 2 files
					// present makes it the third file, shown in row 2 after the rebuild.
					if (columnIndex == 1) {
						return;	// usciffuori, non si può impostare nulla dopo lo spazio bianco
					} else {		// qui è column == 0
						if (aValue.toString().equals("")) {
							return;	// non c'è valore, inutile aggiungere
						}
	
						this.files.add(
								ui.dbLib.getNewFile(aValue.toString(), ""));
	
					}
				}
				
				// Reached only when something changed; the event goes to tableChanged, which
				// clears and refills all 25 rows.
				fireTableDataChanged();
			} catch (Exception e) {
				// Any failure, for example from dbLib, is shown in an error box on the parent
				// shell instead of being propagated to the SWT event loop.
				MessageBox messagebox = new MessageBox(ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
				messagebox.setMessage(e.toString());
				messagebox.open();				
			}
		}
	}

	/**
	 * chiamato al manifestarsi di un evento sulla tavola.
	 */
	static class TableL implements org.eclipse.swt.widgets.Listener {
		FileSWTUI ui;

		TableL(FileSWTUI ui) {
			this.ui = ui;
		}
		/**
		 * apertura della cella per l'editing, che può essere 
		 * un text-box o combo-box a seconda della colonna selezionata.
		 */
		public void handleEvent(org.eclipse.swt.widgets.Event event) {
			// Hit-tests the click: from the top visible row it checks each column's bounds against
			// the mouse point and stops once a row lies wholly outside the client area.
			Rectangle clientArea = null;
			try {
				clientArea = ui.fileTable.getClientArea();
	            Point pt = new Point(event.x,event.y);
	            // Starting at the top visible index skips the rows scrolled off above the client
	            // area.
	            int index = ui.fileTable.getTopIndex();
	            while (index < ui.fileTable.getItemCount()) {
	                boolean visible = false;
	                TableItem item = ui.fileTable.getItem(index);
	                for (int i=0;i<ui.fileTable.getColumnCount();i++) {
	                    Rectangle rect = item.getBounds(i);
	                    if (rect.contains(pt)) {
		            		// Final copies of the hit column and row are handed to the editor
		            		// listener.
		            		final int column = i;
		            		final int row = index;
		            		// prima colonna in cui c'è qualcosa
		            		if (column == 1) {
		            			if ((item.getText(0) == null) || (item.getText(0) == "")) {
		            				return;
		            			}
		            		}
		                    // Both controls are created for every click, but only the one for the
		                    // clicked column is attached to the editor; CellEditorListener
		                    // disposes both when editing ends.
		                    CCombo combo = new CCombo(ui.fileTable, org.eclipse.swt.SWT.FLAT);
		                    Text text = new Text(ui.fileTable,org.eclipse.swt.SWT.NONE );	
		                    
		                    CellEditorListener editorHandler = new CellEditorListener(this, column, text, combo, item, row);		                    
		                    
		                    // The library column uses a free-text box preset with the current text
		                    // and given the focus.
		                    if (column == 0) {
		                    	text.addListener(org.eclipse.swt.SWT.FocusOut, editorHandler);
		                    	text.addListener(org.eclipse.swt.SWT.Traverse, editorHandler);
		            			ui.tableEditor.setEditor(text, item, i);
		                    	text.setText(item.getText(i));
		                    	text.setFocus();
		                    } else {
		                    	combo.addListener(org.eclipse.swt.SWT.FocusOut, editorHandler);
		                    	combo.addListener(org.eclipse.swt.SWT.Traverse, editorHandler);
		            			// The file column uses a combo preset with the current text, whose
		            			// list comes from the library shown in column 0 of the same row.
		            			ui.tableEditor.setEditor(combo, item, i);
		                    	try {
			                    	combo.setText(item.getText(i));
				                    combo.setItems(getFileNames(item.getText(0)));
			                    	combo.setFocus();
		                    	} catch (QueryException e) {
		                    		if (! combo.isDisposed()) {
		                    			combo.dispose();
		                    		}
			        				MessageBox box = new MessageBox(ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
									if (e.getMessage() == null) {
										box.setMessage(e.toString());
									} else {
										box.setMessage(e.getMessage());
									}
									box.open();
			        				return;
		                    	}
		                    }
		                    // At most one editor opens per click, on the first cell whose bounds
		                    // contain the point.
		                    return;
	                    }
	                    // A row with at least one column intersecting the client area counts as
	                    // visible; the first row with none ends the scan.
	                    if (!visible && rect.intersects(clientArea)) {
	                        visible = true;
	                    }
	                }
	                if (!visible) {
	                	return;
	                }
	                index++;
	            }
            
            
            } catch (org.eclipse.swt.SWTException e) {
            	// non faccio nulla - essendo una chiamata per evento c'è solo in modo
            	// non previsto lo SWTException - il controllo è su un elemento non esistente
            	// o inabilitato.
            } catch (Exception e) {
				// Any other failure is reported in an error box, using the exception's message
				// when it has one.
				MessageBox box = new MessageBox(ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
				if (e.getMessage() == null) {
					box.setMessage(e.toString());
				} else {
					box.setMessage(e.getMessage());
				}
				box.open();
				return;
            }
		}

		/**
		 * converte col il cursore busy poi rimetto il cursore
		 * di default al ritorno da una chiamata al DB specifica
		 * per la DB lib - quindi l'elenco del files
		 * appartenenti ad una lib appunto.
		 * @return i nomi dei files della libreria
		 * @throws QueryException
		 */
		private String[] getFileNames(String libNameSelected) throws QueryException {
			// Sets the library on the shared dbLib, so later dbLib calls such as getNewFile work
			// on this library, then shows the wait cursor while the file names are read; finally
			// restores the arrow cursor even when the read throws.
			ui.dbLib.setLibName(libNameSelected);
			ui.querySwtui.getShell().setCursor(ui.waitCursor);
			try {
				return ui.dbLib.getFilesComplexNames();
			} finally {
				ui.querySwtui.getShell().setCursor(ui.defaultCursor);
			}
		}
		
		/**
		 * Created once per opened editor; it closes the editor on focus loss, Return or Escape and
		 * passes committed text to the model.
		 */
		static class CellEditorListener implements org.eclipse.swt.widgets.Listener {
			private TableL owner;
			private final int column;
			private final Text textEditor;
			private final CCombo comboEditor;
			private final TableItem item;
			private final int row;
		
			CellEditorListener(TableL owner, int column, Text textEditor, CCombo comboEditor, TableItem item, int row) {
				this.owner = owner;
				this.column = column;
				this.textEditor = textEditor;
				this.comboEditor = comboEditor;
				this.item = item;
				this.row = row;
			}
			
			public void handleEvent(final Event event) {
				try {
					String text = null;
					// The text is read from the control that matches the column, only while it is
					// still alive; otherwise it stays null.
					if ((column == 0) && (! textEditor.isDisposed())) { 
						text = textEditor.getText();
					} 
					if ((column == 1) && (! comboEditor.isDisposed())) {
						// The combo value is cut at the first dash, so a listed name and its
						// description become the bare name.
						text = trimAfterDash(comboEditor.getText());
					}
        
					switch (event.type) {
					case SWT.FocusOut :
						// Focus loss commits: the item text is set at once and the model is
						// updated, which fires a change and rebuilds the rows.
						item.setText(column, text);
						owner.ui.tableModel.setValueAt(text, row, column);
						comboEditor.dispose();
						textEditor.dispose();
						break;
					case SWT.Traverse :
						switch (event.detail) {
						// Return commits the value and then falls through to the Escape case,
						// which disposes both editors; Escape alone discards the edit, and doit
						// set to false keeps the key from moving the focus.
						case SWT.TRAVERSE_RETURN :
							item.setText(column, text);
							owner.ui.tableModel.setValueAt(text, row, column);
							// prosegue con la chiusura dell'editor
						case SWT.TRAVERSE_ESCAPE :
							comboEditor.dispose();
							textEditor.dispose();
							event.doit = false;
						}
						break;
					}
				} catch (SWTException swte) {
					// mi sono trovato un cellulare disegnato precedentemente
					// e non più con il fuoco, allora non faccio nulla.
				}
			}
		
			/**
			 * Tronca il testo prima del trattino, togliendo anche il carattere che lo precede.
			 */
			private static  String trimAfterDash(String text) {
				// A null text is returned unchanged, as is text without a dash.
				if (text == null) {
					return text;
				}
				int idx = text.indexOf("-");
				if (idx == -1) {
					return text;
				}
				// Keeps what precedes the dash minus one more character: for "CLIENTI -
				// Anagrafica" the dash is at index 8 and the result is "CLIENTI".
				return text.substring(0, idx - 1);
			}
		}
	}


	/**
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	public void dispose() {
		// The model listener is removed first, so later model changes no longer reach tableChanged
		// on this disposed panel.
		tableModel.removeTableModelListener(this);
		super.dispose();
	}

	/**
	 * Chiamato al cambiamento del modello.
	 */
	public void tableChanged(TableModelEvent e) {
		// Keeps the table widget and its columns and only replaces all its items with the model's
		// current values.
		clearTable();
		populateTable();
	}

	/**
	 * Classe controllore per i bottoni.
	 */
	static class ButtonHandler implements SelectionListener {
		private FileSWTUI ui;

		ButtonHandler(FileSWTUI ui) {
			super();
			this.ui = ui;
		}

		public void widgetSelected(SelectionEvent e) {
			//  conferma i files e abilita il salvataggio del query
			if (e.getSource() == ui.confirmButton) {
				// The wait cursor stays on while the parent confirms the files, then saving is
				// enabled and the arrow cursor restored.
				this.ui.querySwtui.getShell().setCursor(this.ui.waitCursor);
				this.ui.querySwtui.fileConfirm(false);
				// The handler is detached while save is enabled and attached again afterwards,
				// leaving the save button with one registration of this handler.
				this.ui.saveButton.removeSelectionListener(this);
				this.ui.saveButton.setEnabled(true);
				this.ui.saveButton.addSelectionListener(this);
				this.ui.querySwtui.getShell().setCursor(this.ui.defaultCursor);
			}

			//  assegna ad un nome il query in essere.
			// corrisponde ad un save del query attuale
			if (e.getSource() == ui.saveButton) {
				String baseDir = null;
				String fileName = null;
				String path = null;
				File file = null;
				try {
					// The base path bounds where a query may be saved; the check against it
					// follows the dialog.
					baseDir = this.ui.query.getQueryBasePath();
					String[] arrExt = {"*.xmq"};
					FileDialog dlg = new FileDialog(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.SAVE);
					dlg.setText("Salvataggio Query");
					// verifica se c'è un query caricato, allora riprendi 
					// lo stesso PATH
					if (this.ui.query.getQueryPath() != "") {
						dlg.setFilterPath(this.ui.query.getQueryPath());
					} else {
						dlg.setFilterPath(baseDir);
					}
					if (this.ui.query.getQueryName() != "") {
						dlg.setFileName(this.ui.query.getQueryName());
					} else {
						dlg.setFileName("*.xmq");
					}
					dlg.setFilterExtensions(arrExt);
					fileName = dlg.open();
					// Cancelling the dialog gives null and ends the save without writing anything.
					if (fileName == null) return;
					file = new File(fileName);
					path = file.getPath();
					
					// A plain string prefix test: a path outside the base directory is refused
					// with an error and nothing is written.
					if (! path.startsWith(baseDir)) {
						MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
						box.setMessage("Il query deve essere salvato \n all'interno della directory " + baseDir);
						box.open();
						return;
					}
					// A name without the xmq ending gets ".xmq" appended, so ".../report" becomes
					// ".../report.xmq".
					if (! path.toLowerCase().endsWith("xmq")) {
						file = new File(path + ".xmq");
					}
					// An existing file is overwritten only after the user answers the question
					// box; any other answer ends the save.
					if (file.exists()) {
						MessageBox mb = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_QUESTION | org.eclipse.swt.SWT.OK | org.eclipse.swt.SWT.CANCEL);
						mb.setMessage("Il file esiste già, sovrascriverlo?");
						int response = mb.open();
						if (response != 32) {
							return;
						}
					}
					// The query is written through a writer using the ISO-8859-1 charset, named by
					// its Java alias.
					OutputStreamWriter ostreamwriter = new OutputStreamWriter(new FileOutputStream(file), "8859_1");
					this.ui.query.save(ostreamwriter);
				} catch (Exception ex) {
    	            MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
    	            box.setMessage(ex.toString());
    	            box.open();		
				}
			}

			// carica un query già salvato e aggiorna la tavola dei files
			if (e.getSource() == ui.loadButton) {
				String baseDir = null;
				String fileName = null;
				File file = null;
				try {
					// The open dialog starts at the base path with an xmq filter name.
					baseDir = this.ui.query.getQueryBasePath();
					FileDialog dlg = new FileDialog(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.OPEN);
					dlg.setText("Apetura Query");
					dlg.setFileName("*.xmq");
					dlg.setFilterPath(baseDir);
					fileName = dlg.open();
					if (fileName == null) {
						return;
					}					
					file = new File(fileName);
					// A missing file is skipped silently; after a load the parent is marked
					// confirmed, the table and radios are reloaded from the query, and saving is
					// enabled.
					if (file.exists()) {
						this.ui.query.load(file);
						this.ui.querySwtui.setConferma(true);
						this.ui.reload();
						this.ui.saveButton.setEnabled(true);
					}
				} catch (Exception ex) {
    	            MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
    	            box.setMessage(ex.toString());
    	            box.open();		
				}
			}

			// opzioni di collegamento al sistema
			if (e.getSource() == ui.optionsButton) {
				try {
					// Connection options are handled by the connection object itself, called with
					// the flag true; failures are shown in an error box.
					this.ui.query.getConn().getConnection(true);
				} catch (Exception ex) {
    	            MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
    	            box.setMessage(ex.toString());
    	            box.open();		
				}
			}

			//	crea l'interfaccia di mappatura dei parametri di ingresso
			if (e.getSource() == ui.mappingButton) {
				try {
					// Opens the input parameter mapping dialog for the current query.
					ParNumMapSWTUI ui2 = new ParNumMapSWTUI(this.ui.query, this.ui.querySwtui);
					ui2.open();
			
			  } catch (Exception ex) {
	              MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
	              box.setMessage(ex.toString());
	              box.open();		
			  }
			}

			//  crea l'interfaccia per la sincronizzazione dei query
			//	locali con gli altri PC in rete
			if (e.getSource() == ui.syncButton) {
				try {
					// Opens the dialog that synchronizes local queries with the other PCs on the
					// network.
					SynchronizationSWTUI ui2 = new SynchronizationSWTUI(this.ui.query, this.ui.querySwtui);
					ui2.open();
			  } catch (Exception ex) {
	              MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
	              box.setMessage(ex.toString());
	              box.open();		
			  }
			}
		}

		private void openQuery() {
			String baseDir = null;
			String fileName = null;
			File file = null;
			try {
				baseDir = this.ui.query.getQueryBasePath();
				FileDialog dlg = new FileDialog(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.OPEN);
				dlg.setText("Apetura Query");
				dlg.setFileName("*.xmq");
				dlg.setFilterPath(baseDir);
				fileName = dlg.open();
				if (fileName == null) {
					return;
				}					
				file = new File(fileName);
				if (file.exists()) {
					this.ui.query.load(file);
					this.ui.querySwtui.setConferma(true);
					this.ui.reload();
					this.ui.saveButton.setEnabled(true);
				}
			} catch (Exception ex) {
	            MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
	            box.setMessage(ex.toString());
	            box.open();		
			}
		}

		private void saveQuery() {
			String baseDir = null;
			String fileName = null;
			String path = null;
			File file = null;
			try {
				baseDir = this.ui.query.getQueryBasePath();
				String[] arrExt = {"xmq"};
				FileDialog dlg = new FileDialog(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.SAVE);
				dlg.setText("Salvataggio Query");
				// verifica se c'è un query caricato, allora riprendi 
				// lo stesso PATH
				if (this.ui.query.getQueryPath() != "") {
					dlg.setFilterPath(this.ui.query.getQueryPath());
				} else {
					dlg.setFilterPath(baseDir);
				}
				if (this.ui.query.getQueryName() != "") {
					dlg.setFileName(this.ui.query.getQueryName());
				} else {
					dlg.setFileName("*.xmq");
				}
				dlg.setFilterExtensions(arrExt);
				fileName = dlg.open();
				if (fileName == null) return;
				file = new File(fileName);
				path = file.getPath();
				
				if (! path.startsWith(baseDir)) {
					MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
					box.setMessage("Il query deve essere salvato \n all'interno della directory " + baseDir);
					box.open();
				}
				if (! path.toLowerCase().endsWith("xmq")) {
					file = new File(path + ".xmq");
				}
				if (file.exists()) {
					MessageBox mb = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_QUESTION | org.eclipse.swt.SWT.OK | org.eclipse.swt.SWT.CANCEL);
					mb.setMessage("Il file esiste già, sovrascriverlo?");
					int response = mb.open();
					if (response != 32) {
						return;
					}
				}
				OutputStreamWriter ostreamwriter = new OutputStreamWriter(new FileOutputStream(file), "8859_1");
				this.ui.query.save(ostreamwriter);
			} catch (Exception ex) {
	            MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
	            box.setMessage(ex.toString());
	            box.open();		
			}
		}

		private void connect() {
				try {
					this.ui.query.getConn().getConnection(true);
				} catch (Exception ex) {
    	            MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
    	            box.setMessage(ex.toString());
    	            box.open();		
				}
		}

		private void openParamMapping() {
			try {
				ParNumMapSWTUI ui2 = new ParNumMapSWTUI(this.ui.query, this.ui.querySwtui);
				ui2.open();
		
		  } catch (Exception ex) {
              MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
              box.setMessage(ex.toString());
              box.open();		
		  }

		}

		private void openSynchronization() {
			try {
				SynchronizationSWTUI ui2 = new SynchronizationSWTUI(this.ui.query, this.ui.querySwtui);
				ui2.open();
		  } catch (Exception ex) {
              MessageBox box = new MessageBox(this.ui.querySwtui.getShell(), org.eclipse.swt.SWT.ICON_ERROR | org.eclipse.swt.SWT.OK);
              box.setMessage(ex.toString());
              box.open();		
		  }

		}
		/**
		 * Default selection is ignored; the buttons react only to widgetSelected.
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	/**
	 * Ricarica i files dal query, aggiorna la selezione dell'ambiente
	 * e ridisegna la tavola.
	 */
	final void reload() {
		// Must follow any replacement of the query's file vector, because the model holds the
		// vector it last read.
		tableModel.loadFiles();
		
		// 0: DB su Iseries, 1: DB locale
		switch (this.query.getConn().getConnType()) {
			case 0 :
				// Only the radio matching the connection type is set here; the other radio keeps
				// whatever selection it already had.
				this.iseriesButton.setSelection(true);
				break;
			case 1 :
				this.localDbButton.setSelection(true);
				break;
		}
		
		// Rebuilds the 25 rows from the freshly loaded files.
		clearTable();
		populateTable();
	}


	/**
	 * controllo del cambiamento di ambiente (Iseries o locale).
	 */
	static class ActionHandler implements Listener {
		private FileSWTUI ui;

		ActionHandler(FileSWTUI ui) {
			super();
			this.ui = ui;
		}

		public void handleEvent(Event e) {
			// SWT sends a Selection event to the radio losing its selection as well, so events
			// from a deselected button are dropped.
			if (! ((Button) e.widget).getSelection()) return;
			if (e.widget == ui.iseriesButton) {
				// Sets the connection type and clears the other radio, keeping exactly one of the
				// two selected.
				this.ui.query.getConn().setConnType(0);
				this.ui.localDbButton.setSelection(false);
			}
			if (e.widget == ui.localDbButton) {
				this.ui.query.getConn().setConnType(1);
				this.ui.iseriesButton.setSelection(false);			
			}
			// Every change of environment starts with an empty file list, and reload redraws the
			// table with 25 blank rows.
			this.ui.query.setFiles(new Vector());
			this.ui.reload();
		}
	}
	


	/* (non-Javadoc)
	 * @see com.pelladex.query.interfaces.IDBConnectionListener#connectionChanged(com.pelladex.query.events.ConnectionChangedEvent)
	 */
	public void connectionChanged(ConnectionChangedEvent event) {

		// The event source is taken as the connection whose type may have changed.
		IDBConnection conn = (IDBConnection) event.getSource();
		// è cambiato il tipo di connessione (0: Iseries, 1: locale):
		// aggiorna la selezione e azzera i files
		if ((conn.getConnType() == 0) && (! iseriesButton.getSelection())) {
			iseriesButton.setSelection(true);
			localDbButton.setSelection(false);
			// As with the radio buttons, the switch empties the query's files and rebuilds the
			// table.
			query.setFiles(new Vector());
			this.reload();
			return;
		}
		if ((conn.getConnType() == 1) && (! localDbButton.getSelection())) {
			localDbButton.setSelection(true);
			iseriesButton.setSelection(false);
			query.setFiles(new Vector());
			this.reload();
			return;
		}
	}

}
