/*
 * A modal SWT dialog that edits the rule row for one screen field: hidden, protected, a custom
 * widget class with its parameters, and a default value. The caller passes a nine-slot string
 * array and a user to open, which builds the controls, runs the event loop until the shell is
 * disposed, and returns the result array. Confirm writes through SqlAgent to the ivfieldrules
 * table: if every option is unset the row is deleted; otherwise an update is tried, followed by an
 * insert when no row matched. The readOnly flag passed to the constructor picks one of two fixed
 * class-name arrays, whose positions match the symbolic names shown in the combo.
 */
package com.pelladex.intview.extensions.attributes;

import java.lang.reflect.Method;

import com.pelladex.intview.actions.ActionsMgrEditor;
import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.help.HelpMgrEditor;
import com.pelladex.intview.sql.SqlAgent;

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
 * The dialog is itself the Listener for the Confirm button; the other buttons use anonymous
 * listeners.
 */
public class AttributeMgrEditor extends Dialog implements Listener {

	/**
	 * class used to define and maintain the attributes of each field in a screen
	 * 
	 * Attributes are defined in IVFIELDRULES table
	 * 
	 */
	Shell shell = null;
	private Text persParms = null;
	Text defaultValue = null;
	Button defaultCheck = null;
	private Combo personalMgr = null;
	private Button hiddenCheck = null;
	private Button protectedCheck = null;
	private Button confirmButton = null;
	private Button cancelButton = null;
	private Button actionsButton = null;
	private Button helpSpcButton = null;
	private Button helpButton = null;
	/**
	 * Stays null until Confirm completes, so open returns null when the dialog is closed by Cancel
	 * or the window frame.
	 */
	private String[] result = null;
	/**
	 * Slots 0 to 2 are file, record and field; slots 3 to 8 are hidden flag, protected flag, class
	 * name, class parameters, default flag and default value, with the flags held as the localized
	 * yes/no strings.
	 */
	String[] attributes = null;
	String user = null;
	SqlAgent sqlAgent = null;
	/**
	 * When true, the hidden-class list is used and the check boxes, default text, Actions and
	 * specific Help buttons are disabled.
	 */
	private boolean readOnly = false;
	
	/**
	 * Position matters: entry i pairs with symbolicNames[i], and the combo's text is mapped back
	 * to a class name by that index; the empty first entry means no class.
	 */
	private static final String[] CLASS_NAMES = new String[] {
		"",				//no Class
		"CAppName",		//application name
		"CButton",		//button
		"CCheck", 		//check
		"CCmd",			//command
		"CCombo", 		//combo
		"CComboBig",	//big combo, with many items
		"CDate", 		//date field
		"CLnk", 		//link
		"CSkype", 		//call with Skype
		"CHide",		//not shown
		"CMsg", 		//message window
		"CPgmTitle",	//program title
		"CSql", 		//combo with values from SQL
	};

	private static final String[] HIDDEN_CLASS_NAMES = new String[] {
		"",				//no Class
		"CHide",		//not shown
	};

	/**
	 * Parallel to whichever class-name array readOnly selects, filled once in the constructor.
	 */
	private String[] symbolicNames = null; //for local language
	
	public AttributeMgrEditor(Shell parent, SqlAgent sqlAgent, boolean readOnly) {
		
		super (parent);
		this.readOnly = readOnly;
		this.sqlAgent = sqlAgent;

		result = null;
		
		this.initSymbolicNames();
		
	}

	/**
	 * 
	 * initSymbolicNames is used to convert to local names the field Java names
	 */

