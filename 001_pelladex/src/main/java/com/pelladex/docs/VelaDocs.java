/*
 * Starts the documents manager desktop client. It builds an SWT window, loads saved connection
 * settings, runs a login dialog and hands the database agent to a documents extension. The
 * constructor drives the whole run in this order: connectAndInit, setupMenusAndToolBar, the SWT
 * event loop, and finally closing the extension and the SQL connection before exit. The login
 * dialog receives this object. openDB, getConnectProps and saveConnectProps are public and share
 * the sqlAgent and connectProps fields with startup. Connection settings live in intviewexts.xml
 * inside an intview folder in the user's home directory.
 */
package com.pelladex.docs;

import com.pelladex.docs.login.VelaDocsConnect;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.documents.DocumentsMgrExtension;
import com.pelladex.intview.pccmd.PcCmdExecutor;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Documents manager main application.
 */
public class VelaDocs {

	/**
	 * Initial window size in pixels, read once when the shell is built; changing these later does
	 * not resize an open window.
	 */
	public static int WIDTH = 700;
	public static int HEIGHT = 450;

	private static final String version = "1.0.2"; //$NON-NLS-1$

	private ToolBar toolBar = null;

	/**
	 * Package-private because the menu and shell listeners read it; disposing it is what ends the
	 * main loop.
	 */
	Shell shell = null;

	private Display display = null;

	Canvas canvas = null;

	/**
	 * Current database agent; each openDB call replaces it, and it is closed after the main loop
	 * ends.
	 */
	private SqlAgent sqlAgent = null;

	private DocumentsMgrExtension docsMgrExtension = null;

	/**
	 * Settings loaded from intviewexts.xml at startup; stays empty when that file does not exist.
	 */
	private Properties connectProps = null;

	/**
	 * Application entry point.
	 * 
	 * @param args command line arguments, not used
	 */
	public static void main(String[] args) {

		new VelaDocs();

	}

	/**
	 * Builds the window, connects, and runs the event loop until the window is closed.
	 */
	public VelaDocs() {

		Display.setAppName("Acme Documents Manager V.1.0.2"); //$NON-NLS-1$
		display = new Display();

		shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MAX | SWT.MIN | SWT.RESIZE);
		shell.setText("Acme Documents Manager V.1.0.2"); //$NON-NLS-1$
		shell.setSize(WIDTH, HEIGHT);
		// Closing with the window's close button ends in the handler's System.exit, so only the
		// Exit menu item, which disposes the shell, reaches the cleanup after the loop.
		shell.addShellListener(new VelaDocs$ShellHandler(this));
		// The logo is read from the class path; loadImageData returns null when it cannot be read.
		shell.setImage(new Image(display, loadImageData("images/logo.png")));

		// The menu bar starts empty; setupMenusAndToolBar later fetches it from the shell and adds
		// the File menu.
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		shell.setLayout(new FillLayout());
		// Panel for all components.
		canvas = new Canvas(shell, SWT.NULL);

		// One column, so children of the canvas stack vertically in the order they are created.
		GridLayout layout = new GridLayout(1, false);
		canvas.setLayout(layout);

		try {

			// Must run before setupMenusAndToolBar, which uses the extension created here.
			connectAndInit();
			
			setupMenusAndToolBar();

		} catch (IntViewException e1) {
			IntViewErrorMessage msg = new IntViewErrorMessage(shell);
			msg.open(e1);
		} catch (Exception e2) {
			MessageBox msg = new MessageBox(canvas.getShell(), SWT.ICON_ERROR | SWT.OK);
			msg.setMessage(e2.toString());
			msg.setText(Messages.getString("default.error"));
			msg.open();
			System.exit(1);
		}

		canvas.layout();

		shell.open();

