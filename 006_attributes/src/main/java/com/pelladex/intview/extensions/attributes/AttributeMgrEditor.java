package com.pelladex.intview.extensions.attributes;

import com.pelladex.intview.actions.ActionsMgrEditor;
import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.help.HelpMgrEditor;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * AttributeMgrEditor Finestra di dialogo per la gestione di esterne classi
 */
public class AttributeMgrEditor extends Dialog implements Listener {

	private Shell shell = null;

	// Campi di parametri:
	Text tCustParms = null; // Personal manager input parameters
	Text tChartParms = null; // Chart input parameters
	Text tTooltip = null;
	Text tDftVal = null;
	Button bDft = null;
	Combo cClass = null;
	Combo cForeground = null;
	Combo cBackground = null;
	
	// Selezioni:
	Button bHidden = null;
	Button bProtected = null;

	// Pulsanti:
	Button bOk = null;
	Button bCancel = null;
	Button bAction = null;
	Button bHelpFld = null;
	Button bHelpPgm = null;

	// Valori destinati al chiamante, formati da:
	// 0: file del data storage
	// 1: id del record
	// 2: id del campo
	// 3: flag di hidden
	// 4: flag di modificabilita'
	// 5: classe di estensione
	// 6: parametri di estensione
	// 7: flag di default da valore
	// 8: valore di default
	// 9: parametri dei grafici
	// 10: Id Os/400 colore di background
	// 11: Id Os/400 colore di foreground
	// 12: tooltip
	private String[] rowVals = null;

	// Valori da visualizzare:
	// 0: file del data storage
	// 1: id del record
	// 2: id del campo
	// 3: flag di hidden
	// 4: flag di modificabilita'
	// 5: classe di estensione
	// 6: parametri di estensione
	// 7: flag di default da valore
	// 8: valore di default
	// 9: parametri dei grafici
	// 10: Id Os/400 colore di background
	// 11: Id Os/400 colore di foreground
	// 12: tooltip
	private String[] actVals = null;

	private String managedUsr = null; // Utente letto
	private SqlAgent agent = null; // Conessione al DB principale
	private boolean constant = false; // Flag di campo costante
	/**
	 * The empty first entry stands for no personal manager class.
	 */
	private static final String[] loadableClassesConst = { "", "CHide" };

	/**
	 * Lista dei colori disponibili per background/foreground
	 */
	public static final int[] loadableColors = { 
		0, 2, 9, 13, 10, 14, 16, 6, 12, 4, 8, 15, 5, 11, 3, 1, 7
	};

	private String[] loadableClassesDes = null; // Lista delle descrizioni

	private String[] listaUte;

	/**
	 * Costruttore
	 * 
	 * @param shlParent
	 *            La finestra dello shell parent
	 * @param agent
	 *            La connessione al DB principale
	 * @param constant
	 *            Finestra di editazione per costanti, altrimenti variabili
	 * @param listaUte
	 *            Elenco degli utenti titolati alla security
	 */
	public AttributeMgrEditor(Shell shlParent, SqlAgent agent,
			boolean constant, String[] listaUte) {

		super(shlParent);
		this.constant = constant;
		this.agent = agent;
		this.listaUte = listaUte;
		rowVals = null;
		loadClassDes();
	}

	/**
	 * Loads the class description list
	 */
	private void loadClassDes() {

		// Constant fields may only use the classes in loadableClassesConst; descriptions are kept
		// in the same order as the class array so that an index maps a description back to its
		// class.
		if (constant) {
			loadableClassesDes = new String[loadableClassesConst.length];
			for (int i = 0; i < loadableClassesConst.length; i++) {

				try {

					Class<? extends GenericCustomWidget> widgetClass = CustomLoader
							.getCustomWidgetClass(loadableClassesConst[i]);
					// getSymbolicName is invoked with a null target, so it must be a static method
					// of the widget class.
					loadableClassesDes[i] = (String) widgetClass.getMethod(
							"getSymbolicName").invoke(null);
				} catch (Exception e) {
					// When the symbolic name cannot be read, the description falls back to the
					// class name itself.
					loadableClassesDes[i] = loadableClassesConst[i];
				}
			}
			return;
		}

		loadableClassesDes = new String[CustomLoader.LOADABLE_CLASSES.length];
		for (int i = 0; i < CustomLoader.LOADABLE_CLASSES.length; i++) {
			try {
				Class<? extends GenericCustomWidget> widgetClass = CustomLoader
						.getCustomWidgetClass(CustomLoader.LOADABLE_CLASSES[i]);
				loadableClassesDes[i] = (String) widgetClass.getMethod(
						"getSymbolicName").invoke(null);
			} catch (Exception e) {
				loadableClassesDes[i] = CustomLoader.LOADABLE_CLASSES[i];
			}
		}
	}