	private void initSymbolicNames() {
		
		// Both branches fill one display name per array slot, so the combo and the lookups by
		// index stay aligned.
		if (readOnly) {
			
			symbolicNames = new String[HIDDEN_CLASS_NAMES.length];
			
			for (int i = 0; i < HIDDEN_CLASS_NAMES.length; i++) {
				
				try {

					//get the widget class and its static method
					Class<?> widgetClass = CustomLoader.getCustomWidgetClass(HIDDEN_CLASS_NAMES[i]);
					// getMethod finds only public methods, and invoke with a null target works
					// only because the method is static.
					Method staticMethod = widgetClass.getMethod("getSymbolicName");

					//invoke getSymbolicName static method
					symbolicNames[i] = (String) staticMethod.invoke(null);

				} catch (Exception e) {
					symbolicNames[i] = CLASS_NAMES[i];
				}
				
			}
		
		} else {

			symbolicNames = new String[CLASS_NAMES.length];
			
			for (int i = 0; i < CLASS_NAMES.length; i++) {
				
				try {

					//get the widget class and its static method
					Class<?> widgetClass = CustomLoader.getCustomWidgetClass(CLASS_NAMES[i]);
					Method staticMethod = widgetClass.getMethod("getSymbolicName");

					//invoke getSymbolicName static method
					symbolicNames[i] = (String) staticMethod.invoke(null);

				} catch (Exception e) {
					// Any failure (class not found, no such method, wrong return type) falls back
					// to the raw class name, so the slot is never left null.
					symbolicNames[i] = CLASS_NAMES[i];
				}

			}
		}
		
	}
	
	/**
	 * 
	 * open is the modal dialog box opening method
	 * 
	 * it defines and make visible the main components of the dialog box
	 * 
	 * 
	 */

