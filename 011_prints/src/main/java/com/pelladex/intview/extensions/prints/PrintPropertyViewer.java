/*
 * Shows a spooled file's print attributes in a modal dialog and writes edited values back to the
 * spooled file. open stores the spooled file and the queue names to offer, builds the shell, lets
 * layoutControls create the controls and fill them from the file's current attributes, then blocks
 * in an event loop until the shell is disposed. The save button passes the control values through
 * saveAttributes into one parameter list that is applied to the spooled file, and both buttons
 * dispose the shell afterwards. lookup translates duplex settings between the system codes and the
 * displayed labels in either direction.
 */
package com.pelladex.intview.extensions.prints;

import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.SpooledFile;
import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * permet d'afficher les propriétés d'éditions associées à un spool
 */
public class PrintPropertyViewer extends Dialog {

	/*
	 * Fields
	 */
	Shell 			shell 		= null;
	SpooledFile		spooledFile	= null;
	/**
	 * These are the items offered in the queue combo, so they must be set before layoutControls
	 * runs.
	 */
	private String[]	queueNames 		= null;

	/**
	 * Parallel to DUPLEX_LABELS: entry i of one matches entry i of the other, and lookup depends
	 * on that pairing in both directions.
	 */
	static final String[]	DUPLEX_VALUES = {"*YES", "*NO", "*TUMBLE", "*FORMDF"};
	/**
	 * The labels are resolved once, when the class is initialised, not each time a dialog opens.
	 */
	static final String[]	DUPLEX_LABELS 	= {	Messages.getString("default.yes"),
			Messages.getString("default.no"),
			Messages.getString("text.extensions.print.duplextumble"),
			Messages.getString("text.extensions.print.duplexformdfn")	};

	/**
	 * Controls are created in layoutControls, filled from the spooled file there, and read back by
	 * saveAttributes when saving.
	 */
	Combo 	queueCombo		= null; // Output queue combo
	Spinner firstPageSpinner	= null; // First page field
	Spinner lastPageSpinner	= null; // Last page field
	Spinner copiesSpinner 	= null; // Copies field
	Combo 	duplexCombo		= null; // Duplex combo
	Button 	saveSpoolButton 	= null; // Save spooled file check button

	/*
	 * Constructor
	 */
	public PrintPropertyViewer(Shell parent) {
		// Pass the default styles here
		super(parent);
	}

	/*
	 * Methods
	 */
	public boolean open(SpooledFile spooledFile, String[] queueNames) {
		this.spooledFile = spooledFile;
		this.queueNames = queueNames;
		setText(Messages.getString("text.extensions.print.printproperty"));

		// Create the dialog wrapped in a container shell
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());

		layoutControls();

