/*
 * Shows a modal dialog that edits one field rule for a managed user. open takes a ten-element row
 * (file, record and field, then hidden, protected, widget class, its parameters, default flag,
 * default value and chart parameters), builds the widgets from it and runs the event loop until
 * the shell is disposed. Pressing confirm reaches handleEvent, which writes the rule to the
 * ivfieldrules table through the SqlAgent: it updates first and inserts when no row matched, or it
 * deletes the row when nothing is customized. handleEvent also builds a result array from the
 * edited values, and open returns it; the result stays null when the dialog is closed any other
 * way. The constant flag narrows the widget class list and disables most editing controls.
 */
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
 * Registered as a listener only on the confirm button, so its handleEvent is the save path; the
 * other buttons use their own anonymous listeners.
 */
public class AttributeMgrEditor extends Dialog implements Listener {

	/**
	 * Created anew by each open call; the listeners and handleEvent dispose it to end open's event
	 * loop.
	 */
	private Shell shell = null;

	Text tCustParms = null;
	Text tChartParms = null;
	Text tDftVal = null;
	Button bDft = null;
	Combo cClass = null;
	Button bHidden = null;
	Button bProtected = null;
	Button bOk = null;
	Button bCancel = null;
	Button bAction = null;
	Button bHelpFld = null;
	Button bHelpPgm = null;

	/**
	 * Result of the last open; reset to null at the start of open and filled only by handleEvent,
	 * so a cancel or a window close yields null.
	 */
	private String[] rowVals = null;
	/**
	 * Row passed to open; indices 0, 1 and 2 hold the file, record and field that key every SQL
	 * statement and the helper editors.
	 */
	private String[] actVals = null;
	private String managedUsr = null;

	private SqlAgent agent = null;

	/**
	 * When true, the class list is limited to loadableClassesConst and the hidden, protected,
	 * default and action controls are disabled.
	 */
	private boolean constant = false;

	/**
	 * Widget class names as stored in ivcclass, with an empty first entry for no custom widget;
	 * index i matches loadableClassesDes[i] when constant is false.
	 */
	private final static String[] loadableClasses = new String[] { "", "CAppName", "CButton", "CCheck", "CCmd", "CCombo", "CComboBig", "CDate", "CLnk", "CSkype", "CHide", "CMsg",
			"CPgmTitle", "CSql", "CIOSqlTt", "CLabelSqlTt" };

	private final static String[] loadableClassesConst = new String[] { "", "CHide" };

	/**
	 * Display names parallel to the active class list; getClassByDescr and getDescrByClass
	 * translate between the two by shared index.
	 */
	private String[] loadableClassesDes = null;

	private String[] listaUte = null;

	//************************************************************
	// Constructor AttributeMgrEditor(Shell,SqlAgent,boolean,String[])
	//************************************************************
	public AttributeMgrEditor(Shell shlParent, SqlAgent agent, boolean constant, String[] listaUte) {
		super(shlParent);

		this.constant = constant;

		this.agent = agent;

		this.listaUte = listaUte;

		rowVals = null;

		// Descriptions are built once here, from the constant flag set just above, before loadUI
		// fills the combo from them.
		loadClassDes();

	}

	//************************************************************
	// Method loadClassDes()
	//************************************************************
	private void loadClassDes() {
		// For each class name, loads the widget class and invokes getSymbolicName with no target
		// and no arguments. If loading or the call throws, the slot falls back to a raw class
		// name, so every index stays filled.
		if (constant) {
			loadableClassesDes = new String[loadableClassesConst.length];
			for (int i = 0; i < loadableClassesConst.length; i++) {
				try {
					Class<? extends GenericCustomWidget> c = CustomLoader.getCustomWidgetClass(loadableClassesConst[i]);
					loadableClassesDes[i] = (String) c.getMethod("getSymbolicName", (Class<?>[]) null).invoke(null, (Object[]) null);
				} catch (Exception e) {
					loadableClassesDes[i] = loadableClasses[i];
				}
			}
		} else {
			loadableClassesDes = new String[loadableClasses.length];
			for (int i = 0; i < loadableClasses.length; i++) {
				try {
					Class<? extends GenericCustomWidget> c = CustomLoader.getCustomWidgetClass(loadableClasses[i]);
					loadableClassesDes[i] = (String) c.getMethod("getSymbolicName", (Class<?>[]) null).invoke(null, (Object[]) null);
				} catch (Exception e) {
					loadableClassesDes[i] = loadableClasses[i];
				}
			}
		}
	}

	//************************************************************
	// Method open(..)
	//************************************************************
	public String[] open(String[] actVals, String managedUsr) {

		// Kept in fields because loadUI and the button listeners read them while the event loop
		// runs.
		this.actVals = actVals;
		this.managedUsr = managedUsr;
		// Clearing the result here stops a reused dialog from returning the previous save when it
		// is cancelled.
		rowVals = null;

		setText(Messages.getString("text.extensions.attribs.attribsmodif"));

		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());

