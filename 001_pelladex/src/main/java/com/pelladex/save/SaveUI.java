/*
 * Event-log window. build creates the SWT display and a fixed-size shell with a properties button
 * above a one-column log table. It also adds a tray icon with show and hide items and starts a
 * daemon SaveThread, whose received lines become table rows through showEvent. The constructor
 * then runs the SWT event loop on the calling thread, so new SaveUI() in main blocks until the
 * shell is disposed or SaveUI$ShellHandler exits the JVM. The shell starts hidden and is shown
 * from the tray menu; the button reloads settings through PropertyManager.
 */
package com.pelladex.save;

import com.pelladex.common.business.PropertyManager;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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

public class SaveUI implements SelectionListener {
	/**
	 * Initial shell size in pixels, applied by build through setSize; the shell has no resize
	 * style, so it stays at this size.
	 */
	public static int WIDTH = 700;
	public static int HEIGHT = 450;
	/**
	 * shell, table and saveThread are package-private so the SaveUI$ listener and runnable classes
	 * can reach them directly.
	 */
	Shell shell = null;
	private Display display = null;
	private PropertyManager propertyManager = null;
	Table table = null;
	SaveThread saveThread = null;
	private Button propertiesButton = null;
	
	public static void main(String[] args) {
		new SaveUI();
	}

	public SaveUI() {
		// creazione delkla interfaccia grafica
		this.build();
		
		// Dispatches pending events or sleeps until more arrive. It runs on the thread that
		// created the display in build, and that thread also carries out showEvent's syncExec
		// calls.
		while (!this.shell.isDisposed()) {
			if (!this.display.readAndDispatch())
				this.display.sleep();
		}
		this.display.dispose();
	}

