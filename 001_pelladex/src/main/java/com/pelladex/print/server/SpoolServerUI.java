/*
 * Builds the monitoring window for a print server: a properties button, a verbose checkbox, a log
 * table and, when the platform offers a system tray, a tray icon with a Show/Hide/Exit menu. The
 * constructor does all the work and runs the SWT event loop, returning only after the shell is
 * disposed. The server name comes from the first program argument or else from a chooser dialog.
 * With a name, a daemon SpoolServerThread starts and pushes each received message through
 * showEvent, which hands it to the UI thread with syncExec. releaseResources is the shared
 * teardown used by the Exit item and the close confirmation.
 */
package com.pelladex.print.server;

import com.pelladex.common.business.PropertyManager;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class SpoolServerUI implements SelectionListener {
	
	/************************** CONFIGURAZIONE ********************************/
	public static int WIDTH = 700;
	/**
	 * Initial window size in pixels, read once in initShell; because these are mutable statics,
	 * changing them affects only windows built afterwards.
	 */
	public static int HEIGHT = 450;
	/**************************************************************************/
	
	Shell shell = null;
	private Display display = null;
	/**
	 * Created with the shell as parent in initWidgets and used only by editProperties.
	 */
	private PropertyManager propertyManager = null;
	/**
	 * Package-private so SpoolServerUI$6 can add rows to it.
	 */
	Table table = null;
	/**
	 * Stays null until startServerThread runs, so releaseResources checks it before closing.
	 */
	private SpoolServerThread serverThread = null;
	private Button propertiesButton = null;
	/**
	 * Read by SpoolServerUI$6 on every message to decide whether rows flagged as not visible are
	 * logged anyway.
	 */
	Button verboseButton = null;
	/**
	 * Set on the UI thread before the reader thread starts, and later read by that thread through
	 * getServerName.
	 */
	private String serverName = null;
	/**
	 * A system colour, so it is not disposed in releaseResources.
	 */
	Color highlightColor = null;
	
	private Tray tray = null;
	/**
	 * Stays null when no system tray exists, and SpoolServerUI$6 then skips every icon update.
	 */
	TrayItem trayItem = null;
	/**
	 * indice 0 = ok
	 * indice 1 = working
	 * indice 2 = warning/error
	 */
	Image[] statusImages = null;
	/**
	 * Parallel to statusImages; SpoolServerUI$6 compares the tooltip against index 2 to keep the
	 * error state.
	 */
	String []statusTexts = new String[]{"Vela Print Server\nStato Inattivo","Vela Print Server\nElaborazione in Corso","Vela Print Server\nTrovato Errore!!!!"};
	
	/**
	 * An optional first argument is the server name to connect to; without it a chooser dialog
	 * asks for one.
	 */
	public static void main(String[] args) {
		String serverName = null;
		if(args.length > 0){
			serverName = args[0];
		}
		new SpoolServerUI(serverName);
	}
	
	/**
	 * Crea l'interfaccia
	 * @param serverName nome del server a cui collegarsi
	 */
	public SpoolServerUI(String serverName) {
		this.serverName = serverName;
		initShell();
		// Blocks here dispatching events until the shell is disposed by the close confirmation,
		// the Exit item or a missing server name.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose();
	}
	
	/**
	 * Needs display and shell to exist. The two-column grid puts both buttons on the first row,
	 * with the table spanning both columns below them.
	 */
	private void initWidgets() {		
		highlightColor = display.getSystemColor(SWT.COLOR_RED);
		
		shell.setImage(new Image(display,loadImage("images/server.gif")));
		// The order must match statusTexts, because SpoolServerUI$6 uses the same index into both
		// arrays.
		statusImages = new Image[]{
				new Image(display,loadImage("icons/serveri.ico")),
				new Image(display,loadImage("icons/serverw.ico")),
				new Image(display,loadImage("icons/servere.ico"))};
		
		propertyManager = new PropertyManager(shell);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 4;
		shell.setLayout(layout);
		
		propertiesButton = new Button(shell, SWT.PUSH);
		propertiesButton.setText("Proprietà");
		// This is the only registered selection source, so any widgetSelected call means the
		// properties button was pressed.
		propertiesButton.addSelectionListener(this);
		
		//bottone che stabilisce se visualizzare i messaggi o meno
		verboseButton = new Button(shell, SWT.CHECK);
		verboseButton.setText("Log verbose");
		verboseButton.setToolTipText("Visualizza i messaggi dettagliati di log");
		
		table = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
	    table.setLayoutData(gridData);
	    table.setLinesVisible(true);
	    table.setHeaderVisible(true);
	    TableColumn column = new TableColumn(table, SWT.NONE);
	    // The column is wider than the default 700-pixel window, so long messages scroll
	    // horizontally instead of being cut.
	    column.setWidth(900);
	    column.setText("Evento log");
	    
		shell.addShellListener(new SpoolServerUI$ShellHandler(this));
	}
	
	/**
	 * Order matters: widgets and the tray menu need the shell, and the window opens only once a
	 * server name exists and the reader thread has started.
	 */
	private void initShell() {		
		//parametro di configurazione
		Display.setAppName("Vela Print server Interface 2.9.4");
		//inizializzazione
		display = new Display();
		shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX);
		shell.setText("Vela Print server Interface 2.9.4");
		shell.setSize(WIDTH, HEIGHT);
		initWidgets();
		
		//gestione icona e menu contestuale in tasto destro
		tray = shell.getDisplay().getSystemTray();
		// Without a tray, trayItem stays null and the window is the only way to see events.
		if (tray == null) {
			System.out.println("The system tray is not available");
		} else {
			trayItem = new TrayItem(tray, SWT.NONE);
			trayItem.setToolTipText(statusTexts[0]);

			final Menu menu = new Menu(shell, SWT.POP_UP);
			MenuItem menuItem1 = new MenuItem(menu, SWT.PUSH);
			menuItem1.setText("Mostra");
			menuItem1.addListener(SWT.Selection, new SpoolServerUI$1(this));
			MenuItem menuItem2 = new MenuItem(menu, SWT.PUSH);
			menuItem2.setText("Nascondi");
			menuItem2.addListener(SWT.Selection, new SpoolServerUI$2(this));
			MenuItem menuItem3 = new MenuItem(menu, SWT.PUSH);
			menuItem3.setText("Esci");
			menuItem3.addListener(SWT.Selection, new SpoolServerUI$3(this));

			// MenuDetect fires on a context-menu request, and the handler then pops up the menu
			// built above.
			trayItem.addListener(SWT.MenuDetect, new SpoolServerUI$4(this, menu));
			trayItem.addListener(SWT.DefaultSelection, new SpoolServerUI$5(this));
			trayItem.setImage(new Image(display,loadImage("images/server.gif")));
		}
		
		// Falls back to the chooser only when no name was passed on the command line.
		if(serverName == null){
			serverName = chooseServer();
		}
		if(serverName != null){
			// The title gets an "@server" suffix, e.g. "...@printhost" for the name printhost.
			shell.setText(shell.getText()+"@"+serverName);
			// The thread starts before shell.open, so any event it sends waits in syncExec until
			// the constructor's loop begins dispatching.
			startServerThread();
			shell.open();
		}else{
			// Disposing the shell here makes the constructor's loop end at once and dispose the
			// display.
			releaseResources();
		}
		
	}

	/**
	 * Resolves the name on the classpath; a missing resource makes getResource return null, so the
	 * resulting exception is printed and null is returned.
	 */
	private static ImageData loadImage(String name) {
		ImageData image = null;
		try {
			ClassLoader cl = SpoolServerUI.class.getClassLoader();
			URL url = cl.getResource(name);
			image = new ImageData(url.openStream());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return image;
	}
	
	/**
	 * On success the user is told to restart the service for the new values to apply; any failure
	 * shows an error and ends the JVM without releaseResources.
	 */
	private void editProperties() {
		try {
			propertyManager.loadProperty(true,false,true);
			MessageBox box2 = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box2.setMessage("Attenzione! qulora il servizio sia attivo riavviarlo per attivare le nuove proprietà!");
			box2.open();
		} catch (Exception ex) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage("Errore in fase di gestione proprietà! Impossibile continuare");
			box.open();
			System.exit(0);
		}
	}
	
	/**
	 * Whatever the chooser's open() returns becomes the server name, and initShell treats null as
	 * no server chosen.
	 */
	private String chooseServer() {
		SpoolServerChoser choser = new SpoolServerChoser(shell);
		return choser.open();
	}

	private void createTray() {
		//gestione icona e menu contestuale in tasto destro
		tray = shell.getDisplay().getSystemTray();
		if (tray == null) {
			System.out.println("The system tray is not available");
		} else {
			trayItem = new TrayItem(tray, SWT.NONE);
			trayItem.setToolTipText(statusTexts[0]);

			final Menu menu = new Menu(shell, SWT.POP_UP);
			MenuItem menuItem1 = new MenuItem(menu, SWT.PUSH);
			menuItem1.setText("Mostra");
			menuItem1.addListener(SWT.Selection, new SpoolServerUI$1(this));
			MenuItem menuItem2 = new MenuItem(menu, SWT.PUSH);
			menuItem2.setText("Nascondi");
			menuItem2.addListener(SWT.Selection, new SpoolServerUI$2(this));
			MenuItem menuItem3 = new MenuItem(menu, SWT.PUSH);
			menuItem3.setText("Esci");
			menuItem3.addListener(SWT.Selection, new SpoolServerUI$3(this));

			trayItem.addListener(SWT.MenuDetect, new SpoolServerUI$4(this, menu));
			trayItem.addListener(SWT.DefaultSelection, new SpoolServerUI$5(this));
			trayItem.setImage(new Image(display,loadImage("images/server.gif")));
		}
	}
	
	@Override
	public void finalize(){
		try {
			if(shell !=null && !shell.isDisposed()){
				shell.dispose();
			}
			super.finalize();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * A daemon thread, so a reader still blocked on the socket cannot keep the JVM alive once the
	 * event loop ends.
	 */
	private void startServerThread() {
		serverThread = new SpoolServerThread(this);
		serverThread.setDaemon(true);
		serverThread.start();
	}

	private void createTable() {
		table = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
	    table.setLayoutData(gridData);
	    table.setLinesVisible(true);
	    table.setHeaderVisible(true);
	    TableColumn column = new TableColumn(table, SWT.NONE);
	    column.setWidth(900);
	    column.setText("Evento log");
	}

	/**
	 * Seleziona l'evento sulla TabList e se richiesto lo rende visibile
	 * @param event il testo dell'evento 
	 * @param showt <code>true</code> indica la visibilita' dell'evento nella tabella (sempre valido nel caso di errori)
	 */
	public void showEvent(final String event, final boolean showt) {
		//il compito del sync è quello di attendere che il thread della GUI abbia terminato di eseguire il run() prima che l'altro thread possa riprendere l'esecuzione
		display.syncExec(new SpoolServerUI$6(this, event, showt));
	}

	/**
	 * Opens the property editor when the properties button is pressed.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		editProperties();
	}

	/**
	 * Required by SelectionListener; a default selection does nothing here.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	/**
	 * Each step has its own try, so a failure in one step does not skip the later ones. The reader
	 * is stopped first so it sends no more events, and the shell is disposed last.
	 */
	final void releaseResources(){
		try {
			if(serverThread != null){
				// Sets the stop flag and closes the socket, which unblocks the reader's readLine.
				serverThread.close();
			}	
		} catch (Exception e) {
		}
		try {
			if(trayItem != null){
				trayItem.dispose();
			}	
		} catch (Exception e) {
		}
		try {
			if(tray != null){
				tray.dispose();
			}	
		} catch (Exception e) {
		}
		try {
			if(statusImages != null){
				for(Image img:statusImages){
					img.dispose();
				}	
			}	
		} catch (Exception e) {
		}
		try {
			// Disposing the shell ends the event loop in the constructor.
			if(shell != null && !shell.isDisposed()){
				shell.dispose();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called from the reader thread at the start of run(); the name is final by then because it is
	 * set before startServerThread.
	 */
	public synchronized String getServerName(){
		return serverName;
	}

	//rilancia l'eccezione senza doverla dichiarare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any Throwable, checked or not, propagates
		// undeclared; the RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}

}