		loadUI();

		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		// Blocks until a listener disposes the shell, then returns whatever handleEvent stored.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return rowVals;

	}

	//************************************************************
	// Method loadUI()
	//************************************************************
	private void loadUI() {

		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);

		bHidden = new Button(shell, SWT.CHECK);
		bHidden.setText(Messages.getString("text.extensions.attribs.hiddenfield"));
		// Flags arrive as localized yes/no strings; any value other than the localized yes leaves
		// the box unchecked.
		bHidden.setSelection(actVals[3].equals(Messages.getString("default.yes")));
		bHidden.setEnabled(!constant);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		bHidden.setLayoutData(gd);

		bProtected = new Button(shell, SWT.CHECK);
		bProtected.setText(Messages.getString("text.extensions.attribs.protectedfield"));
		bProtected.setSelection(actVals[4].equals(Messages.getString("default.yes")));
		bProtected.setEnabled(!constant);
		gd = new GridData();
		gd.horizontalSpan = 2;
		bProtected.setLayoutData(gd);

		Label l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.personalmgr"));

		cClass = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		loadComboValues();
		// Maps the stored class name to its display text; a name not in the active list yields an
		// empty string.
		cClass.setText(getDescrByClass(actVals[5]));

		l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.persparms"));

		tCustParms = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		tCustParms.setTextLimit(1024);
		tCustParms.setText(actVals[6]);
		gd = new GridData();
		gd.heightHint = 60;
		gd.widthHint = 200;
		tCustParms.setLayoutData(gd);

		bDft = new Button(shell, SWT.CHECK);
		bDft.setText(Messages.getString("text.extensions.attribs.defaultvalue"));
		bDft.setSelection(actVals[7].equals(Messages.getString("default.yes")));
		bDft.setEnabled(!constant);

		tDftVal = new Text(shell, SWT.BORDER);
		tDftVal.setTextLimit(2048);
		tDftVal.setText(actVals[8]);
		tDftVal.setEnabled(bDft.getSelection());
		tDftVal.setEnabled(!constant);
		gd = new GridData();
		gd.widthHint = 200;
		tDftVal.setLayoutData(gd);

		l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.chartparms"));

		tChartParms = new Text(shell, SWT.BORDER);
		tChartParms.setText(actVals[9]);
		gd = new GridData();
		gd.widthHint = 200;
		tChartParms.setLayoutData(gd);

		// A nested three-column grid holds the five buttons, so they wrap onto two rows (three,
		// then two).
		Canvas cv = new Canvas(shell, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		cv.setLayoutData(gd);
		cv.setLayout(new GridLayout(3, true));

		bOk = new Button(cv, SWT.PUSH);
		bOk.setText(Messages.getString("default.confirm"));
		// The dialog itself handles confirm; see handleEvent.
		bOk.addListener(SWT.Selection, this);
		bOk.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		bCancel = new Button(cv, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel"));
		bCancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bCancel.addListener(SWT.Selection, new Listener() {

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

			public void handleEvent(Event event) {
				try {
					// Opens the actions editor keyed by the trimmed user, then field, record and
					// file in that order.
					ActionsMgrEditor ame = new ActionsMgrEditor(shell, agent, listaUte);
					ame.open(managedUsr.trim(), actVals[2], actVals[1], actVals[0]);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}

		});

		bHelpFld = new Button(cv, SWT.PUSH);
		bHelpFld.setText(Messages.getString("text.extensions.attribs.26"));
		bHelpFld.setToolTipText(Messages.getString("tooltip.extensions.helpspc"));
		bHelpFld.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bHelpFld.setEnabled(!constant);
		bHelpFld.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				try {
					HelpMgrEditor hme = new HelpMgrEditor(shell, agent);
					// Field help passes field, record and file; the program help button below
					// passes only the file, with nulls for the other two.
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

			public void handleEvent(Event event) {
				try {
					HelpMgrEditor hme = new HelpMgrEditor(shell, agent);
					hme.open(null, null, actVals[0]);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}

		});

		// Keeps the value box enabled only while the default checkbox is ticked.
		bDft.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				tDftVal.setEnabled(bDft.getSelection());
			}

		});

	}

	//************************************************************
	// Method loadComboValues()
	//************************************************************
	private void loadComboValues() {
		// Adds the names in description order; on save, getClassByDescr maps the chosen text back
		// by matching it against the same array.
		for (String s : loadableClassesDes) {
			cClass.add(s);
		}
	}

	//************************************************************
	// Method finalize()
	//************************************************************
	@Override
	protected void finalize() throws Throwable {
		if (!shell.isDisposed()) {
			shell.dispose();
		}
		super.finalize();
	}

	//************************************************
	// private method showErrMsgBox(Exception exerr)
	//************************************************
	private void showErrMsgBox(Exception exerr) {

		// Shows the exception in the application's error dialog, parented to this dialog's shell.
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);

	}

	//************************************************
	// method handleEvent(Event event)
	//************************************************
	public void handleEvent(Event event) {
		try {
			// Empty or unmatched combo text maps to an empty class.
			String c = getClassByDescr(cClass.getText());
			String cp = tCustParms.getText();
			String dv = tDftVal.getText();
			String chprm = tChartParms.getText();
			// Without a custom class the parameters have no widget to apply to, so they are
			// cleared before saving.
			if (c.isEmpty()) {
				cp = "";
			}
			// Booleans are spelled as the SQL literals true/false and placed unquoted in the
			// statements.
			String h = (bHidden.getSelection()) ? "true" : "false";
			String p = (bProtected.getSelection()) ? "true" : "false";
			String d = (bDft.getSelection()) ? "true" : "false";

			// Every text value passes through fixStringSpecialChars before being quoted; the where
			// clause identifies the rule by user, field, record and file.
			String sqlWhere = "where ivuser='" + agent.fixStringSpecialChars(managedUsr.trim()) + "' and ivfield='" + agent.fixStringSpecialChars(actVals[2]) + "' and ivrecord='" + agent.fixStringSpecialChars(actVals[1]) + "' and ivfile='" + agent.fixStringSpecialChars(actVals[0]) + "'";
			// The row is kept if any of class, hidden, protected, default flag or chart parameters
			// is set; custom parameters or a default value alone do not keep it. For example, a
			// typed default value with the checkbox off and nothing else set leads to the delete
			// branch.
			if (!c.isEmpty() || !h.equals("false") || !p.equals("false") || !d.equals("false") || !chprm.equals("")) {
				int rows = agent.executeUpdate("update ivfieldrules set ivhidden=" + h + ", ivprotected=" + p + ", ivcclass='" + agent.fixStringSpecialChars(c) + "', ivvclassparms='" + agent.fixStringSpecialChars(cp) + "', ivdftval='" + agent.fixStringSpecialChars(dv) + "', ivchartparm='" + agent.fixStringSpecialChars(chprm) + "', ivonlydft=false, ivsetdft=" + d + " " + sqlWhere);
				// The update and the following insert act as an upsert: zero affected rows means
				// no rule existed for this key yet.
				if (rows == 0) {
					agent.executeUpdate("insert into ivfieldrules (ivuser, ivfield, ivrecord, ivfile, ivhidden, ivprotected, ivcclass, ivvclassparms, ivdftval, ivonlydft, ivsetdft, ivchartparm) values('" + agent.fixStringSpecialChars(managedUsr) + "', '" + agent.fixStringSpecialChars(actVals[2]) + "', '" + agent.fixStringSpecialChars(actVals[1]) + "', '" + agent.fixStringSpecialChars(actVals[0]) + "', " + h + ", " + p + ", '" + agent.fixStringSpecialChars(c) + "', '" + agent.fixStringSpecialChars(cp) + "', '" + agent.fixStringSpecialChars(dv) + "', false, " + d + ", '" + agent.fixStringSpecialChars(chprm) + "' )");
				}
			} else {
				// Nothing left to customize: drop the rule row altogether
				if (!shell.isDisposed())
					shell.dispose();
				// Removes the rule; the returned row then shows the cleared state, with localized
				// no flags and empty texts.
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
				return;
			}

			// Rebuilds the row for the caller, turning true/false back into localized yes/no so it
			// matches the format that open received.
			rowVals = new String[actVals.length];
			rowVals[0] = actVals[0];
			rowVals[1] = actVals[1];
			rowVals[2] = actVals[2];
			rowVals[3] = (h.equals("true")) ? Messages.getString("default.yes") : Messages.getString("default.no");
			rowVals[4] = (p.equals("true")) ? Messages.getString("default.yes") : Messages.getString("default.no");
			rowVals[5] = c;
			rowVals[6] = cp;
			rowVals[7] = (d.equals("true")) ? Messages.getString("default.yes") : Messages.getString("default.no");
			rowVals[8] = dv;
			rowVals[9] = chprm;
			if (!shell.isDisposed())
				shell.dispose();

		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	//************************************************************
	// private String getClassByDescr(String s)
	//************************************************************
	private String getClassByDescr(String s) {

		// Empty text returns early, meaning no custom class.
		if (s.isEmpty()) {
			return s;
		}

		// Linear search by display text; the first matching description wins, and the class comes
		// from whichever list constant selects, at the same index.
		for (int i = 0; i < loadableClassesDes.length; i++) {
			if (loadableClassesDes[i].equals(s)) {
				if (constant) {
					return loadableClassesConst[i];
				} else {
					return loadableClasses[i];
				}
			}
		}

		return "";

	}

	//************************************************************
	// private String getDescrByClass(String s)
	//************************************************************
	private String getDescrByClass(String s) {

		// Reverse of getClassByDescr: finds the name in the active list and returns the
		// description at the same index; unmatched names give an empty string.
		if (s.isEmpty()) {
			return s;
		}

		if (constant) {
			for (int i = 0; i < loadableClassesConst.length; i++) {
				if (loadableClassesConst[i].equals(s)) {
					return loadableClassesDes[i];
				}
			}
		} else {
			for (int i = 0; i < loadableClasses.length; i++) {
				if (loadableClasses[i].equals(s)) {
					return loadableClassesDes[i];
				}
			}
		}

		return "";

	}

}