	/**
	 * Presenta la finestra di editazione
	 * 
	 * @param actVals
	 *            Valori attuali. Vedi campo actVal
	 * @param managedUsr
	 *            Utente del quale si sta mantenendo la security
	 * @return I valori eventualmente modificati. Vedi il campo rowVal. NULL se
	 *         l'operazione dell'utente viene cancellata.
	 */
	public String[] open(String[] actVals, String managedUsr) {

		// actVals must hold the 13 entries described above; entries 3, 4 and 7 are compared with
		// the localized yes text and none may be null.
		this.actVals = actVals;
		this.managedUsr = managedUsr;
		// Reset so that closing the window without confirming returns null.
		rowVals = null;

		setText(Messages.getString("text.extensions.attribs.attribsmodif"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.BORDER | SWT.APPLICATION_MODAL
				| SWT.TITLE | SWT.CLOSE);
		shell.setText(getText());
		shell.setImage(parent.getImage());

		loadUI();

		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
		// Blocks until the shell is disposed by Confirm, Cancel or the close button.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return rowVals;
	}

	/**
	 * Carica l'interfaccia utente
	 */
	private void loadUI() {

		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);
		GridData gd;
		Label label;

		// Selezioni:
		bHidden = new Button(shell, SWT.CHECK);
		bHidden.setText(Messages
				.getString("text.extensions.attribs.hiddenfield"));
		bHidden.setSelection(actVals[3].equals(Messages
				.getString("default.yes")));
		// Constant fields cannot be hidden or protected, nor can they have actions or field help.
		bHidden.setEnabled(!constant);
		gd = new GridData();
		gd.horizontalSpan = 2;
		bHidden.setLayoutData(gd);

		bProtected = new Button(shell, SWT.CHECK);
		bProtected.setText(Messages
				.getString("text.extensions.attribs.protectedfield"));
		bProtected.setSelection(actVals[4].equals(Messages
				.getString("default.yes")));
		bProtected.setEnabled(!constant);
		gd = new GridData();
		gd.horizontalSpan = 2;
		bProtected.setLayoutData(gd);

		// Personal manager class:
		label = new Label(shell, SWT.NONE);
		label.setText(Messages
				.getString("text.extensions.attribs.personalmgr"));
		cClass = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		loadComboValues();
		cClass.setText(getDescrByClass(actVals[5]));

		// Background:
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.attribs.background"));
		cBackground = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		loadComboValuesColor(cBackground);
		cBackground.setText(actVals[10]);

		// Foreground:
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.attribs.foreground"));
		cForeground = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		loadComboValuesColor(cForeground);
		cForeground.setText(actVals[11]);

		// Personal manager parameters:
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.attribs.persparms"));
		tCustParms = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		tCustParms.setTextLimit(1024);
		tCustParms.setText(actVals[6]);
		gd = new GridData();
		gd.heightHint = 60;
		gd.widthHint = 200;
		tCustParms.setLayoutData(gd);

		// Default value:
		bDft = new Button(shell, SWT.CHECK);
		bDft.setText(Messages
				.getString(constant ? "text.extensions.attribs.defaultvalueconst"
						: "text.extensions.attribs.defaultvalue"));
		bDft.setSelection(actVals[7].equals(Messages.getString("default.yes")));
		tDftVal = new Text(shell, SWT.BORDER);
		tDftVal.setTextLimit(2048);
		tDftVal.setText(actVals[8]);
		// The default value is editable only while the default flag is checked; the listener at
		// the end of loadUI keeps the two in step.
		tDftVal.setEnabled(bDft.getSelection());
		gd = new GridData();
		gd.widthHint = 200;
		tDftVal.setLayoutData(gd);

		// Chart input parameters:
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.attribs.chartparms"));
		tChartParms = new Text(shell, SWT.BORDER);
		tChartParms.setText(actVals[9]);
		gd = new GridData();
		gd.widthHint = 200;
		tChartParms.setLayoutData(gd);

		// Tooltip:
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.attribs.tooltip"));
		tTooltip = new Text(shell, SWT.BORDER);
		tTooltip.setText(actVals[12]);
		tTooltip.setTextLimit(256);
		gd = new GridData();
		gd.widthHint = 200;
		tTooltip.setLayoutData(gd);

		// Pulsanti:
		Canvas cv = new Canvas(shell, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		cv.setLayoutData(gd);
		cv.setLayout(new GridLayout(3, true));
		
		bOk = new Button(cv, SWT.PUSH);
		bOk.setText(Messages.getString("default.confirm"));
		bOk.addListener(SWT.Selection, this);
		bOk.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		bCancel = new Button(cv, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel"));
		bCancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bCancel.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (!shell.isDisposed())
					shell.dispose();
			}
		});

