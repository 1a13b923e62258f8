/*
 * Edits print attributes of a spooled file in a modal dialog: output queue, first and last page,
 * copies, whether the file is kept, and duplex mode. open stores the file and the queue names
 * offered in the combo. loadUI then builds a two-column form and calls loadPrinterData to fill it
 * from the file's current attributes. Save calls savePrinterData, which turns the widget values
 * back into one parameter list applied with setAttributes, then closes the dialog; exit closes it
 * without changes. translate converts between duplex codes and their display labels in both
 * directions.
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

public class PrintPropertyViewer extends Dialog {
	private Shell shell = null;	
	private SpooledFile spoolF = null;
	private String[] outputQueue = null;
	
	/**
	 * Index-matched with ATTR_DUPLEX_TRANSLATIONS: the code at position i is shown as the label at
	 * position i, so both arrays must keep the same length and order.
	 */
	private static final String[] ATTR_DUPLEX_VALUES = new String[] {"*YES", "*NO", "*TUMBLE", "*FORMDF"};
	private static final String[] ATTR_DUPLEX_TRANSLATIONS = new String[] {
			Messages.getString("default.yes"), 
			Messages.getString("default.no"), 
			Messages.getString("text.extensions.print.duplextumble"), 
			Messages.getString("text.extensions.print.duplexformdfn")
	};
	
	Combo cQueue = null;
	Spinner sFirst = null;
	Spinner sLast = null;
	Spinner sCopies = null;
	Combo cDuplex = null;
	Button cSave = null;
	
	public PrintPropertyViewer(Shell shlParent) {
		super(shlParent);
	}
	
	public boolean open(final SpooledFile spoolF, final String[] outputQueue) throws Exception {
		this.spoolF = spoolF;
		this.outputQueue = outputQueue;
		setText(Messages.getString("text.extensions.print.printproperty"));
		
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		
		loadUI();
		
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return true;
	}
	
	private void loadUI() throws Exception {
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);
		
		Label l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.print.printqueue"));
		cQueue = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		cQueue.setItems(outputQueue);
		cQueue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.print.firstpage"));
		sFirst = new Spinner(shell, SWT.READ_ONLY);
		
		l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.print.lastpage"));
		sLast = new Spinner(shell, SWT.READ_ONLY);
		
		l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.print.copynbr"));
		sCopies = new Spinner(shell, SWT.READ_ONLY);
		
		cSave = new Button(shell, SWT.CHECK);
		cSave.setText(Messages.getString("text.extensions.print.savespool"));
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		cSave.setLayoutData(gd);
		
		l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.print.duplex"));
		cDuplex = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		cDuplex.setItems(ATTR_DUPLEX_TRANSLATIONS);
		
		Button bSave = new Button(shell, SWT.NONE);
		bSave.setText(Messages.getString("text.extensions.print.savemod"));
		gd = new GridData();
		gd.widthHint = 100;
		bSave.setLayoutData(gd);
		// An error from the save is shown in a message box, and the dialog is disposed afterwards
		// in either case, so retrying means reopening it.
		bSave.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				try {
					savePrinterData();
				} catch (Exception ex) {
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					mb.setMessage(ex.toString());
					mb.setText(Messages.getString("default.error"));
					mb.open();
				}
				if (!shell.isDisposed()) shell.dispose();
			}
		});
		
		Button bExit = new Button(shell, SWT.NONE);
		bExit.setText(Messages.getString("default.exit"));
		gd = new GridData();
		gd.widthHint = 100;
		bExit.setLayoutData(gd);
		bExit.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (!shell.isDisposed()) shell.dispose();
			}
		});
		
		// Must run after every widget exists, because it writes into the combos, spinners and
		// checkbox created above.
		loadPrinterData();
		shell.pack();
	}
	
	private void loadPrinterData() throws Exception {
		cQueue.setText(spoolF.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE)); // output queue
		
		// maximum first, so the selection is not clamped to the default range
		sFirst.setIncrement(1);
		sFirst.setMinimum(1);
		sFirst.setMaximum(spoolF.getIntegerAttribute(PrintObject.ATTR_PAGES)); // total pages
		sFirst.setSelection(spoolF.getIntegerAttribute(PrintObject.ATTR_STARTPAGE)); // starting page
		
		sLast.setIncrement(1);
		sLast.setMinimum(1);
		// Both page spinners share the file's total page count as their upper bound.
		sLast.setMaximum(sFirst.getMaximum());
		// An end page of zero or below falls back to the total, e.g. a 12-page file with end page
		// 0 shows 12.
		sLast.setSelection(spoolF.getIntegerAttribute(PrintObject.ATTR_ENDPAGE) <= 0 ? 
				spoolF.getIntegerAttribute(PrintObject.ATTR_PAGES) : spoolF.getIntegerAttribute(PrintObject.ATTR_ENDPAGE)); // ending page, or all pages
		
		sCopies.setIncrement(1);
		sCopies.setMinimum(1);
		sCopies.setMaximum(255);
		sCopies.setSelection(spoolF.getIntegerAttribute(PrintObject.ATTR_COPIES)); // copies
		
		// Any value other than exactly "*NO" leaves the box checked.
		cSave.setSelection(!spoolF.getStringAttribute(PrintObject.ATTR_SAVE).equals("*NO")); // save spooled file
		cDuplex.setText(translate(spoolF.getStringAttribute(PrintObject.ATTR_DUPLEX), 
				ATTR_DUPLEX_VALUES, ATTR_DUPLEX_TRANSLATIONS)); // duplex
	}
	
	/**
	 * Returns out[i] for the first i where inp[i] equals val, and val itself when nothing matches,
	 * so an unknown duplex code is shown raw and sent back unchanged; e.g. "*TUMBLE" maps to the
	 * tumble label, and that label maps back to "*TUMBLE".
	 */
	private String translate(String val, String[] inp, String[] out) {
		for (int i=0; i<inp.length; i++) {
			if (inp[i].equals(val)) return out[i];
		}
		return val;
	}
	
	private void savePrinterData() throws Exception {
		String v = cQueue.getText();

		PrintParameterList ppl = new PrintParameterList();
		// An empty queue selection leaves the output queue out of the list, so it keeps its
		// current value.
		if (v != null && !v.isEmpty()) ppl.setParameter(PrintObject.ATTR_OUTPUT_QUEUE, v);
		
		// Page range, copies and save flag are always sent, even when unchanged.
		ppl.setParameter(PrintObject.ATTR_STARTPAGE, sFirst.getSelection());
		ppl.setParameter(PrintObject.ATTR_COPIES, sCopies.getSelection());
		ppl.setParameter(PrintObject.ATTR_ENDPAGE, sLast.getSelection());
		ppl.setParameter(PrintObject.ATTR_SAVE, cSave.getSelection() ? "*YES" : "*NO");
		
		// Maps the chosen label back to its code; the stored attribute is trimmed before the
		// comparison below, so a blank-padded code still matches.
		String dup = translate(cDuplex.getText(), 
				ATTR_DUPLEX_TRANSLATIONS, ATTR_DUPLEX_VALUES);
		// duplex is only sent when it has changed
		if (!spoolF.getStringAttribute(PrintObject.ATTR_DUPLEX).trim().equals(dup)) {
			ppl.setParameter(PrintObject.ATTR_DUPLEX, dup);
		}
		
		spoolF.setAttributes(ppl);
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		// Skips dispose when a button has already disposed the shell.
		if (!shell.isDisposed()) shell.dispose();
		super.finalize();
	}
}
