/*
 * Desktop window for starting and stopping a video network server and showing its event log. The
 * constructor does the whole job: it builds the widgets and tray icon, then reads the saved
 * settings file. If all required keys are present, it starts the server at once, and it then runs
 * the SWT event loop until the window is gone. handleEvent handles the start and stop buttons:
 * start saves the form to the settings file before starting the server. handleMessage receives
 * events on the server's thread and passes them to the UI thread. The helper listener classes in
 * this package read shell, logText and running directly.
 */
package com.pelladex.intview.videosrv;

import com.pelladex.intview.events.NetworkEvent;
import com.pelladex.intview.listeners.NetworkEventListener;
import com.pelladex.intview.network.VideoNetworkServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Main class della finestra grafica del server
 *
 */
public class VideosrvUI implements NetworkEventListener, Listener {
	/**
	 * Together with user.home these give the settings file
	 * "<user.home>/intview/server/videoserver.xml".
	 */
	public static final String SERVER_DIRECTORY = "server";
	public static final String SERVER_CONFIG_FILE = "videoserver.xml";
	private static final long serialVersionUID = 1L;
	/**
	 * Package-visible so that the tray menu actions and the shell handler can show, hide or parent
	 * dialogs on it.
	 */
	Shell shell = null;
	private Display display = null;
	private Button startButton = null;
	private Button stopButton = null;
	private Text pathText = null;
	private Text recursiveText = null;
	private Spinner portSpinner = null;
	private Button compressedButton = null;
	/**
	 * Package-visible so that the UI-thread runnable built in handleMessage can append to it.
	 */
	StyledText logText = null;
	private VideoNetworkServer server = null;
	/**
	 * Holds the directory first, then the full settings file path once the constructor has run;
	 * the start button writes to this path.
	 */
	private String configPath = null;
	/**
	 * True from a successful startServer until the stop button. The shell handler reads it to
	 * refuse closing, and the constructor reads it to start hidden in the tray.
	 */
	boolean running = false;