		bAction = new Button(cv, SWT.PUSH);
		bAction.setText(Messages.getString("default.actions"));
		bAction.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bAction.setEnabled(!constant);
		bAction.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {

				// Apre la finestra di editazione dell'action. Tutti i parametri
				// sono in input.
				try {

					ActionsMgrEditor ame = new ActionsMgrEditor(shell, agent,
							listaUte);
					// The user name is trimmed here and in the SQL key, but the insert stores it
					// untrimmed.
					ame.open(managedUsr.trim(), actVals[2], actVals[1],
							actVals[0]);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
		});

		bHelpFld = new Button(cv, SWT.PUSH);
		bHelpFld.setText(Messages.getString("text.extensions.attribs.26"));
		bHelpFld.setToolTipText(Messages
				.getString("tooltip.extensions.helpspc"));
		bHelpFld.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bHelpFld.setEnabled(!constant);
		bHelpFld.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {

				// Apre la finestra di editazione dell'help del campo. Tutti i
				// parametri sono in input.
				try {

					HelpMgrEditor hme = new HelpMgrEditor(shell, agent);
					hme.open(actVals[2], actVals[1], actVals[0]);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
		});

		bHelpPgm = new Button(cv, SWT.PUSH);
		bHelpPgm.setText(Messages.getString("text.extensions.attribs.28"));
		bHelpPgm.setToolTipText(Messages.getString("tooltip.extensions.help"));
		bHelpPgm.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bHelpPgm.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {

				// Apre la finestra di editazione dell'help del file.
				try {

					HelpMgrEditor hme = new HelpMgrEditor(shell, agent);
					// Null field and record open the help of the whole file.
					hme.open(null, null, actVals[0]);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
		});

