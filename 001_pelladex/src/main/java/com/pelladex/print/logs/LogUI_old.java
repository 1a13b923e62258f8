/*
 * Shows the rows of a PRINTLOG table in an SWT window. Toolbar check items choose which event
 * types to list, and two text fields bound the date. The constructor builds the widgets, attaches
 * the three handler classes, loads properties and then runs the event loop, so it returns only
 * once the shell is disposed. Every reload goes through refreshLog, which calls connect to open or
 * reuse the shared connection field, builds a query from the widget state and refills the table.
 * The handlers read and call the package-private fields and methods directly.
 */
package com.pelladex.print.logs;

import com.pelladex.common.business.PropertyManager;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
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

public class LogUI_old implements SelectionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Read in the constructor to size the shell. The shell is created without SWT.RESIZE or
	 * SWT.MAX, so the user can't change that size.
	 */
	public static int WIDTH = 700, HEIGHT = 450;
	
	/**
	 * Package-private so the handler classes can parent their message boxes on it.
	 */
	Shell mainShell = null;
	private Display display = null;
	/**
	 * Created with mainShell as parent; supplies the database type (0, 1 or 2, as handled in
	 * connect) and the connection settings.
	 */
	PropertyManager propertyManager = null;

	private Table logTable = null;
	/**
	 * Red background given to rows of type E or O in refreshLog.
	 */
	private Color errorColor = null;

	private ToolBar toolBar = null;
	/**
	 * The four check items are the type filters read by refreshLog; the action handler matches all
	 * seven items by identity.
	 */
	ToolItem infoItem = null, commErrorItem = null, mailItem = null, mailErrorItem = null, preferencesItem = null,
			clearItem = null, reloadItem = null;

	private Label fromDateLabel = null, toDateLabel = null;
	private Text fromDateText = null, toDateText = null;
	
	/**
	 * Parses both date fields; the pattern is ten characters, matching their text limit. It is
	 * lenient by default, so an out-of-range day or month rolls over instead of failing.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Opened lazily by connect and kept open across reloads; the shell handler closes it when the
	 * window closes.
	 */
	Connection connection = null;
	/**
	 * Static and set after the first successful Class.forName in connect, whichever driver that
	 * loaded.
	 */
	private static boolean driverLoaded = false;
	/**
	 * Last URL handed to DriverManager; the shell handler checks its prefix to decide whether to
	 * send SHUTDOWN.
	 */
	String connectionString = null;

	/**
	 * The constructor runs the SWT event loop itself, so main returns only after the window is
	 * disposed.
	 */
	public static void main(String[] args) {
		new LogUI_old();
	}

	/**
	 * Order matters. First the widgets are built. Then refreshLog runs while all four check items
	 * are still unchecked, so it only empties the table and returns without connecting. Next the
	 * listeners are attached and properties are loaded. Finally the shell opens and events are
	 * dispatched until it is disposed.
	 */
	public LogUI_old() {
		Display.setAppName("Vela Print Log Viewer");
		display = new Display();
		mainShell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.TITLE);
		mainShell.setText("Vela Print Log Viewer");
		mainShell.setSize(WIDTH, HEIGHT);
		// Allocated once on the display; refreshLog reuses it for every error row.
		errorColor = new Color(mainShell.getDisplay(), 255, 0, 0);
		mainShell.setImage(new Image(display, loadImage("images/server.gif")));

		// Must exist before refreshLog and the handlers run, since they all call its getters.
		propertyManager = new PropertyManager(mainShell);

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		mainShell.setLayout(gl);

		// ---
		gl = new GridLayout(1, false);
		gl.marginWidth = 4;
		// This layout replaces the one set just above, so only its four-pixel side margin takes
		// effect.
		mainShell.setLayout(gl);

		toolBar = new ToolBar(mainShell, SWT.FLAT);
		GridData formData = new GridData(GridData.FILL_HORIZONTAL);
		formData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(formData);

		infoItem = new ToolItem(toolBar, SWT.CHECK);
		infoItem.setText("Info");
		infoItem.setToolTipText("Includere i messaggi informativi");
		commErrorItem = new ToolItem(toolBar, SWT.CHECK);
		commErrorItem.setText("ErrC");
		commErrorItem.setToolTipText("Includere i messaggi di errore di comunicazione");
		mailItem = new ToolItem(toolBar, SWT.CHECK);
		mailItem.setText("Mail");
		mailItem.setToolTipText("Includere le e-mail inviate correttemente");
		mailErrorItem = new ToolItem(toolBar, SWT.CHECK);
		mailErrorItem.setText("ErrM");
		mailErrorItem.setToolTipText("Includere le mail in errore");
		clearItem = new ToolItem(toolBar, SWT.PUSH);
		clearItem.setText("Puliz");
		clearItem.setToolTipText("Pulizia DB log");
		reloadItem = new ToolItem(toolBar, SWT.PUSH);
		reloadItem.setText("Ricarica");
		reloadItem.setToolTipText("Ricarica i dati a video");

		preferencesItem = new ToolItem(toolBar, SWT.PUSH);
		preferencesItem.setImage(new Image(display, loadImage("toolbarbuttongraphics/general/Preferences24.gif")));
		preferencesItem.setToolTipText("Proprietà");

		// ---
		Composite mainComposite = new Composite(mainShell, SWT.NONE);
		// Two columns, so each label sits beside the text field added right after it.
		mainComposite.setLayout(new GridLayout(2, false));
		
		fromDateLabel = new Label(mainComposite, SWT.NONE);
		fromDateLabel.setText("Data da:");
		fromDateText = new Text(mainComposite, SWT.BORDER);
		fromDateText.setText("");

		toDateLabel = new Label(mainComposite, SWT.NONE);
		toDateLabel.setText("Data a:");
		toDateText = new Text(mainComposite, SWT.BORDER);
		toDateText.setText("");

		GridData gd = new GridData();
		gd.widthHint = 60;
		fromDateLabel.setLayoutData(gd);
		gd = new GridData();
		gd.widthHint = 60;
		toDateLabel.setLayoutData(gd);
		
		gd = new GridData();
		gd.widthHint = 60;
		fromDateText.setLayoutData(gd);
		fromDateText.setTextLimit(10);
		gd = new GridData();
		gd.widthHint = 60;
		toDateText.setLayoutData(gd);
		toDateText.setTextLimit(10);
		
		// Added after the toolbar and the date composite, so the shell's single-column grid stacks
		// it last; FILL_BOTH lets it take the remaining space.
		logTable = new Table(mainShell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION
				| SWT.HIDE_SELECTION);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		logTable.setLayoutData(gridData);
		logTable.setLinesVisible(true);
		logTable.setHeaderVisible(true);
		TableColumn column1 = new TableColumn(logTable, SWT.NONE);
		// 900 pixels is wider than the 700-pixel shell, so long log lines are reached with the
		// horizontal scroll bar.
		column1.setWidth(900);
		column1.setText("Evento log");

		refreshLog();
		
		mainShell.addShellListener(new LogUI_old$ShellHandler(this));
		LogUI_old$ActionHandler ah = new LogUI_old$ActionHandler(this);
		preferencesItem.addListener(SWT.Selection, ah);
		infoItem.addListener(SWT.Selection, ah);
		commErrorItem.addListener(SWT.Selection, ah);
		mailItem.addListener(SWT.Selection, ah);
		mailErrorItem.addListener(SWT.Selection, ah);
		clearItem.addListener(SWT.Selection, ah);
		reloadItem.addListener(SWT.Selection, ah);

		// One focus listener serves both date fields; it checks whichever field lost focus.
		LogUI_old$Action1 action1 = new LogUI_old$Action1(this);
		fromDateText.addFocusListener(action1);
		toDateText.addFocusListener(action1);

		// A failure here is shown in an error box and startup goes on, whereas the preferences
		// handler exits on failure.
		loadProperties();

		mainShell.open();
		// Dispatch pending events, sleep when the queue is empty, and stop once the shell is
		// disposed.
		while (!mainShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
	/**
	 * Shows the exception message, or its toString when the message is null, so the box always
	 * names the failure.
	 */
	private void loadProperties() {
		try {
			propertyManager.loadProperty(false, false, true);
		} catch (Exception e) {
			MessageBox mb = new MessageBox(mainShell, SWT.OK | SWT.ICON_ERROR);
			if (e.getMessage() != null) {
				mb.setMessage(e.getMessage());
			} else {
				mb.setMessage(e.toString());
			}
			mb.open();
		}
	}

	private void initWidgets() {
		errorColor = new Color(mainShell.getDisplay(), 255, 0, 0);
		mainShell.setImage(new Image(display, loadImage("images/server.gif")));

		propertyManager = new PropertyManager(mainShell);

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		mainShell.setLayout(gl);

		// ---
		gl = new GridLayout(1, false);
		gl.marginWidth = 4;
		mainShell.setLayout(gl);

		toolBar = new ToolBar(mainShell, SWT.FLAT);
		GridData formData = new GridData(GridData.FILL_HORIZONTAL);
		formData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(formData);

		infoItem = new ToolItem(toolBar, SWT.CHECK);
		infoItem.setText("Info");
		infoItem.setToolTipText("Includere i messaggi informativi");
		commErrorItem = new ToolItem(toolBar, SWT.CHECK);
		commErrorItem.setText("ErrC");
		commErrorItem.setToolTipText("Includere i messaggi di errore di comunicazione");
		mailItem = new ToolItem(toolBar, SWT.CHECK);
		mailItem.setText("Mail");
		mailItem.setToolTipText("Includere le e-mail inviate correttemente");
		mailErrorItem = new ToolItem(toolBar, SWT.CHECK);
		mailErrorItem.setText("ErrM");
		mailErrorItem.setToolTipText("Includere le mail in errore");
		clearItem = new ToolItem(toolBar, SWT.PUSH);
		clearItem.setText("Puliz");
		clearItem.setToolTipText("Pulizia DB log");
		reloadItem = new ToolItem(toolBar, SWT.PUSH);
		reloadItem.setText("Ricarica");
		reloadItem.setToolTipText("Ricarica i dati a video");

		preferencesItem = new ToolItem(toolBar, SWT.PUSH);
		preferencesItem.setImage(new Image(display, loadImage("toolbarbuttongraphics/general/Preferences24.gif")));
		preferencesItem.setToolTipText("Proprietà");

		// ---
		Composite mainComposite = new Composite(mainShell, SWT.NONE);
		mainComposite.setLayout(new GridLayout(2, false));
		
		fromDateLabel = new Label(mainComposite, SWT.NONE);
		fromDateLabel.setText("Data da:");
		fromDateText = new Text(mainComposite, SWT.BORDER);
		fromDateText.setText("");

		toDateLabel = new Label(mainComposite, SWT.NONE);
		toDateLabel.setText("Data a:");
		toDateText = new Text(mainComposite, SWT.BORDER);
		toDateText.setText("");

		GridData gd = new GridData();
		gd.widthHint = 60;
		fromDateLabel.setLayoutData(gd);
		gd = new GridData();
		gd.widthHint = 60;
		toDateLabel.setLayoutData(gd);
		
		gd = new GridData();
		gd.widthHint = 60;
		fromDateText.setLayoutData(gd);
		fromDateText.setTextLimit(10);
		gd = new GridData();
		gd.widthHint = 60;
		toDateText.setLayoutData(gd);
		toDateText.setTextLimit(10);
		
		createTable();
		refreshLog();
		bindListeners();
	}
	
	private void bindListeners() {
		mainShell.addShellListener(new LogUI_old$ShellHandler(this));
		LogUI_old$ActionHandler ah = new LogUI_old$ActionHandler(this);
		preferencesItem.addListener(SWT.Selection, ah);
		infoItem.addListener(SWT.Selection, ah);
		commErrorItem.addListener(SWT.Selection, ah);
		mailItem.addListener(SWT.Selection, ah);
		mailErrorItem.addListener(SWT.Selection, ah);
		clearItem.addListener(SWT.Selection, ah);
		reloadItem.addListener(SWT.Selection, ah);

		LogUI_old$Action1 action1 = new LogUI_old$Action1(this);
		fromDateText.addFocusListener(action1);
		toDateText.addFocusListener(action1);
	}	
	
	private void loadPropertiesOrExit() {
		try {
			propertyManager.loadProperty(true, false, true);
		} catch (Exception e) {
			MessageBox mb = new MessageBox(mainShell, SWT.OK | SWT.ICON_ERROR);
			mb.setMessage("Errore in fase di gestione proprietà! Impossibile continuare");
			mb.open();
			System.exit(0);
		}
	}

	/**
	 * Runs, if at all, when the garbage collector reclaims the object. It closes the connection
	 * and disposes the shell, swallowing every failure so finalization doesn't throw.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void finalize() {
		try {
			// The outer try catches a failing isClosed, the inner one a failing close.
			if (connection != null && connection.isClosed() == false) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		if (mainShell != null && mainShell.isDisposed() == false) {
			mainShell.dispose();
		}

		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}
	
	private void initUi() {
		dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Display.setAppName("Vela Print Log Viewer");
		display = new Display();
		mainShell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.TITLE);
		mainShell.setText("Vela Print Log Viewer");
		mainShell.setSize(WIDTH, HEIGHT);
		errorColor = new Color(mainShell.getDisplay(), 255, 0, 0);
		mainShell.setImage(new Image(display, loadImage("images/server.gif")));

		propertyManager = new PropertyManager(mainShell);

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		mainShell.setLayout(gl);

		// ---
		gl = new GridLayout(1, false);
		gl.marginWidth = 4;
		mainShell.setLayout(gl);

		toolBar = new ToolBar(mainShell, SWT.FLAT);
		GridData formData = new GridData(GridData.FILL_HORIZONTAL);
		formData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(formData);

		infoItem = new ToolItem(toolBar, SWT.CHECK);
		infoItem.setText("Info");
		infoItem.setToolTipText("Includere i messaggi informativi");
		commErrorItem = new ToolItem(toolBar, SWT.CHECK);
		commErrorItem.setText("ErrC");
		commErrorItem.setToolTipText("Includere i messaggi di errore di comunicazione");
		mailItem = new ToolItem(toolBar, SWT.CHECK);
		mailItem.setText("Mail");
		mailItem.setToolTipText("Includere le e-mail inviate correttemente");
		mailErrorItem = new ToolItem(toolBar, SWT.CHECK);
		mailErrorItem.setText("ErrM");
		mailErrorItem.setToolTipText("Includere le mail in errore");
		clearItem = new ToolItem(toolBar, SWT.PUSH);
		clearItem.setText("Puliz");
		clearItem.setToolTipText("Pulizia DB log");
		reloadItem = new ToolItem(toolBar, SWT.PUSH);
		reloadItem.setText("Ricarica");
		reloadItem.setToolTipText("Ricarica i dati a video");

		preferencesItem = new ToolItem(toolBar, SWT.PUSH);
		preferencesItem.setImage(new Image(display, loadImage("toolbarbuttongraphics/general/Preferences24.gif")));
		preferencesItem.setToolTipText("Proprietà");

		// ---
		Composite mainComposite = new Composite(mainShell, SWT.NONE);
		mainComposite.setLayout(new GridLayout(2, false));
		
		fromDateLabel = new Label(mainComposite, SWT.NONE);
		fromDateLabel.setText("Data da:");
		fromDateText = new Text(mainComposite, SWT.BORDER);
		fromDateText.setText("");

		toDateLabel = new Label(mainComposite, SWT.NONE);
		toDateLabel.setText("Data a:");
		toDateText = new Text(mainComposite, SWT.BORDER);
		toDateText.setText("");

		GridData gd = new GridData();
		gd.widthHint = 60;
		fromDateLabel.setLayoutData(gd);
		gd = new GridData();
		gd.widthHint = 60;
		toDateLabel.setLayoutData(gd);
		
		gd = new GridData();
		gd.widthHint = 60;
		fromDateText.setLayoutData(gd);
		fromDateText.setTextLimit(10);
		gd = new GridData();
		gd.widthHint = 60;
		toDateText.setLayoutData(gd);
		toDateText.setTextLimit(10);
		
		logTable = new Table(mainShell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION
				| SWT.HIDE_SELECTION);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		logTable.setLayoutData(gridData);
		logTable.setLinesVisible(true);
		logTable.setHeaderVisible(true);
		TableColumn column1 = new TableColumn(logTable, SWT.NONE);
		column1.setWidth(900);
		column1.setText("Evento log");

		refreshLog();
		
		mainShell.addShellListener(new LogUI_old$ShellHandler(this));
		LogUI_old$ActionHandler ah = new LogUI_old$ActionHandler(this);
		preferencesItem.addListener(SWT.Selection, ah);
		infoItem.addListener(SWT.Selection, ah);
		commErrorItem.addListener(SWT.Selection, ah);
		mailItem.addListener(SWT.Selection, ah);
		mailErrorItem.addListener(SWT.Selection, ah);
		clearItem.addListener(SWT.Selection, ah);
		reloadItem.addListener(SWT.Selection, ah);

		LogUI_old$Action1 action1 = new LogUI_old$Action1(this);
		fromDateText.addFocusListener(action1);
		toDateText.addFocusListener(action1);
		
		try {
			propertyManager.loadProperty(false, false, true);
		} catch (Exception e) {
			MessageBox mb = new MessageBox(mainShell, SWT.OK | SWT.ICON_ERROR);
			if (e.getMessage() != null) {
				mb.setMessage(e.getMessage());
			} else {
				mb.setMessage(e.toString());
			}
			mb.open();
		}
		
		mainShell.open();
	}
	
	/**
	 * Rebuilds the table from scratch. It clears the table and returns early when no type filter
	 * is checked, leaving it empty without touching the database. Otherwise it connects, builds a
	 * select on tipo with optional date bounds, and adds one row per result. Any failure,
	 * including one in connect, shows an error box and keeps whatever rows were already added.
	 */
	final void refreshLog() {
		try {
			logTable.removeAll();
			if (infoItem.getSelection() == false && commErrorItem.getSelection() == false
					&& mailItem.getSelection() == false && mailErrorItem.getSelection() == false) {
				return;
			}

			// Reuses an open connection, so usually only the first reload with a filter checked
			// opens one.
			connect();

			// commaFlag stays true until a value is added. A separator goes before every value
			// after the first. For example, Info and ErrM give: in('I' ,'O').
			boolean commaFlag = true;
			StringBuffer sb = new StringBuffer();
			sb.append("select tipo, testo from ");
			
			if (propertyManager.getRDBMSType() == 2) {
				// Lo schema è fisso per l'as400: qgpl
				sb.append("QGPL.");
			}
			sb.append("PRINTLOG");
			// The checks below fill the list in fixed order I, E, M, O, whatever order the items
			// were clicked in. The early return guarantees at least one is checked, so the list is
			// never empty.
			sb.append(" where tipo in(");
			if (infoItem.getSelection()) {
				commaFlag = false;
				sb.append("'I'");
			}
			if (commErrorItem.getSelection()) {
				if (commaFlag == false) {
					sb.append(" ,");
				}
				commaFlag = false;
				sb.append("'E'");
			}
			if (mailItem.getSelection()) {
				if (commaFlag == false) {
					sb.append(" ,");
				}
				commaFlag = false;
				sb.append("'M'");
			}
			if (mailErrorItem.getSelection()) {
				if (commaFlag == false) {
					sb.append(" ,");
				}
				// Last value, so commaFlag needs no update.
				sb.append("'O'");
			}
			sb.append(") ");

			// Each bound is added only when its field is non-empty. java.sql.Date.toString gives
			// yyyy-mm-dd, so a dd/MM/yyyy entry becomes a quoted ISO date compared against the
			// data column. If a parse fails, the bound being built and any after it are skipped,
			// but one already appended stays and the query still runs.
			try {
				if (fromDateText.getText().length() > 0) {
					sb.append("AND data>='" + new Date(dateFormat.parse(fromDateText.getText()).getTime()).toString() + "' ");
				}
				if (toDateText.getText().length() > 0) {
					sb.append("AND data<='" + new Date(dateFormat.parse(toDateText.getText()).getTime()).toString() + "' ");
				}
			} catch(ParseException pe) {
				// Pazienza!
			}
			
			// Sorted by data, with ora breaking ties.
			sb.append("order by data, ora");

			// Forward-only, read-only cursor: rows are read once, in order, straight into the
			// table.
			Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = st.executeQuery(sb.toString());
			TableItem ti = null;
			while (rs.next()) {
				String type = rs.getString(1);
				String text = rs.getString(2);

				ti = new TableItem(logTable, SWT.NONE);
				// Only the text column is shown; the type decides just the background color.
				ti.setText(text);
				// Communication errors (E) and mail errors (O) are highlighted red. The type
				// column must not be null here.
				if (type.equals("O") || type.equals("E")) {
					ti.setBackground(errorColor);
				}
			}
			rs.close();
			st.close();
		} catch (Exception e) {
			// Same message rule as loadProperties: the exception message, or its toString when
			// that is null.
			MessageBox mb = new MessageBox(mainShell, SWT.OK | SWT.ICON_ERROR);
			if (e.getMessage() == null) {
				mb.setMessage(e.toString());
			} else {
				mb.setMessage(e.getMessage());
			}
			mb.open();
		}
	}

	private void clearLog() {
		try {
			connect();

			StringBuffer sb = new StringBuffer();
			sb.append("delete from ");
			if (propertyManager.getRDBMSType() == 2) {
				//Lo schema è fisso per l'as400: qgpl
				sb.append("QGPL.");
			}
			sb.append("PRINTLOG");
			Statement  st = connection.createStatement();
			st.execute(sb.toString());
			st.close();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(mainShell, SWT.OK | SWT.ICON_ERROR);
			if (e.getMessage() == null) {
				mb.setMessage(e.toString());
			} else {
				mb.setMessage(e.getMessage());
			}
			mb.open();
		}
	}

	/**
	 * Resolves the path against the class path root through the class loader and decodes the
	 * stream into SWT ImageData. On any failure, such as a missing resource giving a null URL, it
	 * prints the exception and returns null.
	 */
	@SuppressWarnings("resource")
	private static ImageData loadImage(final String path) {
		try {
			ClassLoader cl = LogUI_old.class.getClassLoader();
			URL imgUrl = cl.getResource(path);
			return new ImageData(imgUrl.openStream());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

	private void createTable() {
		logTable = new Table(mainShell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION
				| SWT.HIDE_SELECTION);
		GridData gridData = new GridData(GridData.FILL_BOTH);

		logTable.setLayoutData(gridData);
		logTable.setLinesVisible(true);
		logTable.setHeaderVisible(true);
		TableColumn column1 = new TableColumn(logTable, SWT.NONE);
		column1.setWidth(900);
		column1.setText("Evento log");
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	// metodo per connettersi al DB
	final void connect() throws Exception {
		// Returns at once when the shared connection is open, so callers can call it before every
		// statement. Otherwise it reads the type and URL from propertyManager, loads the driver,
		// and fills in a default URL when the configured one is null or empty. Then it opens the
		// connection. Failures propagate to the caller's error box.
		if (connection != null && connection.isClosed() == false) {
			return;
		}

		int sourceType = propertyManager.getRDBMSType();

		if (connection != null && connection.isClosed() == false) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}

		// Cleared first, so if getConnection below throws, the field is left null rather than
		// holding a closed connection.
		connection = null;
		connectionString = propertyManager.getJDBCConnectionString();

		// Type 0 is HSQLDB. new File("").getCanonicalPath() is the working directory, so /opt/app
		// gives jdbc:hsqldb:file:/opt/app/.vela/localdb;user=sa;password= on Unix.
		if (sourceType == 0) {
			if (driverLoaded == false) {
				Class.forName("org.hsqldb.jdbcDriver");
				driverLoaded = true;
			}
			if (connectionString == null || connectionString.equals("")) {
				connectionString = "jdbc:hsqldb:file:" + new File("").getCanonicalPath() + File.separator + ".vela"
						+ File.separator + "localdb" + ";user=sa;password=";
			}
		} else if (sourceType == 1) {
			if (driverLoaded == false) {
				Class.forName("org.h2.Driver");
				driverLoaded = true;
			}
			// Type 1 is H2, using the same folder with h2 appended to the file name, giving
			// localdbh2.
			if (connectionString == null || connectionString.equals("")) {
				connectionString = "jdbc:h2:file:" + new File("").getCanonicalPath() + File.separator + ".vela"
						+ File.separator + "localdb" + "h2" + ";user=sa;password=";
			}
		} else if (sourceType == 2) {
			if (driverLoaded == false) {
				Class.forName("com.ibm.as400.access.AS400JDBCDriver");
				driverLoaded = true;
			}
			// Type 2 takes the AS400 host and credentials from propertyManager. Any other type
			// keeps the configured URL as it is, and no driver is loaded here.
			if (connectionString == null || connectionString.equals("")) {
				connectionString = "jdbc:as400://" + propertyManager.getSysname() + ";user="
						+ propertyManager.getUser() + ";password=" + propertyManager.getPassword();
			}
		}

		connection = DriverManager.getConnection(connectionString);
	}
}