	/**
	 * Main running
	 * @param args non utilizzato
	 */
	public static void main(String[] args) {
		// The constructor runs the whole application, including the event loop, so this call
		// returns only when the UI ends without System.exit.
		try{
			new VideosrvUI();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// costruttore
	public VideosrvUI() {
		// Builds the UI, then loads the settings and may start the server, then blocks in the
		// event loop. Settings must load after the widgets exist because the values go straight
		// into them.
		Display.setAppName("Intview video server 1.0");
		display = new Display();    
		shell = new Shell(display, SWT.CLOSE|SWT.MIN|SWT.TITLE);
		shell.setText("Intview Video Server 1.0");
		shell.setImage(new Image(display, VideosrvUI.loadImage("resources/videosrv.gif")));
		GridLayout gridLayout = new GridLayout(1, false);
		shell.setLayout(gridLayout);
		// canvas centrale
		Canvas cent = new Canvas(shell, SWT.NONE);
		cent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cent.setLayout(new GridLayout(2, false));
		// - label percorso video
		Label l = new Label(cent, SWT.NONE);
		l.setText("Percorso files video");
		// - text di percorso
		pathText = new Text(cent, SWT.BORDER);
		GridData grid = new GridData();
		grid.widthHint = 300;
		pathText.setLayoutData(grid);
		// - label percorso ricerca ricorsiva
		l = new Label(cent, SWT.NONE);
		l.setText("Server per ricerca ricorsiva");
		// - text di percorso
		recursiveText = new Text(cent, SWT.BORDER);
		grid = new GridData();
		grid.widthHint = 300;
		recursiveText.setLayoutData(grid);
		// - label della porta
		l = new Label(cent, SWT.NONE);
		l.setText("Porta");
		// - spinner della porta
		portSpinner = new Spinner(cent, SWT.BORDER);
		portSpinner.setIncrement(1);
		portSpinner.setMinimum(1);
		portSpinner.setMaximum(65535);
		// - checkbox compressed
		compressedButton = new Button(cent, SWT.CHECK);
		compressedButton.setText("Traffico compresso");
		grid = new GridData();
		// Spanning both columns gives the checkbox its own row, which puts the start and stop
		// buttons side by side on the next row.
		grid.horizontalSpan = 2;
		compressedButton.setLayoutData(grid);   
		// - bottone starta
		startButton = new Button(cent, SWT.PUSH);
		startButton.setText("Avvio");
		startButton.setToolTipText("Avvio del server");
		grid = new GridData();
		grid.widthHint = 100;
		startButton.setLayoutData(grid);
		// - bottone stop
		stopButton = new Button(cent, SWT.PUSH);
		stopButton.setText("Arresto");
		stopButton.setToolTipText("Arresto del server");
		// Enabled only once startServer succeeds, which keeps server non-null whenever stop can be
		// pressed.
		stopButton.setEnabled(false);
		grid = new GridData();
		grid.widthHint = 100;
		stopButton.setLayoutData(grid);
		// testo log eventi
		logText = new StyledText(shell, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL);
		// Read-only for the user; text arrives only through handleMessage.
		logText.setEditable(false);
		grid = new GridData();
		grid.widthHint = 400;
		grid.heightHint = 300;
		logText.setLayoutData(grid);
		// adesso aggiungo shell handler e listener
		shell.addShellListener(new VideosrvUI$ShellHandler(this));
		// bottoni
		startButton.addListener(SWT.Selection, this);
		stopButton.addListener(SWT.Selection, this);
		// creo l'icona nella systray
		Tray tray = shell.getDisplay().getSystemTray();
		// Without a tray there is no Show/Hide menu, which is why the window is only hidden at
		// startup when tray is non-null.
		if (tray == null) {
			System.out.println("The system tray is not available");		
		} else {
			TrayItem item = new TrayItem(tray, SWT.NONE);
			item.setToolTipText("Intview video server");
			final Menu menu = new Menu(shell, SWT.POP_UP);
			final MenuItem menuItem1 = new MenuItem(menu, SWT.PUSH);
			menuItem1.setText("Mostra");
			menuItem1.addListener(SWT.Selection, new VideosrvUI$1(this));
			final MenuItem menuItem2 = new MenuItem(menu, SWT.PUSH);
			menuItem2.setText("Nascondi");
			menuItem2.addListener(SWT.Selection, new VideosrvUI$2(this));
			// The menu is created on the shell but shown only through the tray icon's menu-detect
			// event.
			item.addListener(SWT.MenuDetect, new VideosrvUI$3(this, menu));
			item.setImage(new Image(display, VideosrvUI.loadImage("resources/videosrv.gif")));
		}
		// leggo l'ultima configurazione utilizzata, se esiste
		try{
			// directory di configurazione
			configPath = System.getProperty("user.home") + File.separator + "intview" + File.separator
			+ SERVER_DIRECTORY;
			File dircfg = new File(configPath);
			// la creo se non esiste
			if (!dircfg.exists())dircfg.mkdirs();
			// nome del file di configurazione
			configPath = configPath + File.separator + SERVER_CONFIG_FILE;
			// verifico se esiste o meno il file
			File confile = new File(configPath);
			// If no settings file exists, the form keeps its defaults and the server is not
			// started.
			if(confile.exists()){
				Properties properties = new Properties();
				properties.loadFromXML(new FileInputStream(confile));
				String val = null;
				// Auto-start needs repository.path, server.port and traffic.compressed all
				// present; server.recursive is optional. For example, a file with only path and
				// port fills those two fields but leaves the server stopped.
				boolean autostart = true;
				// cartella
				if((val = properties.getProperty("repository.path")) != null){
					pathText.setText(val);
				}else{
					autostart = false;
				}
				// porta
				if((val = properties.getProperty("server.port")) != null){
					// A non-numeric port throws NumberFormatException, which lands in the catch
					// below and ends the program.
					portSpinner.setSelection(Integer.parseInt(val));
				}else{
					autostart = false;
				}
				// compressione
				if((val = properties.getProperty("traffic.compressed")) != null){
					compressedButton.setSelection(Boolean.parseBoolean(val));
				}else{
					autostart = false;
				}
				// server ricorsivo
				if((val = properties.getProperty("server.recursive")) != null){
					recursiveText.setText(val);
				}
				if(autostart){
					// Runs before the shell is opened. A failure here shows its own error box
					// inside startServer and does not end the program; the window then opens with
					// the form editable.
					startServer();
				}
			}
		}catch(Exception e){
			// Any error while reading or creating the settings is shown, and then the process
			// exits before the window ever opens.
			MessageBox mb = new MessageBox(shell, SWT.OK|SWT.ICON_ERROR);
			mb.setMessage(e.toString());
			mb.setText("Errore");
			mb.open();
			System.exit(0);
		}
		// ottimizzo la form dei controlli
		shell.pack(true);
		// apro il dialogo
		shell.open();
		// After an auto-start the window goes straight to the tray; the tray's Show item brings it
		// back.
		if(running && tray != null) shell.setVisible(false);
		// inizio del demone grafico
		loop: while (true){
			if (shell.isDisposed()) break loop;
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
		System.exit(0);
	}

	private void buildUi(){
		Display.setAppName("Intview video server 1.0");
		display = new Display();    
		shell = new Shell(display, SWT.CLOSE|SWT.MIN|SWT.TITLE);
		shell.setText("Intview Video Server 1.0");
		shell.setImage(new Image(display, VideosrvUI.loadImage("resources/videosrv.gif")));
		GridLayout gridLayout = new GridLayout(1, false);
		shell.setLayout(gridLayout);
		// canvas centrale
		Canvas cent = new Canvas(shell, SWT.NONE);
		cent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cent.setLayout(new GridLayout(2, false));
		// - label percorso video
		Label l = new Label(cent, SWT.NONE);
		l.setText("Percorso files video");
		// - text di percorso
		pathText = new Text(cent, SWT.BORDER);
		GridData grid = new GridData();
		grid.widthHint = 300;
		pathText.setLayoutData(grid);
		// - label percorso ricerca ricorsiva
		l = new Label(cent, SWT.NONE);
		l.setText("Server per ricerca ricorsiva");
		// - text di percorso
		recursiveText = new Text(cent, SWT.BORDER);
		grid = new GridData();
		grid.widthHint = 300;
		recursiveText.setLayoutData(grid);
		// - label della porta
		l = new Label(cent, SWT.NONE);
		l.setText("Porta");
		// - spinner della porta
		portSpinner = new Spinner(cent, SWT.BORDER);
		portSpinner.setIncrement(1);
		portSpinner.setMinimum(1);
		portSpinner.setMaximum(65535);
		// - checkbox compressed
		compressedButton = new Button(cent, SWT.CHECK);
		compressedButton.setText("Traffico compresso");
		grid = new GridData();
		grid.horizontalSpan = 2;
		compressedButton.setLayoutData(grid);   
		// - bottone starta
		startButton = new Button(cent, SWT.PUSH);
		startButton.setText("Avvio");
		startButton.setToolTipText("Avvio del server");
		grid = new GridData();
		grid.widthHint = 100;
		startButton.setLayoutData(grid);
		// - bottone stop
		stopButton = new Button(cent, SWT.PUSH);
		stopButton.setText("Arresto");
		stopButton.setToolTipText("Arresto del server");
		stopButton.setEnabled(false);
		grid = new GridData();
		grid.widthHint = 100;
		stopButton.setLayoutData(grid);
		// testo log eventi
		logText = new StyledText(shell, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL);
		logText.setEditable(false);
		grid = new GridData();
		grid.widthHint = 400;
		grid.heightHint = 300;
		logText.setLayoutData(grid);
		// adesso aggiungo shell handler e listener
		shell.addShellListener(new VideosrvUI$ShellHandler(this));
		// bottoni
		startButton.addListener(SWT.Selection, this);
		stopButton.addListener(SWT.Selection, this);
		// creo l'icona nella systray
		Tray tray = shell.getDisplay().getSystemTray();
		if (tray == null) {
			System.out.println("The system tray is not available");		
		} else {
			TrayItem item = new TrayItem(tray, SWT.NONE);
			item.setToolTipText("Intview video server");
			final Menu menu = new Menu(shell, SWT.POP_UP);
			final MenuItem menuItem1 = new MenuItem(menu, SWT.PUSH);
			menuItem1.setText("Mostra");
			menuItem1.addListener(SWT.Selection, new VideosrvUI$1(this));
			final MenuItem menuItem2 = new MenuItem(menu, SWT.PUSH);
			menuItem2.setText("Nascondi");
			menuItem2.addListener(SWT.Selection, new VideosrvUI$2(this));
			item.addListener(SWT.MenuDetect, new VideosrvUI$3(this, menu));
			item.setImage(new Image(display, VideosrvUI.loadImage("resources/videosrv.gif")));
		}	
	}

	// carica la configurazione
	private void loadConfig(){
		try{
			// directory di configurazione
			configPath = System.getProperty("user.home") + File.separator + "intview" + File.separator
			+ SERVER_DIRECTORY;
			File dircfg = new File(configPath);
			// la creo se non esiste
			if (!dircfg.exists())dircfg.mkdirs();
			// nome del file di configurazione
			configPath = configPath + File.separator + SERVER_CONFIG_FILE;
			// verifico se esiste o meno il file
			File confile = new File(configPath);
			if(confile.exists()){
				Properties properties = new Properties();
				properties.loadFromXML(new FileInputStream(confile));
				String val = null;
				boolean autostart = true;
				// cartella
				if((val = properties.getProperty("repository.path")) != null){
					pathText.setText(val);
				}else{
					autostart = false;
				}
				// porta
				if((val = properties.getProperty("server.port")) != null){
					portSpinner.setSelection(Integer.parseInt(val));
				}else{
					autostart = false;
				}
				// compressione
				if((val = properties.getProperty("traffic.compressed")) != null){
					compressedButton.setSelection(Boolean.parseBoolean(val));
				}else{
					autostart = false;
				}
				// server ricorsivo
				if((val = properties.getProperty("server.recursive")) != null){
					recursiveText.setText(val);
				}
				if(autostart){
					startServer();
				}
			}
		}catch(Exception e){
			MessageBox mb = new MessageBox(shell, SWT.OK|SWT.ICON_ERROR);
			mb.setMessage(e.toString());
			mb.setText("Errore");
			mb.open();
			System.exit(0);
		}	
	}

	private void loadProperties(File file) throws IOException {
		Properties properties = new Properties();
		properties.loadFromXML(new FileInputStream(file));
		String val = null;
		boolean autostart = true;
		// cartella
		if((val = properties.getProperty("repository.path")) != null){
			pathText.setText(val);
		}else{
			autostart = false;
		}
		// porta
		if((val = properties.getProperty("server.port")) != null){
			portSpinner.setSelection(Integer.parseInt(val));
		}else{
			autostart = false;
		}
		// compressione
		if((val = properties.getProperty("traffic.compressed")) != null){
			compressedButton.setSelection(Boolean.parseBoolean(val));
		}else{
			autostart = false;
		}
		// server ricorsivo
		if((val = properties.getProperty("server.recursive")) != null){
			recursiveText.setText(val);
		}
		if(autostart){
			startServer();
		}
	}

	// salva la configurazione
	private void saveConfig() throws IOException {
		Properties properties = new Properties();
		// path
		properties.setProperty("repository.path", pathText.getText());
		// port
		properties.setProperty("server.port", Integer.toString(portSpinner.getSelection()));
		// compressed
		properties.setProperty("traffic.compressed", Boolean.toString(compressedButton.getSelection()));
		// recursive
		if(!recursiveText.getText().isEmpty())
			properties.setProperty("server.recursive", recursiveText.getText());
		// salvo la configurazione
		properties.storeToXML(new FileOutputStream(new File(configPath)), "Parametri server video");
	}

	// attiva il servizio
	private void startServer(){
		// A fresh VideoNetworkServer is made on every start. The form is locked and running set
		// only after startServer returns; on an exception the form stays editable and running
		// stays false.
		try{
			server = new VideoNetworkServer();
			server.startServer(portSpinner.getSelection(), pathText.getText(), compressedButton.getSelection(), 
					recursiveText.getText().isEmpty()?null:recursiveText.getText());
			server.addNetworkEventListener(this);
			// spengo i bottoni
			pathText.setEnabled(false);
			recursiveText.setEnabled(false);
			portSpinner.setEnabled(false);
			compressedButton.setEnabled(false);
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
			running = true;
		}catch(Exception e){
			MessageBox mb = new MessageBox(shell, SWT.OK|SWT.ICON_ERROR);
			mb.setMessage(e.toString());
			mb.setText("Errore");
			mb.open();
		}
	}

	/**
	 * Looks up the resource from the classpath root through the class loader. Any failure,
	 * including a missing resource (a null URL makes openStream throw), is printed and gives null.
	 */
	private static ImageData loadImage(String imageName){
		try{
			URL imageUrl = VideosrvUI.class.getClassLoader().getResource(imageName);
			return new ImageData(imageUrl.openStream());
		}catch (Exception e){
			System.out.println(e.toString());
			return null;
		}
	}

	private void addTrayIcon(){
		// creo l'icona nella systray
		Tray tray = shell.getDisplay().getSystemTray();
		if (tray == null) {
			System.out.println("The system tray is not available");		
		} else {
			TrayItem item = new TrayItem(tray, SWT.NONE);
			item.setToolTipText("Intview video server");
			final Menu menu = new Menu(shell, SWT.POP_UP);
			final MenuItem menuItem1 = new MenuItem(menu, SWT.PUSH);
			menuItem1.setText("Mostra");
			menuItem1.addListener(SWT.Selection, new VideosrvUI$1(this));
			final MenuItem menuItem2 = new MenuItem(menu, SWT.PUSH);
			menuItem2.setText("Nascondi");
			menuItem2.addListener(SWT.Selection, new VideosrvUI$2(this));
			item.addListener(SWT.MenuDetect, new VideosrvUI$3(this, menu));
			item.setImage(new Image(display, VideosrvUI.loadImage("resources/videosrv.gif")));
		}
	}
	
	/** 
	 * Evento per la pressione dei bottoni
	 * */
	public void handleEvent(Event event){
		try{
			// Start: refuses an empty path, then saves the form, then starts the server. Saving
			// comes first, so the file is written even if the start then fails. Because the three
			// required keys are always written, the next launch will try to auto-start with those
			// values.
			if(event.widget == startButton){
				// verifico se il path e' corretto
				if(pathText.getText().isEmpty()){
					MessageBox mb = new MessageBox(shell, SWT.OK|SWT.ICON_WARNING);
					mb.setMessage("Indicare il path");
					mb.setText("Attenzione");
					mb.open();
					pathText.setFocus();
					return;
				}
				// salvo i parametri se tutto ok
				Properties properties = new Properties();
				// path
				properties.setProperty("repository.path", pathText.getText());
				// port
				properties.setProperty("server.port", Integer.toString(portSpinner.getSelection()));
				// compressed
				properties.setProperty("traffic.compressed", Boolean.toString(compressedButton.getSelection()));
				// recursive
				if(!recursiveText.getText().isEmpty())
					properties.setProperty("server.recursive", recursiveText.getText());
				// salvo la configurazione
				properties.storeToXML(new FileOutputStream(new File(configPath)), "Parametri server video");
				// e quindi faccio partire il server
				startServer();
			}
			// Stop: detaches this listener and closes the server before unlocking the form for
			// editing.
			if(event.widget == stopButton){
				// stoppo tutto
				server.removeNetworkEventListener(this);
				server.closeServer();
				running = false;
				stopButton.setEnabled(false);
				startButton.setEnabled(true);
				compressedButton.setEnabled(true);
				pathText.setEnabled(true);
				portSpinner.setEnabled(true);
				recursiveText.setEnabled(true);
			}
		}catch(Exception e){
			// Errors from saving the settings or from stopping are shown in a dialog, and the
			// window stays open.
			MessageBox mb = new MessageBox(shell, SWT.OK|SWT.ICON_ERROR);
			mb.setMessage(e.toString());
			mb.setText("Errore");
			mb.open();
		}
	}

	/**
	 * chiamata dal thread del server per eventi di rete
	 */
	public void handleMessage(NetworkEvent event) {
		// Called on the server's thread; syncExec runs the append on the UI thread and blocks the
		// server thread until it is done.
		final String message = event.getMessag();
		display.syncExec(new VideosrvUI$4(this, message));
	}
}