		// Open the dialog and wait until the user closes it
		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
		while (!shell.isDisposed()) if (!display.readAndDispatch()) display.sleep();
		return true;
	}

	private void layoutControls() {
		// Layout
		final PrintPropertyViewer viewer = this;
		// Two columns: each label sits left of its control, the check box spans both columns, and
		// the two buttons share the last row.
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout (layout);

		// Choose Queue
		Label label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.print.printqueue"));
		queueCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		queueCombo.setItems(queueNames);
		queueCombo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));

		// First Last Copy page
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.print.firstpage"));
		firstPageSpinner = new Spinner(shell, SWT.READ_ONLY);
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.print.lastpage"));
		lastPageSpinner = new Spinner(shell, SWT.READ_ONLY);
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.print.copynbr"));
		copiesSpinner = new Spinner(shell, SWT.READ_ONLY);

		// Save as spooled
		saveSpoolButton = new Button(shell, SWT.CHECK);
		saveSpoolButton.setText(Messages.getString("text.extensions.print.savespool"));
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		saveSpoolButton.setLayoutData(layoutData);

		// Choose recto/verso
		label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.print.duplex"));
		duplexCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		duplexCombo.setItems(DUPLEX_LABELS);

		// Printmod Button
		Button bSaveAndPrint = new Button(shell, SWT.NONE);
		bSaveAndPrint.setText(Messages.getString("text.extensions.print.savemod"));
		layoutData = new GridData();
		layoutData.widthHint = 100;
		bSaveAndPrint.setLayoutData(layoutData);
		bSaveAndPrint.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				try {
					// Any failure while saving is shown in an error box. The shell is disposed
					// either way, so the dialog closes even after an error.
					viewer.saveAttributes();
				} catch (Exception ex) {
					MessageBox errorDialog = new MessageBox (viewer.shell, SWT.ICON_ERROR | SWT.OK);
					errorDialog.setMessage(ex.toString());
					errorDialog.setText(Messages.getString("default.error"));
					errorDialog.open ();
				}
				if ( !viewer.shell.isDisposed() ) viewer.shell.dispose();
			}
		});

		// Exit Button
		Button bExit = new Button (shell, SWT.NONE);
		bExit.setText(Messages.getString("default.exit"));
		layoutData = new GridData();
		layoutData.widthHint = 100;
		bExit.setLayoutData(layoutData);
		bExit.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if ( !viewer.shell.isDisposed() ) viewer.shell.dispose();
			}
		});

		// initialisation des contrôles

		// Printer Name
		queueCombo.setText(viewer.spooledFile.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE));

		// first page
		firstPageSpinner.setIncrement(1);
		firstPageSpinner.setMinimum(1);
		// The first page can range from 1 to the spooled file's page count, and the last page
		// spinner reuses this maximum.
		firstPageSpinner.setMaximum(viewer.spooledFile.getIntegerAttribute(PrintObject.ATTR_PAGES));
		firstPageSpinner.setSelection(viewer.spooledFile.getIntegerAttribute(PrintObject.ATTR_STARTPAGE));

		// last page
		lastPageSpinner.setIncrement(1);
		lastPageSpinner.setMinimum(1);
		lastPageSpinner.setMaximum(firstPageSpinner.getMaximum());
		// An end page of zero or less is shown as the page count: a 12-page file with end page 0
		// shows 12.
		lastPageSpinner.setSelection((viewer.spooledFile.getIntegerAttribute(PrintObject.ATTR_ENDPAGE) <= 0) ?
				viewer.spooledFile.getIntegerAttribute(PrintObject.ATTR_PAGES) :
					viewer.spooledFile.getIntegerAttribute(PrintObject.ATTR_ENDPAGE));

		// Number of copies
		copiesSpinner.setIncrement(1);
		copiesSpinner.setMinimum(1);
		// Copies are limited to the range 1 to 255 in the spinner.
		copiesSpinner.setMaximum(255);
		copiesSpinner.setSelection(viewer.spooledFile.getIntegerAttribute(PrintObject.ATTR_COPIES));

		// Save spooled file
		saveSpoolButton.setSelection(!viewer.spooledFile.getStringAttribute(PrintObject.ATTR_SAVE).equals("*NO"));

		// Duplex
		duplexCombo.setText(lookup(viewer.spooledFile.getStringAttribute(PrintObject.ATTR_DUPLEX), DUPLEX_VALUES, DUPLEX_LABELS));

		// Packs once all controls are filled. The duplex value was shown through lookup, so a code
		// missing from DUPLEX_VALUES appears as the raw code.
		shell.pack();
	}

	/**
	 * Reads the same attributes into the same controls with the same rules as the end of
	 * layoutControls.
	 */
	private void loadAttributes() {

		// Printer Name
		queueCombo.setText(spooledFile.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE));

		// first page
		firstPageSpinner.setIncrement(1);
		firstPageSpinner.setMinimum(1);
		firstPageSpinner.setMaximum(spooledFile.getIntegerAttribute(PrintObject.ATTR_PAGES));
		firstPageSpinner.setSelection(spooledFile.getIntegerAttribute(PrintObject.ATTR_STARTPAGE));

		// last page
		lastPageSpinner.setIncrement(1);
		lastPageSpinner.setMinimum(1);
		lastPageSpinner.setMaximum(firstPageSpinner.getMaximum());
		lastPageSpinner.setSelection((spooledFile.getIntegerAttribute(PrintObject.ATTR_ENDPAGE) <= 0) ?
				spooledFile.getIntegerAttribute(PrintObject.ATTR_PAGES) :
					spooledFile.getIntegerAttribute(PrintObject.ATTR_ENDPAGE));

		// Number of copies
		copiesSpinner.setIncrement(1);
		copiesSpinner.setMinimum(1);
		copiesSpinner.setMaximum(255);
		copiesSpinner.setSelection(spooledFile.getIntegerAttribute(PrintObject.ATTR_COPIES));

		// Save spooled file
		saveSpoolButton.setSelection(!spooledFile.getStringAttribute(PrintObject.ATTR_SAVE).equals("*NO"));

		// Duplex
		duplexCombo.setText(lookup(spooledFile.getStringAttribute(PrintObject.ATTR_DUPLEX), DUPLEX_VALUES, DUPLEX_LABELS));

	}

	/**
	 * Searches list1 for value and returns the entry at the same index in list2; for example,
	 * *TUMBLE looked up in DUPLEX_VALUES gives the third entry of DUPLEX_LABELS. A value that is
	 * not found, or null, is returned unchanged.
	 */
	static String lookup(String value, String[] list1, String[] list2) {
		for (int i = 0; i < list1.length; ++i)
			if (list1[i].equals(value))
				return list2[i];
		return value;
	}

	private void saveAttributes() {
		// Printer Name
		String qname = queueCombo.getText();
		PrintParameterList parms = new PrintParameterList();
		// With no queue chosen, the output queue parameter is left out and the queue stays as it
		// was.
		if ((qname != null) && (!qname.isEmpty()))
			parms.setParameter(PrintObject.ATTR_OUTPUT_QUEUE, qname);

		// Page range, copies and save flag are always sent, even when they are unchanged.
		parms.setParameter(PrintObject.ATTR_STARTPAGE, firstPageSpinner.getSelection());
		parms.setParameter(PrintObject.ATTR_COPIES, copiesSpinner.getSelection());
		parms.setParameter(PrintObject.ATTR_ENDPAGE, lastPageSpinner.getSelection());
		parms.setParameter(PrintObject.ATTR_SAVE, saveSpoolButton.getSelection() ? "*YES" : "*NO");

		// Maps the shown label back to its code; text that matches no label is passed through as
		// it is.
		String duplex = lookup(duplexCombo.getText(), DUPLEX_LABELS, DUPLEX_VALUES);
		// Duplex is only sent when it differs from the current setting, which is trimmed first so
		// padding does not count as a change.
		if (!spooledFile.getStringAttribute(PrintObject.ATTR_DUPLEX).trim().equals(duplex)) {
			parms.setParameter(PrintObject.ATTR_DUPLEX, duplex);
		}
		// Every parameter is applied in one setAttributes call, and any exception goes up to the
		// save button's listener, which shows it.
		spooledFile.setAttributes(parms);
	}

	@Override
	protected void finalize() {
		// Disposes the shell if it is still alive when the dialog object is collected.
		if ( !shell.isDisposed() ) shell.dispose();	// Disable the contained shell and dispose of it
		try { super.finalize(); } catch (Throwable e) {}
	}

}
