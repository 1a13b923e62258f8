/*
 * Shows, for one chosen user, a table with one row per field of the current video format and the
 * display rules stored for it in ivfieldrules: hidden, protected, custom show, params, default,
 * chart parameter, colours and tooltip. getVideoControl must run before activateExtension, because
 * activateExtension uses the table and buttons that it creates. activateExtension asks which user
 * to manage through AttributeMgrRequest, then fills the table. openVideoFormat keeps a copy of the
 * fields and refills the table only while the extension is active. Selecting a row highlights the
 * matching screen widget in magenta. Double-clicking a row opens AttributeMgrEditor and writes the
 * edited values back into that row.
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

/**
 * Gestione di attributi per campo/gruppo e costante
 */
public class AttributeMgrExtension extends GenericExtension {

	/**
	 * Copy of the video format fields, in table row order, so row i is fields.get(i); null until
	 * openVideoFormat runs, and the row listener then does nothing.
	 */
	private Vector<VideoField> fields = null;
	private Table table1 = null;
	private Button bFind = null;
	private Button bAssocia = null;
	private IntView manager;
	/**
	 * User chosen in AttributeMgrRequest and used as ivuser in the rule query; when null the table
	 * and both buttons stay disabled.
	 */
	private String managedUsr = null;
	/**
	 * Widget now highlighted in magenta, kept with its original background in _fieldColor so it
	 * can be restored when another row is picked; loadTable clears both without restoring.
	 */
	private Control _field = null;
	private Color _fieldColor = null;
	// I nomi per l'associazione con i grafici
	private String fileVideoxChart = null;
	/**
	 * Record name of the active record, set by loadTable and passed with fileVideoxChart to both
	 * chart dialogs; null before the first successful load.
	 */
	private String formatoRecord = null;
	// Elenco incaricati/utenze
	private String[] listaUte;

	/**
	 * Column headers; their index order is also the layout of every row array: 0 file, 1 record, 2
	 * field, 3 hidden, 4 protected, 5 custom show, 6 params, 7 default flag, 8 default value, 9
	 * chart parameter, 10 background, 11 foreground, 12 tooltip.
	 */
	private static final String[] colName = {
		Messages.getString("text.extensions.attribs.videofile"), 
		Messages.getString("text.extensions.attribs.recordfornat"), 
		Messages.getString("text.extensions.attribs.fieldname"), 
		Messages.getString("default.hidden"), 
		Messages.getString("default.protected"),
		Messages.getString("text.extensions.attribs.customshow"),
		Messages.getString("default.params"), 
		Messages.getString("default.default"),
		Messages.getString("text.extensions.attribs.defaultvalue"), 
		Messages.getString("text.extensions.attribs.graphparam"), 
		Messages.getString("text.extensions.attribs.background"),
		Messages.getString("text.extensions.attribs.foreground"), 
		Messages.getString("text.extensions.attribs.tooltip") 
	};

	public void extensionInit(String asName, String asUser, String asUserGroup, boolean secured, 
			SqlAgent agent, IntView manager, boolean standalone) throws IntViewException
	{
		super.extensionInit(asName, asUser, asUserGroup, secured, agent, manager, standalone);
		// Drops any fields left from an earlier format, so loadTable shows an empty table until
		// openVideoFormat supplies new ones.
		fields = null;
		this.manager = manager;
	}

	public void activateExtension(ToolBar toolBar, Menu menu) throws IntViewException {
		super.activateExtension(toolBar, menu);
		// Recupero l'utente da gestire
		AttributeMgrRequest amr = new AttributeMgrRequest(table1.getShell());
		// A null result means no user was chosen, which disables table, bFind and bAssocia just
		// below.
		managedUsr = amr.open(asName, secured);
		table1.setEnabled(managedUsr != null);
		bFind.setEnabled(managedUsr != null);
		bAssocia.setEnabled(managedUsr != null);
		// Leggo l'elenco degli incaricati / utenze
		listaUte = amr.getUtentiList();
		// Prealimento tabella
		loadTable();
	}

	public void attachVideo(VideoFile video) throws IntViewException {
	}

	/**
	 * Only the table is disposed here; the canvas around it belongs to the parent composite.
	 */
	public void close() {
		if (table1 != null && !table1.isDisposed())
			table1.dispose();
	}

	public void detachVideo(VideoFile video) {
	}

	public String getName() {
		return "Pers.video";
	}

	public String getDescription() {
		return Messages.getString("text.extensions.attribs.videocust");
	}

