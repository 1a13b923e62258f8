/*
 * Shows, for a chosen user profile, one table row per video field together with the display rules
 * stored for that field, and opens editors to change them. openVideoFormat stores the fields.
 * activateExtension asks for the profile through AttributeMgrRequest and then calls loadTable,
 * which fills each row with defaults and replaces them with any matching row of ivfieldrules. Rows
 * with stored rules are green. Selecting a row paints its on-screen field magenta, double-clicking
 * opens AttributeMgrEditor, and two buttons open the chart tools. getVideoControl must run before
 * activateExtension, because activateExtension reads table1's shell.
 */
package com.pelladex.intview.extensions.attributes;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.extensions.chart.ActionChartAssign;
import com.pelladex.intview.extensions.chart.ActionsChartMgrEditor;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.sql.ResultSet;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

public class AttributeMgrExtension extends GenericExtension {

	/**
	 * Copy of the fields passed to openVideoFormat, or null before that call. loadTable adds one
	 * row per field in vector order, so table row i always describes fields.get(i).
	 */
	private Vector<VideoField> fields = null;
	private Table table1 = null;
	private Button bFind = null;
	private Button bAssocia = null;
	private IntView manager;
	/**
	 * Profile chosen in AttributeMgrRequest; it is null when that dialog returns nothing. It
	 * enables the table and both buttons, and it is the ivuser key in every rule lookup.
	 */
	private String managedUsr = null;
	/**
	 * The widget currently painted magenta and its previous background, restored when another row
	 * is selected; loadTable clears both.
	 */
	private Control _field = null;
	private Color _fieldColor = null;
	/**
	 * Thirteen headers whose positions are the indexes of every row array used here: 0 file, 1
	 * record, 2 field, 3 hidden, 4 protected, 5 custom class, 6 params, 7 set default, 8 default
	 * value, 9 chart param, 10 background, 11 foreground, 12 tooltip.
	 */
	private static final String[] colName = { Messages.getString("text.extensions.attribs.videofile"), Messages.getString("text.extensions.attribs.recordfornat"), Messages.getString("text.extensions.attribs.fieldname"), Messages.getString("default.hidden"), Messages.getString("default.protected"), Messages.getString("text.extensions.attribs.customshow"),
			Messages.getString("default.params"), Messages.getString("default.default"), Messages.getString("text.extensions.attribs.defaultvalue"), Messages.getString("text.extensions.attribs.graphparam"), Messages.getString("text.extensions.attribs.background"), Messages.getString("text.extensions.attribs.foreground"), Messages.getString("text.extensions.attribs.tooltip") };
	/**
	 * Video name and record name of the active record, captured at the end of loadTable and handed
	 * to both chart tools; null until loadTable first completes.
	 */
	private String fileVideoxChart = null;
	private String formatoRecord  = null;
	/**
	 * Profile names collected by AttributeMgrRequest, starting with "*ALL", passed on to
	 * AttributeMgrEditor.
	 */
	private String[] listaUte;

