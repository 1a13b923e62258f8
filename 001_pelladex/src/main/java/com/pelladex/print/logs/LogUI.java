/*
 * Builds a desktop window for querying a print server's log events within a date/time range,
 * filtered by event kinds and contained text. The constructor creates the display and shell, fills
 * in the widgets, and obtains a server name from the argument or from a chooser dialog. It then
 * runs the event loop until the shell is gone. Pressing the search button turns the widget values
 * into two dates and a bitmask and starts a LogUIThread with them. showEvent appends each event as
 * a table row on the UI thread.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Finestra che mostra gli eventi di log richiesti al server di stampa,
 * filtrati per intervallo di data/ora, tipo di evento e testo contenuto.<br>
 * Il nome del server puo' essere passato come parametro di esecuzione,
 * altrimenti viene richiesto all'utente.
 * @see LogUIThread
 */
public class LogUI implements SelectionListener {
  /**
   * Initial shell size in pixels, applied once in init.
   */
  public static int WIDTH = 1280, HEIGHT = 450;
  private Shell shell = null;
  private Display display = null;
  private PropertyManager propMgr = null;
  private Table table1 = null;
  /**
   * Holds the most recently started search thread; a new search replaces the reference without
   * stopping the previous one.
   */
  private LogUIThread st = null;
  /**
   * CHECK items each select one LogType for the search mask, while the PUSH items open the
   * properties dialog or start the search.
   */
  private ToolItem showProp = null,
      showInfo = null,
      showError = null,
      showMailInfo = null,
      showMailError = null,
      showSmsInfo = null,
      showSmsError = null,
      startWork = null;
  private DateTime startDate = null,
      startTime = null,
      dueDate = null,
      dueTime = null;
  private Text text = null;
  private String serverName = null;
  /**
   * System color owned by the display, so it is fetched rather than created and is not disposed
   * here.
   */
  private Color colorErr = null;

  public static void main(String args[]) {
    // A null name makes init ask the user through the chooser dialog.
    String srv = args.length > 0 ? args[0] : null;
    new LogUI(srv);
  }
  
  public LogUI(String serverName) {
    this.serverName = serverName;
    init();
    // The constructor blocks in this loop until the shell is disposed, so creating a LogUI runs
    // the whole application.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    display.dispose();
  }

  private void loadUI() {
    // Error rows from showEvent use this color, so it must be set before any search starts.
    colorErr = display.getSystemColor(SWT.COLOR_RED);
    shell.setImage(new Image(display, getImagePath("images/server.gif")));
    propMgr = new PropertyManager(shell);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 2;
    shell.setLayout(layout);
    ToolBar bar = new ToolBar(shell, SWT.NONE);
    Composite c = new Composite(shell, SWT.NONE);
    c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    // Eight columns place the three labels, four date/time pickers and the text field on a single
    // row.
    c.setLayout(new GridLayout(8, false));
    showProp = new ToolItem(bar, SWT.PUSH);
    showProp.setText("Proprietà");
    showProp.addSelectionListener(this);
    Label l = new Label(c, SWT.NONE);
    l.setText("Da data/ora");
    startDate = new DateTime(c, SWT.DATE | SWT.MEDIUM);
    startTime = new DateTime(c, SWT.TIME | SWT.MEDIUM);
    l = new Label(c, SWT.NONE);
    l.setText("A data/ora");
    dueDate = new DateTime(c, SWT.DATE | SWT.MEDIUM);
    dueTime = new DateTime(c, SWT.TIME | SWT.MEDIUM);
    l = new Label(c, SWT.NONE);
    l.setText("Testo contenuto");
    text = new Text(c, SWT.BORDER);
    text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    // The defaults 00:00:00 and 23:59:59 make a search with untouched pickers cover the whole
    // selected day.
    startTime.setTime(0, 0, 0);
    dueTime.setTime(23, 59, 59);
    showInfo = new ToolItem(bar, SWT.CHECK);
    showInfo.setText("Info");
    showError = new ToolItem(bar, SWT.CHECK);
    showError.setText("Err");
    showMailInfo = new ToolItem(bar, SWT.CHECK);
    showMailInfo.setText("Posta");
    showMailError = new ToolItem(bar, SWT.CHECK);
    showMailError.setText("ErrPosta");
    showSmsInfo = new ToolItem(bar, SWT.CHECK);
    showSmsInfo.setText("SMS");
    showSmsError = new ToolItem(bar, SWT.CHECK);
    showSmsError.setText("ErrSMS");
    startWork = new ToolItem(bar, SWT.PUSH);
    startWork.setText("Ricerca");
    startWork.addSelectionListener(this);
    createTable();
    shell.addShellListener(new ShellHandler());
  }
  
  /**
   * Loads a resource through the class loader and returns null after printing the exception when
   * the file is missing or unreadable.
   */
  private ImageData getImagePath(String filename) {
    try {
      URL pathShell = null;
      ClassLoader cl = LogUI.class.getClassLoader();
      pathShell = cl.getResource(filename);
      return new ImageData(pathShell.openStream());
    } catch (Exception e) {
      System.out.println(e.toString());
      return null;
    }
  }
  
  private void propertyChanger() {
    try {
      // Any exception while editing the properties ends the process in the catch block below.
      propMgr.loadProperty(true, false, true);
      MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
      mb.setMessage("Attenzione! qualora il servizio sia attivo riavviarlo per attivare le nuove proprietà!"); //$NON-NLS-1$
      mb.open();
    } catch (Exception e) {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      mb.setMessage("Errore in fase di gestione proprietà! Impossibile continuare"); // $NON-NLS-1$
      mb.open();
      // Exits with status 0 even though this path handles an error.
      System.exit(0);
    }
  }