	// GUI con la tabella degli attributi dei campi
	public Control getVideoControl(Composite father) {
		// Any failure while building the controls gives a null control instead of an exception.
		try {
			Canvas c = new Canvas(father, SWT.NONE);
			c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout gl = new GridLayout(1, false);
			c.setLayout(gl);
			createTable(c);
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	private void createTable(Canvas c) {
		GridLayout griglia = new GridLayout(2, false);
		Canvas formparm = new Canvas(c, SWT.NONE);
		formparm.setLayout(griglia);

		// Two buttons side by side in a two-column grid above the table.
		bFind = new Button(formparm, SWT.PUSH);
		bFind.setText("Editor Grafici");
		bFind.setToolTipText("Apri tool per gestione grafici");
		bFind.setEnabled(managedUsr != null);

		bAssocia = new Button(formparm, SWT.PUSH);
		bAssocia.setText("Associa Grafici");
		bAssocia.setToolTipText("Apri tool per associazione grafici");
		bAssocia.setEnabled(managedUsr != null);

		// A table left from an earlier call is disposed before table1 is replaced.
		if (table1 != null && !table1.isDisposed())
			table1.dispose();

		int style = 0;
		style |= SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;

		table1 = new Table(c, style);
		table1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table1.setLinesVisible(true);
		table1.setHeaderVisible(true);

		int i = 0;
		for (String st : colName) {
			TableColumn column = new TableColumn(table1, SWT.NONE);
			column.setText(st);
			// Columns 6, 8 and 12 (params, default value, tooltip) hold longer text and get 200
			// pixels; the rest get 100.
			if (i == 6 || i == 8 || i == 12)
				column.setWidth(200);
			else
				column.setWidth(100);
			i++;
		}

		table1.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					if (fields == null)
						return;

					int i = table1.getSelectionIndex();
					// Guards against a selection with no matching field, e.g. row 5 when fields
					// holds 5 entries (indices 0 to 4).
					if (i == -1 || fields.size() < i + 1)
						return;

					// Restores the previous widget's colour before highlighting the new one, so at
					// most one widget is magenta.
					if (_field != null)
						_field.setBackground(_fieldColor);
					// Exceptions thrown while resolving the attached widget are caught below and
					// ignored.
					_field = fields.get(i).getCustomWidgetAttached().getInternalWidget();
					_fieldColor = _field.getBackground();
					_field.setBackground(_field.getDisplay().getSystemColor(SWT.COLOR_MAGENTA));
				} catch (IntViewException e) {
				}
			}
		});

		// Double-click or Enter on a row: all 13 cell texts go to the editor, and the row's
		// VideoField (set by loadTable) tells it whether the field is a constant.
		table1.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				int i = table1.getSelectionIndex();
				if (i == -1)
					return;
				TableItem ti = table1.getItem(i);

				// Mi servono tutti i valori della riga
				String[] v = new String[colName.length];
				for (i = 0; i < v.length; i++)
					v[i] = ti.getText(i);

				AttributeMgrEditor editor = new AttributeMgrEditor(table1.getShell(), 
						agent, 
						((VideoField)ti.getData()).getScope() == VideoFieldScope.CONSTANT,
						listaUte);
				
				// Alimento l'editor con il contenuto del record
				String[] vals = editor.open(v, managedUsr);
				// A null result leaves the row unchanged.
				if (vals != null) {
					// Verifico se tutti i valori sono stati ripuliti
					if (vals[3].equals(Messages.getString("default.no"))
							&& vals[4].equals(Messages.getString("default.no"))
							&& vals[5].equals("") && vals[6].equals("")
							&& vals[8].equals("") && vals[9].equals("")
							&& vals[10].equals("") && vals[11].equals("")
							&& vals[12].equals("")
							&& vals[7].equals(Messages.getString("default.no"))) {
						// Se ripulito tutto => riga senza regole
						ti.setBackground(table1.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					} else {
						// Green whenever any rule differs from the defaults loadTable writes; for
						// example, setting only a tooltip makes vals[12] non-empty, so the row
						// turns green.
						ti.setBackground(table1.getDisplay().getSystemColor(SWT.COLOR_GREEN));
					}

					// riaggiorno la riga con quanto fatto nei GUI
					ti.setText(vals);
				}
			}
		});

		bFind.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Opens the chart editor for the trimmed managed user, the kind "field", and the
				// record and file captured by the last loadTable.
				ActionsChartMgrEditor ame = new ActionsChartMgrEditor(
						table1.getShell(), agent, manager);
				try {
					ame.open(managedUsr.trim(), "field", formatoRecord,
							fileVideoxChart);
				} catch (IntViewException e) {
					e.printStackTrace();
				}
			}
		});

		bAssocia.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Opens the chart association dialog with the same user, kind, record and file as
				// the chart editor.
				ActionChartAssign acs = new ActionChartAssign(table1.getShell());
				try {
					acs.open(managedUsr.trim(), "field", formatoRecord, fileVideoxChart, agent);
				} catch (IntViewException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Memorizza i campi del formato video e, se l'estensione e' attiva,
	 * ricarica la tabella
	 * 
	 * @param flds
	 */
	public void openVideoFormat(Vector<VideoField> flds) throws IntViewException {
		// Copia del vettore
		fields = new Vector<VideoField>();
		// Copies the elements, so later changes to the caller's vector do not shift rows against
		// fields.
		for (VideoField f : flds)
			fields.add(f);
		// When inactive the fields are only stored; activateExtension loads the table later.
		if (!isActive()) {
			return;
		}
		loadTable();
	}

	private void loadTable() throws IntViewException {
		// Rows are about to be rebuilt, so any highlighted widget reference becomes stale.
		_field = null;
		_fieldColor = null;
		try {
			table1.removeAll();

			if (fields == null)
				return;

			// One array reused for every row; every index is rewritten on each pass, and
			// repSqlValues fills this same array when a rule exists.
			String[] vals = new String[colName.length];
			for (VideoField f : fields) {
				// The video name comes from the field's record's parent.
				vals[0] = f.getFather().getFather().getVideoName().trim();
				vals[1] = f.getFather().getRecordName().trim();

				// Per le costanti uso la posizione del testo
				vals[2] = (f.getScope() == VideoFieldScope.CONSTANT 
						? f.getTextPosition() : f.getFieldName().trim());

				vals[3] = Messages.getString("default.no");// "No";
				vals[4] = Messages.getString("default.no");// "No";
				vals[5] = "";
				vals[6] = "";
				vals[7] = Messages.getString("default.no");// "No";
				vals[8] = "";
				vals[9] = "";
				vals[10] = "";
				vals[11] = "";
				vals[12] = "";

				// Se esiste un record nella tabella delle regole => allineo
				// appropriatamente
				TableItem ti = new TableItem(table1, SWT.NONE);
				// Lets the double-click listener read this field's scope.
				ti.setData(f);
				String[] vls = repSqlValues(vals);
				if (vls != null) {
					vals = vls;
					ti.setBackground(table1.getDisplay().getSystemColor(SWT.COLOR_GREEN));
				}

				ti.setText(vals);
			}

			// File and record for the chart dialogs come from the manager's active record, not
			// from the listed fields; any failure in this method is wrapped in a VideoException.
			this.fileVideoxChart = manager.getVideoMgr().getActiveRecord().getFather().getVideoName();
			this.formatoRecord = manager.getVideoMgr().getActiveRecord().getRecordName().toString();
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.buildvideo"), e);
		}
	}

	/**
	 * Legge le regole del campo dall'archivio; null se non presenti
	 * 
	 * @param vals
	 */
	private String[] repSqlValues(String[] vals) throws IntViewException {
		// Only the first matching row is read; quotes in user, field, record and file are doubled
		// before being put into the SQL text.
		try {
			ResultSet rs = agent.executeSelect(
				"select * from ivfieldrules "
					+ "where ivuser='" + sqlQuote(managedUsr)
					+ "'  and ivfield='" + sqlQuote(vals[2])
					+ "' and ivrecord='"+ sqlQuote(vals[1])
					+ "' and ivfile='" + sqlQuote(vals[0]) + "'",
				false);

			// Se c'è => alimento dati altrimenti lascio cosi come sono
			if (rs.next()) {
				// Boolean columns become the localized yes or no text that the editor and the "all
				// cleared" check compare against.
				vals[3] = rs.getBoolean("ivhidden") 
						? Messages.getString("default.yes") : Messages.getString("default.no");
				vals[4] = rs.getBoolean("ivprotected") 
						? Messages.getString("default.yes") : Messages.getString("default.no");
				vals[5] = rs.getString("ivcclass");
				vals[6] = rs.getString("ivvclassparms");
				vals[7] = rs.getBoolean("ivsetdft") 
						? Messages.getString("default.yes") : Messages.getString("default.no");
				vals[8] = rs.getString("ivdftval");
				vals[9] = rs.getString("ivchartparm");
				// I colori vanno decodificati!!!
				vals[10] = decodeColor(rs.getInt("ivbackground"));
				vals[11] = decodeColor(rs.getInt("ivforeground"));
				vals[12] = rs.getString("ivtooltip");
			} else
				vals = null;

			// Returns the same array filled in, or null when no rule exists, so the caller keeps
			// its default texts.
			agent.closeSelect(rs);
			rs.close();
		} catch (IntViewException e) {
			// IntViewException passes through unchanged; any other failure becomes an
			// SqlException.
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.repvideo"), e);
		}
		return vals;
	}

	// Raddoppia gli apici per l'uso in un letterale SQL
	private static String sqlQuote(String s) {
		// Doubles each single quote, so O'Neil becomes O''Neil; null stays null.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Decodifica di un intero in un colore testuale (Alla SWT :-)
	 */
	static String decodeColor(int col) {
		// Maps each of the 16 named SWT system colours to its text; any other value gives "".
		switch (col) {
		case SWT.COLOR_WHITE: // Bianco
			return "WHITE";
		case SWT.COLOR_BLACK: // Nero
			return "BLACK";
		case SWT.COLOR_RED: // Rosso
			return "RED";
		case SWT.COLOR_DARK_RED: // Rosso scuro
			return "DARK RED";
		case SWT.COLOR_GREEN: // Verde
			return "GREEN";
		case SWT.COLOR_DARK_GREEN: // Verde scuro
			return "DARK GREEN";
		case SWT.COLOR_YELLOW: // Giallo
			return "YELLOW";
		case SWT.COLOR_DARK_YELLOW: // Giallo scuro
			return "DARK YELLOW";
		case SWT.COLOR_BLUE: // Blu
			return "BLUE";
		case SWT.COLOR_DARK_BLUE: // Blu scuro
			return "DARK BLUE";
		case SWT.COLOR_MAGENTA: // Magenta
			return "MAGENTA";
		case SWT.COLOR_DARK_MAGENTA: // Magenta scuro
			return "DARK MAGENTA";
		case SWT.COLOR_CYAN: // Ciano
			return "CYAN";
		case SWT.COLOR_DARK_CYAN: // Ciano scuro
			return "DARK CYAN";
		case SWT.COLOR_GRAY: // Grigio
			return "GRAY";
		case SWT.COLOR_DARK_GRAY: // Grigio scuro
			return "DARK GRAY";
		default:
			return "";
		}
	}

	/**
	 * Decodifica di un colore testuale in un intero (Alla SWT :-)
	 */
	static int revDecodeColor(String col) {
		// Inverse of decodeColor; col must be non-null, since a switch on a null String throws
		// NullPointerException, and an unknown name such as "" gives 0.
		switch (col) {
		case "WHITE": // Bianco
			return SWT.COLOR_WHITE;
		case "BLACK": // Nero
			return SWT.COLOR_BLACK;
		case "RED": // Rosso
			return SWT.COLOR_RED;
		case "DARK RED": // Rosso scuro
			return SWT.COLOR_DARK_RED;
		case "GREEN": // Verde
			return SWT.COLOR_GREEN;
		case "DARK GREEN": // Verde scuro
			return SWT.COLOR_DARK_GREEN;
		case "YELLOW": // Giallo
			return SWT.COLOR_YELLOW;
		case "DARK YELLOW": // Giallo scuro
			return SWT.COLOR_DARK_YELLOW;
		case "BLUE": // Blu
			return SWT.COLOR_BLUE;
		case "DARK BLUE": // Blu scuro
			return SWT.COLOR_DARK_BLUE;
		case "MAGENTA": // Magenta
			return SWT.COLOR_MAGENTA;
		case "DARK MAGENTA": // Magenta scuro
			return SWT.COLOR_DARK_MAGENTA;
		case "CYAN": // Ciano
			return SWT.COLOR_CYAN;
		case "DARK CYAN": // Ciano scuro
			return SWT.COLOR_DARK_CYAN;
		case "GRAY": // Grigio
			return SWT.COLOR_GRAY;
		case "DARK GRAY": // Grigio scuro
			return SWT.COLOR_DARK_GRAY;
		default:
			return 0;
		}
	}

	public boolean isVideoExtension() {
		// Marks this extension as one that supplies a video-area control through getVideoControl.
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	public void toggleRightArea(boolean enabled, Composite parent) {
	}

}
