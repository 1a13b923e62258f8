/*
 * Shows a job log's messages in a modal dialog as read-only text, coloring some message types.
 * open stores the job log, builds the shell, calls loadUI to add the text area, OK button and
 * messages, then runs the event loop until the shell is disposed. loadUI relies on open having set
 * shell and jobLog first.
 */
package com.pelladex.intview.extensions.jobs;

import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.QueuedMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.video.views.CustStyleRange;
import com.pelladex.intview.video.views.CustStyledText;

import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SysoprViewer extends Dialog {

	private Shell shell = null;
	JobLog jobLog = null;

	public SysoprViewer(Shell shellParent) {
		super(shellParent);
	}

	public boolean open(JobLog jobLog) throws Exception {
		this.jobLog = jobLog;
		setText(Messages.getString("text.extensions.jobs.jobsdetails")
				+ jobLog.getName() + Messages.getString("text.extensions.jobs.number")
				+ jobLog.getNumber());

		Shell parent = getParent();
		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());

		loadUI();
		shell.pack();

		shell.open();
		Display display = parent.getDisplay();
		// This loop keeps open from returning until the shell is disposed, by the OK button or by
		// closing the window, and then it returns true.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	private void loadUI() throws Exception {
		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);

		CustStyledText sysoprText = new CustStyledText(shell, SWT.MULTI
				| SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The hint gives a preferred height of 100, while FILL with grab lets the text area take
		// any extra space when the dialog is resized.
		gridData.heightHint = 100;
		sysoprText.setLayoutData(gridData);

		Button okButton = new Button(shell, SWT.NONE);
		okButton.setText(Messages.getString("default.ok"));
		gridData = new GridData();
		gridData.widthHint = 50;
		okButton.setLayoutData(gridData);
		okButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			}
		});

		// Enumerating the job log messages may fail at run time, and the exception propagates out
		// of open() after the shell was created.
		// jt400's job log returns only the fields asked for: the text is one of them
		jobLog.addAttributeToRetrieve(JobLog.MESSAGE_WITH_REPLACEMENT_DATA);
		Enumeration enumeration = jobLog.getMessages();
		while (enumeration.hasMoreElements()) {
			QueuedMessage nextElement = (QueuedMessage) enumeration
					.nextElement();
			String msg = nextElement.getText();
			// The range stays null for message types not matched below, so those messages are
			// appended with a null range.
			CustStyleRange range = null;

			int msgType = nextElement.getType();
			if (msgType == 15) { // escape message
				range = new CustStyleRange();
				range.setForeground(SWT.COLOR_RED);
			}
			// The two checks test different type values, so at most one color is set per message.
			if (msgType == 2 || msgType == 8 || msgType == 10) { // diagnostic
																	// and request
																	// messages
				range = new CustStyleRange();
				range.setForeground(SWT.COLOR_BLUE);
			}
			// The newline makes each message start on its own line.
			sysoprText.append(msg + "\n", range);
		}
		// Packing after the text is filled sizes the shell to its content.
		shell.pack();
	}
	@Override
	protected void finalize() throws Throwable {
		// Guaranteeing memory freeing

		if (!shell.isDisposed()) {
			// Disposal is skipped when the shell is already disposed, as it is after OK.
			shell.dispose();
		}

		super.finalize();
	}
}