	private void createWidgets() {
		this.shell.setImage(new Image(this.display, loadImage("images/icon.gif")));
		
		this.propertyManager = new PropertyManager(this.shell);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		this.shell.setLayout(layout);
		
		this.propertiesButton = new Button(this.shell, SWT.PUSH);
		this.propertiesButton.setText("Propriet\u00e0");
		this.propertiesButton.addSelectionListener(this);

		this.table = new Table(this.shell, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		this.table.setLayoutData(data);

		this.table.setLinesVisible(true);
		this.table.setHeaderVisible(true);

		// 1st column
		TableColumn column = new TableColumn(this.table, SWT.NONE);
		column.setWidth(900);
		column.setText("Evento log");
		// handle the shell events
		this.shell.addShellListener(new SaveUI$ShellHandler(this));
	}
	
	/**
	 * Looks the resource up from the classpath root. A missing resource gives a null URL, so
	 * openStream throws; that failure, or any decoding error, is printed and gives a null return.
	 */
	private static ImageData loadImage(String name) {
		try {
			ClassLoader loader = SaveUI.class.getClassLoader();
			URL url = loader.getResource(name);
	        InputStream in = url.openStream();
			return new ImageData(in);
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return null;
		}
	}
	
	/**
	 * Reloads settings through PropertyManager and tells the user to restart the service for them
	 * to take effect. Any exception shows an error box and then ends the program with status 0.
	 */
	private void reloadProperties() {
		try {
			this.propertyManager.loadProperty(true, false, true);
			MessageBox messageBox = new MessageBox(this.shell, SWT.OK
					| SWT.ICON_WARNING);
			messageBox
					.setMessage("Attenzione! qulora il servizio sia attivo riavviarlo per attivare le nuove propriet\u00e0!");
			messageBox.open();
		} catch (Exception ex) {
			MessageBox messageBox = new MessageBox(this.shell, SWT.OK
					| SWT.ICON_ERROR);
			messageBox
					.setMessage("Errore in fase di gestione propriet\u00e0! Impossibile continuare");
			messageBox.open();
			System.exit(0);			
		}
	}

	@Override
	public void finalize() {
		try {
			if ((this.shell != null) && !this.shell.isDisposed())
				this.shell.dispose();
			super.finalize();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The app name is set before the Display exists, and all widgets are created before the shell
	 * opens. The reader thread starts before the constructor's event loop runs, so its first
	 * syncExec can wait until dispatching begins.
	 */
	private void build() {
		// creazione delkla interfaccia grafica
		Display.setAppName("Acme Save Manager 1.1.2");
		this.display = new Display();
		this.shell = new Shell(this.display, SWT.TITLE | SWT.CLOSE
				| SWT.MIN );
		this.shell.setText("Acme save Manager 1.1.2");
		this.shell.setSize(WIDTH, HEIGHT);
		this.shell.setImage(new Image(this.display, loadImage("images/icon.gif")));
		
		this.propertyManager = new PropertyManager(this.shell);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		this.shell.setLayout(layout);
		
		this.propertiesButton = new Button(this.shell, SWT.PUSH);
		this.propertiesButton.setText("Propriet\u00e0");
		this.propertiesButton.addSelectionListener(this);

		this.table = new Table(this.shell, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		this.table.setLayoutData(data);

		this.table.setLinesVisible(true);
		this.table.setHeaderVisible(true);

		// 1st column 
		TableColumn column = new TableColumn(this.table, SWT.NONE);
		// 900 pixels is wider than the 700-pixel shell, so long events are reached with the
		// table's horizontal scroll bar.
		column.setWidth(900);
		column.setText("Evento log");
		// handle the shell events
		this.shell.addShellListener(new SaveUI$ShellHandler(this));

        final Tray tray = this.shell.getDisplay().getSystemTray();
        // Without a system tray, no tray item or menu is created and setup goes on without them.
        if (tray == null) {
            System.out.println("The system tray is not available");
        } else {
            /*
             * Se necessario imposta l'icona del sistema
             */
            final TrayItem item = new TrayItem(tray, SWT.NONE);
            item.setToolTipText("Acme save manager");
            final Menu menu = new Menu(this.shell, SWT.POP_UP);
            final MenuItem itemMostra = new MenuItem(menu, SWT.PUSH);
            itemMostra.setText("Mostra");
            itemMostra.addListener(SWT.Selection, new SaveUI$1(this));
            
            final MenuItem itemNascondi = new MenuItem(menu, SWT.PUSH);
            itemNascondi.setText("Nascondi");
            itemNascondi.addListener(SWT.Selection, new SaveUI$2(this));
            
            item.addListener(SWT.MenuDetect, new SaveUI$3(this, menu));

            item.setImage(new Image(this.display, loadImage("images/icon.gif")));
        }
		this.saveThread = new SaveThread(this);
		// Daemon, so a blocked socket read never keeps the JVM alive after the UI ends.
		this.saveThread.setDaemon(true);
		this.saveThread.start();
		
		// open the shell, then hide it until it is shown from the tray
		this.shell.open();
		// Opened and then hidden at once: the window starts invisible and appears only through the
		// tray's show item.
		this.shell.setVisible(false);
	}

	/**
	 * Same tray setup as build performs, returning early when the platform has no tray.
	 */
	private void createTrayIcon() {
        final Tray tray = this.shell.getDisplay().getSystemTray();
        if (tray == null) {
            System.out.println("The system tray is not available");
            return;
        }
        /*
         * Se necessario imposta l'icona del sistema
         */
        final TrayItem item = new TrayItem(tray, SWT.NONE);
        item.setToolTipText("Acme save manager");
        final Menu menu = new Menu(this.shell, SWT.POP_UP);
        final MenuItem itemMostra = new MenuItem(menu, SWT.PUSH);
        itemMostra.setText("Mostra");
        itemMostra.addListener(SWT.Selection, new SaveUI$1(this));
        
        final MenuItem itemNascondi = new MenuItem(menu, SWT.PUSH);
        itemNascondi.setText("Nascondi");
        itemNascondi.addListener(SWT.Selection, new SaveUI$2(this));
        
        item.addListener(SWT.MenuDetect, new SaveUI$3(this, menu));

        item.setImage(new Image(this.display, loadImage("images/icon.gif")));
	}
	
	private void startSaveThread() {
		this.saveThread = new SaveThread(this);
		this.saveThread.setDaemon(true);
		this.saveThread.start();		
	}
	
	private void createTable() {
		this.table = new Table(this.shell, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		this.table.setLayoutData(data);

		this.table.setLinesVisible(true);
		this.table.setHeaderVisible(true);

		// 1st column
		TableColumn column = new TableColumn(this.table, SWT.NONE);
		column.setWidth(900);
		column.setText("Evento log");
	}
	
	/**
	 * Called from SaveThread. syncExec runs SaveUI$4 on the UI thread and blocks the caller until
	 * the row exists, so reading pauses while the UI thread is busy.
	 */
	public void showEvent(final String text) {
		this.display.syncExec(new SaveUI$4(this, text));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent arg0) {
		// The properties button is the only widget registered with this listener, so any selection
		// reloads the properties.
		this.reloadProperties();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}

	// rethrows the given exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the Throwable is thrown as it is; the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
