package com.pelladex.intview.customizer;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.discover.ExtensionFinder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.ExtensionManager;
import com.pelladex.intview.manager.startup.IntViewClnStr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IntViewCustomizerInt {
	/** versione interfaccia */
	public static final String VERSION = "1.0";
	/** finestra principale */
	Shell shell = null;
	/** display SWT */
	Display display = null;
	/** scelta tipo di database */
	private Combo dbTypeCombo = null;
	/** server */
	private Text serverText = null;
	/** utente */
	private Text userText = null;
	/** password */
	private Text passwordText = null;
	/** images path */
	private Text imagesPathText = null;
	/** help file */
	private Text helpFileText = null;
	/** startup script */
	private Text startupScriptText = null;
	/** server locale */
	private Combo localeCombo = null;
	/** codici delle lingue installate */
	private String localeCodes[] = null;
	/** pulsanti delle estensioni */
	private Button[] extensionButtons = null;
	/** descrizioni estensioni */
	private String[] extensionDescriptions = null;
	/** nomi delle estensioni */
	private String[] extensionNames = null;
	/** gestore estensioni */
	ExtensionManager extensionManager = null;
	/** properties di configurazione caricate */
	Properties settings = null;

	/**
	 * costruttore
	 */
	public IntViewCustomizerInt() {
		// Any error while building the interface shows a message and ends the process with status
		// 1; the event loop runs only after a complete build.
		try {
			// carica le estensioni
			loadExtensions();
			// crea la shell
			createShell();
			// crea la menu bar
			createMenuBar();
			// costruisce la finestra
			 buildSettingsPanel();
		} catch (Exception e) {
			showError(e);
			System.exit(1);
		}
		// entra nel loop eventi
		runEventLoop();
	}

	
	/**
	 * esegue il loop degli eventi dell'interfaccia
	 */
	private void runEventLoop() {
		shell.open();
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is pending; sleeping then keeps the loop
			// from spinning. The loop ends only when the shell is disposed, which exitApplication
			// does before calling System.exit.
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * costruisce la finestra
	 */
	private void buildWindow() {
		try {
			// carica le estensioni
			loadExtensions();
			// crea la shell
			createShell();
			// crea la menu bar
			createMenuBar();
			// costruisce il pannello di settings
			buildSettingsPanel();
		} catch (Exception e) {
			showError(e);
			System.exit(1);
		}
	}

	/**
	 * carica le estensioni
	 */
	private void loadExtensions() {
		// A new manager is created on every call and settings is reset to null, so populateFields
		// called from buildSettingsPanel returns at once and the form starts empty.
		extensionManager = new ExtensionManager();
		// annulla i settings
		settings = null;
		// carica le informazioni sulle estensioni
		try {
			Vector<String> desc = new Vector<String>();
			Vector<String> names = new Vector<String>();
			// finder
			ExtensionFinder finder = new ExtensionFinder();
			// recupera l'url
			URL[] urls = finder.findExtensionsJar(new File("").getCanonicalPath(), GenericExtension.class);
			// loader
			ServiceLoader<GenericExtension> loader = ServiceLoader.load(GenericExtension.class, urls != null && urls.length > 0 ? new URLClassLoader(urls)
					: IntViewClnStr.class.getClassLoader());
			// ciclo sull'iteratore
			for (GenericExtension extension : loader) {
				names.add(extension.getName());
				desc.add(extension.getDescription());
			}
			// setta tutto
			extensionDescriptions = new String[desc.size()];
			extensionNames = new String[names.size()];
			for (int i = 0; i < extensionDescriptions.length; i++) {
				extensionDescriptions[i] = desc.get(i);
			}
			for (int i = 0; i < extensionNames.length; i++) {
				extensionNames[i] = names.get(i);
			}
		} catch (Exception ex) {
		}
	}
		
	/**
	 * crea la finestra
	 * @throws Exception
	 */
	private void createWindow() throws Exception {
		// crea la shell
		createShell();
		// crea la menu bar
		createMenuBar();
		// costruisce il pannello di settings
		buildSettingsPanel();
	}
	
	/**
	 * costruisce il pannello delle impostazioni
	 * @throws DataException
	 */
	private void buildSettingsPanel() throws DataException {
		// pannello
		Canvas pan = new Canvas(shell, SWT.NONE);
		// grid data
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// The panel grows with the shell in both directions.
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		pan.setLayoutData(gridData);
		// layout
		GridLayout gl = new GridLayout(2, false);
		// margine orizzontale
		gl.marginWidth = 0;
		// setta il layout
		pan.setLayout(gl);
		// tipo
		Label label = new Label(pan, SWT.NONE);
		label.setText("Tipo di DB da utilizzare");
		// combo
		dbTypeCombo = new Combo(pan, SWT.DROP_DOWN | SWT.READ_ONLY);
		// ciclo sugli esistenti
		for (SqlServerType type : SqlServerType.values()) {
			dbTypeCombo.add(type.getServerName());
		}
		// server
		label = new Label(pan, SWT.NONE);
		label.setText("Server di database");
		// text
		serverText = new Text(pan, SWT.FLAT);
		// utente
		label = new Label(pan, SWT.NONE);
		label.setText("Utente DB");
		// text
		userText = new Text(pan, SWT.FLAT);
		// password
		label = new Label(pan, SWT.NONE);
		label.setText("Password DB");
		// text
		passwordText = new Text(pan, SWT.FLAT);
		// locale
		label = new Label(pan, SWT.NONE);
		label.setText("Lingua del server");
		// combo
		localeCombo = new Combo(pan, SWT.DROP_DOWN | SWT.READ_ONLY);
		// carica le lingue
		localeCodes = LocaleUtils.loadLocaleCombo(null, localeCombo);
		// riga
		label = new Label(pan, SWT.NONE);
		label.setText("Variabili di ambiente");
		// occupa due colonne
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
		// label immagini
		label = new Label(pan, SWT.NONE);
		label.setText("Path immagini");
		// text
		imagesPathText = new Text(pan, SWT.FLAT);
		// grid data
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		imagesPathText.setLayoutData(gridData);
		// label aiuto
		label = new Label(pan, SWT.NONE);
		label.setText("Path files aiuto");
		// text
		helpFileText = new Text(pan, SWT.FLAT);
		// grid data
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		helpFileText.setLayoutData(gridData);
		// label script
		label = new Label(pan, SWT.NONE);
		label.setText("Script da lanciare all'avvio del client");
		// text
		startupScriptText = new Text(pan, SWT.FLAT);
		// grid data
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		startupScriptText.setLayoutData(gridData);
		// riga
		label = new Label(pan, SWT.NONE);
		label.setText("Funzioni da abilitare");
		// occupa due colonne
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
		// crea i bottoni
		if (extensionDescriptions != null) {
			// One check button per extension, at the same index as extensionNames, each spanning
			// both grid columns.
			extensionButtons = new Button[extensionDescriptions.length];
			for (int i = 0; i < extensionDescriptions.length; i++) {
				// pulsante
				extensionButtons[i] = new Button(pan, SWT.CHECK);
				// testo del pulsante
				extensionButtons[i].setText(extensionDescriptions[i]);
				// setta il grid data
				gridData = new GridData(GridData.FILL_BOTH);
				gridData.horizontalSpan = 2;
				extensionButtons[i].setLayoutData(gridData);
			}
		}

		// pack della shell
		shell.pack();
		// imposta i campi
		populateFields();
	}

	/**
	 * crea la shell
	 * @throws Exception
	 */
	private void createShell() throws Exception {
		// titolo per windows
		Display.setAppName("IntView Customizer");
		// crea il display
		display = new Display();
		// costruisce il container
		shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.TITLE | SWT.RESIZE);
		// titolo SWT
		shell.setText("IntView Customizer" + VERSION);
		// immagine da mostrare
		FileSystemFinder fsf = new FileSystemFinder();
		// The icon is optional: when the resource is not found the shell keeps the default image.
		URL fil = fsf.getURL("resources/icon.png");
		if (fil != null) {
			// crea l'immagine
			Image image = new Image(display, new ImageData(fil.openStream()));
			// setta la immagine
			shell.setImage(image);
		}
		// layout
		GridLayout gl = new GridLayout(2, false);
		// margine orizzontale
		gl.marginWidth = 5;
		// setta il layout
		shell.setLayout(gl);
		// gestore eventi
		shell.addShellListener(new ShellHandler());
	}

	/**
	 * crea la menu bar
	 */
	private void createMenuBar() {
		// crea la barra del menu
		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		// crea menu file
		MenuItem cascadeItem = new MenuItem(menuBar, SWT.CASCADE);
		cascadeItem.setText("File");
		Menu subMenu = new Menu(shell, SWT.DROP_DOWN);
		cascadeItem.setMenu(subMenu);
		// carica
		MenuItem menuItem = new MenuItem(subMenu, SWT.PUSH);
		menuItem.setText("&Carica\tCtrl+o");
		// The accelerator adds the Ctrl mask to the character; the text after the tab only shows
		// the shortcut in the menu and does not set it.
		menuItem.setAccelerator(SWT.CTRL + 'o');
		menuItem.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				openSettingsFile();
			}
		});
		// salva
		menuItem = new MenuItem(subMenu, SWT.PUSH);
		menuItem.setText("&Salva\tCtrl+s");
		menuItem.setAccelerator(SWT.CTRL + 's');
		menuItem.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				saveSettingsFile();
			}
		});
		// test connessione
		menuItem = new MenuItem(subMenu, SWT.PUSH);
		menuItem.setText("&Testa connessione\tCtrl+t");
		menuItem.setAccelerator(SWT.CTRL + 't');
		menuItem.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				testConnection();
			}
		});
		// crea database
		menuItem = new MenuItem(subMenu, SWT.PUSH);
		menuItem.setText("&Inizializza il database\tCtrl+i");
		menuItem.setAccelerator(SWT.CTRL + 'i');
		menuItem.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				createDatabase();
			}
		});
		// uscita
		menuItem = new MenuItem(subMenu, SWT.PUSH);
		menuItem.setText("&Uscita\tAlt+F4");
		menuItem.setAccelerator(SWT.ALT + SWT.F4);
		menuItem.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				exitApplication();
			}
		});
	}

	/**
	 * gestore eventi della shell: la chiusura termina l'applicazione
	 */
	class ShellHandler implements ShellListener {

		public void shellActivated(ShellEvent paramShellEvent) {
		}

		/**
		 * Closing the window from its title bar ends the whole process, the same as the Exit menu
		 * item.
		 */
		public void shellClosed(ShellEvent paramShellEvent) {
			exitApplication();
		}

		public void shellDeactivated(ShellEvent paramShellEvent) {
		}

		public void shellDeiconified(ShellEvent paramShellEvent) {
		}

		public void shellIconified(ShellEvent paramShellEvent) {
		}

	}

	/**
	 * testa la connessione al database
	 */
	private void testConnection() {
		try {
			// legge i campi
			readFieldsToSettings();
			// setta i settings
			extensionManager.setProps(settings);
			// apre la sorgente dati
			extensionManager.openAgent(false);
			// chiude
			extensionManager.closeAgent();
			// message box
			MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			mb.setMessage("Connessione avvenuta con successo");
			mb.setText("Test connessione");
			mb.open();
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * crea il database
	 */
	private void createDatabase() {
		try {
			// legge i campi
			readFieldsToSettings();
			// setta i settings
			extensionManager.setProps(settings);
			// apre la sorgente dati
			extensionManager.openAgent(false).createDataBase();
			// chiude
			extensionManager.closeAgent();
			// message box
			MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			mb.setMessage("Data base creato correttamente");
			mb.setText("Generazione data base");
			mb.open();
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * apre il file delle settings
	 */
	private void openSettingsFile() {
		FileDialog fd = new FileDialog(shell, SWT.OPEN);
		String[] filterExt = { "*.xml" };
		fd.setFileName("intviewexts.xml");
		fd.setFilterExtensions(filterExt);
		String selected = fd.open();
		// esce se vuoto
		if (selected == null) {
			return;
		}
		try {
			// costruisce il file
			File fil = new File(selected);
			// crea le properties
			settings = new Properties();
			// carica nelle proprietà
			settings.loadFromXML(new FileInputStream(fil));
			// popola i campi
			populateFields();
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * salva il file delle settings
	 */
	private void saveSettingsFile() {
		FileDialog fd = new FileDialog(shell, SWT.SAVE);
		String[] filterExt = { "*.xml" };
		fd.setFileName("intviewexts.xml");
		fd.setFilterExtensions(filterExt);
		String selected = fd.open();
		// esce se vuoto
		if (selected == null) {
			return;
		}
		try {
			// costruisce il file
			File fil = new File(selected);
			// legge tutto, prima di toccare il file esistente
			readFieldsToSettings();
			// controlla se esiste gia'
			if (fil.exists()) {
				// messagebox di avviso
				MessageBox mb = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				mb.setText("File già esistente");
				mb.setMessage("Il file indicato esiste già\nsi desidera cancellarlo?");
				// esci se non vuole confermare
				if (mb.open() != SWT.OK) {
					return;
				}
				// cancella il file
				fil.delete();
			}
			// salva il tutto
			settings.storeToXML(new FileOutputStream(fil), "Proprietà acme intview (estensione)");
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * popola i campi
	 * @throws DataException
	 */
	final void populateFields() throws DataException {
		String buff = null;
		// se non ci sono settings esci subito
		if (settings == null) {
			return;
		}
		try {
			// database type
			if ((buff = settings.getProperty("sql.type")) != null) {
				dbTypeCombo.setText(buff);
			}
			// sql server
			if ((buff = settings.getProperty("sql.server")) != null) {
				serverText.setText(buff);
			}
			// sql user
			if ((buff = settings.getProperty("sql.user")) != null) {
				userText.setText(buff);
			}
			// sql password
			if ((buff = settings.getProperty("sql.password")) != null) {
				passwordText.setText(buff);
			}
			// path delle immagini
			if ((buff = settings.getProperty("env.images.path")) != null) {
				imagesPathText.setText(buff);
			}
			// path del file di aiuto
			if ((buff = settings.getProperty("env.help.file.path")) != null) {
				helpFileText.setText(buff);
			}
			// script di startup
			if ((buff = settings.getProperty("env.startup.script")) != null) {
				startupScriptText.setText(buff);
			}
			// locale del server
			if ((buff = settings.getProperty("env.locale.server")) != null) {
				// localizzazione
				Locale loc = LocaleUtils.stringToLocale(buff);
				// setta la combo
				localeCombo.setText(loc.getDisplayName());
			}
			// controlla le estensioni
			if (extensionNames != null) {
				// The loop bound comes from extensionDescriptions while the guard checks
				// extensionNames; both arrays are filled from the same loop, so their lengths
				// match and index i lines up with extensionButtons.
				for (int i = 0; i < extensionDescriptions.length; i++) {
					// contenuto
					if (((buff = settings.getProperty("extension." + extensionNames[i])) != null)) {
						// setta la selezione
						extensionButtons[i].setSelection(Boolean.parseBoolean(buff));
					}
				}
			}
		} catch (Exception ex) {
			throw new DataException(ExceptionType.ERROR, "Errore nel caricamento proprietà", ex);
		}
	}

	/**
	 * legge i campi
	 * @throws DataException
	 */
	final void readFieldsToSettings() throws DataException {
		String buff = null;
		// nuove properties
		settings = new Properties();
		try {
			// database type
			if ((buff = dbTypeCombo.getText()) != null) {
				settings.setProperty("sql.type", buff);
			}
			// sql server
			if ((buff = serverText.getText()) != null) {
				settings.setProperty("sql.server", buff);
			}
			// con tipo db2400 utente e password non vengono salvati
			SqlServerType serType = SqlServerType.getFromRaw(dbTypeCombo.getText());
			// controlla il tipo di database
			if (serType == null || serType != SqlServerType.DB2400) {
				// sql user
				if ((buff = userText.getText()) != null) {
					settings.setProperty("sql.user", buff);
				}
				// sql password
				if ((buff = passwordText.getText()) != null) {
					settings.setProperty("sql.password", buff);
				}
			}
			// path delle immagini
			if ((buff = imagesPathText.getText()) != null) {
				settings.setProperty("env.images.path", buff);
			}
			// path del file di aiuto
			if ((buff = helpFileText.getText()) != null) {
				settings.setProperty("env.help.file.path", buff);
			}
			// script di startup
			if ((buff = startupScriptText.getText()) != null) {
				settings.setProperty("env.startup.script", buff);
			}
			// locale del server
			settings.setProperty("env.locale.server", localeCodes[localeCombo.getSelectionIndex()]);
			// controlla le estensioni
			if (extensionDescriptions != null) {
				// Every extension is written with an explicit true or false, so a saved file
				// always lists all extensions found at startup.
				for (int i = 0; i < extensionNames.length; i++) {
					// controlla la selezione
					boolean sel = extensionButtons[i].getSelection();
					// imposta il contenuto
					settings.setProperty("extension." + extensionNames[i], Boolean.toString(sel));
				}
			}
		} catch (Exception ex) {
			throw new DataException(ExceptionType.ERROR, "Errore nel salvataggio proprietà", ex);
		}
	}

	/**
	 * exit dell'applicazione
	 */
	private void exitApplication() {
		// chiude il manager delle estensioni
		if (extensionManager != null) {
			// The extension manager is closed before the widgets are disposed; errors while
			// disposing are ignored so that System.exit(0) is always reached.
			extensionManager.close();
		}
		try {
			// Shell and display are checked first because this can run from shellClosed, when
			// disposal may already be under way.
			if (!shell.isDisposed()) {
				shell.dispose();
			}
			if (!display.isDisposed()) {
				display.dispose();
			}
		} catch (Exception e) {
		}
		// esce fuori
		System.exit(0);
	}

	/**
	 * mostra un errore proveniente dall'engine
	 * @param ex
	 */
	final void showError(Exception ex) {
		// mostra l'errore
		new IntViewErrorMessage(shell).open(ex);
	}

}