		bDft.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				tDftVal.setEnabled(bDft.getSelection());
			}
		});
	}

	/**
	 * Carica le descrizioni delle classi nella combo
	 */
	private void loadComboValues() {

		for (String s : loadableClassesDes)
			cClass.add(s);
	}

	/**
	 * Carica i colori disponibili nella combo
	 */
	private void loadComboValuesColor(Combo combo) {

		for (int s : loadableColors)
			combo.add(AttributeMgrExtension.decodeColor(s));
	}

	@Override
	protected void finalize() throws Throwable {

		if (!shell.isDisposed())
			shell.dispose();

		super.finalize();
	}

	/**
	 * Presenta un messaggio d'errore
	 * 
	 * @param exerr
	 */
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}

	@Override
	public void handleEvent(Event event) {

		try {

			String c = getClassByDescr(cClass.getText());
			// The color combos hold decoded names, so they are mapped back to their numeric ids
			// for storage.
			int bg = AttributeMgrExtension.revDecodeColor(cBackground
					.getText());
			int fg = AttributeMgrExtension
					.revDecodeColor(cForeground.getText());

			String cp = tCustParms.getText();
			String dv = tDftVal.getText();
			String chprm = tChartParms.getText();
			String tooltip = tTooltip.getText();
			// Parameters of the personal manager only have meaning with a class chosen; with no
			// class they are cleared so that stale text is not saved.
			if (c.isEmpty()) {
				cp = "";
			}

			// Flags are written as SQL boolean literals, not as the localized yes/no used for
			// display.
			String h = bHidden.getSelection() ? "true" : "false";
			String p = bProtected.getSelection() ? "true" : "false";
			String d = bDft.getSelection() ? "true" : "false";

			int rows;
			// The key is the same for delete and update; every value is passed through
			// fixStringSpecialChars before being quoted into the SQL text.
			String sqlWhere = "where ivuser='"
					+ agent.fixStringSpecialChars(managedUsr.trim())
					+ "' and ivfield='" + agent.fixStringSpecialChars(actVals[2])
					+ "' and ivrecord='" + agent.fixStringSpecialChars(actVals[1])
					+ "' and ivfile='" + agent.fixStringSpecialChars(actVals[0])
					+ "'";
			// An attribute row with no class, all flags off, no chart parameters, no tooltip and
			// both colors at 0 carries no information, so the rule row is deleted instead of
			// stored; the returned row then shows the empty defaults.
			if (c.isEmpty() && h.equals("false") && p.equals("false")
					&& d.equals("false") && chprm.equals("")
					&& tooltip.equals("") && fg == 0 && bg == 0) {

				// Cancellazione:
				if (!shell.isDisposed())
					shell.dispose();
				agent.executeUpdate("delete from ivfieldrules " + sqlWhere);
				rowVals = new String[actVals.length];
				rowVals[0] = actVals[0];
				rowVals[1] = actVals[1];
				rowVals[2] = actVals[2];
				rowVals[3] = Messages.getString("default.no");
				rowVals[4] = Messages.getString("default.no");
				rowVals[5] = "";
				rowVals[6] = "";
				rowVals[7] = Messages.getString("default.no");
				rowVals[8] = "";
				rowVals[9] = "";
				rowVals[10] = "";
				rowVals[11] = "";
				rowVals[12] = "";
				return;
			}

			// Aggiornamento:
			rows = agent.executeUpdate("update ivfieldrules set " + "ivhidden="
					+ h + ", ivprotected=" + p + ", ivcclass='" + c + "', "
					+ "ivvclassparms='" + agent.fixStringSpecialChars(cp)
					+ "', ivdftval='" + agent.fixStringSpecialChars(dv)
					+ "', ivchartparm='" + agent.fixStringSpecialChars(chprm)
					+ "', ivtooltip='" + agent.fixStringSpecialChars(tooltip)
					+ "', ivonlydft=false" + ", ivsetdft=" + d
					+ ", ivbackground=" + bg + ", ivforeground=" + fg + " "
					+ sqlWhere);

			// Upsert: the update runs first and the insert only when no row matched the user,
			// field, record and file key.
			if (rows == 0)
				agent.executeUpdate("insert into ivfieldrules (ivuser, ivfield, ivrecord, ivfile, ivhidden, ivprotected, ivcclass, ivvclassparms, "
						+ "ivdftval, ivonlydft, ivsetdft, ivchartparm, ivtooltip, ivbackground, ivforeground) "
						+ "values('"
						+ agent.fixStringSpecialChars(managedUsr)
						+ "', '"
						+ agent.fixStringSpecialChars(actVals[2])
						+ "', '"
						+ agent.fixStringSpecialChars(actVals[1])
						+ "', '"
						+ agent.fixStringSpecialChars(actVals[0])
						+ "', "
						+ h
						+ ", "
						+ p
						+ ", '"
						+ c
						+ "', '"
						+ agent.fixStringSpecialChars(cp)
						+ "', '"
						+ agent.fixStringSpecialChars(dv)
						+ "', false, "
						+ d
						+ ", '"
						+ agent.fixStringSpecialChars(chprm)
						+ "', '"
						+ agent.fixStringSpecialChars(tooltip)
						+ "', "
						+ bg
						+ ", " + fg + ")");

			// rowVals mirrors the actVals layout, with flags turned back into the localized yes/no
			// text and colors into their decoded names, so the caller can show it without
			// reloading.
			rowVals = new String[actVals.length];
			rowVals[0] = actVals[0];
			rowVals[1] = actVals[1];
			rowVals[2] = actVals[2];
			rowVals[3] = h.equals("true") ? Messages
					.getString("default.yes") : Messages
					.getString("default.no");
			rowVals[4] = p.equals("true") ? Messages.getString("default.yes")
					: Messages.getString("default.no");
			rowVals[5] = c;
			rowVals[6] = cp;
			rowVals[7] = d.equals("true") ? Messages.getString("default.yes")
					: Messages.getString("default.no");
			rowVals[8] = dv;
			rowVals[9] = chprm;
			rowVals[10] = AttributeMgrExtension.decodeColor(bg);
			rowVals[11] = AttributeMgrExtension.decodeColor(fg);
			rowVals[12] = tooltip;

			// Closing the shell ends the event loop in open, which then returns rowVals; on an
			// exception the dialog stays open and rowVals stays null.
			if (!shell.isDisposed())
				shell.dispose();
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Ritorna il nome della classe dalla descrizione
	 * 
	 * @param text
	 *            La descrizione
	 * @return Il nome
	 */
	private String getClassByDescr(String text) {
		if (text.isEmpty())
			return text;
		
		// The description list is parallel to the class array chosen by the constant flag; an
		// unknown description yields an empty class, which is treated as no class.
		for (int i = 0; i < loadableClassesDes.length; i++) {
			if (loadableClassesDes[i].equals(text)) {
				if (constant)
					return loadableClassesConst[i];
				return CustomLoader.LOADABLE_CLASSES[i];
			}
		}
		return "";
	}

	/**
	 * Ritorna la descrizione della classe dal nome
	 * 
	 * @param text
	 *            Il nome della classe
	 * @return La descrizione
	 */
	private String getDescrByClass(String text) {
		// An empty class name maps to an empty description, which leaves the read-only combo with
		// no selection.
		if (text.isEmpty())
			return text;

		if (constant) {

			for (int i = 0; i < loadableClassesConst.length; i++) {

				if (loadableClassesConst[i].equals(text))
					return loadableClassesDes[i];
			}
			return "";
		}

		for (int i = 0; i < CustomLoader.LOADABLE_CLASSES.length; i++) {

			if (CustomLoader.LOADABLE_CLASSES[i].equals(text))
				return loadableClassesDes[i];
		}
		return "";
	}
}