	public String[] open(String[] attributes, String user) {
		
		/* three key fields are used:
		 * [0] file name
		 * [1] record name
		 * [2] field name
		 */
		
		this.attributes = attributes;
		this.user = user;
		
		// Cleared so that reusing the same dialog object does not return the values from an
		// earlier confirm.
		result = null;
		
		setText(Messages.getString("text.extensions.attribs.attribsmodif"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		
		createControls();
		
		shell.pack();
		shell.open();
		
		Display display = parent.getDisplay();

		// Blocks here until Confirm, Cancel or the frame disposes the shell; result is read only
		// afterwards.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return result;
		
	}
	
	private void createControls() {
		
		//set the main levels
		GridLayout gridLayout = new GridLayout(2, false);
		shell.setLayout(gridLayout);

		//Hidden check box to set hidden option
		hiddenCheck = new Button(shell, SWT.CHECK);
		hiddenCheck.setText(Messages.getString("text.extensions.attribs.hiddenfield"));
		// Checked only when slot 3 equals the localized yes text exactly, which is the form
		// handleEvent writes back into its result.
		hiddenCheck.setSelection(this.attributes[3].equals(Messages.getString("default.yes")));
		hiddenCheck.setEnabled(!this.readOnly);
		GridData gridData = new GridData(); gridData.horizontalSpan = 2;
		hiddenCheck.setLayoutData(gridData);

		//Protected check box to set protected option
		protectedCheck = new Button(shell, SWT.CHECK);
		protectedCheck.setText(Messages.getString("text.extensions.attribs.protectedfield"));
		protectedCheck.setSelection(this.attributes[4].equals(Messages.getString("default.yes")));
		protectedCheck.setEnabled(!this.readOnly);
		gridData = new GridData(); gridData.horizontalSpan = 2;
		protectedCheck.setLayoutData(gridData);

		//Personal Module label and combo to set calling class
		Label personalMgrLabel = new Label(shell, SWT.NONE);
		personalMgrLabel.setText(Messages.getString("text.extensions.attribs.personalmgr"));
		personalMgr = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		fillCombo();
		// toDisplayName gives "" for an empty or unknown class, which leaves the read-only combo
		// showing no selection.
		personalMgr.setText(this.toDisplayName(this.attributes[5]));
		
		//Personal Parameters label and simple text to set parameters for calling class
		Label persParmsLabel = new Label(shell, SWT.NONE);
		persParmsLabel.setText(Messages.getString("text.extensions.attribs.persparms"));
		persParms = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		// Caps input at 1024 characters for parameters and 2048 for the default value before it
		// reaches the SQL text.
		persParms.setTextLimit(1024);
		persParms.setText(this.attributes[6]);
		gridData = new GridData(); gridData.heightHint = 60; gridData.widthHint = 200;
		persParms.setLayoutData(gridData);

		//Default value check box
		defaultCheck = new Button(shell, SWT.CHECK);
		defaultCheck.setText(Messages.getString("text.extensions.attribs.defaultvalue"));
		defaultCheck.setSelection(this.attributes[7].equals(Messages.getString("default.yes")));
		defaultCheck.setEnabled(!this.readOnly);
		
		defaultValue = new Text(shell, SWT.BORDER);
		defaultValue.setTextLimit(2048);
		defaultValue.setText(this.attributes[8]);
		// The default text is editable only while its check box is ticked; read-only mode
		// overrides this.
		defaultValue.setEnabled(defaultCheck.getSelection());
		if (this.readOnly) defaultValue.setEnabled(false);
		gridData = new GridData(); gridData.widthHint = 200;
		defaultValue.setLayoutData(gridData);
		
		//create the container for buttons
		Canvas buttonsCanvas = new Canvas(shell, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		buttonsCanvas.setLayoutData(gridData);
		// Three equal columns, so the five buttons lay out as three on the first row and two on
		// the second.
		gridLayout = new GridLayout(3, true);
		buttonsCanvas.setLayout(gridLayout);

		//Confirm button
		confirmButton = new Button(buttonsCanvas, SWT.PUSH);
		confirmButton.setText(Messages.getString("default.confirm"));
		confirmButton.addListener(SWT.Selection, this);
		confirmButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//Cancel button
		cancelButton = new Button(buttonsCanvas, SWT.PUSH);
		cancelButton.setText(Messages.getString("default.cancel"));
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (!shell.isDisposed()) shell.dispose();
			}});

		//Actions Button to enter/manage actions
		actionsButton = new Button(buttonsCanvas, SWT.PUSH);
		actionsButton.setText(Messages.getString("default.actions"));
		actionsButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		actionsButton.setEnabled(!this.readOnly);
		actionsButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {

					ActionsMgrEditor actionsDialog = new ActionsMgrEditor(shell, sqlAgent);
					// ActionsMgrEditor takes the keys in reverse order (field, record, file) after
					// a trimmed user, unlike the attributes array order.
					actionsDialog.open(user.trim(), attributes[2], attributes[1], attributes[0]);

				} catch (Exception ee) {
					showError(ee);
				}
			}});

		//Help specific button
		helpSpcButton = new Button(buttonsCanvas, SWT.PUSH);
		helpSpcButton.setText(Messages.getString("text.extensions.attribs.26"));
		helpSpcButton.setToolTipText(Messages.getString("tooltip.extensions.helpspc"));
		helpSpcButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		helpSpcButton.setEnabled(!this.readOnly);
		helpSpcButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {

					HelpMgrEditor helpDialog = new HelpMgrEditor(shell, sqlAgent);
					// Opens help for this specific field by passing all three keys, field first.
					helpDialog.open(attributes[2], attributes[1], attributes[0]);

				} catch (Exception ee) {
					showError(ee);
				}
			}});

		//General help button for the file
		helpButton = new Button(buttonsCanvas, SWT.PUSH);
		helpButton.setText(Messages.getString("text.extensions.attribs.28"));
		helpButton.setToolTipText(Messages.getString("tooltip.extensions.help"));
		helpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		helpButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {

					HelpMgrEditor helpDialog = new HelpMgrEditor(shell, sqlAgent);
					// Passing null for field and record asks for help at the file level only.
					helpDialog.open(null, null, attributes[0]);

				} catch (Exception ee) {
					showError(ee);
				}
			}});

		//handle events for default value accordingly to default check box
		defaultCheck.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Keeps the default text's enabled state in step with the box; in read-only mode
				// the box is disabled and cannot fire.
				defaultValue.setEnabled(defaultCheck.getSelection());
			}});
		
	}
	
	private void fillCombo() {
		
		for (String symbolicName: symbolicNames) {
			personalMgr.add(symbolicName);
		}
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Disposes the shell if the dialog is collected while still open.
		if (!shell.isDisposed()) shell.dispose();
		super.finalize();
	}
	
	private void showError(Exception e) {
		IntViewErrorMessage errorDialog = new IntViewErrorMessage(shell);
		errorDialog.open(e);
	}
	
	/**
	 * 
	 * handleEvent respond to the button Confirm click
	 * 
	 */
	
	public void handleEvent(Event e) {

		try {
		
			String className = personalMgr.getText();
			String classParms = persParms.getText();
			String defaultValue = this.defaultValue.getText();
			String hiddenCLBtxt = "false";
			String protectedCLBtxt = "false";
			String defaultCLBtxt = "false";
			String whereClause = null;
			
			// Maps the combo's display text back to a class name by position; text not found in
			// symbolicNames becomes "", which counts as no class.
			if (!className.isEmpty()) {
				
				className = "";
				
				for (int i = 0; i < symbolicNames.length; i++) {
					if (symbolicNames[i].equals(personalMgr.getText())) {
						if (readOnly) {
							className = HIDDEN_CLASS_NAMES[i];
						} else {
							className = CLASS_NAMES[i];
						}
						break;
					}
				}
				
			}
			
			// Parameters make sense only with a class, so they are dropped and stored as empty.
			if (className.isEmpty()) {
				classParms = "";
			}
			
			if (hiddenCheck.getSelection()) {
				hiddenCLBtxt = "true";
			}
			
			if (protectedCheck.getSelection()) {
				protectedCLBtxt = "true";
			}
			
			if (defaultCheck.getSelection()) {
				defaultCLBtxt = "true";
			}
			
			// Row key is user, field, record and file; each value is passed through
			// fixStringSpecialChars before quoting, and the user is trimmed the same way as in the
			// insert.
			whereClause = "where " + "ivuser=" + "'" + sqlAgent.fixStringSpecialChars(this.user.trim()) + "'" +
				" and " + "ivfield=" + "'" + sqlAgent.fixStringSpecialChars(this.attributes[2]) + "'" + 
				" and " + "ivrecord=" + "'" + sqlAgent.fixStringSpecialChars(this.attributes[1]) + "'" +
				" and " + "ivfile=" + "'" + sqlAgent.fixStringSpecialChars(this.attributes[0]) + "'";
			
			// With no class and all three flags false there is nothing to store, so the row is
			// deleted and result is rebuilt with cleared values; the shell is disposed first, so
			// an SQL error here is reported after the dialog has closed and result stays null.
			if ((className.isEmpty()) && (hiddenCLBtxt.equals("false")) && (protectedCLBtxt.equals("false")) && (defaultCLBtxt.equals("false"))) {
				//close the dialog as we cannot create a record with nothing
				if (!shell.isDisposed()) shell.dispose();
				//delete the field in table as not used/valued
				String deleteClause = "delete " + "from ivfieldrules " + whereClause;
				sqlAgent.executeUpdate(deleteClause);	//delete record
				//return the cleared attributes as the record no longer exists
				result = new String[this.attributes.length];
				result[0] = this.attributes[0];
				result[1] = this.attributes[1];
				result[2] = this.attributes[2];
				result[3] = Messages.getString("default.no");
				result[4] = Messages.getString("default.no");
				result[5] = "";
				result[6] = "";
				result[7] = Messages.getString("default.no");
				result[8] = "";
				return;
			}
			
			// Flags go in as unquoted true/false literals, and ivonlydft is always written as
			// false; className comes from the fixed array, so it is quoted without escaping.
			String updateClause = "update " + "ivfieldrules set " + 
				"ivhidden=" + hiddenCLBtxt + ", " +
				"ivprotected=" + protectedCLBtxt + ", " +
				"ivcclass=" + "'" + className + "'" + ", " +
				"ivvclassparms=" + "'" + sqlAgent.fixStringSpecialChars(classParms) + "', " +
				"ivdftval=" + "'" + sqlAgent.fixStringSpecialChars(defaultValue) + "', " + 
				"ivonlydft=false, " + 
				"ivsetdft=" + defaultCLBtxt + " " +
				whereClause;
			
			int resultUpdate = sqlAgent.executeUpdate(updateClause);
			
			// An update count of 0 means no rule row exists yet for this key, so the same values
			// are inserted; for example a field edited for the first time takes this path.
			if (resultUpdate == 0) {
				String insertClause = "insert into ivfieldrules (ivuser, ivfield, ivrecord, ivfile, " +
						"ivhidden, ivprotected, ivcclass, ivvclassparms, ivdftval, ivonlydft, ivsetdft) values(" +
						"'" + sqlAgent.fixStringSpecialChars(this.user.trim()) + "', " +
						"'" + sqlAgent.fixStringSpecialChars(this.attributes[2]) + "', " + 
						"'" + sqlAgent.fixStringSpecialChars(this.attributes[1]) + "', " + 
						"'" + sqlAgent.fixStringSpecialChars(this.attributes[0]) + "', "+
						hiddenCLBtxt + ", " +
						protectedCLBtxt + ", " +
						"'" + className + "', " +
						"'" + sqlAgent.fixStringSpecialChars(classParms) + "', " +
						"'" + sqlAgent.fixStringSpecialChars(defaultValue) + "'" + ", " + 
						"false" + ", " +
						defaultCLBtxt +
						")";
				sqlAgent.executeUpdate(insertClause);	//insert entry
			}

			// Mirrors what was saved, turning the flags back into localized yes/no strings so the
			// array can be passed straight to open again.
			result = new String[this.attributes.length];
			result[0] = this.attributes[0];
			result[1] = this.attributes[1];
			result[2] = this.attributes[2];
			result[3] = hiddenCLBtxt.equals("true") ? Messages.getString("default.yes") : Messages.getString("default.no");
			result[4] = protectedCLBtxt.equals("true") ? Messages.getString("default.yes") : Messages.getString("default.no");
			result[5] = className;
			result[6] = classParms;
			result[7] = defaultCLBtxt.equals("true") ? Messages.getString("default.yes") : Messages.getString("default.no");
			result[8] = defaultValue;

			// Guards against the shell having been disposed while the SQL ran.
			if (shell.isDisposed()) return;
			
			shell.dispose();
			
		} catch (Exception ee) {
			
			// On failure the error dialog is shown, the shell stays open and result keeps its
			// previous value, so the user can retry or cancel.
			this.showError(ee);
			
		}
	}
	
	/**
	 * Reverse of toDisplayName: it searches symbolicNames and returns the class name at the same
	 * index from the array selected by readOnly, or "" when nothing matches.
	 */
	private String toClassName(String dispName) {
		
		if (dispName.isEmpty()) return dispName;
		
		for (int i = 0; i < symbolicNames.length; i++) {
			if (symbolicNames[i].equals(dispName)) {
				if (readOnly) {
					return HIDDEN_CLASS_NAMES[i];
				} else {
					return CLASS_NAMES[i];
				}
			}
		}
		
		return "";
		
	}
	
	/**
	 * Looks up the class in the active array and returns the symbolic name at that index; for
	 * example, with readOnly false "CDate" is at index 7, so symbolicNames[7] is returned, and an
	 * unknown class gives "".
	 */
	private String toDisplayName(String className) {
		
		if (className.isEmpty()) return className;
		
		if (readOnly) {
			
			for (int i = 0; i < HIDDEN_CLASS_NAMES.length; i++) {
				if (HIDDEN_CLASS_NAMES[i].equals(className)) {
					return symbolicNames[i];
				}
			}
			
		} else {
			
			for (int i = 0; i < CLASS_NAMES.length; i++) {
				if (CLASS_NAMES[i].equals(className)) {
					return symbolicNames[i];
				}
			}
			
		}
		
		return "";
		
	}
	
}
