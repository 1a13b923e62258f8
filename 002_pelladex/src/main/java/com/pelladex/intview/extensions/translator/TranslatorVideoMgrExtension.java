/*
 * Shows a two-column SWT table pairing each distinct text value of the current video format with
 * its stored translation for the client locale, and lets the user edit translations inline, saving
 * them in the ivconsttrans table. openVideoFormat filters the fields, loadTable looks up each
 * distinct trimmed value through repSqlTranslation, and the mouse listener built in createTable
 * opens a Text editor whose commit calls memoText. loadTable uses table without a null check, so
 * getVideoControl must build the table before any load, or the load fails with a VideoException.
 * clientLocale is fixed in extensionInit and keys every query.
 */
package com.pelladex.intview.extensions.translator;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.sql.ResultSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

public class TranslatorVideoMgrExtension extends GenericExtension {

	/**
	 * Null until openVideoFormat runs; while null, loadTable only empties the table.
	 */
	private Vector<VideoField> fields = null;
	/**
	 * Original texts longer than this get a yellow row in loadTable and are refused by the inline
	 * editor.
	 */
	public static final int MAX_CONST_LENGHT = 256;
	/**
	 * Locale string taken once in extensionInit and used as ivclocale in every select, update,
	 * insert and delete.
	 */
	private String clientLocale = null;
	private Table table = null;

	/**
	 * Index 0 is the original text and index 1 the translation; the editor opens only on index 1.
	 */
	private static final String[] colName = {
		Messages.getString("text.extensions.translator.originaltext"),
		Messages.getString("text.extensions.translator.translatedtext") };

	@Override
	public void extensionInit(String asName, String asUser,
			SqlAgent agent, IntView manager, boolean standalone)
			throws IntViewException {
		super.extensionInit(asName, asUser,
				agent, manager, standalone);
		// Cleared so a format opened before re-initialisation is not reloaded.
		fields = null;
		clientLocale = LocaleUtils.localeToString(IntViewEnvironment
				.getClientLocale());
	}

	@Override
	public void activateExtension(ToolBar localToolBar, Menu localMenuBar)
			throws IntViewException {
		super.activateExtension(localToolBar, localMenuBar);
		// Fill the table
		loadTable();
	}

	public void attachVideo(VideoFile videoFile) throws IntViewException {
		// nothing to do
	}

	public void close() {
		if (table != null && !table.isDisposed()) {
			table.dispose();
		}
	}

	public void detachVideo(VideoFile videoFile) {
		// nothing to do
	}

	public String getName() {
		return "Traduttore Video";
	}

	public String getDescription() {
		return Messages.getString("text.extensions.translator.translatorvideo");
	}

	/**
	 * Any exception while building the canvas or table makes this return null instead of a
	 * control.
	 */
	public Control getVideoControl(Composite father) {
		try {
			Canvas canvas = new Canvas(father, SWT.NONE);
			canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
			GridLayout layout = new GridLayout(1, false);
			canvas.setLayout(layout);
			createTable(canvas);
			return canvas;
		} catch (Exception e) {
			return null;
		}
	}

