/*
 * SWT viewer for the print server's event log. It builds a window with a property button, a date
 * range, six event-type check boxes, a search button and a one-column table. It asks for a server
 * name when none is given. A search turns the controls into two dates and a LogType bitmask for a
 * new background LogUIThread. showEvent adds rows on the UI thread from any caller. The
 * constructor runs the event loop itself, so it returns only after the window is disposed.
 */
package com.pelladex.print.logs;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.server.SpoolServerChoser;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class LogUI implements SelectionListener {
	
	public static int WIDTH = 800;

	public static int HEIGHT = 450;

	private Shell shell = null;

	private Display display = null;

	private PropertyManager propMgr = null;

	private Table table1 = null;

	private LogUIThread st = null;

	private ToolItem showProp = null;

	private ToolItem showInfo = null;

	private ToolItem showError = null;
	
	private ToolItem showMailInfo = null;
	
	private ToolItem showMailError = null;
	
	private ToolItem showSmsInfo = null;
	
	private ToolItem showSmsError = null;
	
	private ToolItem startWork = null;

	private DateTime startDate = null;

	private DateTime dueDate = null;
	
	private String serverName = null;
	
	//rosso
	private Color colorErr = null;

	/**
	 * Builds the window, then runs the SWT event loop on the calling thread, blocking until the
	 * shell is disposed; the display is freed afterwards. If no server is chosen, init disposes
	 * the shell at once and the loop exits straight away.
	 */
	public LogUI(final String serverName) {
		this.serverName = serverName;
		init();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Carica l'interfaccia utente
	 */
	private void loadUI() {
		colorErr = display.getSystemColor(SWT.COLOR_RED);
		shell.setImage(new Image(this.display, this.getImagePath("images/server.gif")));
		// The PropertyManager is given the shell, so loadUI must run after the shell exists.
		this.propMgr = new PropertyManager(shell);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 2;
		shell.setLayout(layout);
		ToolBar bar = new ToolBar(shell, SWT.NONE);
		this.showProp = new ToolItem(bar, SWT.PUSH);
		this.showProp.setText("Proprietà");
		this.showProp.addSelectionListener(this);
		// Separator tool items host the labels and date pickers; each is sized to its control's
		// preferred width, computeSize(-1, -1) being SWT.DEFAULT in both directions.
		ToolItem ti = new ToolItem(bar, SWT.SEPARATOR);
		Label l = new Label(bar, SWT.NONE);
		l.setText("Da data");
		ti.setControl(l);
		ti.setWidth(l.computeSize(-1, -1).x);
		ti = new ToolItem(bar, SWT.SEPARATOR);
		this.startDate = new DateTime(bar, SWT.DATE | SWT.MEDIUM);
		ti.setControl(this.startDate);
		ti.setWidth(this.startDate.computeSize(-1, -1).x);
		ti = new ToolItem(bar, SWT.SEPARATOR);
		l = new Label(bar, SWT.NONE);
		l.setText("A data");
		ti.setControl(l);
		ti.setWidth(l.computeSize(-1, -1).x);
		ti = new ToolItem(bar, SWT.SEPARATOR);
		this.dueDate = new DateTime(bar, SWT.DATE | SWT.MEDIUM);
		ti.setControl(this.dueDate);
		ti.setWidth(this.dueDate.computeSize(-1, -1).x);
		// The six check items have no listener; their state is read only when the search button is
		// pressed.
		this.showInfo = new ToolItem(bar, SWT.CHECK);
		this.showInfo.setText("Info");
		this.showError = new ToolItem(bar, SWT.CHECK);
		this.showError.setText("Err");
		this.showMailInfo = new ToolItem(bar, SWT.CHECK);
		this.showMailInfo.setText("Posta");
		this.showMailError = new ToolItem(bar, SWT.CHECK);
		this.showMailError.setText("ErrPosta");
		this.showSmsInfo = new ToolItem(bar, SWT.CHECK);
		this.showSmsInfo.setText("SMS");
		this.showSmsError = new ToolItem(bar, SWT.CHECK);
		this.showSmsError.setText("ErrSMS");
		this.startWork = new ToolItem(bar, SWT.PUSH);
		this.startWork.setText("Ricerca");
		this.startWork.addSelectionListener(this);
		createTable();
		shell.addShellListener(new ShellHandler());
	}


	/**
	 * Reads an image from the class path; any failure, including a missing resource, is printed
	 * and yields null.
	 */
	private ImageData getImagePath(String filename) {
		try {
			URL pathShell = null;
			ClassLoader classLoader = LogUI.class.getClassLoader();
			pathShell = classLoader.getResource(filename);
			return new ImageData(pathShell.openStream());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

	/**
	 * Gestisce l'accesso alle proprietà
	 */
	private void propertyChanger() {
		try {
			// After the properties are handled, the user is warned that a running service needs a
			// restart to use them. Any failure shows an error and ends the process with status 0.
			this.propMgr.loadProperty(true, false, true);
			MessageBox mb = new MessageBox(this.shell, SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Attenzione! qulora il servizio sia attivo riavviarlo "
					+ "per attivare le nuove proprietà!");
			mb.open();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(this.shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage("Errore in fase di gestione proprietà! " + "Impossibile continuare");
			mb.open();
			System.exit(0);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	public void finalize() throws Throwable{
		if (this.shell != null && !this.shell.isDisposed()) {
			this.shell.dispose();
		}
		super.finalize();
	}

	private void init() {
		// The application name is set before the Display is created, as SWT expects.
		Display.setAppName("Vela Print Server Log 5.2.1");
		this.display = new Display();
		this.shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX);
		this.shell.setText("Vela Print Server Log 5.2.1");
		this.shell.setSize(LogUI.WIDTH, LogUI.HEIGHT);
		loadUI();
		// The server chooser opens only after loadUI, because it uses the shell as its parent; a
		// null answer closes the window without showing it.
		if (serverName == null){
			serverName = requestServerName();
		}
		if (serverName != null) {
			shell.setText(shell.getText() + "@" + serverName);
			shell.open();
		}
		else {
			appClose();
		}
	}
	
	/**
	 * @return l'identificativo del server di stampa
	 */
	private String requestServerName() {
		SpoolServerChoser ssc = new SpoolServerChoser(shell);
		return ssc.open();
	}

	/**
	 * Crea il thread di caricamento del server.
	 */
	private void loadServer(Date start, Date due, long flags) {
		// Each search clears the table and starts a fresh daemon LogUIThread with this viewer, the
		// dates and the flag mask. Daemon status keeps a running load from holding the JVM open
		// once the UI ends.
		this.table1.removeAll();
		this.st = new LogUIThread(this, start, due, flags);
		st.setDaemon(true);
		st.start();
	}

	/**
	 * Only window closing is handled: it disposes the shell and exits the process; the other shell
	 * events do nothing.
	 */
	class ShellHandler implements ShellListener {

		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.ShellListener#shellActivated(org.eclipse.swt.events.ShellEvent)
		 */
		public void shellActivated(ShellEvent event) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.ShellListener#shellClosed(org.eclipse.swt.events.ShellEvent)
		 */
		public void shellClosed(ShellEvent event) {
			appClose();
			System.exit(0);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.ShellListener#shellDeactivated(org.eclipse.swt.events.ShellEvent)
		 */
		public void shellDeactivated(ShellEvent event) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.ShellListener#shellDeiconified(org.eclipse.swt.events.ShellEvent)
		 */
		public void shellDeiconified(ShellEvent event) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.ShellListener#shellIconified(org.eclipse.swt.events.ShellEvent)
		 */
		public void shellIconified(ShellEvent event) {
		}
	}

	private void createTable() {
		int style = SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.HIDE_SELECTION; 
		this.table1 = new Table(shell, style);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		table1.setLayoutData(gridData);
		table1.setLinesVisible(true);
		table1.setHeaderVisible(true);
		TableColumn column = new TableColumn(table1, SWT.NONE);
		// The single column is 900 pixels wide, wider than the default 800-pixel window, so the
		// horizontal scroll bar comes into play.
		column.setWidth(900);
		column.setText("Evento log");
	}
	
	/**
	 * Aggiunge una nuova riga alla tabella.
	 * @param type 	Tipo di evento populato
	 * @param event La descrizione dell'evento.
	 */
	public void showEvent(LogType type, String event){
		// Callable from any thread: syncExec runs the row creation on the UI thread and blocks the
		// caller until it is done. Only ERROR and MAIL_ERROR rows get the red background;
		// SMS_ERROR rows do not.
		final String logT = event;
		final boolean error = (type == LogType.MAIL_ERROR || type == LogType.ERROR);
		display.syncExec(new Runnable(){
			public void run(){
				TableItem item = new TableItem(table1, SWT.NONE);
				item.setText(logT);
				if (error){
					item.setBackground(colorErr);
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == showProp) {
			propertyChanger();
		}
		else if (e.widget == startWork) {
			startWork();
		}
	}
	
	/**
	 * Sistema le date ed i check e richiede l'avvio del thread di caricamento.
	 */
	private void startWork(){
		// The calendar starts at the current instant and only year, month and day are replaced, so
		// both dates keep the current time of day. DateTime.getMonth is zero-based like
		// Calendar.MONTH.
		Calendar c = new GregorianCalendar();
		c.set(Calendar.YEAR, startDate.getYear());
		c.set(Calendar.MONTH, startDate.getMonth());
		c.set(Calendar.DATE, startDate.getDay());
		Date d1 = c.getTime();
		c.set(Calendar.YEAR, dueDate.getYear());
		c.set(Calendar.MONTH, dueDate.getMonth());
		c.set(Calendar.DATE, dueDate.getDay());
		Date d2 = c.getTime();
		// Each checked box ORs its LogType flag into the mask. With Info and Err checked the mask
		// is INFO.getFlag() | ERROR.getFlag(); with nothing checked it stays 0.
		long flags = 0;
		if (showInfo.getSelection()){
			flags |= LogType.INFO.getFlag();
		}
		if (showError.getSelection()){
			flags |= LogType.ERROR.getFlag();
		}
		if (showMailInfo.getSelection()){
			flags |= LogType.MAIL_INFO.getFlag();
		}
		if (showMailError.getSelection()){
			flags |= LogType.MAIL_ERROR.getFlag();
		}
		if (showSmsInfo.getSelection()){
			flags |=  LogType.SMS_INFO.getFlag();
		}
		if (showSmsError.getSelection()){
			flags |= LogType.SMS_ERROR.getFlag();
		}
		loadServer(d1, d2, flags);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Chiude l'applicazione
	 */
	private void appClose() {
		// Disposing the shell ends the constructor's event loop; any exception from disposal is
		// ignored.
		try {
			if (this.shell != null && !this.shell.isDisposed()) {
				this.shell.dispose();
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * @return the serverName
	 */
	public synchronized String getServerName() {
		return serverName;
	}
	
	public static void main(String[] args){
		// An optional first argument names the server; without it the chooser dialog asks for one.
		String srv = null;
		if (args.length>0){
			srv = args[0];
		}
		new LogUI(srv);
	}

}