	@Override
	public void extensionInit(String asName, String asUser, String asUserGroup, boolean secured, SqlAgent agent, IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, asUserGroup, secured, agent, manager, standalone);
		// Forgetting earlier fields keeps the table empty until openVideoFormat supplies new ones.
		this.fields = null;
		this.manager = manager;
	}

	@Override
	public void activateExtension(ToolBar toolBar, Menu main_menu) throws IntViewException {
		super.activateExtension(toolBar, main_menu);
		// open blocks in its own event loop until the dialog closes, so managedUsr is final when
		// the next lines run.
		AttributeMgrRequest amr = new AttributeMgrRequest(this.table1.getShell());
		this.managedUsr = amr.open(super.asName, secured);
		this.table1.setEnabled(this.managedUsr != null);
		this.bFind.setEnabled(this.managedUsr != null);
		this.bAssocia.setEnabled(this.managedUsr != null);
		// Null if authentication never succeeded in the dialog.
		this.listaUte = amr.getUtentiList();
		loadTable();
	}

	@Override
	public void attachVideo(VideoFile video) throws IntViewException {

	}

	@Override
	public void close() {
		if (this.table1 != null && !this.table1.isDisposed()) {
			this.table1.dispose();
		}
	}

	@Override
	public void detachVideo(VideoFile video) {

	}

	@Override
	public String getName() {

		return "Pers.video"; //$NON-NLS-1$
	}

	@Override
	public String getDescription() {

		return Messages.getString("text.extensions.attribs.videocust"); //$NON-NLS-1$
	}

	@Override
	public Control getVideoControl(Composite father) {
		try {
			// One-column grid: the button strip sits above the table, which fills the remaining
			// space; any failure while building returns null.
			Canvas c = new Canvas(father, SWT.NONE);
			c.setLayoutData(new GridData(GridData.FILL_BOTH));
			GridLayout gl = new GridLayout(1, false);
			c.setLayout(gl);
			createTable(c);
			return c;
		} catch (Exception e) {
		}
		return null;
	}

	private void createTable(Canvas c) {
		GridLayout griglia = new GridLayout(2, false);
		Canvas formparm = new Canvas(c, SWT.NONE);
		formparm.setLayout(griglia);

		this.bFind = new Button(formparm, SWT.PUSH);
		this.bFind.setText("Editor Grafici"); //$NON-NLS-1$
		this.bFind.setToolTipText("Apri tool per gestione grafici"); //$NON-NLS-1$
		// Buttons start enabled only if a profile is already chosen; activateExtension updates
		// them after asking.
		this.bFind.setEnabled(this.managedUsr != null);
		this.bAssocia = new Button(formparm, SWT.PUSH);
		this.bAssocia.setText("Associa Grafici"); //$NON-NLS-1$
		this.bAssocia.setToolTipText("Apri tool per associazione grafici"); //$NON-NLS-1$
		this.bAssocia.setEnabled(this.managedUsr != null);
		// A repeated call replaces the old table instead of leaving two.
		if (this.table1 != null && !this.table1.isDisposed()) {
			this.table1.dispose();
		}
		// creare la tabella
		int style = SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION;
		this.table1 = new Table(c, style);
		this.table1.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.table1.setLinesVisible(true);
		this.table1.setHeaderVisible(true);
		int col = 0;
		// questo ciclo copia i nomi dell'array nelle colonne della tabella e
		// imposta la larghezza di ciascuna colonna
		for (String name : colName) {
			TableColumn column = new TableColumn(this.table1, SWT.NONE);
			column.setText(name);
			// Params (6), default value (8) and tooltip (12) hold longer text, so they get 200
			// pixels; the rest get 100.
			if (col == 6 || col == 8 || col == 12) {
				column.setWidth(200);
			} else {
				column.setWidth(100);
			}
			col++;
		}

		this.table1.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					if (fields == null) {
						return;
					}
					int i = table1.getSelectionIndex();
					// Ignores a selection with no row or with an index past the stored fields.
					if (i == -1 || fields.size() < i + 1) {
						return;
					}
					// Puts back the previously highlighted widget's colour before moving the
					// highlight.
					if (_field != null) {
						_field.setBackground(_fieldColor);
					}
					// Any failure while finding or painting the widget is swallowed, so a
					// selection never raises.
					_field = fields.get(i).getCustomWidgetAttached().getInternalWidget();
					_fieldColor = _field.getBackground();
					_field.setBackground(_field.getDisplay().getSystemColor(SWT.COLOR_MAGENTA));
				} catch (Exception ive) {
				}
			}
		});

		table1.addListener(SWT.DefaultSelection, new Listener() {

			public void handleEvent(Event event) {
				int i = table1.getSelectionIndex();
				if (i == -1) {
					return;
				}
				TableItem ti = table1.getItem(i);
				// Collects all 13 cell texts of the double-clicked row to pre-fill the editor.
				String[] v = new String[colName.length];

				for (i = 0; i < v.length; i++) {
					v[i] = ti.getText(i);
				}
				// The editor is told whether the field is a constant and gets the profile list.
				AttributeMgrEditor editor = new AttributeMgrEditor(table1.getShell(), agent, ((VideoField) ti.getData()).getScope() == VideoFieldScope.CONSTANT, listaUte);
				v = editor.open(v, managedUsr);
				// A null result leaves the row as it was.
				if (v != null) {
					// White only when every value equals the defaults loadTable writes ("No" for
					// 3, 4 and 7, empty for 5, 6 and 8–12); any other value marks the row green
					// like a stored rule.
					if (v[3].equals(Messages.getString("default.no")) && v[4].equals(Messages.getString("default.no")) && v[5].equals("") && v[6].equals("") && v[8].equals("") && v[9].equals("") && v[10].equals("") && v[11].equals("") && v[12].equals("") && v[7].equals(Messages.getString("default.no"))) { //$NON-NLS-1$ //$NON-NLS-2$
						ti.setBackground(table1.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					} else {
						ti.setBackground(table1.getDisplay().getSystemColor(SWT.COLOR_GREEN));
					}
					ti.setText(v);
				}
			}
		});
		this.bFind.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				ActionsChartMgrEditor ame = new ActionsChartMgrEditor(table1.getShell(), agent, manager);
				try {

					// Both chart tools get the trimmed profile, the literal scope "field", and the
					// record and video names captured in loadTable.
					ame.open(managedUsr.trim(), "field",formatoRecord,fileVideoxChart);
				} catch (IntViewException e) {
					e.printStackTrace();
				}
			}

		});
		this.bAssocia.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				ActionChartAssign acs = new ActionChartAssign(table1.getShell());
				try {
					acs.open( managedUsr.trim(), "field",formatoRecord,fileVideoxChart,agent);
				} catch (IntViewException e) {
					e.printStackTrace();
				}

			}

		});
	}

	@Override
	public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {
		// The caller's vector is copied. While the extension is inactive the fields are only
		// stored, and activateExtension loads them later.
		this.fields = new Vector<VideoField>();
		for (VideoField f : fields) {
			this.fields.add(f);
		}
		if (!isActive()) {
			return;
		}
		loadTable();
	}

	@Override
	public boolean isVideoExtension() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	private void loadTable() throws IntViewException {
		// Rows are rebuilt, so the highlight tracking is dropped without restoring the highlighted
		// widget's colour.
		this._field = null;
		this._fieldColor = null;
		try {
			this.table1.removeAll();
			if (this.fields == null) {
				return;
			}
			// One array is reused for every row; the defaults are rewritten each pass because
			// repSqlValues overwrites it in place.
			String[] vals = new String[colName.length];
			for (VideoField f : this.fields) {
				vals[0] = f.getFather().getFather().getVideoName().trim();
				vals[1] = f.getFather().getRecordName().trim();
				// Constants are keyed by their text position, other fields by trimmed name; this
				// value is the ivfield used in the lookup.
				vals[2] = (f.getScope() == VideoFieldScope.CONSTANT) ? f.getTextPosition() : f.getFieldName().trim();
				vals[3] = Messages.getString("default.no");
				vals[4] = Messages.getString("default.no");
				vals[5] = "";
				vals[6] = "";
				vals[7] = Messages.getString("default.no");
				vals[8] = "";
				vals[9] = "";
				vals[10] = "";
				vals[11] = "";
				vals[12] = "";
				TableItem ti = new TableItem(this.table1, SWT.NONE);
				ti.setData(f);
				// Null means no stored rule, so the row keeps its defaults and stays uncoloured.
				// Otherwise the returned array holds the stored values and the row turns green.
				String[] vls = repSqlValues(vals);
				if (vls != null) {
					vals = vls;
					ti.setBackground(this.table1.getDisplay().getSystemColor(SWT.COLOR_GREEN));
				}
				ti.setText(vals);
			}
			// Taken from the video manager's active record, not from the fields.
			fileVideoxChart = manager.getVideoMgr().getActiveRecord().getFather().getVideoName();
			formatoRecord = manager.getVideoMgr().getActiveRecord().getRecordName().toString();
		} catch (Exception e) {
			// Any failure, including a rethrown SqlException, surfaces as a VideoException.
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.buildvideo"), e); //$NON-NLS-1$
		}
	}

	// Escapes single quotes for use inside an SQL string literal
	private static String sqlLiteral(String s) {
		// For example, O'Neil becomes O''Neil; null stays null.
		return s == null ? null : s.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String[] repSqlValues(String[] vals) throws IntViewException {
		try {
			// Key is user, field, record and file, taken from vals[2], vals[1] and vals[0]; only
			// the first matching row is read.
			ResultSet rs = this.agent.executeSelect("select * from ivfieldrules where ivuser='" + sqlLiteral(this.managedUsr.trim()) + "'  and ivfield='" + sqlLiteral(vals[2]) + "' and ivrecord='" + sqlLiteral(vals[1]) + "' and ivfile='" + sqlLiteral(vals[0]) + "'", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// With no match the result set is closed and null is returned, leaving vals untouched.
			if (!rs.next()) {
				agent.closeSelect(rs);
				rs.close();
				return null;
			}
			// Booleans become the same localized yes/no strings used as defaults, so the
			// double-click comparison against "default.no" works for both.
			vals[3] = rs.getBoolean("ivhidden") ? Messages.getString("default.yes") : Messages.getString("default.no"); //$NON-NLS-1$ //$NON-NLS-2$
			vals[4] = rs.getBoolean("ivprotected") ? Messages.getString("default.yes") : Messages.getString("default.no"); //$NON-NLS-1$ //$NON-NLS-2$
			vals[5] = rs.getString("ivcclass"); //$NON-NLS-1$
			vals[6] = rs.getString("ivvclassparms"); //$NON-NLS-1$
			vals[7] = rs.getBoolean("ivsetdft") ? Messages.getString("default.yes") : Messages.getString("default.no"); //$NON-NLS-1$ //$NON-NLS-2$
			vals[8] = rs.getString("ivdftval"); //$NON-NLS-1$
			vals[9] = rs.getString("ivchartparm"); //$NON-NLS-1$
			// Colours are stored as SWT system colour constants and shown as names; an unknown
			// code shows as an empty string.
			vals[10] = decodeColor(rs.getInt("ivbackground")); //$NON-NLS-1$ 
			vals[11] = decodeColor(rs.getInt("ivforeground")); //$NON-NLS-1$ 
			vals[12] = rs.getString("ivtooltip"); //$NON-NLS-1$ 
			agent.closeSelect(rs);
			rs.close();
			return vals;
		} catch (IntViewException ive) {
			throw ive;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.repvideo"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Maps the 16 SWT system colour constants to display names, for example SWT.COLOR_DARK_RED to
	 * "DARK RED"; any other code gives "".
	 */
	static String decodeColor(int col) {
		switch (col) {
		case SWT.COLOR_BLACK:
			return "BLACK"; //$NON-NLS-1$
		case SWT.COLOR_CYAN:
			return "CYAN"; //$NON-NLS-1$
		case SWT.COLOR_BLUE:
			return "BLUE"; //$NON-NLS-1$
		case SWT.COLOR_MAGENTA:
			return "MAGENTA"; //$NON-NLS-1$
		case SWT.COLOR_RED:
			return "RED"; //$NON-NLS-1$
		case SWT.COLOR_GREEN:
			return "GREEN"; //$NON-NLS-1$
		case SWT.COLOR_WHITE:
			return "WHITE"; //$NON-NLS-1$
		case SWT.COLOR_YELLOW:
			return "YELLOW"; //$NON-NLS-1$
		case SWT.COLOR_DARK_BLUE:
			return "DARK BLUE"; //$NON-NLS-1$
		case SWT.COLOR_DARK_RED:
			return "DARK RED"; //$NON-NLS-1$
		case SWT.COLOR_DARK_GREEN:
			return "DARK GREEN"; //$NON-NLS-1$
		case SWT.COLOR_DARK_CYAN:
			return "DARK CYAN"; //$NON-NLS-1$
		case SWT.COLOR_DARK_MAGENTA:
			return "DARK MAGENTA"; //$NON-NLS-1$
		case SWT.COLOR_DARK_YELLOW:
			return "DARK YELLOW"; //$NON-NLS-1$
		case SWT.COLOR_GRAY:
			return "GRAY"; //$NON-NLS-1$
		case SWT.COLOR_DARK_GRAY:
			return "DARK GRAY"; //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Inverse of decodeColor, so revDecodeColor(decodeColor(c)) == c for the 16 listed constants.
	 * An unknown name, including "", gives 0, and a null argument throws NullPointerException from
	 * the string switch.
	 */
	static int revDecodeColor(String col) {
		switch (col) {
		case "BLACK": //$NON-NLS-1$
			return SWT.COLOR_BLACK;
		case "CYAN": //$NON-NLS-1$
			return SWT.COLOR_CYAN;
		case "BLUE": //$NON-NLS-1$
			return SWT.COLOR_BLUE;
		case "MAGENTA": //$NON-NLS-1$
			return SWT.COLOR_MAGENTA;
		case "RED": //$NON-NLS-1$
			return SWT.COLOR_RED;
		case "GREEN": //$NON-NLS-1$
			return SWT.COLOR_GREEN;
		case "WHITE": //$NON-NLS-1$
			return SWT.COLOR_WHITE;
		case "YELLOW": //$NON-NLS-1$
			return SWT.COLOR_YELLOW;
		case "DARK BLUE": //$NON-NLS-1$
			return SWT.COLOR_DARK_BLUE;
		case "DARK RED": //$NON-NLS-1$
			return SWT.COLOR_DARK_RED;
		case "DARK GREEN": //$NON-NLS-1$
			return SWT.COLOR_DARK_GREEN;
		case "DARK CYAN": //$NON-NLS-1$
			return SWT.COLOR_DARK_CYAN;
		case "DARK MAGENTA": //$NON-NLS-1$
			return SWT.COLOR_DARK_MAGENTA;
		case "DARK YELLOW": //$NON-NLS-1$
			return SWT.COLOR_DARK_YELLOW;
		case "GRAY": //$NON-NLS-1$
			return SWT.COLOR_GRAY;
		case "DARK GRAY": //$NON-NLS-1$
			return SWT.COLOR_DARK_GRAY;
		}
		return 0;
	}

	@Override
	public void toggleRightArea(boolean enable, Composite parent) {

	}

}
