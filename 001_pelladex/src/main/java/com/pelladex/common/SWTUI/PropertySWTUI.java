/*
 * Builds a modal SWT dialog that edits a caller-supplied Properties object through five pages:
 * general, extender, print, save and server. initComponents copies each property into a widget,
 * and widgetSelected copies the widget values back when either toolbar save item is pressed, then
 * disposes the shell. open() blocks in the event loop until that disposal and returns the file
 * name chosen through "save as", if any. The tree on the left selects which of the stacked pages
 * is visible. Print signatures live in a SignatureManager that is loaded from and written back to
 * one property string.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.common.business.SignatureManager;
import com.pelladex.common.security.TextEncoder;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog that also acts as the shared SelectionListener for the two save tool items, the search
 * button and the settings tree; widgetSelected tells them apart by event source. The anonymous
 * listeners on the signature buttons are the only handlers outside it.
 */
public class PropertySWTUI extends Dialog implements SelectionListener {
	// Layout variables
	public static int WIDTH = 487;
	public static int HEIGHT = 495;

	// Labels
	private Label descriptionLabel = null;
	private Label systemNameLabel = null;
	private Label userLabel = null;
	private Label passwordLabel = null;
	private Label libraryLabel = null;
	private Label jdbcConnectionLabel = null;
	private Label dbTypeLabel = null;
	private Label licenseLabel = null;
	private Label licensePrintLabel = null;
	private Label printPortLabel = null;
	private Label printServerPortLabel = null;
	private Label saveServerPortLabel = null;
	private Label savePathLabel = null;
	private Label preProcessLabel = null;
	private Label postProcessLabel = null;
	private Label saveDaysLabel = null;
	private Label mailTimeoutLabel = null;
	private Label serverAddressLabel = null;
	private Label vpsNameLabel = null;
	private Label serverPortLabel = null;
	private Label mailSignatureLabel = null;
	private Label mailAttemptsLabel = null;
	private Label mailRetryDelayLabel = null;
	
	/**
	 * Shows the signature names from signatureManager; it is rebuilt from getNames() after each
	 * add or modify and edited item by item on delete.
	 */
	List signatureList = null;
	
	/**
	 * Retry count and delay spinners; their limits are set in initComponents (1–30 and 1–120) and
	 * their text is stored back as print.retryNbr and print.retryTime.
	 */
	private Spinner retryCountSpinner = null;
	private Spinner retryDelaySpinner = null;

	// Text boxes
	private Text descriptionText = null;
	private Text systemNameText = null;
	private Text userText = null;
	private Text passwordText = null;
	private Text libraryText = null;
	private Text jdbcConnectionText = null;
	private Button hsqldbButton = null;
	private Button h2Button = null;
	private Button db2Button = null;
	private Text licenseText = null;
	private Text licensePrintText = null;
	private Text portNumberText = null;
	private Text printPortText = null;
	private Text printerNameText = null;
	private Text mailTimeoutText = null;
	private Text savePortText = null;
	private Text savePathText = null;
	private Text saveStartCommandText = null;
	private Text saveEndCommandText = null;
	private Text saveDaysText = null;
	private Text serverAddressText = null;
	private Text serverPortText = null;
	
	private Button printAsImageButton = null;
	private Button honorDsnButton = null;
	// Check boxes
	private Button shareButton = null;
	// Buttons
	private Button searchButton = null;

	// ToolItems
	private ToolItem saveToolItem = null;
	private ToolItem saveAsToolItem = null;

	// ToolBars
	private ToolBar toolBar = null;

	// Properties reference
	private Properties properties = null;

	// Shells
	Shell shell = null;

	// Tree & TreeItems
	private Tree settingsTree = null;
	private TreeItem generalTreeItem = null;
	private TreeItem extenderTreeItem = null;
	private TreeItem printTreeItem = null;
	private TreeItem saveTreeItem = null;
	private TreeItem serverTreeItem = null;

	// composites
	private Composite generalPage = null;
	private Composite extenderPage = null;
	private Composite printPage = null;
	private Composite savePage = null;
	private Composite serverPage = null;

	/**
	 * Bare file name, without directory, picked through "save as"; it stays null unless that path
	 * completes, and open() returns it.
	 */
	private String savedFileName = null;

