/*
 * Builds and runs a spool-file manager window for an IBM i system reached through the AS400
 * toolbox classes: a toolbar, a menu bar and a table of spool files, with actions to view,
 * convert, delete, hold, move, reply to and edit the selected entries. It runs standalone, where
 * the constructor creates the shell, the display and the event loop, or embedded through the
 * VelaApps methods, where a host supplies the parent composite, the property manager and the menu
 * bar. Start-up always runs loadProperties, then connect, then refreshSpools, which creates the
 * table on first use. SpoolManager holds the rows; table row i is filled from spoolManager row i,
 * so selection indices are passed straight to it, and every row change ends with removeAll plus
 * fillTable.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.SystemValue;
import com.ibm.as400.access.UserList;
import com.pelladex.common.OLE.OLEViewer;
import com.pelladex.common.business.KManager;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.common.container.interfaces.VelaApps;
import com.pelladex.common.exceptions.KeyException;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SpoolUI implements VelaApps {

	// width, height

	public static int WIDTH = 700;
	/**
	 * Initial shell size in pixels, read by createShell; both are mutable statics, so a change
	 * affects only shells created afterwards.
	 */
	public static int HEIGHT = 450;

	// widgets and components

	Table table = null;
	/**
	 * Created in buildToolBar before connect, which sets its user and loads spools into it; all
	 * table operations address its rows by index.
	 */
	SpoolManager spoolManager = null;

	// altri campi
	private String sysName = null;
	/**
	 * userName and password come from the property manager and are reused by every connect and by
	 * refreshSpools for the current-user case.
	 */
	private String userName = null;
	private String password = null;
	/**
	 * Current connection; connect disconnects and replaces it, while the queue manager and the
	 * user list keep whichever instance existed when they were first built.
	 */
	AS400 system = null;

	// costanti
	
	public final static String VERSION = "2.9.4";

	// toolbar
	ToolBar toolBar = null;
	/**
	 * Drop-down button whose tooltip text also stores the selected user: either the literal
	 * *CURRENT or a name chosen from userMenu, read by refreshSpools.
	 */
	ToolItem queueItem = null;
	/**
	 * Set by the combo handler on the first arrow click; a non-null value means userMenu already
	 * holds the user entries.
	 */
	UserList userList = null;
	/**
	 * Created only when not embedded, so it stays null in embedded mode and every use is guarded
	 * by the embedded flag.
	 */
	ToolItem preferencesItem = null;

	ToolItem viewItem = null;
	ToolItem deleteItem = null;
	ToolItem holdItem = null;
	ToolItem changeQueueItem = null;
	ToolItem refreshItem = null;
	ToolItem replyItem = null;
	ToolItem pageSetupItem = null;
	ToolItem pdfItem = null;
	ToolItem excelItem = null;
	ToolItem excelPreviewItem = null;
	ToolItem wordItem = null;
	ToolItem wordPreviewItem = null;
	ToolItem tiffItem = null;
	ToolItem tiffPreviewItem = null;

	// menu

	Menu userMenu = null;
	/**
	 * Created lazily by moveSpools on the first move and then kept.
	 */
	QueueManager queueManager = null;

	// altri oggetti ui
	Shell shell = null;
	/**
	 * Either supplied by the caller or created in createShell; the constructor disposes it only
	 * when it was null on entry.
	 */
	private Display display = null;
	/**
	 * One instance shared by the *CURRENT entry and every user entry the combo handler adds, so it
	 * must be set before userMenu gets items.
	 */
	SpoolUI$PopupHandler popupHandler = null;

	// colori e puntatori

	private Color whiteColor = null;
	/**
	 * Background of odd table rows; whiteColor is used for even rows.
	 */
	private Color yellowColor = null;
	/**
	 * Both cursors are created at most once thanks to null checks; waitCursor is shown while spool
	 * lists load and while conversions run.
	 */
	Cursor defaultCursor = null;
	Cursor waitCursor = null;

	// gestione proprieta'
	PropertyManager propertyManager = null;

	// viewer
	OLEViewer viewer = null;

	// menu

	private MenuItem fileMenuItem = null;
	private MenuItem previewMenuItem = null;
	private MenuItem conversionMenuItem = null;
	private MenuItem editMenuItem = null;
	private MenuItem sortMenuItem = null;
	private MenuItem helpMenuItem = null;

	private Menu fileMenu = null;
	private Menu previewMenu = null;
	private Menu conversionMenu = null;
	private Menu editMenu = null;
	private Menu sortMenu = null;
	private Menu helpMenu = null;

	 /**
	  * Compared by identity in the menu handler; the File menu items propertiesItem and
	  * exitMenuItem stay null when embedded.
	  */
	 MenuItem  propertiesItem = null;
	 MenuItem  pdfPreviewMenuItem = null;
	 MenuItem  excelPreviewMenuItem = null;
	 MenuItem  wordPreviewMenuItem = null;
	 MenuItem  tifPreviewMenuItem = null;
	 MenuItem  deleteMenuItem = null;
	 MenuItem  holdMenuItem = null;
	 MenuItem  changeQueueMenuItem = null;
	 MenuItem  refreshMenuItem = null;
	 MenuItem  replyMenuItem = null;
	 MenuItem  pdfConvertMenuItem = null;
	 MenuItem  excelConvertMenuItem = null;
	 MenuItem  wordConvertMenuItem = null;
	 MenuItem  tifConvertMenuItem = null;
	 MenuItem  printPropertiesMenuItem = null;
	 MenuItem  exitMenuItem = null;
	 MenuItem  sortPrinterFileItem = null;
	 MenuItem  sortJobItem = null;
	 MenuItem  sortJobNumberItem = null;
	 MenuItem  sortUserItem = null;
	 MenuItem  sortDateItem = null;
	 MenuItem  sortHoldItem = null;
	 MenuItem  sortQueueItem = null;
	 MenuItem  sortPrintNumberItem = null;
	 MenuItem  sortDataItem = null;
	 MenuItem  sortPageItem = null;
	 MenuItem  sortMessageItem = null;
	 MenuItem  licenseItem = null;


	// altri elementi grafici

	Canvas canvas = null;

	// altre variabili di esecuzione


	private boolean embedded = false;

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		// creo la maschera
		new SpoolUI(true);

	}

	/**
	 * With a null display, createShell creates one, and the other constructor then runs the event
	 * loop and exits the process when the window closes.
	 */
	public SpoolUI(boolean standalone) {

		this(standalone, null);

	}

	/**
	 * @param standalone
	 * @param display
	 */
	public SpoolUI(boolean standalone, Display display) {

		// creo il display se necessario
		this.display = display;

		// Records whether this instance must own the display; it is checked after the shell opens
		// to decide who runs the event loop.
		boolean space = false;
		if (this.display == null) {
			space = true;
		}

		// creo la shell
		if (standalone) {
			// When standalone is false, nothing is built here, and the instance waits for a host
			// to call appLoad.
			embedded = false;
			createShell();

			// creo la toolbar
			buildToolBar();
			// Lays out after buildToolBar has added the toolbar and the table, so the grid sizes
			// both before the shell is shown.
			canvas.layout();

			// se tutto ok mostro la shell
			shell.open();

			// deve creare il proprio display
			if (space) {
				// Event loop owned by this instance; it ends once the shell is disposed, normally
				// by the close confirmation.
				while (!shell.isDisposed()) {
					if (!this.display.readAndDispatch())
						this.display.sleep();
				}
				this.display.dispose();
				// With an owned display the constructor never returns; with a caller's display it
				// returns right after opening the shell, and the caller must run the loop.
				System.exit(0);
			}

		}

	}

	/**
	 * Creates the top-level window with an empty menu bar and a one-column grid canvas that
	 * buildToolBar fills afterwards; the title string carries its own version text, separate from
	 * VERSION.
	 */
	private void createShell() {

		// creo il display se necessario
		if (display == null) {
			// The application name is set before the Display is constructed, which is when SWT
			// reads it.
			Display.setAppName("Tessera Print Manager V.2.9.4");
			display = new Display();
		}

		// creo la shell
		shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.RESIZE
				| SWT.MAX | SWT.MIN);
		shell.setText("Tessera Print Manager V.2.9.4");
		shell.setSize(WIDTH, HEIGHT);
		shell.addShellListener(new SpoolUI$ShellHandler(this));
		shell.setImage(new Image(display,
				SpoolUI.loadImage("images/pdf.gif")));

		// creo la menu bar
		Menu menu = new Menu(shell, SWT.BAR);
		// The bar starts empty; buildToolBar reads it back through getMenuBar and hands it to
		// buildMenus.
		shell.setMenuBar(menu);

		// creo il propertymanager
		propertyManager = new PropertyManager(shell);

		// creo la fillcomposite
		shell.setLayout(new FillLayout());

		// creo il canvas
		canvas = new Canvas(shell, SWT.NONE);
		// One column: the toolbar takes the first row and the table, added later by fillTable, the
		// second.
		GridLayout layout = new GridLayout(1, false);
		canvas.setLayout(layout);
	}

	/**
	 * Builds the toolbar, the menus (standalone only), the user popup, the cursors, the colors,
	 * the spool manager and the listeners, then loads properties, connects and fills the table.
	 * The order matters: popupHandler must exist before the *CURRENT entry registers it,
	 * spoolManager before connect uses it, and the toolbar before the table so that it sits above
	 * it.
	 */
	private void buildToolBar() {

		// creo il popup handler
		popupHandler = new SpoolUI$PopupHandler(this);

		// Embedded hosts build the menus through setMenu instead, so the menu bar is filled here
		// only when standalone.
		if (!embedded) {

			// creo subito il menu
			buildMenus(canvas.getShell().getMenuBar());

		}

		// creo la toolbar
		toolBar = new ToolBar(canvas, SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// DROP_DOWN style makes the arrow part raise a selection with detail ARROW, which the
		// combo handler answers with the user popup.
		queueItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		queueItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/access.gif")));
		// Starting with *CURRENT makes the first refresh list the spool files of the user from the
		// properties.
		queueItem.setToolTipText("*CURRENT");

		if (!embedded) {

			preferencesItem = new ToolItem(toolBar, SWT.PUSH);
			preferencesItem.setImage(new Image(canvas.getDisplay(), SpoolUI
					.loadImage("toolbarbuttongraphics/general/Preferences24.gif")));
			preferencesItem.setToolTipText("Proprietà");

		}

		// altri item
		viewItem = new ToolItem(toolBar, SWT.PUSH);
		viewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/acrobatant.gif")));
		viewItem.setToolTipText("Visualizza");

		excelPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		excelPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/excelant.gif")));
		excelPreviewItem.setToolTipText("Anteprima excel");

		wordPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		wordPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/wordant.gif")));
		wordPreviewItem.setToolTipText("Anteprima word");

		tiffPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		tiffPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/tiffant.gif")));
		tiffPreviewItem.setToolTipText("Anteprima immagini Tiff");

		deleteItem = new ToolItem(toolBar, SWT.PUSH);
		deleteItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Delete24.gif")));
		deleteItem.setToolTipText("Elimina");

		holdItem = new ToolItem(toolBar, SWT.PUSH);
		holdItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Properties24.gif")));
		holdItem.setToolTipText("Congela/Rilascia");

		changeQueueItem = new ToolItem(toolBar, SWT.PUSH);
		changeQueueItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Print24.gif")));
		changeQueueItem.setToolTipText("Cambia coda di stampa");

		refreshItem = new ToolItem(toolBar, SWT.PUSH);
		refreshItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Refresh24.gif")));
		refreshItem.setToolTipText("Aggiorna");

		replyItem = new ToolItem(toolBar, SWT.PUSH);
		replyItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Help24.gif")));
		replyItem.setToolTipText("Rispondi al messaggio");

		pdfItem = new ToolItem(toolBar, SWT.PUSH);
		pdfItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/acrobat.gif")));
		pdfItem.setToolTipText("Conversione in PDF");

		excelItem = new ToolItem(toolBar, SWT.PUSH);
		excelItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/excel.gif")));
		excelItem.setToolTipText("Conversione in formato Excel");

		wordItem = new ToolItem(toolBar, SWT.PUSH);
		wordItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/word.gif")));
		wordItem.setToolTipText("Conversione in formato Word");

		tiffItem = new ToolItem(toolBar, SWT.PUSH);
		tiffItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/tiff.gif")));
		tiffItem.setToolTipText("Conversione in formato Tiff");

		pageSetupItem = new ToolItem(toolBar, SWT.PUSH);
		pageSetupItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/PageSetup24.gif")));
		pageSetupItem.setToolTipText("Proprietà della stampa");

		// Popup of users: the neutral *CURRENT entry is added here, and real users are added later
		// by the combo handler.
		userMenu = new Menu(canvas.getShell(), SWT.POP_UP);

		// item neutro
		MenuItem item = new MenuItem(userMenu, SWT.PUSH);
		item.setText("*CURRENT");
		item.addSelectionListener(popupHandler);

		// compilo il layout del toolbar
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		// Replaces the layout data set right after the toolbar was created, adding
		// grabExcessHorizontalSpace.
		toolBar.setLayoutData(gridData);

		// creo i puntatori
		if (defaultCursor == null) {
			defaultCursor = new Cursor(canvas.getShell().getDisplay(),
					SWT.CURSOR_ARROW);
		}
		if (waitCursor == null) {
			waitCursor = new Cursor(canvas.getShell().getShell().getDisplay(),
					SWT.CURSOR_WAIT);
		}

		// creo i colori
		whiteColor = new Color(canvas.getShell().getDisplay(), 255, 255, 255);
		// Alternating row backgrounds used by fillTable.
		yellowColor = new Color(canvas.getShell().getDisplay(), 244, 243, 171);

		// creo il manager di spool
		spoolManager = new SpoolManager();

		// metto gli handler di eventi
		SpoolUI$ActionHandler actionHandler = new SpoolUI$ActionHandler(this);

		// The combo handler only serves the queue item; all push buttons share the single action
		// handler created above.
		SpoolUI$ComboHandler comboHandler = new SpoolUI$ComboHandler(this);

		queueItem.addListener(SWT.Selection, comboHandler);

		if (!embedded) {
			// preferencesItem exists only when not embedded, so registering it without this check
			// would throw in embedded mode.
			preferencesItem.addListener(SWT.Selection, actionHandler);
		}

		viewItem.addListener(SWT.Selection, actionHandler);

		excelPreviewItem.addListener(SWT.Selection, actionHandler);

		wordPreviewItem.addListener(SWT.Selection, actionHandler);

		tiffPreviewItem.addListener(SWT.Selection, actionHandler);

		deleteItem.addListener(SWT.Selection, actionHandler);

		holdItem.addListener(SWT.Selection, actionHandler);

		changeQueueItem.addListener(SWT.Selection, actionHandler);

		refreshItem.addListener(SWT.Selection, actionHandler);

		replyItem.addListener(SWT.Selection, actionHandler);

		pageSetupItem.addListener(SWT.Selection, actionHandler);

		pdfItem.addListener(SWT.Selection, actionHandler);

		excelItem.addListener(SWT.Selection, actionHandler);

		wordItem.addListener(SWT.Selection, actionHandler);

		tiffItem.addListener(SWT.Selection, actionHandler);

		// carico le proprietà
		loadProperties();

		// connetto
		connect();

		// aggiorno la tabella (crea le colonne)
		refreshSpools();

	}

	/**
	 * Copies the connection settings from the property manager into sysName, userName and
	 * password. In standalone mode it first calls loadProperty(false); in embedded mode it uses
	 * the host's manager as passed in. Errors are shown and swallowed, leaving the fields as they
	 * were, and connect then checks them.
	 */
	private void loadProperties() {

		try {

			pdfItem.setEnabled(true);
			// carico la gestione proprietà
			if (!embedded) {
				propertyManager.loadProperty(false);
			}

			// setto i parametri di collegamento all'as400
			sysName = propertyManager.getSysname();
			userName = propertyManager.getUser();
			password = propertyManager.getPassword();

		} catch (Exception e) {

			// mostro il messaggio
			MessageBox msg = new MessageBox(canvas.getShell(), SWT.ICON_ERROR
					| SWT.OK);
			if (e.getMessage() != null) {
				msg.setMessage(e.getMessage());
			} else {
				msg.setMessage(e.toString());
			}
			msg.open();
			e.printStackTrace();

		}

	}

	/**
	 * Opens the system connection and validates the license key, prompting the user to fix the
	 * settings when they are missing, when authentication fails, or when the key check fails. Each
	 * problem gets one retry through reloadProperties. A second authentication failure only shows
	 * its message via the generic handler, while a second key failure exits the process. Spool
	 * rows are loaded before the key check, so they are already present when a key error appears.
	 */
	private void connect() {

		String code = null;

		try {

			// An empty system name counts as missing; the user and the password are only checked
			// for null.
			if (sysName == null || userName == null || password == null
					|| sysName.equals("")) {

				MessageBox msg = new MessageBox(canvas.getShell(),
								SWT.ICON_INFORMATION | SWT.OK);
				msg.setMessage("Non sono state settate in modo corretto le proprietà"
								+ "\n cliccare su Ok per impostarle");
				msg.open();

				// If reloading the settings fails, reloadProperties itself exits the process, so
				// the code below only runs with readable settings.
				reloadProperties();

			}

			// creo il collegamento all'as400
			if (system != null) {
				// Services of the previous connection are dropped before the field is replaced,
				// because connect runs again from appRestart.
				system.disconnectAllServices();
			}
			// Only the system name goes to the constructor; the credentials are applied by
			// authenticate below.
			system = new AS400(sysName);
			try {
				// deve fare la connessione per poter gestire la chiave
				system.authenticate(userName, password);
			} catch (AS400SecurityException e) {
				MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
				msg.setMessage("L'utente o la password non sono corretti!" +
						"\n cliccare su Ok per reimpostarli");
				msg.open();

				reloadProperties();
				// Second and last attempt; another AS400SecurityException reaches the generic
				// catch at the end, which shows the message without exiting.
				system.authenticate(userName, password);
			}
			system.setUserId(userName);
			system.setPassword(password);
			// The logged-in user becomes the spool filter; refreshSpools later maps *CURRENT back
			// to this same name.
			spoolManager.setUser(userName);

			// carico i pdf
			spoolManager.loadSpools(system);

			// recupero l'id dell'as400
			SystemValue sysValue = new SystemValue(system, "QSRLNBR");
			// The key is bound to the machine: QSRLNBR is the system serial number value, and code
			// becomes S followed by it, so serial 1234567 gives S1234567.
			String valueS = sysValue.getValue().toString().trim();
			code = "S" + valueS;

			// verifico la chiave
			KManager
					.kCheck(
							propertyManager.getKeyPrint(), code, 1);

		}catch (KeyException e2) {

			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			msg.setMessage("Chiave scaduta o non valida! cliccare su Ok pdr reimpostarla");
			msg.open();

			reloadProperties();

			// riverifico la chiave
			try {
				// code was computed before kCheck threw, so the retry checks the newly entered key
				// against the same system code.
				KManager.kCheck(propertyManager.getKeyPrint(), code, 1);
			} catch (Exception e3) {
				msg.setMessage("Chiave scaduta o non valida! Impossibile continuare");
				msg.open();
				System.exit(0);
			}

		}catch (Exception e) {

			// mostro il messaggio
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			// Some exceptions carry no message, so toString supplies at least the class name.
			if (e.getMessage() != null) {
				msg.setMessage(e.getMessage());
			} else {
				msg.setMessage(e.toString());
			}
			msg.open();
			e.printStackTrace();

		}

	}

	/**
	 * Creates the same toolbar, user popup, cursors, colors, spool manager and listeners as
	 * buildToolBar, but it does not load properties, connect or fill the table. The caller must
	 * follow with connect and refreshSpools, since the new spoolManager has no user and no rows
	 * until then.
	 */
	private void rebuildToolBar() {

		// creo il popup handler
		popupHandler = new SpoolUI$PopupHandler(this);

		if (!embedded) {

			// creo subito il menu
			buildMenus(canvas.getShell().getMenuBar());

		}

		// creo la toolbar
		toolBar = new ToolBar(canvas, SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		queueItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		queueItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/access.gif")));
		queueItem.setToolTipText("*CURRENT");

		// altri item
		if (!embedded) {

			preferencesItem = new ToolItem(toolBar, SWT.PUSH);
			preferencesItem.setImage(new Image(canvas.getDisplay(), SpoolUI
					.loadImage("toolbarbuttongraphics/general/Preferences24.gif")));
			preferencesItem.setToolTipText("Proprietà");

		}

		viewItem = new ToolItem(toolBar, SWT.PUSH);
		viewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/acrobatant.gif")));
		viewItem.setToolTipText("Visualizza");

		excelPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		excelPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/excelant.gif")));
		excelPreviewItem.setToolTipText("Anteprima excel");

		wordPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		wordPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/wordant.gif")));
		wordPreviewItem.setToolTipText("Anteprima word");

		tiffPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		tiffPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/tiffant.gif")));
		tiffPreviewItem.setToolTipText("Anteprima immagini Tiff");

		deleteItem = new ToolItem(toolBar, SWT.PUSH);
		deleteItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Delete24.gif")));
		deleteItem.setToolTipText("Elimina");

		holdItem = new ToolItem(toolBar, SWT.PUSH);
		holdItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Properties24.gif")));
		holdItem.setToolTipText("Congela/Rilascia");

		changeQueueItem = new ToolItem(toolBar, SWT.PUSH);
		changeQueueItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Print24.gif")));
		changeQueueItem.setToolTipText("Cambia coda di stampa");

		refreshItem = new ToolItem(toolBar, SWT.PUSH);
		refreshItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Refresh24.gif")));
		refreshItem.setToolTipText("Aggiorna");

		replyItem = new ToolItem(toolBar, SWT.PUSH);
		replyItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Help24.gif")));
		replyItem.setToolTipText("Rispondi al messaggio");

		pdfItem = new ToolItem(toolBar, SWT.PUSH);
		pdfItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/acrobat.gif")));
		pdfItem.setToolTipText("Conversione in PDF");

		excelItem = new ToolItem(toolBar, SWT.PUSH);
		excelItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/excel.gif")));
		excelItem.setToolTipText("Conversione in formato Excel");

		wordItem = new ToolItem(toolBar, SWT.PUSH);
		wordItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/word.gif")));
		wordItem.setToolTipText("Conversione in formato Word");

		tiffItem = new ToolItem(toolBar, SWT.PUSH);
		tiffItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/tiff.gif")));
		tiffItem.setToolTipText("Conversione in formato Tiff");

		pageSetupItem = new ToolItem(toolBar, SWT.PUSH);
		pageSetupItem.setImage(new Image(canvas.getDisplay(), SpoolUI.loadImage("toolbarbuttongraphics/general/PageSetup24.gif")));
		pageSetupItem.setToolTipText("Proprietà della stampa");

		userMenu = new Menu(canvas.getShell(), SWT.POP_UP);

		// item neutro
		MenuItem item = new MenuItem(userMenu, SWT.PUSH);
		item.setText("*CURRENT");
		item.addSelectionListener(popupHandler);

		// compilo il layout del toolbar
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(gridData);

		// creo i puntatori
		if (defaultCursor == null) {
			defaultCursor = new Cursor(canvas.getShell().getDisplay(),
					SWT.CURSOR_ARROW);
		}
		if (waitCursor == null) {
			// The cursors survive a rebuild because of these null checks; the colors, by contrast,
			// are created anew on each call.
			waitCursor = new Cursor(canvas.getShell().getShell().getDisplay(),
					SWT.CURSOR_WAIT);
		}

		// creo i colori
		whiteColor = new Color(canvas.getShell().getDisplay(), 255, 255, 255);
		yellowColor = new Color(canvas.getShell().getDisplay(), 244, 243, 171);

		// creo il manager di spool
		spoolManager = new SpoolManager();

		// metto gli handler di eventi
		SpoolUI$ActionHandler actionHandler = new SpoolUI$ActionHandler(this);

		SpoolUI$ComboHandler comboHandler = new SpoolUI$ComboHandler(this);

		queueItem.addListener(SWT.Selection, comboHandler);

		if (!embedded) {
			preferencesItem.addListener(SWT.Selection, actionHandler);
		}

		viewItem.addListener(SWT.Selection, actionHandler);

		excelPreviewItem.addListener(SWT.Selection, actionHandler);

		wordPreviewItem.addListener(SWT.Selection, actionHandler);

		tiffPreviewItem.addListener(SWT.Selection, actionHandler);

		deleteItem.addListener(SWT.Selection, actionHandler);

		holdItem.addListener(SWT.Selection, actionHandler);

		changeQueueItem.addListener(SWT.Selection, actionHandler);

		refreshItem.addListener(SWT.Selection, actionHandler);

		replyItem.addListener(SWT.Selection, actionHandler);

		pageSetupItem.addListener(SWT.Selection, actionHandler);

		pdfItem.addListener(SWT.Selection, actionHandler);

		excelItem.addListener(SWT.Selection, actionHandler);

		wordItem.addListener(SWT.Selection, actionHandler);

		tiffItem.addListener(SWT.Selection, actionHandler);

	}

	/**
	 * Creates only the toolbar items and the user popup, with no listeners, cursors or managers.
	 * popupHandler must already be set, because the *CURRENT entry registers it, and addListeners
	 * must follow to make the buttons react.
	 */
	private void initToolBar() {

		// creo la toolbar
		toolBar = new ToolBar(canvas, SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		queueItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		queueItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/access.gif")));
		queueItem.setToolTipText("*CURRENT");

		// altri item
		if (!embedded) {

			preferencesItem = new ToolItem(toolBar, SWT.PUSH);
			preferencesItem.setImage(new Image(canvas.getDisplay(), SpoolUI
					.loadImage("toolbarbuttongraphics/general/Preferences24.gif")));
			preferencesItem.setToolTipText("Proprietà");

		}

		viewItem = new ToolItem(toolBar, SWT.PUSH);
		viewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/acrobatant.gif")));
		viewItem.setToolTipText("Visualizza");

		excelPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		excelPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/excelant.gif")));
		excelPreviewItem.setToolTipText("Anteprima excel");

		wordPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		wordPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/wordant.gif")));
		wordPreviewItem.setToolTipText("Anteprima word");

		tiffPreviewItem = new ToolItem(toolBar, SWT.PUSH);
		tiffPreviewItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/tiffant.gif")));
		tiffPreviewItem.setToolTipText("Anteprima immagini Tiff");

		deleteItem = new ToolItem(toolBar, SWT.PUSH);
		deleteItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Delete24.gif")));
		deleteItem.setToolTipText("Elimina");

		holdItem = new ToolItem(toolBar, SWT.PUSH);
		holdItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Properties24.gif")));
		holdItem.setToolTipText("Congela/Rilascia");

		changeQueueItem = new ToolItem(toolBar, SWT.PUSH);
		changeQueueItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Print24.gif")));
		changeQueueItem.setToolTipText("Cambia coda di stampa");

		refreshItem = new ToolItem(toolBar, SWT.PUSH);
		refreshItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Refresh24.gif")));
		refreshItem.setToolTipText("Aggiorna");

		replyItem = new ToolItem(toolBar, SWT.PUSH);
		replyItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/Help24.gif")));
		replyItem.setToolTipText("Rispondi al messaggio");

		pdfItem = new ToolItem(toolBar, SWT.PUSH);
		pdfItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/acrobat.gif")));
		pdfItem.setToolTipText("Conversione in PDF");

		excelItem = new ToolItem(toolBar, SWT.PUSH);
		excelItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/excel.gif")));
		excelItem.setToolTipText("Conversione in formato Excel");

		wordItem = new ToolItem(toolBar, SWT.PUSH);
		wordItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/word.gif")));
		wordItem.setToolTipText("Conversione in formato Word");

		tiffItem = new ToolItem(toolBar, SWT.PUSH);
		tiffItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("images/tiff.gif")));
		tiffItem.setToolTipText("Conversione in formato Tiff");

		pageSetupItem = new ToolItem(toolBar, SWT.PUSH);
		pageSetupItem.setImage(new Image(canvas.getDisplay(), SpoolUI
				.loadImage("toolbarbuttongraphics/general/PageSetup24.gif")));
		pageSetupItem.setToolTipText("Proprietà della stampa");

		userMenu = new Menu(canvas.getShell(), SWT.POP_UP);

		// item neutro
		MenuItem item = new MenuItem(userMenu, SWT.PUSH);
		item.setText("*CURRENT");
		// popupHandler is read here, not created; SWT rejects a null listener with an exception.
		item.addSelectionListener(popupHandler);

		// compilo il layout del toolbar
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(gridData);

	}

	/**
	 * @param topMenu
	 */
	private void buildMenus(Menu topMenu) {

		// One menu handler serves every item created below and tells them apart by the fields
		// assigned here. Accelerator values add a modifier to the character code of the letter
		// shown in the item text: SWT.ALT + 112 is Alt+p and SWT.CTRL + 49 is Ctrl+1. The text
		// after the tab only displays the shortcut.
		SpoolUI$ActionMenuHandler menuHandler = new SpoolUI$ActionMenuHandler(this);

		// menu file
		if (!embedded) {

			// Skipped when embedded, so propertiesItem and exitMenuItem stay null and the Alt+F1
			// and Alt+F4 accelerators are not registered.
			fileMenuItem = new MenuItem(topMenu, SWT.CASCADE);
			fileMenuItem.setText("File");

			fileMenu = new Menu(topMenu.getShell(), SWT.DROP_DOWN);
			fileMenuItem.setMenu(fileMenu);
			propertiesItem = new MenuItem(fileMenu, SWT.PUSH);
			propertiesItem.setText("&Proprieta'\tAlt+F1");
			propertiesItem.setAccelerator(SWT.ALT + SWT.F1);
			propertiesItem.addSelectionListener(menuHandler);

			exitMenuItem = new MenuItem(fileMenu, SWT.PUSH);
			exitMenuItem.setText("&Esci\tALT+F4");
			exitMenuItem.setAccelerator(SWT.ALT + SWT.F4);
			exitMenuItem.addSelectionListener(menuHandler);

		}
		// menu preview
		previewMenuItem = new MenuItem(topMenu, SWT.CASCADE);
		previewMenuItem.setText("Anteprima");

		previewMenu = new Menu(topMenu.getShell(), SWT.DROP_DOWN);
		previewMenuItem.setMenu(previewMenu);

		pdfPreviewMenuItem = new MenuItem(previewMenu, SWT.PUSH);
		pdfPreviewMenuItem.setText("&Anteprima PDF\tAlt+p");
		pdfPreviewMenuItem.setAccelerator(SWT.ALT + 112);
		pdfPreviewMenuItem.addSelectionListener(menuHandler);

		excelPreviewMenuItem = new MenuItem(previewMenu, SWT.PUSH);
		excelPreviewMenuItem.setText("&Anteprima Excel\tAlt+e");
		excelPreviewMenuItem.setAccelerator(SWT.ALT + 101);
		excelPreviewMenuItem.addSelectionListener(menuHandler);

		wordPreviewMenuItem = new MenuItem(previewMenu, SWT.PUSH);
		wordPreviewMenuItem.setText("&Anteprima Word\tAlt+w");
		wordPreviewMenuItem.setAccelerator(SWT.ALT + 119);
		wordPreviewMenuItem.addSelectionListener(menuHandler);

		tifPreviewMenuItem = new MenuItem(previewMenu, SWT.PUSH);
		tifPreviewMenuItem.setText("&Anteprima Tif\tAlt+t");
		tifPreviewMenuItem.setAccelerator(SWT.ALT + 116);
		tifPreviewMenuItem.addSelectionListener(menuHandler);

		// menu conversione
		conversionMenuItem = new MenuItem(topMenu, SWT.CASCADE);
		conversionMenuItem.setText("Conversione");

		conversionMenu = new Menu(topMenu.getShell(), SWT.DROP_DOWN);
		conversionMenuItem.setMenu(conversionMenu);

		pdfConvertMenuItem = new MenuItem(conversionMenu, SWT.PUSH);
		pdfConvertMenuItem.setText("&Conversione in PDF\tCtrl+p");
		pdfConvertMenuItem.setAccelerator(SWT.CTRL + 112);
		pdfConvertMenuItem.addSelectionListener(menuHandler);

		excelConvertMenuItem = new MenuItem(conversionMenu, SWT.PUSH);
		excelConvertMenuItem.setText("&Conversione in formato Excel\tCtrl+e");
		excelConvertMenuItem.setAccelerator(SWT.CTRL + 101);
		excelConvertMenuItem.addSelectionListener(menuHandler);

		wordConvertMenuItem = new MenuItem(conversionMenu, SWT.PUSH);
		wordConvertMenuItem.setText("&Conversione in formato Word\tCtrl+w");
		wordConvertMenuItem.setAccelerator(SWT.CTRL + 119);
		wordConvertMenuItem.addSelectionListener(menuHandler);

		tifConvertMenuItem = new MenuItem(conversionMenu, SWT.PUSH);
		tifConvertMenuItem.setText("&Conversione in formato Tif\tCtrl+t");
		tifConvertMenuItem.setAccelerator(SWT.CTRL + 116);
		tifConvertMenuItem.addSelectionListener(menuHandler);

		// menu modifica

		editMenuItem = new MenuItem(topMenu, SWT.CASCADE);
		editMenuItem.setText("Modifica");

		editMenu = new Menu(topMenu.getShell(), SWT.DROP_DOWN);
		editMenuItem.setMenu(editMenu);

		deleteMenuItem = new MenuItem(editMenu, SWT.PUSH);
		deleteMenuItem.setText("&Elimina\tCanc");
		// The Delete key alone triggers removal, which deleteSpools still guards with a
		// confirmation box.
		deleteMenuItem.setAccelerator(SWT.DEL);
		deleteMenuItem.addSelectionListener(menuHandler);

		refreshMenuItem = new MenuItem(editMenu, SWT.PUSH);
		refreshMenuItem.setText("&Aggiorna\tF5");
		refreshMenuItem.setAccelerator(SWT.F5);
		refreshMenuItem.addSelectionListener(menuHandler);

		holdMenuItem = new MenuItem(editMenu, SWT.PUSH);
		holdMenuItem.setText("&Congela/Rilascia\tCtrl+h");
		holdMenuItem.setAccelerator(SWT.CTRL + 104);
		holdMenuItem.addSelectionListener(menuHandler);

		changeQueueMenuItem = new MenuItem(editMenu, SWT.PUSH);
		changeQueueMenuItem.setText("&Cambia coda di stampa\tCtrl+q");
		changeQueueMenuItem.setAccelerator(SWT.CTRL + 113);
		changeQueueMenuItem.addSelectionListener(menuHandler);

		replyMenuItem = new MenuItem(editMenu, SWT.PUSH);
		replyMenuItem.setText("&Rispondi Al messaggio\tCtrl+m");
		replyMenuItem.setAccelerator(SWT.CTRL + 109);
		replyMenuItem.addSelectionListener(menuHandler);

		printPropertiesMenuItem = new MenuItem(editMenu, SWT.PUSH);
		printPropertiesMenuItem.setText("&Proprieta' della stampa\tAlt+r");
		printPropertiesMenuItem.setAccelerator(SWT.ALT + 114);
		printPropertiesMenuItem.addSelectionListener(menuHandler);

		// menu ordina
		sortMenuItem = new MenuItem(topMenu, SWT.CASCADE);
		sortMenuItem.setText("Ordina");

		sortMenu = new Menu(topMenu.getShell(), SWT.DROP_DOWN);
		sortMenuItem.setMenu(sortMenu);

		// Sort items follow the table's column order: Ctrl+1 to Ctrl+9 cover columns 0 to 8, and
		// Ctrl+Alt+1 and Ctrl+Alt+2 cover columns 9 and 10.
		sortPrinterFileItem = new MenuItem(sortMenu, SWT.PUSH);
		sortPrinterFileItem.setText("&Printer file\tCtrl+1");
		sortPrinterFileItem.setAccelerator(SWT.CTRL + 49);
		sortPrinterFileItem.addSelectionListener(menuHandler);

		sortJobItem = new MenuItem(sortMenu, SWT.PUSH);
		sortJobItem.setText("&Lavoro\tCtrl+2");
		sortJobItem.setAccelerator(SWT.CTRL + 50);
		sortJobItem.addSelectionListener(menuHandler);

		sortJobNumberItem = new MenuItem(sortMenu, SWT.PUSH);
		sortJobNumberItem.setText("&Nr.Lavoro\tCtrl+3");
		sortJobNumberItem.setAccelerator(SWT.CTRL + 51);
		sortJobNumberItem.addSelectionListener(menuHandler);

		sortUserItem = new MenuItem(sortMenu, SWT.PUSH);
		sortUserItem.setText("&Utente\tCtrl+4");
		sortUserItem.setAccelerator(SWT.CTRL + 52);
		sortUserItem.addSelectionListener(menuHandler);

		sortDateItem = new MenuItem(sortMenu, SWT.PUSH);
		sortDateItem.setText("&Data Creaz.\tCtrl+5");
		sortDateItem.setAccelerator(SWT.CTRL + 53);
		sortDateItem.addSelectionListener(menuHandler);

		sortHoldItem = new MenuItem(sortMenu, SWT.PUSH);
		sortHoldItem.setText("&Cong\tCtrl+6");
		sortHoldItem.setAccelerator(SWT.CTRL + 54);
		sortHoldItem.addSelectionListener(menuHandler);

		sortQueueItem = new MenuItem(sortMenu, SWT.PUSH);
		sortQueueItem.setText("&Coda\tCtrl+7");
		sortQueueItem.setAccelerator(SWT.CTRL + 55);
		sortQueueItem.addSelectionListener(menuHandler);

		sortPrintNumberItem = new MenuItem(sortMenu, SWT.PUSH);
		sortPrintNumberItem.setText("&Nr.Stampa\tCtrl+8");
		sortPrintNumberItem.setAccelerator(SWT.CTRL + 56);
		sortPrintNumberItem.addSelectionListener(menuHandler);

		sortDataItem = new MenuItem(sortMenu, SWT.PUSH);
		sortDataItem.setText("&Dati Utente\tCtrl+9");
		sortDataItem.setAccelerator(SWT.CTRL + 57);
		sortDataItem.addSelectionListener(menuHandler);

		sortPageItem = new MenuItem(sortMenu, SWT.PUSH);
		sortPageItem.setText("&Nr Pagina\tCtrl+Alt+1");
		sortPageItem.setAccelerator(SWT.CTRL + SWT.ALT + 49);
		sortPageItem.addSelectionListener(menuHandler);

		sortMessageItem = new MenuItem(sortMenu, SWT.PUSH);
		sortMessageItem.setText("&Messaggio\tCtrl+alt+2");
		sortMessageItem.setAccelerator(SWT.CTRL + SWT.ALT + 50);
		sortMessageItem.addSelectionListener(menuHandler);

		// menu help

		helpMenuItem = new MenuItem(topMenu, SWT.CASCADE);
		helpMenuItem.setText("?");

		helpMenu = new Menu(topMenu.getShell(), SWT.DROP_DOWN);
		helpMenuItem.setMenu(helpMenu);

		licenseItem = new MenuItem(helpMenu, SWT.PUSH);
		licenseItem.setText("&Licenza");
		licenseItem.addSelectionListener(menuHandler);

	}

	/**
	 * Attaches the combo handler and one shared action handler to the toolbar items, as
	 * initToolBar leaves them without listeners. Calling it twice on the same items would register
	 * two listeners per item, so each click would run its action twice.
	 */
	private void addListeners() {

		// metto gli handler di eventi
		SpoolUI$ActionHandler actionHandler = new SpoolUI$ActionHandler(this);

		SpoolUI$ComboHandler comboHandler = new SpoolUI$ComboHandler(this);

		queueItem.addListener(SWT.Selection, comboHandler);

		if (!embedded) {
			preferencesItem.addListener(SWT.Selection, actionHandler);
		}

		viewItem.addListener(SWT.Selection, actionHandler);

		excelPreviewItem.addListener(SWT.Selection, actionHandler);

		wordPreviewItem.addListener(SWT.Selection, actionHandler);

		tiffPreviewItem.addListener(SWT.Selection, actionHandler);

		deleteItem.addListener(SWT.Selection, actionHandler);

		holdItem.addListener(SWT.Selection, actionHandler);

		changeQueueItem.addListener(SWT.Selection, actionHandler);

		refreshItem.addListener(SWT.Selection, actionHandler);

		replyItem.addListener(SWT.Selection, actionHandler);

		pageSetupItem.addListener(SWT.Selection, actionHandler);

		pdfItem.addListener(SWT.Selection, actionHandler);

		excelItem.addListener(SWT.Selection, actionHandler);

		wordItem.addListener(SWT.Selection, actionHandler);

		tiffItem.addListener(SWT.Selection, actionHandler);

	}

	/**
	 * Appends one row per spoolManager row, creating the table and its columns on the first call.
	 * It never clears existing rows, so callers remove them first, as refreshSpools and sortSpools
	 * do. Without that, rows would be duplicated and selection indices would stop matching
	 * spoolManager rows.
	 */
	final void fillTable() {

		// Lazy creation: the first refreshSpools after connect creates the table, once
		// spoolManager can report its columns.
		if (table == null) {
			table = new Table(canvas, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
					| SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.MULTI);
			GridData gridData = new GridData(GridData.VERTICAL_ALIGN_FILL
					| GridData.GRAB_VERTICAL
					| GridData.HORIZONTAL_ALIGN_FILL
					| GridData.GRAB_HORIZONTAL);
			table.setLayoutData(gridData);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			// costruisco le colonne
			for (int i = 0; i < spoolManager.getColumnCount(); i++) {
				TableColumn column = new TableColumn(table, SWT.NONE);
				// The message column (index 10) gets 175 pixels, the hold column (index 5) 40
				// pixels, and every other column 75; the indices match the sort handler's column
				// mapping.
				if (i == 10) {
					column.setWidth(175);
				} else if (i == 5) {
					column.setWidth(40);
				} else {
					column.setWidth(75);
				}
				column.setText(spoolManager.getColumnName(i));
				// header listener
				column.addSelectionListener(new SpoolUI$ActionSortHandler(this));
			}
		}

		// Row i takes its background from i % 2: rows 0, 2 and 4 are white, rows 1, 3 and 5 are
		// yellow.
		for (int i = 0; i < spoolManager.getRowCount(); i++) {

			// crea 1 tableitem
			TableItem item = new TableItem(table, SWT.NONE);
			// colore di sfondo
			if (i % 2 == 0) {
				item.setBackground(whiteColor);
			} else {
				item.setBackground(yellowColor);
			}

			// carica nell'array le righe
			String[] strings = new String[spoolManager.getColumnCount()];
			for (int j = 0; j < spoolManager.getColumnCount(); j++) {
				try {
					// Any failure, including a null cell value whose toString throws, leaves an
					// empty cell instead of stopping the fill.
					strings[j] = spoolManager.getValueAt(i, j).toString();
				} catch (Exception e) {
					strings[j] = "";
				}
			}

			// setta le linee
			item.setText(strings);

		}

	}

	/**
	 * Builds the table and its columns exactly as the lazy branch of fillTable does; afterwards
	 * fillTable sees a non-null table and only adds rows. It reads the column count and names, so
	 * spoolManager must already exist.
	 */
	private void createTable() {

		table = new Table(canvas, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.MULTI);
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// costruisco le colonne
		for (int i = 0; i < spoolManager.getColumnCount(); i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			if (i == 10) {
				column.setWidth(175);
			} else if (i == 5) {
				column.setWidth(40);
			} else {
				column.setWidth(75);
			}
			column.setText(spoolManager.getColumnName(i));
			// header listener
			column.addSelectionListener(new SpoolUI$ActionSortHandler(this));
		}

	}

	/**
	 * Calls loadProperty(true) and copies the settings, then returns to connect or to the UI
	 * action that asked for it. Unlike loadProperties, any failure here ends the process after the
	 * error box, so callers never continue with unreadable settings.
	 */
	final void reloadProperties() {

		try {// setto i parametri di collegamento all'as400

			pdfItem.setEnabled(true);

			propertyManager.loadProperty(true);
			sysName = propertyManager.getSysname();
			userName = propertyManager.getUser();
			password = propertyManager.getPassword();

		} catch (Exception e) {

			// mostro il messaggio
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_ERROR | SWT.OK);

			msg.setMessage("Errore in fase di gestione proprietà! Impossibile continuare");
			msg.open();

			// esco dal pogramma
			e.printStackTrace();
			System.exit(0);

		}

	}

	/*   (non-Javadoc)
	* @see java.lang.Object#finalize()
	*/
	@Override
	public void finalize() {

		// Cleanup when the object is finalized: disconnect failures are ignored, the shell is
		// disposed only in standalone mode, which is the only mode that creates one, and any
		// Throwable from the rest is rethrown unchecked.
		try {

			// chiudo l'as400
			try {
				if (system != null) {
					system.disconnectAllServices();
				}
			} catch (Exception e) {
			}
			// chiudo eventualmente la shell
			if (!embedded) {
				if (shell != null && !shell.isDisposed()) {
					shell.dispose();
				}
			}

			super.finalize();

		} catch (Throwable e) {
			// rethrow always throws, so this throw statement is never reached; it only lets the
			// compiler see the block end abruptly.
			throw SpoolUI.<RuntimeException>rethrow(e);
		}

	}

	/**
	 * Reloads the spool list for the user named in the queue item's tooltip and rebuilds the table
	 * rows, showing the wait cursor meanwhile.
	 */
	final void refreshSpools() {

		// aggiorno la gestione spool
		try {

			String user = queueItem.getToolTipText();

			// *CURRENT means the user from the properties; any other tooltip text is a name picked
			// from the user popup and is used as the filter directly.
			if (user.equals("*CURRENT")) {
				spoolManager.setUser(userName);
			} else {
				spoolManager.setUser(user);
			}
			canvas.getShell().setCursor(waitCursor);
			spoolManager.loadSpools(system);

			// The table is null until the first fill, and fillTable creates it then, so only an
			// existing table is cleared.
			if (table != null) table.removeAll();
			fillTable();
			canvas.getShell().setCursor(defaultCursor);
		} catch (Exception e) {
			// The cursor is reset before the message box so that a failed load does not leave the
			// wait cursor on.
			canvas.getShell().setCursor(defaultCursor);
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			if (e.getMessage() != null) {
				msg.setMessage(e.getMessage());
			} else {
				msg.setMessage(e.toString());
			}
			msg.open();
			e.printStackTrace();

		}

	}

	/**
	 * Fetches each selected spool file as a PDF into a temporary file and opens it in the shared
	 * viewer, one file per selected row. The first exception stops the remaining files, and the
	 * selection is cleared at the end in either case.
	 */
	void openPdf() {

		// recupera la riga per visualizzare il pdf

		int[] indexes = table.getSelectionIndices();

		// controllo di avere selezionato almeno qualcosa

		if (indexes.length == 0) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("Selezionare almeno una stampa");
			msg.open();
			return;
		}

		try {

			// crea il file in area temporanea
			File fileRef = null;
			String tmpDir = System.getProperty("java.io.tmpdir");
			Long longl;
			for (int i = 0; i < indexes.length; i++) {

				// file !!
				longl = new Long((new Date()).getTime());
				// The name joins the temp directory, the current time in milliseconds and a fixed
				// suffix, so at millisecond 12345 the file is the temp dir followed by 12345 and
				// the suffix.
				fileRef = new File(tmpDir + longl + "tesseraPDF.pdf");
				// A leftover file with the same name is removed before the spool file is written
				// there.
				if (fileRef.exists()) {
					fileRef.delete();
				}

				// recupero il file
				spoolManager.getPcSpoolFile(indexes[i], system,
						fileRef, PrintDocType.PDF, null, null, false,
						propertyManager, canvas.getShell(),
						false, null, false);

				// lancio il viewer pdf
				if (viewer == null) {
					// Created once and reused for later previews of every document type.
					viewer = new OLEViewer(canvas.getShell(), 2);
				}

				try {
					viewer.open(fileRef);
				} catch (Exception e) {
					// If the shared viewer cannot open the file, a new viewer built with argument
					// 1 is tried; an error there goes to the outer catch and stops the loop.
					OLEViewer fallbackViewer = new OLEViewer(canvas.getShell(), 1);
					fallbackViewer.open(fileRef);
				}

				// se esiste lo cancello quando esco
				if (fileRef.exists()) {
					// The temporary file is only removed when the JVM exits.
					fileRef.deleteOnExit();
				}

			}

		} catch (Exception e) {

			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_ERROR | SWT.OK);

			if (e.getMessage() != null) {
				msg.setMessage(e.getMessage());
			} else {
				msg.setMessage(e.toString());
			}

			msg.open();

			e.printStackTrace();

		}

		// deseleziono tutto

		table.deselectAll();

	}

	/**
	 * Removes the selected spool files after one confirmation for the whole selection. Each
	 * failure is reported, and the loop moves on to the next index. The list is reloaded
	 * afterwards so that the table rows match spoolManager again.
	 */
	void deleteSpools() {

		// recupera le righe per eliminare i pdf

		int[] indexes = table.getSelectionIndices();

		// controllo di avere selezionato almeno qualcosa

		if (indexes.length == 0) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("Selezionare almeno una stampa");
			msg.open();
			return;
		}

		// chiedo conferma per eliminare il pdf
		MessageBox msg = new MessageBox(canvas.getShell(), SWT.ICON_QUESTION
				| SWT.OK | SWT.CANCEL);
		msg.setText("Conferma rimozione stampe");
		msg.setMessage("Si è sicuri di voler rimuovere\nle stampe selezionate?");
		int answerId = msg.open();

		// Any answer other than OK cancels the whole deletion.
		if (answerId != SWT.OK) {
			return;
		}

		for (int i = 0; i < indexes.length; i++) {
			try {

				spoolManager.delSpoolFile(indexes[i]);

			} catch (Exception e) {
				msg = new MessageBox(canvas.getShell(), SWT.ICON_ERROR
						| SWT.OK);

				if (e.getMessage() != null) {
					msg.setMessage(e.getMessage());
				} else {
					msg.setMessage(e.toString());
				}

				msg.open();

				e.printStackTrace();
			}
		}

		refreshSpools();

	}

	/**
	 * Calls hldSpoolFile for every selected row, reporting failures one by one, then reloads the
	 * list so the table shows the spool files' new state.
	 */
	void holdSpools() {

		// recupera le righe da congelare/rilasciare

		int[] indexes = table.getSelectionIndices();

		// controllo di avere selezionato almeno qualcosa

		if (indexes.length == 0) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("Selezionare almeno una stampa");
			msg.open();
			return;
		}

		for (int i = 0; i < indexes.length; i++) {
			try {

				spoolManager.hldSpoolFile(indexes[i]);

			} catch (Exception e) {
				MessageBox msg = new MessageBox(canvas.getShell(),
						SWT.ICON_ERROR | SWT.OK);

				if (e.getMessage() != null) {
					msg.setMessage(e.getMessage());
				} else {
					msg.setMessage(e.toString());
				}

				msg.open();

				e.printStackTrace();
			}
		}

		refreshSpools();

	}

	/**
	 * Moves the selected spool files to an output queue chosen in the queue dialog. Cancelling the
	 * dialog returns early without a refresh. Any exception stops the remaining moves, after which
	 * the list is reloaded.
	 */
	void moveSpools() {

		// recupera le righe da spostare

		int[] indexes = table.getSelectionIndices();

		// controllo di avere selezionato almeno qualcosa

		if (indexes.length == 0) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("Selezionare almeno una stampa");
			msg.open();
			return;
		}

		try {

			// crea la lista in caso
			if (queueManager == null) {
				// Built on the first move with the connection current at that time, then reused
				// for later moves.
				queueManager = new QueueManager(system);
			}

			// recupera i dati
			QueueManagerUI qUI = new QueueManagerUI(queueManager, canvas
					.getShell());
			OutputQueue queue = qUI.open();
			// A null result means no queue was chosen; nothing is moved, and the early return also
			// skips the refresh.
			if (queue == null) {
				return;
			}

			// sposta le code
			for (int i = 0; i < indexes.length; i++) {
				// Works on the spool file objects from the last load, so the indexes refer to the
				// list the table was filled from.
				spoolManager.getSpoolFile(indexes[i]).move(queue);
			}

		} catch (Exception e) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_ERROR | SWT.OK);

			if (e.getMessage() != null) {
				msg.setMessage(e.getMessage());
			} else {
				msg.setMessage(e.toString());
			}

			msg.open();

			e.printStackTrace();

		}

		refreshSpools();

	}

	/**
	 * @param docType
	 */
	void openConverted(PrintDocType docType) {

		// recupera le righe per convertire i pdf

		int[] indexes = table.getSelectionIndices();

		// controllo di avere selezionato almeno qualcosa

		if (indexes.length == 0) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("Selezionare almeno una stampa");
			msg.open();
			return;
		}

		// Converts each selected row into a temporary file of the requested type and opens the
		// first produced file in the shared viewer. The handlers call it with XLS, DOC and TIF,
		// while the PDF preview uses openPdf. For XLS, the detail-only question is asked once for
		// the whole selection.
		boolean onlyDetails = false;

		if (docType == PrintDocType.XLS) {

			// chiedo se convertire solo le righe di dettaglio

			MessageBox msg = new MessageBox(canvas.getShell(), SWT.ICON_QUESTION
					| SWT.YES | SWT.NO);
			msg.setMessage("Convertire solo le righe di dettaglio?");

			if (msg.open() == SWT.YES) {

				onlyDetails = true;

			}
		}

		// lancia la conversione

		File targetFile = null;
		File fileRef = null;
		File[] targetFiles = null;

		try {

			// costruisce il file reference
			String tmpDir = System.getProperty("java.io.tmpdir");
			Long longl;
			for (int i = 0; i < indexes.length; i++) {

				// il file è unico
				longl = new Long((new Date()).getTime());
				String ts = longl.toString();

				// file !!
				if (docType == PrintDocType.XLS) {
					// The extension follows the type: xlsx, docx or tif, placed after the
					// millisecond timestamp and the fixed name part.
					fileRef = new File(tmpDir + ts + "tesseraPDF.xlsx");
				} else if (docType == PrintDocType.DOC) {
					fileRef = new File(tmpDir + ts + "tesseraPDF.docx");
				} else if (docType == PrintDocType.TIF) {
					fileRef = new File(tmpDir + ts + "tesseraPDF.tif");
				}

				if (fileRef.exists()) {
					fileRef.delete();
				}

				// getPcSpoolFile returns an array of files; only element 0 is opened, while every
				// non-null element is scheduled for deletion below.
				targetFiles = spoolManager.getPcSpoolFile(indexes[i], system,
						fileRef, docType, null, null, onlyDetails,
						propertyManager, canvas.getShell(),
						false, null, false);
				targetFile = targetFiles[0];

				// lancia il visualizzatore per il file
				if (viewer == null) {
					viewer = new OLEViewer(canvas.getShell(), 2);
				}
				viewer.open(targetFile);

				// se esistono li cancello quando esco

				for (int j = 0; j < targetFiles.length; j++) {
					// Null entries in the returned array are skipped; the others are deleted only
					// when the JVM exits.
					if (targetFiles[j] != null && targetFiles[j].exists()) {
						targetFiles[j].deleteOnExit();
					}
				}

			}

		} catch (Exception e) {

			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_ERROR | SWT.OK);

			if (e.getMessage() != null) {
				msg.setMessage(e.getMessage());
			} else {
				msg.setMessage(e.toString());
			}

			msg.open();

			e.printStackTrace();

		}

		// deseleziono tutto

		table.deselectAll();

	}

	/**
	 * For each selected row, shows the message waiting on that spool file and sends the typed
	 * reply; a null reply sends nothing. Errors are reported per row, and the list is reloaded at
	 * the end.
	 */
	void replyMessages() {

		// recupera le righe per messaggi

		int[] indexes = table.getSelectionIndices();

		// controllo di avere selezionato almeno qualcosa

		if (indexes.length == 0) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("Selezionare almeno una stampa");
			msg.open();
			return;
		}

		// processa le stampe

		for (int i = 0; i < indexes.length; i++) {
			try {

				// recupera il messaggio
				AS400Message aMessage = spoolManager.getSpoolFile(indexes[i]).getMessage();

				// risponde al messaggio mostrato

				PrintMessaggeUI mUI = new PrintMessaggeUI(canvas.getShell());

				String reply = mUI.open(aMessage.getText());

				if (reply != null) {
					spoolManager
							.rplySpoolFileMsg(indexes[i], reply);
				}

			} catch (Exception e) {
				MessageBox msg = new MessageBox(canvas.getShell(),
						SWT.ICON_ERROR | SWT.OK);

				if (e.getMessage() != null) {
					msg.setMessage(e.getMessage());
				} else {
					msg.setMessage(e.toString());
				}

				msg.open();

				e.printStackTrace();
			}
		}

		refreshSpools();

	}

	/**
	 * Opens the print properties dialog for each selected row in turn, then writes the properties
	 * object back through setPrintProperties. The dialog's return value is not checked, so the
	 * write happens whenever prop is non-null. No reload follows, only deselection.
	 */
	void editPrintProperties() {

		// recupera le righe per editare le proprietà di stampa

		int[] indexes = table.getSelectionIndices();

		// controllo di avere selezionato almeno qualcosa

		if (indexes.length == 0) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("Selezionare almeno una stampa");
			msg.open();
			return;
		}

		// recupera e setta le proprietà
		for (int i = 0; i < indexes.length; i++) {
			try {

				PrintProperties prop = spoolManager.getPrintProperties(indexes[i]);

				PrintPropertiesUI pUI = new PrintPropertiesUI(prop, canvas
						.getShell());
				pUI.open();
				if (prop != null) {
					// setta i parametri modificati
					spoolManager.setPrintProperties(indexes[i], prop);
				}

			} catch (Exception e) {
				MessageBox msg = new MessageBox(canvas.getShell(),
						SWT.ICON_ERROR | SWT.OK);

				if (e.getMessage() != null) {
					msg.setMessage(e.getMessage());
				} else {
					msg.setMessage(e.toString());
				}

				msg.open();

				e.printStackTrace();
			}

		}

		// deseleziona il tutto
		table.deselectAll();

	}

	/**
	 * @param docType
	 */
	void saveConverted(PrintDocType docType) {

		// recupera le righe per convertire i pdf

		int[] indexes = table.getSelectionIndices();

		// controllo di avere selezionato almeno qualcosa

		if (indexes.length == 0) {
			MessageBox msg = new MessageBox(canvas.getShell(),
					SWT.ICON_WARNING | SWT.OK);
			msg.setMessage("Selezionare almeno una stampa");
			msg.open();
			return;
		}

		// converte
		for (int i = 0; i < indexes.length; i++) {
			// Each selected row gets its own save dialog, overwrite check and, for XLS,
			// detail-only question, and is then converted straight into the chosen file.
			try {

				// chiedo il nome del file di destinazione
				FileDialog fDialog = new FileDialog(canvas.getShell(), SWT.SAVE);
				fDialog.setText("File da generare");
				// Filter patterns for the save dialog: XLS offers xlsx and xls, while each other
				// type offers one extension.
				String[] extensions = null;
				switch (docType) {
					case PDF:
						extensions = new String[]{"*.pdf"};
						break;
					case XLS:
						extensions = new String[]{"*.xlsx", "*.xls"};
						break;
					case DOC:
						extensions = new String[]{"*.docx"};
						break;
					case TIF:
						extensions = new String[]{"*.tif"};
						break;
					default:
						break;
				}

				fDialog.setFilterExtensions(extensions);
				String fileName = fDialog.open();

				// annullando la scelta si interrompe la conversione
				if (fileName == null) {
					// Cancelling the save dialog ends the whole loop, so the remaining selections
					// are not converted; refusing an overwrite below only skips the current row.
					break;
				}

				// verifica l'esistenza
				File targetFile = new File(fileName);
				if (targetFile.exists()) {
					MessageBox msg = new MessageBox(canvas.getShell(),
							SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					msg.setMessage("Il file esiste già, sovrascriverlo?");
					if (msg.open() != SWT.YES) {
						continue;
					}
				}

				// chiedo se convertire solo le righe di dettaglio
				boolean onlyDetails = false;
				if (docType == PrintDocType.XLS) {
					MessageBox msg = new MessageBox(canvas.getShell(),
							SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					msg.setMessage("Convertire solo le righe di dettaglio?");
					if (msg.open() == SWT.YES) {
						onlyDetails = true;
					}
				}

				// The wait cursor is reset on success just after the conversion, and in the catch
				// on failure.
				canvas.getShell().setCursor(waitCursor);
				spoolManager.getPcSpoolFile(indexes[i], system,
						targetFile, docType, null, null, onlyDetails,
						propertyManager, canvas.getShell(), false, null, false);
				canvas.getShell().setCursor(defaultCursor);

			} catch (Exception e) {

				canvas.getShell().setCursor(defaultCursor);
				MessageBox msg = new MessageBox(canvas.getShell(),
						SWT.ICON_ERROR | SWT.OK);

				if (e.getMessage() != null) {
					msg.setMessage(e.getMessage());
				} else {
					msg.setMessage(e.toString());
				}

				msg.open();

				e.printStackTrace();
			}
		}

		// deseleziona
		table.deselectAll();

	}

	/**
	 * @param name
	 * @return
	 */
	private static ImageData loadImage(String name) {
		// Reads an image resource from the class path, resolved from the class loader root, such
		// as images/pdf.gif. A missing resource makes getResource return null; that case and any
		// read error are printed, and the method returns null.
		ImageData data = null;

		try {

			ClassLoader classLoader = SpoolUI.class.getClassLoader();
			URL url = classLoader.getResource(name);

			data = new ImageData(url.openStream());

		} catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}

		return data;
	}

	/**
	 * @param sortOrder
	 */
	void sortSpools(PrintSortOrder sortOrder) {

		// Reorders spoolManager's rows, then clears and refills the table so that row i again
		// matches spoolManager row i. The table must already exist, which the first refreshSpools
		// ensures.
		spoolManager.sort(sortOrder);
		table.removeAll();
		fillTable();

	}

	/* (non-Javadoc)
	 * @see com.pelladex.common.container.interfaces.VelaApps#appClose()
	 */
	@Override
	public boolean appClose() {
		// The host may always close this app; nothing here vetoes it.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.pelladex.common.container.interfaces.VelaApps#appLoad(org.eclipse.swt.widgets.Composite, com.pelladex.common.business.PropertyManager)
	 */
	@Override
	public Composite appLoad(Composite parent, PropertyManager propertyManager) {

		// Embedded entry point: the canvas goes into the host's composite, and the host's property
		// manager is used instead of creating one. buildToolBar then loads, connects and fills as
		// in standalone mode, but without menus or the preferences button, because embedded is
		// already true.
		canvas = new Canvas(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_VERTICAL
				| GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);
		canvas.setLayoutData(gridData);
		GridLayout layout = new GridLayout(1, false);
		canvas.setLayout(layout);

		// memorizza la proprietaManager
		this.propertyManager = propertyManager;

		// segna l'utilizzo embedded
		embedded = true;

		// costruisce la toolbar
		buildToolBar();

		// The host receives the canvas that holds the toolbar and the table.
		return canvas;
	}

	/* (non-Javadoc)
	 * @see com.pelladex.common.container.interfaces.VelaApps#appRestart(com.pelladex.common.business.PropertyManager)
	 */
	@Override
	public boolean appRestart(PropertyManager propertyManager) {

		// Repeats the start-up sequence with a new property manager: read the settings, reconnect
		// after dropping the previous connection, and reload the table.
		this.propertyManager = propertyManager;

		// carico le proprietà
		loadProperties();

		// connetto
		connect();

		// aggiorno la tabella (crea le colonne)
		refreshSpools();

		return true;
	}

	/* (non-Javadoc)
	 * @see com.pelladex.common.container.interfaces.VelaApps#getAppName()
	 */
	@Override
	public String getAppName() {
		// Host-facing name built from a fixed prefix and VERSION.
		return "V.P.M. " + VERSION;
	}

	/* (non-Javadoc)
	 * @see com.pelladex.common.container.interfaces.VelaApps#setMenu(org.eclipse.swt.widgets.Menu)
	 */
	@Override
	public boolean setMenu(Menu topMenu) {

		// costruisce il menu
		buildMenus(topMenu);

		// When called after appLoad, embedded is already true, so buildMenus skips the File menu
		// and adds the other menus to the host's bar.
		return true;
	}

	// rilancia l'eccezione senza doverla dichiarare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original Throwable, checked or
		// not, is thrown unchanged, while callers infer T as RuntimeException and need no throws
		// clause.
		throw (T) thrown;
	}

}
