/*
 * Shows the message attached to a spooled file in a modal dialog and, for inquiry messages, lets
 * the user send a reply. open stores the spooled file, builds the shell and calls loadUI, which
 * lays out the widgets and fills them from the file's message. open then runs the event loop until
 * the shell is disposed. The exit and reply buttons both end the dialog by disposing the shell.
 */
package com.pelladex.intview.extensions.prints;

import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.SpooledFile;
import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PrintMessageViewer extends Dialog {
	private Shell shell = null;
	
	/**
	 * Set by open before loadUI runs; loadUI reads the message through it and the reply listener
	 * sends the answer through it.
	 */
	SpooledFile spoolF = null;
	public PrintMessageViewer(Shell shlParent) {
		super(shlParent);
	}
	
	public boolean open(final SpooledFile spoolF) throws Exception {
		this.spoolF = spoolF;
		setText(Messages.getString("text.extensions.print.printmessage"));
		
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
		// Returns true however the dialog was closed, so the caller cannot tell a sent reply from
		// a plain exit.
		return true;
	}
	
	private void loadUI() throws Exception {
		// Four columns: the message text spans all of them. The row below holds exit and, for
		// inquiries only, the answer label, answer field and reply button.
		GridLayout layout = new GridLayout(4, false);
		shell.setLayout(layout);
		
		Text t = new Text(shell, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		t.setEditable(false);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 100;
		gd.horizontalSpan = 4;
		t.setLayoutData(gd);
		
		Button bExit = new Button(shell, SWT.NONE);
		bExit.setText(Messages.getString("default.exit"));
		gd = new GridData();
		gd.widthHint = 50;
		bExit.setLayoutData(gd);
		bExit.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				if (!shell.isDisposed()) shell.dispose();
			}
		});
		
		
		AS400Message m = spoolF.getMessage();
		t.setText(m.getText());
		
		int mt = m.getType();

		if (mt == 5) { // inquiry message, waiting for a reply
			Label lab = new Label(shell, SWT.NONE);
			lab.setText(Messages.getString("default.answer"));
			final Text tAns = new Text(shell, SWT.NONE);
			gd = new GridData();
			gd.widthHint = 10;
			tAns.setLayoutData(gd);
			Button bAns = new Button(shell, SWT.NONE);
			bAns.setText(Messages.getString("default.reply"));
			gd = new GridData();
			gd.widthHint = 50;
			bAns.setLayoutData(gd);
			bAns.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				public void widgetSelected(SelectionEvent e) {
					try {
						spoolF.answerMessage(tAns.getText());
					} catch (Exception ex) {
						MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
						mb.setMessage(ex.toString());
						mb.setText(Messages.getString("default.error"));
						mb.open();
					}
					// Runs after a successful reply and after an error shown in the box above, so
					// a failed reply still closes the dialog.
					if (!shell.isDisposed()) shell.dispose();
				}
			});
		}
		
		shell.pack();
	}
	
	
	
	@Override
	protected void finalize() throws Throwable {
		// Skips dispose when a button has already disposed the shell.
		if (!shell.isDisposed()) shell.dispose();
		super.finalize();
	}
}