		// Main loop
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) // Run one iteration of the event loop.
				display.sleep(); // If no messages remain in the queue, go to "sleep..."
		}
		display.dispose(); // Dispose any OS resources allocated by the Display

		// Dispose the Extension
		if (docsMgrExtension != null)
			docsMgrExtension.close();

		// A failure while closing the connection is ignored, so the process still exits with
		// status 0.
		if (sqlAgent != null) {
			try {
				sqlAgent.closeConnection();
			} catch (IntViewException e) {
			}
		}

		System.exit(0);

	}

	/*
	 * Initialize the SWT screen & main menu.
	 */
	private void initWindow() {
		Display.setAppName("Acme Documents Manager V.1.0.2"); //$NON-NLS-1$
		display = new Display();

		shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MAX | SWT.MIN | SWT.RESIZE);
		shell.setText("Acme Documents Manager V.1.0.2"); //$NON-NLS-1$
		shell.setSize(WIDTH, HEIGHT);
		shell.addShellListener(new VelaDocs$ShellHandler(this));
		shell.setImage(new Image(display, loadImageData("images/logo.png")));
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		shell.setLayout(new FillLayout());
		// Panel for all components.
		canvas = new Canvas(shell, SWT.NULL);
		GridLayout layout = new GridLayout(1, false);
		canvas.setLayout(layout);
	}

	/*
	 * Open IntView connection, then build the menus and tool bar.
	 */
	private void connectAndStart() {

		try {
			IntViewEnviroment.CLIENT_TYPE = IntViewClientType.CLIENT;
			String connFileName = System.getProperty("user.home") + File.separator + "intview" + File.separator
					+ "intviewexts.xml";

			connectProps = new Properties();
			File familyDataFile = new File(connFileName);
			if (familyDataFile.exists()) {
				connectProps.loadFromXML(new FileInputStream(familyDataFile));
			}

			VelaDocsConnect connect = new VelaDocsConnect(shell);
			boolean connSuccess = connect.open(this);

			if (!connSuccess) {
				System.exit(0);
			}

			// get server side locale
			IntViewEnviroment.setClientLocale(
					LocaleUtils.stringToLocale(connectProps.getProperty("env.locale.server"))); //$NON-NLS-1$

			// run a statup script
			String cmd = connectProps.getProperty("env.startup.script");
			if (cmd != null && !cmd.isEmpty()) {
				PcCmdExecutor.runCmd(cmd);
			}

			// initialize the documents manager extension

			docsMgrExtension = new DocumentsMgrExtension();
			docsMgrExtension.extensionInit(null, connectProps.getProperty("sql.user"), sqlAgent, null, true);

			setupMenusAndToolBar();
		} catch (IntViewException e1) {
			IntViewErrorMessage msg = new IntViewErrorMessage(shell);
			msg.open(e1);
		} catch (Exception e2) {
			MessageBox msg = new MessageBox(canvas.getShell(), SWT.ICON_ERROR | SWT.OK);
			msg.setMessage(e2.toString());
			msg.setText(Messages.getString("default.error"));
			msg.open();
			System.exit(1);
		}

	}

	/*
	 * Load the connection settings, connect and initialize the extension.
	 */
	private void connectAndInit() throws Exception {

			// Marks the shared environment as a client before any connection work.
			IntViewEnviroment.CLIENT_TYPE = IntViewClientType.CLIENT;

			// For example, with user.home set to /home/u this gives
			// /home/u/intview/intviewexts.xml, the same path saveConnectProps writes.
			String connFileName = System.getProperty("user.home") + File.separator + "intview" + File.separator
					+ "intviewexts.xml";

			connectProps = new Properties();
			File familyDataFile = new File(connFileName);
			// When the file is missing, connectProps stays empty and each getProperty below
			// returns null.
			if (familyDataFile.exists()) {
				connectProps.loadFromXML(new FileInputStream(familyDataFile));
			}

			VelaDocsConnect connect = new VelaDocsConnect(shell);
			// sqlAgent is read only after open returns, so an agent opened through openDB during
			// the dialog is the one handed to the extension.
			boolean connSuccess = connect.open(this);

			// A false result from the dialog ends the JVM with status 0 instead of throwing.
			if (!connSuccess) {
				System.exit(0);
			}

			// get server side locale
			IntViewEnviroment.setClientLocale(
					LocaleUtils.stringToLocale(connectProps.getProperty("env.locale.server"))); //$NON-NLS-1$

			// run a statup script
			String cmd = connectProps.getProperty("env.startup.script");
			// The startup script runs only when the property is present and non-empty.
			if (cmd != null && !cmd.isEmpty()) {
				PcCmdExecutor.runCmd(cmd);
			}

			// initialize the documents manager extension

			docsMgrExtension = new DocumentsMgrExtension();
			docsMgrExtension.extensionInit(null, connectProps.getProperty("sql.user"), sqlAgent, null, true);

	}

	/*
	 * Open a database
	 */
	public boolean openDB(Properties dbProps) throws SqlException {
		
		// Any previous agent is closed first, and errors from that close are swallowed so the new
		// connection still proceeds.
		if (sqlAgent != null) {
			try {
				sqlAgent.closeConnection();
			} catch (Exception e) {
			}
		}

		// Precondition: sql.type must be present and equal to the server name of MYSQL, POSTGRESQL
		// or DB2400, because the chosen agent is used without a null check. For example, a value
		// equal to POSTGRESQL.getServerName() selects PostgreSqlAgent.
		String mesg = dbProps.getProperty("sql.type");
		boolean openSuccess = false;

		// Cleared before matching so the previous, now closed agent is not kept.
		sqlAgent = null;
		for (SqlServerType sql : SqlServerType.values()) {
			if (mesg.equals(sql.getServerName())) {
				switch (sql) {
				case MYSQL:
					sqlAgent = new MySqlAgent();
					break;
				case POSTGRESQL:
					sqlAgent = new PostgreSqlAgent();
					break;
				case DB2400:
					sqlAgent = new DB2400SqlAgent();
					break;
				default:
				}
			}
		}

		sqlAgent.loadProperties(dbProps);
		// The result is whatever openConnection reports; the new agent stays assigned even when it
		// returns false.
		openSuccess = sqlAgent.openConnection(true);

		return openSuccess;

	}

	/*
	 * Build the File menu and the tool bar, then activate the extension.
	 */
	private void setupMenusAndToolBar() throws IntViewException {

		// Precondition: the shell already has the menu bar set by the constructor, and
		// connectAndInit has set docsMgrExtension.
		Menu menuBar = canvas.getShell().getMenuBar();

		MenuItem mitemFile = new MenuItem(menuBar, SWT.CASCADE);
		mitemFile.setText(Messages.getString("default.file")); //$NON-NLS-1$

		Menu submenuFile = new Menu(menuBar.getShell(), SWT.DROP_DOWN);
		mitemFile.setMenu(submenuFile);

		MenuItem submenuBtnLicense = new MenuItem(submenuFile, SWT.PUSH);
		submenuBtnLicense.setText("&" + Messages.getString("text.manager.license"));
		// VelaDocs$1 opens the license dialog. VelaDocs$2 below disposes the shell, which ends the
		// main loop and runs the shutdown cleanup.
		submenuBtnLicense.addListener(SWT.Selection, new VelaDocs$1(this));

		MenuItem submenuBtnExit = new MenuItem(submenuFile, SWT.PUSH);
		// The tab separates the label from the shortcut text shown beside it; the accelerator on
		// the next line lets Alt+F4 select the item.
		submenuBtnExit.setText("&" + Messages.getString("default.exit") + "\tAlt+F4");
		submenuBtnExit.setAccelerator(SWT.ALT + SWT.F4);
		submenuBtnExit.addListener(SWT.Selection, new VelaDocs$2(this));

		// ToolBar stuff here
		toolBar = new ToolBar(canvas, SWT.FLAT);
		// The tool bar is the canvas's first child, so it takes the top row of the one-column grid
		// and spans its width.
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData toolBarGrid = new GridData(GridData.FILL_HORIZONTAL);
		toolBarGrid.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(toolBarGrid);

		// Runs after the tool bar exists, so any controls this creates on the canvas follow the
		// tool bar in the grid.
		docsMgrExtension.getVideoControl(canvas);
		
		// The extension receives the tool bar and the menu bar that now holds the File menu.
		docsMgrExtension.activateExtension(toolBar, canvas.getShell().getMenuBar());
		
	}
	
	private void createToolBar(){
		// ToolBar stuff here
		toolBar = new ToolBar(canvas, SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData toolBarGrid = new GridData(GridData.FILL_HORIZONTAL);
		toolBarGrid.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(toolBarGrid);

	}
	private void addMenuItems(Menu menuBar){

		MenuItem mitemFile = new MenuItem(menuBar, SWT.CASCADE);
		mitemFile.setText(Messages.getString("default.file")); //$NON-NLS-1$

		Menu submenuFile = new Menu(menuBar.getShell(), SWT.DROP_DOWN);
		mitemFile.setMenu(submenuFile);

		MenuItem submenuBtnLicense = new MenuItem(submenuFile, SWT.PUSH);
		submenuBtnLicense.setText("&" + Messages.getString("text.manager.license"));
		submenuBtnLicense.addListener(SWT.Selection, new VelaDocs$1(this));

		MenuItem submenuBtnExit = new MenuItem(submenuFile, SWT.PUSH);
		submenuBtnExit.setText("&" + Messages.getString("default.exit") + "\tAlt+F4");
		submenuBtnExit.setAccelerator(SWT.ALT + SWT.F4);
		submenuBtnExit.addListener(SWT.Selection, new VelaDocs$2(this));
		
	}

	@Override
	public void finalize() {
		// Disposes the shell only if it is still alive. Any Throwable, including one from
		// Object.finalize, is rethrown unchanged through sneakyThrow.
		try {
			if (shell != null && !shell.isDisposed())
				shell.dispose();
			super.finalize();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static ImageData loadImageData(String resource) {
		Exception e;
		// Any failure, including a resource missing from the class path (a null URL), is printed
		// and becomes a null result.
		try {

			ClassLoader loader = VelaDocs.class.getClassLoader();
			URL url = loader.getResource(resource);
			return new ImageData(url.openStream());
		} catch (Exception ex) {
			e = ex;
		}
		System.out.println(e.toString());
		return null;
	}

	public Properties getConnectProps() {
		return connectProps;
	}

	public void saveConnectProps(Properties props) {
		try {
			// Writes to the same intviewexts.xml path that connectAndInit reads, creating the
			// intview folder when it is absent.
			String homeDir = System.getProperty("user.home") + File.separator + "intview";
			File dirFile = new File(homeDir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			} else if (!dirFile.isDirectory()) {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("text.docs.dirnotfound") + homeDir,
						null);
			}

			// open the file and write it out
			String connFileName = homeDir + File.separator + "intviewexts.xml";
			// storeToXML replaces the whole file with props and adds a localized comment line.
			props.storeToXML(new FileOutputStream(new File(connFileName)), Messages.getString("text.docs.connprops"));
		} catch (IntViewException e) {
			// IntViewExceptions are rethrown as they are. Any other failure is wrapped in a
			// DocumentException with a localized save-error message. Neither is declared, because
			// sneakyThrow hides the checked type.
			throw sneakyThrow(e);
		} catch (Exception e) {
			throw sneakyThrow(new DocumentException(ExceptionType.ERROR, Messages.getString("text.docs.saveerr"), e));
		}

	}

	/*
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked and the original Throwable is thrown as
		// is. The RuntimeException return type only lets callers write throw sneakyThrow(x); the
		// method never returns.
		throw (T) thrown;
	}

}