	/**
	 * Holds the print signatures edited on the print page; loaded from print.signature in
	 * initComponents and serialized back on save.
	 */
	final SignatureManager signatureManager = new SignatureManager();
	
	/**
	 * PropertySWTUI constructor.
	 * 
	 * @param properties
	 *            the properties to edit
	 * @param parent
	 *            a shell which will be the parent of the new instance
	 */
	public PropertySWTUI(Properties properties, Shell parent) {
		// The parent shell becomes the owner of the modal shell created in open().
		super(parent);
		
		// The same Properties instance is kept and mutated in place on save, so the caller sees
		// the edits through its own reference.
		this.properties = properties;
	}

	/**
	 * Opens the dialog box.
	 * 
	 * @return String - the name of the file chosen with "save as".
	 *         Null if the properties were not saved with a new name.
	 */
	public String open() {
		// The dialog title set here is copied onto the shell a few lines below.
		this.setText("Proprietà");
		// Create the dialog box and shell
		Shell parent = getParent();
		// APPLICATION_MODAL blocks input to the rest of the application while the dialog is open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);

		// Widgets must exist and be filled from the properties before the shell is shown.
		initComponents();
		
		shell.open();
		Display display = parent.getDisplay();
		
		// Standard SWT event loop: the call returns only once the shell is disposed, which
		// widgetSelected does after a save; closing through the title bar also ends the loop,
		// leaving the properties untouched.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Null unless "save as" went through; a quick save also ends the loop but returns whatever
		// savedFileName already holds.
		return savedFileName;
	}

