package com.pelladex.intview.extensions.sql;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.DftViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.views.CustSql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * An extension which provides a console for doing native queries
 * 
 */
public class SqlMgrExtension extends GenericExtension implements Listener {

	// native query window
	private Text tSql = null;

	// history of native queries performed
	private Combo cSqlList = null;

	// native query console toolbar separator
	private ToolItem tiSeparator = null;

	// native query console toolbar history of queries
	private ToolItem tiSqlList = null;

	// native query console toolbar execute sql button
	private ToolItem tiExecute = null;

	// name of the flat file where to store entire list of successfully
	// executed native queries
	public static final String SQL_HISTORY_FILE = "sqlhistory.xml";

	/**
	 * Initialize the extension by retrieving main IntView controller instance
	 */
	@Override
	public void extensionInit(String asName, String asUser, SqlAgent agent,
			IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, agent, manager, standalone);
		this.manager = manager;
	}

	/**
	 * Activate the extension, load its toolbar and load in memory the history
	 * of executed native queries
	 */
	@Override
	public void activateExtension(ToolBar toolBar, Menu menu)
			throws IntViewException {
		super.activateExtension(toolBar, menu);
		loadToolBar(toolBar);
		loadSqls();
	}

	/**
	 * Technology does not support video attachment in this case
	 */
	@Override
	public void attachVideo(VideoFile video) throws IntViewException {
	}

	/**
	 * Close the extension: if the extension is active save the history of
	 * executed queries, then dispose the native queries console and unload the
	 * toolbar
	 */
	@Override
	public void close() {
		// History is saved only while the extension is active. Disposal and toolbar unloading
		// always happen.
		if (isActive()) {
			saveSqls();
		}

		if (tSql != null && !tSql.isDisposed()) {
			tSql.dispose();
		}

		unloadToolBar();
	}

	/**
	 * Deactivate the extension: save the history of executed queries, unload
	 * the toolbar and resume the video playback
	 */
	@Override
	public void deactivateExtension(ToolBar toolBar, Menu menu) {
		super.deactivateExtension(toolBar, menu);
		// The history is written on every deactivation as well as on close.
		saveSqls();
		unloadToolBar();
		manager.setVideoSuspended(false);
	}

	/**
	 * Technology does not support video attachment in this case
	 */
	@Override
	public void detachVideo(VideoFile video) {
	}

	/**
	 * Return the name of the extension therefore of this technology
	 */
	@Override
	public String getName() {
		return "Console Sql";
	}

	/**
	 * Return the tooltip description for the relative extension button
	 */
	@Override
	public String getDescription() {
		return Messages.getString("text.extensions.sql.sqlconsole");
	}

	/**
	 * Get the main container where to render the native queries console
	 * 
	 * @param father
	 *            the parent of the container
	 */
	@Override
	public Control getVideoControl(Composite father) {
		try {
			Canvas c = new Canvas(father, SWT.NONE);
			c.setLayoutData(new GridData(GridData.FILL_BOTH));
			c.setLayout(new FillLayout());
			createUI(c);
			return c;
		} catch (Exception e) {
			// Any failure while building the console gives null, and the caller gets no video
			// control.
			return null;
		}
	}

	/**
	 * Render console native queries UI
	 */
	private void createUI(Canvas c) {
		// A previous console text is disposed first, so only one input widget is tracked. Later
		// events always act on the newest one.
		if (tSql != null && !tSql.isDisposed()) {
			tSql.dispose();
		}

		int style = SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;
		tSql = new Text(c, style);
		tSql.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {

				// Video playback is suspended while the console has focus, so that typing a query
				// does not compete with playback. It resumes when focus is lost or when the
				// extension is deactivated.
				manager.setVideoSuspended(true);
			}

			@Override
			public void focusLost(FocusEvent e) {

				manager.setVideoSuspended(false);
			}
		});
	}

	/**
	 * Technology does not support video playback strategy so that technology
	 * does not support the capability to automatically identify source code
	 * instruction to contextualize at the first start-up of the application
	 */
	@Override
	public void openVideoFormat(Vector<VideoField> fields)
			throws IntViewException {
	}

	/**
	 * Load the toolbar
	 */
	private void loadToolBar(ToolBar tb) {
		FileSystemFinder fsf = new FileSystemFinder();
		// load command execution separator
		tiSeparator = new ToolItem(tb, SWT.SEPARATOR);
		// load command execution button
		tiExecute = new ToolItem(tb, SWT.PUSH);
		tiExecute.setToolTipText(Messages.getString("tooltip.extensions.sqlexec"));
		String imagePath = "resources/play.gif";
		URL url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				tiExecute.setImage(VideoBuilder.loadImage(tb.getDisplay(), url,
						imagePath));
			} catch (Exception e) {
				// If the image fails to load, a text label is used instead. If the image URL is
				// not found at all, the button has neither image nor text.
				tiExecute.setText(Messages.getString("default.run"));
			}
		}
		tiExecute.addListener(SWT.Selection, this);
		// load list of historical query commands and executed
		tiSqlList = new ToolItem(tb, SWT.SEPARATOR);
		cSqlList = new Combo(tb, SWT.READ_ONLY);
		cSqlList.setToolTipText(Messages.getString("tooltip.extensions.sqllist"));
		cSqlList.addListener(SWT.Selection, this);
		// The combo only gets a width from setSize. The separator tool item is then sized to
		// match, because a separator hosting a control needs an explicit width.
		cSqlList.setSize(200, -1);
		tiSqlList.setWidth(cSqlList.getSize().x);
		tiSqlList.setControl(cSqlList);
	}

	/**
	 * Unload the toolbar
	 */
	private void unloadToolBar() {
		try {
			if (tiSeparator != null && !tiSeparator.isDisposed()) {
				tiSeparator.dispose();
			}

			// Listeners are removed before disposal, so this instance no longer gets events from
			// stale widgets. Any failure during teardown is ignored.
			if (tiExecute != null && tiExecute.isDisposed() == false) {
				tiExecute.removeListener(SWT.Selection, this);
				tiExecute.dispose();
			}

			if (cSqlList != null && cSqlList.isDisposed() == false) {
				cSqlList.removeListener(SWT.Selection, this);
				cSqlList.dispose();
			}

			if (tiSqlList != null && tiSqlList.isDisposed() == false) {
				tiSqlList.dispose();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Show an exception with an error message box
	 */
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(tSql.getShell());
		ivm.open(exerr);
	}

	/**
	 * Executes the native query stored in the input query window and makes it
	 * running in a console window
	 * 
	 */
	private void executeSql() {
		try {
			String sql = tSql.getText();
			if (sql == null || sql.isEmpty()) {
				String message = Messages
						.getString("message.extensions.sqlrequest");
				MessageBox mb = new MessageBox(tSql.getShell(),
						SWT.ICON_WARNING | SWT.OK);
				mb.setMessage(message);
				mb.setText(Messages.getString("default.warning"));
				mb.open();
				return;
			}

			// several statements can be separated by "$$"
			String[] splittedSql = sql.split("\\$\\$");
			for (String sqls : splittedSql) {
				if (sqls.trim().isEmpty()) {
					continue;
				}

				// A new view and a new result window are opened for each statement, so N
				// statements open N windows. Every window shares the same system agent.
				AbstractSqlView sqlView = new TableSqlView(
						manager.getSqlSystemAgent(), new DftViewManager(
								manager.getExportMgr(), false, 0, null), null);
				sqlView.setSqlToken(new SqlToken[] { new SqlToken(
						SqlTokenType.SQL_STANDALONE, null, null, sqls, null) });
				CustSql csql = new CustSql(tSql.getShell(),
						splittedSql.length > 1);
				csql.open(sqlView, 0, 0);
			}

			// The history entry is the whole text, "$$" separators included, and it goes at the
			// top of the list. This only happens when no statement threw. If one failed partway,
			// the earlier ones have already run, but the text stays in the console and is not
			// recorded.
			cSqlList.add(tSql.getText(), 0);
			tSql.setText("");
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Handles the events raised by toolbar execute button and history list
	 */
	public void handleEvent(Event evt) {
		if (evt.widget == tiExecute) {
			executeSql();
		}

		if (evt.widget == cSqlList) {
			// Choosing an entry from the history replaces the console text and does not run it.
			tSql.setText(cSqlList.getText());
		}
	}

	/**
	 * Load a list of strings from a history file and stores all of them in the
	 * DropDown
	 * 
	 */
	private void loadSqls() {
		try {
			URI file = new URL(manager.getExtensionsPath(), SQL_HISTORY_FILE)
					.toURI();
			File f = new File(file);
			// A missing history file just leaves the list empty. Read or parse errors are
			// swallowed by the catch below, and any items added before the failure stay in the
			// list.
			if (f.exists() && f.isFile()) {
				Properties p = new Properties();
				FileInputStream fis = new FileInputStream(f);
				p.loadFromXML(fis);
				fis.close();
				// Properties has no order, so the saved keys "0", "1", ... do not control the
				// order in the list. After a reload the history may not be newest first.
				for (Object o : p.values()) {
					cSqlList.add(o.toString());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores in a flat file previously executed queries string so that you can
	 * be able to recall all of them again and save the task of retyping one by
	 * one
	 * 
	 */
	private void saveSqls() {
		try {
			// Web clients return before any file access, so their history lasts only for the
			// session.
			if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
				// the history is not saved for web clients
				return;
			}
			URI file = new URL(manager.getExtensionsPath(), SQL_HISTORY_FILE)
					.toURI();
			File f = new File(file);
			// Only a path that exists but is not a regular file blocks saving. A missing file is
			// created, and an existing one is overwritten with the current list.
			if (f.exists() && f.isFile() == false) {
				return;
			} else {
				Properties p = new Properties();
				int i = 0;
				// Every item is saved under its position as a string key. No limit is applied, and
				// duplicate queries each get their own entry.
				for (String s : cSqlList.getItems()) {
					p.put(Integer.toString(i++), s);
				}

				FileOutputStream fos = new FileOutputStream(f);
				p.storeToXML(fos,
						Messages.getString("text.extensions.sql.sqllist"));
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is extension that can use the video area for rendering the console
	 */
	@Override
	public boolean isVideoExtension() {
		return true;
	}

	/**
	 * Return true because this is extension is enabled
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void toggleRightArea(boolean enabled, Composite parent) {
		// This technology does not react when right area is made enabled
	}
}