	private void createTable(final Canvas canvas) {
		// Disposing the old table keeps repeated calls from stacking several tables in the canvas.
		if (table != null && !table.isDisposed()) {
			table.dispose();
		}
		int style = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
				| SWT.FULL_SELECTION;
		table = new Table(canvas, style);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		int counter = 0;
		for (String name : colName) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(name);
			column.setWidth(400);
			counter++;
		}
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		// Open an inline editor on the clicked translated-text cell
		table.addListener(SWT.MouseDown, new Listener() {
			// Walks rows from the top visible index, testing each cell's bounds against the click
			// point; once a row has no cell intersecting the client area the rows are past the
			// visible part, so the search stops.
			public void handleEvent(Event event) {
				Rectangle clientArea = table.getClientArea();
				Point pt = new Point(event.x, event.y);
				int index = table.getTopIndex();
				while (index < table.getItemCount()) {
					boolean visible = false;
					final TableItem item = table.getItem(index);
					for (int i = 0; i < table.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							if (i != 1)
								return;
							int length = item.getText(0).length();
							// For example, an original text of 300 characters exceeds 256, so an
							// error box appears and no editor opens.
							if (length > MAX_CONST_LENGHT) {
								MessageBox messageBox = new MessageBox(table
										.getShell(), SWT.OK | SWT.ICON_ERROR);
								messageBox
										.setMessage(String
												.format(
														Messages
																.getString("message.translator.toolong"),
														MAX_CONST_LENGHT));
								messageBox.setText(Messages
										.getString("default.error"));
								messageBox.open();
								return;
							}

							// Copied into a local so the anonymous listener below can capture it.
							int column = i;

							// Captured before editing so the saved row is keyed by the original
							// text, not by the edited cell.
							final String key = item.getText(0);
							final Text text = new Text(table, SWT.NONE);
							final Listener textListener = new Listener() {
								public void handleEvent(final Event e) {
									switch (e.type) {
									// Losing focus commits: the cell shows the new text, the
									// editor is disposed and the value is persisted; exceptions
									// here are swallowed.
									case SWT.FocusOut: {
										try {
											String txt = text.getText();
											item.setText(column, txt);
											if (!text.isDisposed()) {
												text.dispose();
											}
											memoText(key, txt);
										} catch (Exception ex) {
										}
									}
										break;
									case SWT.Traverse: {
										switch (e.detail) {
										// Escape discards the edit; doit is cleared so the key is
										// not passed on as a normal traversal.
										case SWT.TRAVERSE_ESCAPE:
											try {
												if (!text.isDisposed()) {
													text.dispose();
												}
											} catch (Exception ex) {
											}
											e.doit = false;
											break;
										// Return commits like focus loss, but persists before
										// disposing the editor.
										case SWT.TRAVERSE_RETURN:
											String txt = text.getText();
											item.setText(column, txt);
											memoText(key, txt);
											try {
												if (!text.isDisposed()) {
													text.dispose();
												}
											} catch (Exception ex) {
											}
											e.doit = false;
											break;
										}
									}
										break;
									}
								}
							};
							text.addListener(SWT.FocusOut, textListener);
							text.addListener(SWT.Traverse, textListener);
							editor.setEditor(text, item, i);
							text.setText(item.getText(i));
							// The limit is the original text's length, not MAX_CONST_LENGHT; e.g.
							// a 6-character source allows a translation of at most 6 characters.
							text.setTextLimit(length);
							text.selectAll();
							text.setFocus();
							return;
						}
						// Marks the row as on screen if any of its cells overlaps the visible
						// client area.
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible)
						return;
					index++;
				}
			}
		});
	}

	/**
	 * Keeps CONSTANT fields whose name does not start with "*" and OUTPUT fields that are not
	 * NUMERIC; fields of other scopes are dropped. An inactive extension only stores the list, and
	 * activateExtension loads it later.
	 */
	public void openVideoFormat(Vector<VideoField> videoFields)
			throws IntViewException {
		fields = new Vector<VideoField>();
		for (VideoField f : videoFields) {
			if (f.getScope() == VideoFieldScope.CONSTANT) {
				if (f.getFieldName().startsWith("*"))
					continue;
				fields.add(f);
			} else if (f.getScope() == VideoFieldScope.OUTPUT) {
				if (f.getType() == VideoFieldType.NUMERIC)
					continue;
				fields.add(f);
			}
		}
		if (!isActive())
			return;
		loadTable();
	}

	private void loadTable() throws IntViewException {
		try {
			table.removeAll();
			if (fields == null)
				return;
			Locale serverLocale = manager.getExtensionMgr().getServerLocale();
			// When compareLocales reports that server and client locales match, the table is
			// disabled, as there is nothing to translate.
			table.setEnabled(!LocaleUtils.compareLocales(serverLocale,
					IntViewEnvironment.getClientLocale()));
			// The TreeMap removes duplicates and sorts keys; fields valued "Totale", " Totale "
			// and "Data" trim to two rows, Data then Totale.
			TreeMap<String, String> translations = new TreeMap<String, String>();
			for (VideoField f : fields) {
				String key = f.getFieldValue(false).trim();
				if (key.isEmpty())
					continue;
				if (translations.containsKey(key))
					continue;
				String tr = repSqlTranslation(key);
				translations.put(key, tr);
			}
			// One array is reused for every row, its two slots overwritten before each setText.
			String[] values = new String[colName.length];
			Set<String> set = translations.keySet();
			for (String key : set) {
				TableItem tableItem = new TableItem(table, SWT.NONE);
				values[0] = key;
				if (values[0].length() > MAX_CONST_LENGHT)
					tableItem.setBackground(table.getDisplay().getSystemColor(
							SWT.COLOR_YELLOW));
				values[1] = translations.get(key);
				tableItem.setText(values);
			}

			return;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, Messages
					.getString("error.extensions.buildvideo"), e);
		}
	}

	/**
	 * Returns ivctrans for clientLocale and the key, or an empty string when no row matches; the
	 * key is passed through fixStringSpecialChars before being placed in the query.
	 */
	private String repSqlTranslation(String key) throws IntViewException {

		try {
			String value = null;
			ResultSet rs = agent
					.executeSelect(
							"select ivctrans from ivconsttrans "
									+ "where ivclocale='" + clientLocale
									+ "'  and ivctext='"
									+ agent.fixStringSpecialChars(key) + "'",
							false);
			if (!rs.next())
				value = "";
			else
				value = rs.getString("ivctrans");

			agent.closeSelect(rs);
			rs.close();
			return value;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages
					.getString("error.extensions.reptransl"), e);
		}
	}

	public boolean isVideoExtension() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	public void toggleRightArea(boolean enabled, Composite parent) {
	}

	/**
	 * An empty translation deletes the stored row; otherwise an update is tried and, if it changed
	 * zero rows, a new row is inserted. Errors go to a dialog instead of being thrown, since
	 * callers are SWT listeners.
	 */
	private void memoText(String key, String txt) {
		try {
			if (txt.isEmpty()) {
				agent
						.executeUpdate("delete from ivconsttrans "
								+ "where ivclocale='" + clientLocale
								+ "'  and ivctext='"
								+ agent.fixStringSpecialChars(key) + "'");
				return;
			}
			int rows = agent.executeUpdate("update ivconsttrans set ivctrans='"
					+ agent.fixStringSpecialChars(txt) + "'"
					+ "where ivclocale='" + clientLocale
					+ "'  and ivctext='" + agent.fixStringSpecialChars(key)
					+ "'");
			if (rows == 0)
				agent.executeUpdate("insert into ivconsttrans "
						+ "(ivclocale, ivctext, ivctrans) values('"
						+ clientLocale + "'," + "'"
						+ agent.fixStringSpecialChars(key) + "'," + "'"
						+ agent.fixStringSpecialChars(txt) + "')");
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	private void showErrMsgBox(Exception ex) {
		// The dialog is parented to the table's shell, so the table must still exist when an error
		// is shown.
		IntViewErrorMessage errorMessage = new IntViewErrorMessage(table
				.getShell());
		errorMessage.open(ex);
	}
}