	/**
	 * Preset of components
	 */
	private void initComponents() {
		// Toolbar
		toolBar = new ToolBar(shell, SWT.FLAT);

		// Quick Save
		saveToolItem = new ToolItem(toolBar, SWT.PUSH);
		saveToolItem.setToolTipText("Salva parametri");
		saveToolItem.addSelectionListener(this);
		// Icons are read from the classpath by loadImage; the save as icon below follows the same
		// pattern.
		saveToolItem.setImage(new Image(shell.getDisplay(), loadImage("images/save.gif")));
		// Save As
		saveAsToolItem = new ToolItem(toolBar, SWT.PUSH);
		saveAsToolItem.setToolTipText("Salva con nome");
		saveAsToolItem.addSelectionListener(this);
		saveAsToolItem.setImage(new Image(shell.getDisplay(), loadImage("images/saveAs.gif")));

		// Toolbar dim & position
		toolBar.setBounds(10, 5, 80, 40);

		// TreeItems
		settingsTree = new Tree(shell, SWT.MULTI | SWT.BORDER);
		// The tree occupies the left column, from x=10 to x=160; the pages start at x=170, to its
		// right.
		settingsTree.setSize(150, 420);
		settingsTree.setLocation(10, 45);

		generalTreeItem = new TreeItem(settingsTree, SWT.NONE);
		generalTreeItem.setText("Generale");
		extenderTreeItem = new TreeItem(settingsTree, SWT.NONE);
		extenderTreeItem.setText("Extender");
		printTreeItem = new TreeItem(settingsTree, SWT.NONE);
		printTreeItem.setText("Print");
		saveTreeItem = new TreeItem(settingsTree, SWT.NONE);
		saveTreeItem.setText("Save");
		serverTreeItem = new TreeItem(settingsTree, SWT.NONE);
		serverTreeItem.setText("Server");

		// Only highlights the item; setting the selection this way fires no selection event, so no
		// page is hidden until the user clicks the tree.
		settingsTree.setSelection(generalTreeItem);

		// Pagine
		generalPage = new Composite(shell, SWT.BORDER);
		// All five pages share the same bounds and are stacked on top of each other; the tree
		// handler in widgetSelected shows exactly one by toggling visibility.
		generalPage.setBounds(170, 45, 300, 420);

		extenderPage = new Composite(shell, SWT.BORDER);
		extenderPage.setBounds(170, 45, 300, 420);

		printPage = new Composite(shell, SWT.BORDER);
		printPage.setBounds(170, 45, 300, 420);

		savePage = new Composite(shell, SWT.BORDER);
		savePage.setBounds(170, 45, 300, 420);

		serverPage = new Composite(shell, SWT.BORDER);
		serverPage.setBounds(170, 45, 300, 420);
		
		// Pagina GENERAL
		descriptionLabel = new Label(generalPage, SWT.NONE);
		systemNameLabel = new Label(generalPage, SWT.NONE);
		userLabel = new Label(generalPage, SWT.NONE);
		passwordLabel = new Label(generalPage, SWT.NONE);
		jdbcConnectionLabel = new Label(generalPage, SWT.NONE);
		dbTypeLabel = new Label(generalPage, SWT.NONE);

		// Pagine EXTENDER & PRINT
		libraryLabel = new Label(extenderPage, SWT.NONE);
		licenseLabel = new Label(extenderPage, SWT.NONE);
		licensePrintLabel = new Label(printPage, SWT.NONE);
		printPortLabel = new Label(extenderPage, SWT.NONE);
		vpsNameLabel = new Label(printPage, SWT.NONE);
		printServerPortLabel = new Label(printPage, SWT.NONE);
		mailTimeoutLabel = new Label(printPage, SWT.NONE);
		mailAttemptsLabel = new Label(printPage, SWT.NONE);
		mailRetryDelayLabel = new Label(printPage, SWT.NONE);
		mailSignatureLabel = new Label(printPage, SWT.NONE);
		
		saveServerPortLabel = new Label(savePage, SWT.NONE);
		savePathLabel = new Label(savePage, SWT.NONE);
		saveDaysLabel = new Label(savePage, SWT.NONE);
		preProcessLabel = new Label(savePage, SWT.NONE);
		postProcessLabel = new Label(savePage, SWT.NONE);

		serverAddressLabel = new Label(serverPage, SWT.NONE);
		serverPortLabel = new Label(serverPage, SWT.NONE);

		// Pagina Print
		printAsImageButton = new Button(printPage, SWT.CHECK);
		honorDsnButton = new Button(printPage, SWT.CHECK);

		// Generale
		descriptionLabel.setText("Descrizione");
		systemNameLabel.setText("Nome sistema");
		userLabel.setText("Utente");
		passwordLabel.setText("Password");
		libraryLabel.setText("Libreria dati");
		jdbcConnectionLabel.setText("Conn.JDBC (Opz)");
		dbTypeLabel.setText("Tipo di DB");

		// Extender & Print
		licenseLabel.setText("Nr.licenza");
		licensePrintLabel.setText("Nr.licenza");
		vpsNameLabel.setText("Nome Simb. VPS");
		printPortLabel.setText("Nr.porta cond.");
		mailTimeoutLabel.setText("Timeout invio mail");
		mailAttemptsLabel.setText("Tentativi inv.mail");
		mailRetryDelayLabel.setText("Secondi tra tent.");
		mailSignatureLabel.setText("Firma mail");
		
		// Print
		printServerPortLabel.setText("Nr.porta server");

		// Save
		saveServerPortLabel.setText("Nr.porta server");
		savePathLabel.setText("Path files salv.");
		saveDaysLabel.setText("Nr. gg cons.salv.");
		preProcessLabel.setText("Cmd preprocesso");
		postProcessLabel.setText("Cmd postprocesso");

		// Server
		serverAddressLabel.setText("Indirizzo server");
		serverPortLabel.setText("Nr. Porta");
		
		printAsImageButton.setText("Generare i PDF come immagini se stampa");
		honorDsnButton.setText("Richiedere conferma invio");

		// Generale
		descriptionLabel.setBounds(10, 10, 90, 20);
		// Labels sit at x=10 and their inputs at x=100, in rows 40 pixels apart, so the fifth row
		// of a page lies at y=10+4*40=170.
		systemNameLabel.setBounds(10, 50, 90, 20);
		userLabel.setBounds(10, 90, 90, 20);
		passwordLabel.setBounds(10, 130, 90, 20);
		jdbcConnectionLabel.setBounds(10, 170, 90, 20);
		dbTypeLabel.setBounds(10, 210, 90, 20);

		// Extender
		libraryLabel.setBounds(10, 10, 90, 20);
		licenseLabel.setBounds(10, 50, 90, 20);
		printPortLabel.setBounds(10, 90, 90, 20);
		
		// Print
		licensePrintLabel.setBounds(10, 10, 90, 20);
		printServerPortLabel.setBounds(10, 50, 90, 20);
		mailTimeoutLabel.setBounds(10, 90, 90, 20);
		mailAttemptsLabel.setBounds(10, 130, 90, 20);
		mailRetryDelayLabel.setBounds(10, 170, 90, 20);
		vpsNameLabel.setBounds(10, 210, 90, 20);
		mailSignatureLabel.setBounds(10, 250, 90, 20);

		// Save
		saveServerPortLabel.setBounds(10, 10, 90, 20);
		savePathLabel.setBounds(10, 50, 90, 20);
		saveDaysLabel.setBounds(10, 90, 90, 20);
		preProcessLabel.setBounds(10, 130, 90, 20);
		postProcessLabel.setBounds(10, 170, 90, 20);

		// Server
		serverAddressLabel.setBounds(10, 10, 90, 20);
		serverPortLabel.setBounds(10, 50, 90, 20);

		// These check boxes sit below the signature list, which spans y=250 to 330 on the print
		// page.
		printAsImageButton.setBounds(10, 340, 280, 20);
		honorDsnButton.setBounds(10, 380, 280, 20);
		
		// Generale
		descriptionText = new Text(generalPage, SWT.NONE);
		systemNameText = new Text(generalPage, SWT.NONE);
		userText = new Text(generalPage, SWT.NONE);
		passwordText = new Text(generalPage, SWT.PASSWORD);
		jdbcConnectionText = new Text(generalPage, SWT.NONE);

		// Extender & Print
		libraryText = new Text(extenderPage, SWT.NONE);
		licenseText = new Text(extenderPage, SWT.NONE);
		licensePrintText = new Text(printPage, SWT.NONE);

		portNumberText = new Text(extenderPage, SWT.NONE);
		printPortText = new Text(printPage, SWT.NONE);
		mailTimeoutText = new Text(printPage, SWT.NONE);
		printerNameText = new Text(printPage, SWT.NONE);
		retryCountSpinner = new Spinner(printPage, SWT.NONE);
		retryDelaySpinner = new Spinner(printPage, SWT.NONE);
		signatureList = new List(printPage, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		mailTimeoutText = new Text(printPage, SWT.NONE);

		// Extender
		shareButton = new Button(extenderPage, SWT.CHECK);

		// Save
		savePortText = new Text(savePage, SWT.NONE);
		savePathText = new Text(savePage, SWT.NONE);
		saveDaysText = new Text(savePage, SWT.NONE);
		saveStartCommandText = new Text(savePage, SWT.NONE);
		saveEndCommandText = new Text(savePage, SWT.NONE);

		// Server
		serverAddressText = new Text(serverPage, SWT.NONE);
		serverPortText = new Text(serverPage, SWT.NONE);

		// DB TYPE
		hsqldbButton = new Button(generalPage, SWT.RADIO);
		hsqldbButton.setText("HSQLDB");
		h2Button = new Button(generalPage, SWT.RADIO);
		h2Button.setText("H2DB");
		db2Button = new Button(generalPage, SWT.RADIO);
		db2Button.setText("DB2");

		shareButton.setText("Condivisione attiva");
		shareButton.setToolTipText("Attivare la condivisione dei query con gli altri utenti");

		// The limits cap typing in the fields: 10 characters for user, password and library, 5 for
		// port, day-count and timeout fields, and 50 or 60 for the system and printer names.
		userText.setTextLimit(10);
		passwordText.setTextLimit(10);
		libraryText.setTextLimit(10);
		systemNameText.setTextLimit(50);
		portNumberText.setTextLimit(5);
		mailTimeoutText.setTextLimit(5);
		printPortText.setTextLimit(5);
		savePortText.setTextLimit(5);
		saveDaysText.setTextLimit(5);
		serverPortText.setTextLimit(5);
		printerNameText.setTextLimit(60);

		// Spinner ranges; the defaults of 3 and 30 applied below both fall inside them.
		retryCountSpinner.setMinimum(1);
		retryCountSpinner.setMaximum(30);
		retryDelaySpinner.setMinimum(1);
		retryDelaySpinner.setMaximum(120);

		// Generale
		descriptionText.setText(properties.getProperty("file.description"));
		// These keys are expected to exist, since Properties.getProperty returns null for a
		// missing key and SWT Text.setText rejects null; print.psname is the only text key given a
		// fallback.
		systemNameText.setText(properties.getProperty("Iseries.name"));
		userText.setText(properties.getProperty("Iseries.user"));
		// The password is kept encoded in the properties; it is decoded for editing here and
		// encoded again by TextEncoder.encode on save.
		passwordText.setText(TextEncoder.decode(properties.getProperty("Iseries.password")));
		jdbcConnectionText.setText(properties.getProperty("JDBC.connectionString"));

		// Extender & Print
		libraryText.setText(properties.getProperty("Iseries.curlib"));
		licenseText.setText(properties.getProperty("serial.number"));
		licensePrintText.setText(properties.getProperty("serialPrint.number"));
		
		portNumberText.setText(properties.getProperty("port.number"));
		printPortText.setText(properties.getProperty("printPort.number"));
		mailTimeoutText.setText(properties.getProperty("mail.timeout"));

		// The whole signature set is stored as one property string; the manager parses it, and the
		// list shows only the names.
		String x = properties.getProperty("print.signature");
		signatureManager.loadSignatures(x);
		signatureList.setItems(signatureManager.getNames());
		
		x = properties.getProperty("print.retryNbr");
		// A missing retry key falls back to 3 attempts and a 30-second delay; a present value must
		// parse as an integer.
		retryCountSpinner.setSelection(x != null ? new Integer(x).intValue() : 3);
		x = properties.getProperty("print.retryTime");
		retryDelaySpinner.setSelection(x != null ? new Integer(x).intValue() : 30);
		
		// Save
		savePortText.setText(properties.getProperty("savePort.number"));
		saveDaysText.setText(properties.getProperty("saveDays.number"));
		savePathText.setText(properties.getProperty("savePath.path"));
		saveStartCommandText.setText(properties.getProperty("saveStart.command"));
		saveEndCommandText.setText(properties.getProperty("saveEnd.command"));

		// Extender
		shareButton.setSelection((new Boolean(properties.getProperty("server.share")).booleanValue()));

		// Server
		serverAddressText.setText(properties.getProperty("vela.server"));
		serverPortText.setText(properties.getProperty("vela.serverPort"));
		
		// A missing print.psname shows as an empty field, and on save it is written back as an
		// empty string.
		printerNameText.setText(properties.getProperty("print.psname") != null ? (String)properties.getProperty("print.psname") : "");
		String printAsImage = properties.getProperty("print.printAsImage");
		// A missing or non-"true" value leaves the box unchecked; Boolean.parseBoolean ignores
		// case, so "TRUE" also checks it.
		printAsImageButton.setSelection(printAsImage != null && Boolean.parseBoolean(printAsImage));
		String honorDsn = properties.getProperty("print.honorDsn");
		honorDsnButton.setSelection(honorDsn != null && Boolean.parseBoolean(honorDsn));

		// DB Type
		switch ((new Integer(properties.getProperty("RDBMS.type"))).intValue()) {
		// RDBMS.type picks the radio button: 0, 1 and 2 map to HSQLDB, H2 and DB2; the value must
		// parse as an integer.
		case 0: // HSQLDB
			hsqldbButton.setSelection(true);
			break;
		case 1: // H2DB
			h2Button.setSelection(true);
			break;
		case 2: // DB2
			db2Button.setSelection(true);
			break;
		// Any other number leaves all three radios unselected, and the save branch then leaves
		// RDBMS.type as it was.
		default:
			break;
		}

		// echo char
		passwordText.setEchoChar('*');

		// Generale
		descriptionText.setBounds(100, 10, 150, 20);
		// Input widths roughly follow the text limits: 40 pixels for 5-digit ports, 80 for
		// 10-character fields.
		systemNameText.setBounds(100, 50, 120, 20);
		userText.setBounds(100, 90, 80, 20);
		passwordText.setBounds(100, 130, 80, 20);
		jdbcConnectionText.setBounds(100, 170, 140, 20);
		hsqldbButton.setBounds(100, 210, 140, 20);
		h2Button.setBounds(100, 230, 140, 20);
		db2Button.setBounds(100, 250, 140, 20);

		// Extender
		libraryText.setBounds(100, 10, 80, 20);
		licenseText.setBounds(100, 50, 120, 20);
		portNumberText.setBounds(100, 90, 40, 20);
		
		// Print
		licensePrintText.setBounds(100, 10, 120, 20);
		printPortText.setBounds(100, 50, 40, 20);
		mailTimeoutText.setBounds(100, 90, 40, 20);
		retryCountSpinner.setBounds(100, 130, 50, 20);
		retryDelaySpinner.setBounds(100, 170, 50, 20);
		printerNameText.setBounds(100, 210, 120, 20);
		signatureList.setBounds(100, 250, 150, 80);

		// Save
		savePortText.setBounds(100, 10, 40, 20);
		savePathText.setBounds(100, 50, 100, 20);
		saveDaysText.setBounds(100, 90, 40, 20);
		saveStartCommandText.setBounds(100, 130, 120, 20);
		saveEndCommandText.setBounds(100, 170, 120, 20);

		// Extender
		shareButton.setBounds(100, 130, 120, 20);

		// Server
		serverAddressText.setBounds(100, 10, 100, 20);
		serverPortText.setBounds(100, 50, 40, 20);

		// Save
		searchButton = new Button(savePage, SWT.PUSH);
		// The search button sits to the right of the save path field (x=210, the field ending at
		// x=200) and fills it from a directory dialog.
		searchButton.setText("Cerca");
		searchButton.addSelectionListener(this);
		searchButton.setBounds(210, 50, 40, 20);

		Button b1;
		b1 = new Button(printPage, SWT.PUSH);
		b1.setText("Add");
		b1.setToolTipText("Aggiungi nuova firma");
		// A null name opens the editor for a new signature; the list is rebuilt only when the
		// editor's open() returns true.
		b1.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				SignatureEditor rs = new SignatureEditor(shell, signatureManager, null);
				// removeAll before setItems keeps the list an exact copy of the manager's names.
				if(rs.open()) {
					signatureList.removeAll();
					signatureList.setItems(signatureManager.getNames());
				}
			}
		});
		b1.setBounds(260, 250, 40, 20);

		Button b2;
		b2 = new Button(printPage, SWT.PUSH);
		b2.setText("Del");
		b2.setBounds(260, 280, 40, 20);
		b2.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The list is SWT.SINGLE, so the selection holds at most one name.
				String[] s = signatureList.getSelection();
				if(s.length == 0) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setText("Attenzione");
					mb.setMessage("Selezionare l'elemento da rimuovere");
					mb.open();
				}
				// With an empty selection the loop body never runs, so after the warning nothing
				// is deleted; otherwise the name is removed from both the manager and the list,
				// keeping them in step.
				for(String x: s) {
					signatureManager.delSignature(x);
					signatureList.remove(x);
				}
			}
		});
		b2.setToolTipText("Rimuovi una firma");

		Button b3;
		b3 = new Button(printPage, SWT.PUSH);
		b3.setText("Mod");
		b3.setBounds(260, 310, 40, 20);
		b3.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Same selection check as delete; the editor receives the selected name so it can
				// edit that signature in the manager.
				String[] s = signatureList.getSelection();
				if(s.length == 0) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setText("Attenzione");
					mb.setMessage("Selezionare l'elemento da modificare");
					mb.open();
				}
				for(String x: s) {
					SignatureEditor rs2 = new SignatureEditor(shell, signatureManager, x);
					rs2.open();
				}
				// The list is always rebuilt after modify, whatever the editor returned, since a
				// renamed signature changes the names.
				signatureList.removeAll();
				signatureList.setItems(signatureManager.getNames());
			}
		});
		b3.setToolTipText("Modifica una firma");
		
		// Registered last, after every page exists, because the handler toggles all five pages.
		settingsTree.addSelectionListener(this);
	}
	
	
	/**
	 * Events-handler
	 * 
	 * @param se
	 *            a SelectionEvent to be catched
	 * @see SelectionEvent
	 */
	public void widgetSelected(SelectionEvent se) {
		// Save
		if (se.getSource() == saveToolItem || se.getSource() == saveAsToolItem) {

			// Save as first checks the target file name; quick save skips straight to copying the
			// widget values.
			if (se.getSource() == saveAsToolItem) {
				// save as dialog
				File salvaNome;
				String home = System.getProperty("user.home");
				// Only the .vela folder in the user's home is accepted; with home /home/u this is
				// /home/u/.vela/ including the trailing separator, which matches how fp is built
				// below.
				String savePath = home + File.separator + ".vela" + File.separator;
				String[] filterExt = { "*.properties", "*.*" };

				FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
				saveDialog.setText("Salva file di properties");
				saveDialog.setFilterPath(savePath);
				saveDialog.setFilterExtensions(filterExt);
				// A null result means the user cancelled the file dialog, and the method returns
				// with nothing changed.
				String sFileName = saveDialog.open();

				if (sFileName == null) {
					return;
				}

				// The filter path is the folder the user navigated to; the separator is appended
				// so it can be compared string-for-string with savePath.
				String fp = saveDialog.getFilterPath() + File.separator;
				// Choosing any other folder shows an error and returns without saving, leaving the
				// dialog open so the user can try again.
				if (!fp.equals(savePath)) {
					MessageBox uwFp = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);

					uwFp.setMessage("Non si può salvare il file in una directory diversa da: " + savePath);
					uwFp.open();
					return;
				}
				// directory corretta, esegue il salvataggio
				else {
					try {
						// An existing file needs confirmation; only the result 32 from the
						// OK/Cancel box lets saving go on, after deleting the old file.
						salvaNome = new File(sFileName);
						if (salvaNome.exists()) {
							MessageBox uwEx = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);

							uwEx.setMessage("Il file esiste già, sovrascriverlo?");

							int c = uwEx.open();
							if (c != 32) {
								return;
							} else {
								salvaNome.delete();
							}
						}
						// Only the name is kept, since the folder is fixed to savePath; any
						// exception leaves savedFileName as it was and the dialog open.
						savedFileName = salvaNome.getName();
					} catch (Exception e) {
						return; // permette all'utente di rimettere il nome
					}
				}
			}

			// Every widget value is written back into the caller's Properties, overwriting earlier
			// values; no file is written here.
			properties.setProperty("file.description", descriptionText.getText());
			properties.setProperty("Iseries.name", systemNameText.getText());
			properties.setProperty("Iseries.user", userText.getText());
			properties.setProperty("Iseries.curlib", libraryText.getText());
			// Encoded here so the stored form matches what initComponents decodes.
			properties.setProperty("Iseries.password", TextEncoder.encode(passwordText.getText()));

			// Extender
			properties.setProperty("serial.number", licenseText.getText());
			properties.setProperty("port.number", portNumberText.getText());
			
			// Print
			properties.setProperty("serialPrint.number", licensePrintText.getText());
			properties.setProperty("printPort.number", printPortText.getText());
			properties.setProperty("mail.timeout", mailTimeoutText.getText());

			// Save
			properties.setProperty("savePath.path", savePathText.getText());
			properties.setProperty("savePort.number", savePortText.getText());
			properties.setProperty("saveDays.number", saveDaysText.getText());
			properties.setProperty("saveStart.command", saveStartCommandText.getText());
			properties.setProperty("saveEnd.command", saveEndCommandText.getText());

			// Server
			properties.setProperty("vela.server", serverAddressText.getText());
			properties.setProperty("vela.serverPort", serverPortText.getText());

			// Spinner.getText gives the selected number as text, matching the integer parsing done
			// when the dialog loads.
			properties.setProperty("print.retryNbr", retryCountSpinner.getText());
			properties.setProperty("print.retryTime", retryDelaySpinner.getText());
			properties.setProperty("print.psname", printerNameText.getText());
			// Booleans are stored as the strings "true" or "false", which the parseBoolean and new
			// Boolean calls used on load read back.
			properties.setProperty("print.printAsImage", Boolean.valueOf(printAsImageButton.getSelection()).toString());
			properties.setProperty("print.honorDsn", Boolean.valueOf(honorDsnButton.getSelection()).toString());

			// If serializing the signatures throws, print.signature keeps its previous value and
			// the save goes on.
			try {
				properties.setProperty("print.signature", signatureManager.saveSignatures());
			}
			catch(Exception e1) {
			}
			
			// Extender
			String b = Boolean.valueOf(shareButton.getSelection()).toString();
			// server.share is read back on load through new Boolean, which treats a missing key as
			// false.
			properties.setProperty("server.share", b);

			// JDBC Connection String
			properties.setProperty("JDBC.connectionString", jdbcConnectionText.getText());

			// DBTYPE
			if (hsqldbButton.getSelection())
				properties.setProperty("RDBMS.type", "0");
			else if (h2Button.getSelection())
				properties.setProperty("RDBMS.type", "1");
			else if (db2Button.getSelection())
				properties.setProperty("RDBMS.type", "2");

			// Disposing the shell ends the event loop in open(), which then returns savedFileName.
			if (!shell.isDisposed())
				shell.dispose();

		}// Fine Salva

		// Search
		if (se.getSource() == searchButton) {

			// Lets the user pick the save path instead of typing it; only the text field changes
			// until the next save.
			DirectoryDialog dd = new DirectoryDialog(shell, SWT.OPEN);
			dd.setText("path files salvataggio");

			// get directory string
			String selectedDir = dd.open();
			// Cancelling the directory dialog returns null and leaves the field unchanged.
			if (selectedDir == null) {
				return;
			}

			try {
				File dir = new File(selectedDir);
				// The chosen path is checked to exist and to be a directory before it is copied
				// into the field; each failure shows its own message.
				if (!dir.exists()) {
					MessageBox mbErr = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mbErr.setMessage("Directory inesistente");
					mbErr.open();
					return;
				}
				if (!dir.isDirectory()) {
					MessageBox mbErr = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mbErr.setMessage("Non si tratta di una directory");
					mbErr.open();
					return;
				}
				// Stores the path exactly as the dialog returned it, without a trailing separator.
				savePathText.setText(selectedDir);

			} catch (Exception e) {
				MessageBox mbExc = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mbExc.setMessage(e.toString());
				mbExc.open();
			}
		} // Search end

		// Tree
		if (se.getSource() == settingsTree) {
			// hide all pages
			TreeItem[] selection = settingsTree.getSelection();
			// An empty selection returns early, so the current page stays visible rather than all
			// pages being hidden.
			if (selection.length == 0) {
				return;
			}
			// All pages are hidden first and the matching one is shown again; since they share
			// bounds, this makes only the selected page visible.
			generalPage.setVisible(false);
			extenderPage.setVisible(false);
			printPage.setVisible(false);
			savePage.setVisible(false);
			serverPage.setVisible(false);

			// Pages are matched by tree item text, so these strings must stay equal to the labels
			// set in initComponents.
			if (selection[0].getText().equals("Generale")) {
				generalPage.setVisible(true);
			} else if (selection[0].getText().equals("Extender")) {
				extenderPage.setVisible(true);
			} else if (selection[0].getText().equals("Print")) {
				printPage.setVisible(true);
			} else if (selection[0].getText().equals("Save")) {
				savePage.setVisible(true);
			} else if (selection[0].getText().equals("Server")) {
				serverPage.setVisible(true);
			}
		} // end tree
	}

	/**
	 * Default selection, such as a double-click or Enter, needs no handling here.
	 */
	public void widgetDefaultSelected(SelectionEvent se) {
	}

	/**
	 * Load an internal image based on filename
	 * 
	 * @param filename
	 *            a String representing a filename
	 */
	private static ImageData loadImage(String filename) {
		// Any failure, such as a missing resource making url null, is caught, printed to standard
		// output, and null is returned.
		try {
			ClassLoader cl = PropertySWTUI.class.getClassLoader();
			// The path is resolved through the class loader, so it is relative to the classpath
			// root, for example "images/save.gif".
			URL url = cl.getResource(filename);
			ImageData toR = new ImageData(url.openStream());
			return toR;
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}
	
	/**
	 * Disposes the shell if it is still open when the object is collected.
	 */
	protected void finalize() throws Throwable {
		if(shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
		super.finalize();
	}
}