  public void finalize() throws Throwable {
    if (shell != null && !shell.isDisposed())
      shell.dispose();
    super.finalize();
  }

  private void init() {
    Display.setAppName("Vela Print Server Log 6.0.1");
    display = new Display();
    shell = new Shell(display, SWT.SHELL_TRIM);
    shell.setText("Vela Print Server Log 6.0.1");
    shell.setSize(WIDTH, HEIGHT);
    loadUI();
    // The chooser runs after loadUI, so the shell exists as its parent, but before the shell is
    // opened.
    if (serverName == null) {
      serverName = requestServerName();
    }
    if (serverName != null) {
      shell.setText(shell.getText() + "@" + serverName);
      shell.open();
    } else
      appClose();
  }
  
  private String requestServerName() {
    SpoolServerChoser ssc = new SpoolServerChoser(shell);
    return ssc.open();
  }
  
  private void loadServer(Date start, Date due, long flags, String text) {
    // Clears earlier results on the UI thread before the new thread begins adding rows.
    table1.removeAll();
    st = new LogUIThread(this, start, due, flags, text);
    // As a daemon, the search thread does not keep the JVM alive once the window is closed.
    st.setDaemon(true);
    st.start();
  }

  class ShellHandler implements ShellListener {
    public void shellActivated(ShellEvent event) {
    }

    /**
     * Closing the window disposes the shell and ends the JVM here, so in this case the
     * display.dispose call after the event loop is not reached.
     */
    public void shellClosed(ShellEvent event) {
      appClose();
      System.exit(0);
    }

    public void shellDeactivated(ShellEvent event) {
    }

    public void shellDeiconified(ShellEvent event) {
    }

    public void shellIconified(ShellEvent event) {
    }
  }
  
  private void createTable() {
    int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
    table1 = new Table(shell, style);
    GridData gridData = new GridData(GridData.FILL_BOTH);
    table1.setLayoutData(gridData);
    table1.setLinesVisible(true);
    table1.setHeaderVisible(true);
    TableColumn column = new TableColumn(table1, SWT.NONE);
    column.setWidth(900);
    column.setText("Evento log");
  }
  
  /**
   * Can be called from a non-UI thread, because the row is created inside display.syncExec, which
   * blocks the caller until the UI thread has added it.
   */
  public void showEvent(LogType type, String event) {
    final String logT = event;
    // Only ERROR and MAIL_ERROR get the red background, and SMS_ERROR rows keep the default color.
    final boolean error = type == LogType.MAIL_ERROR || type == LogType.ERROR;
    display.syncExec(new Runnable() {
      public void run() {
        TableItem item = new TableItem(table1, SWT.NONE);
        item.setText(logT);
        if (error)
          item.setBackground(colorErr);
      }
    });
  }
  
  @Override
  public void widgetDefaultSelected(SelectionEvent e) {
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Only showProp and startWork register this listener, so the CHECK items fire nothing and are
    // read only when a search starts.
    if (e.widget == showProp) {
      propertyChanger();
    } else if (e.widget == startWork) {
      startWork();
    }
  }
  
  private void startWork() {
    // SWT DateTime months are zero-based like Calendar.MONTH, so the values are copied without
    // conversion.
    Calendar c = new GregorianCalendar();
    c.set(Calendar.YEAR, startDate.getYear());
    c.set(Calendar.MONTH, startDate.getMonth());
    c.set(Calendar.DATE, startDate.getDay());
    c.set(Calendar.HOUR_OF_DAY, startTime.getHours());
    c.set(Calendar.MINUTE, startTime.getMinutes());
    c.set(Calendar.SECOND, startTime.getSeconds());
    Date d1 = c.getTime();
    // The same calendar is reused for the due date, so every field set for the start is
    // overwritten before d2 is read.
    c.set(Calendar.YEAR, dueDate.getYear());
    c.set(Calendar.MONTH, dueDate.getMonth());
    c.set(Calendar.DATE, dueDate.getDay());
    c.set(Calendar.HOUR_OF_DAY, dueTime.getHours());
    c.set(Calendar.MINUTE, dueTime.getMinutes());
    c.set(Calendar.SECOND, dueTime.getSeconds());
    Date d2 = c.getTime();
    // Each selected CHECK item ORs its LogType flag into the mask, and with none selected the mask
    // stays 0.
    long flags = 0;
    if (showInfo.getSelection())
      flags |= LogType.INFO.getFlag();
    if (showError.getSelection())
      flags |= LogType.ERROR.getFlag();
    if (showMailInfo.getSelection())
      flags |= LogType.MAIL_INFO.getFlag();
    if (showMailError.getSelection())
      flags |= LogType.MAIL_ERROR.getFlag();
    if (showSmsInfo.getSelection())
      flags |= LogType.SMS_INFO.getFlag();
    if (showSmsError.getSelection())
      flags |= LogType.SMS_ERROR.getFlag();
    // The text field content is passed as it is, including an empty string.
    loadServer(d1, d2, flags, text.getText());
  }
  
  private void appClose() {
    try {
      // Disposal errors are ignored, because this runs when the application is closing or no
      // server name was chosen.
      if (shell != null && !shell.isDisposed())
        shell.dispose();
    } catch (Exception e) {
    }
  }

  /**
   * Recupera il nome del server al quale siamo connessi.
   * @return nome del servizio di stampa remoto
   */
  public synchronized String getServerName() {
    return serverName;
  }
}
