/*
 * Shows the messages of a job log in a modal SWT dialog, one line per message, some coloured by
 * message type. open stores the log and titles the shell. It then builds the contents, which also
 * reads the messages, and runs an event loop until the OK button or the window close disposes the
 * shell.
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
	Shell shell = null;
	private JobLog jobLog = null;

	public SysoprViewer(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Open the dialog.
	 * 
	 * @return result
	 */
	public boolean open(JobLog jobLog) {
		// buildContents reads this field, so it must be set before the call below.
		this.jobLog = jobLog;
		setText(Messages.getString("text.extensions.jobs.jobsdetails") + jobLog.getName() + Messages.getString("text.extensions.jobs.number") + jobLog.getNumber());
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		buildContents();
		// Start dialog and wait for dismissal
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();		
		// This nested event loop makes open block until the shell is disposed; the result is then
		// always true.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return true;
	}

	private void buildContents() {
		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);

		CustStyledText text = new CustStyledText(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
		GridData textData = new GridData(GridData.FILL_BOTH);
		// This is only the starting height; FILL_BOTH lets the text grow with the shell.
		textData.heightHint = 100;
		text.setLayoutData(textData);

		Button button = new Button(shell, SWT.NONE);
		button.setText(Messages.getString("default.ok"));
		GridData buttonData = new GridData();
		buttonData.widthHint = 50;
		button.setLayoutData(buttonData);
		button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!shell.isDisposed())
					shell.dispose();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Enumeration<QueuedMessage> messages;
		// getMessages returns a raw Enumeration, hence the unchecked assignment; any checked
		// exception from reading the log escapes unchanged through rethrow.
		try {
			@SuppressWarnings("unchecked")
			Enumeration<QueuedMessage> retrieved = jobLog.getMessages();
			messages = retrieved;
		} catch (Exception e) {
			throw rethrow(e);
		}
		while (messages.hasMoreElements()) {
			QueuedMessage qm = (QueuedMessage) messages.nextElement();
			String message = qm.getText();
			int type = qm.getType();
			// Colour the line according to the message type
			CustStyleRange style = null;
			// Type 15 gets red and types 2, 8 and 10 get blue; any other type keeps a null style
			// and the default colour. For example, type 8 fails the first test and passes the
			// second.
			if (type == 15) {
				style = new CustStyleRange();
				style.setForeground(SWT.COLOR_RED);
			}
			if ((type == 2) || (type == 8) || (type == 10)) {			
				style = new CustStyleRange();
				style.setForeground(SWT.COLOR_BLUE);
			}
			text.append(message + "\n", style); //$NON-NLS-1$
		}
		// Repacks so the shell size accounts for the appended text.
		shell.pack();
	}

	@Override
	protected void finalize() {
		// Disposes a still-open shell when this object is finalized; any throwable is passed on
		// unchanged.
		try {
			if (!shell.isDisposed())
				shell.dispose();
			super.finalize();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/** Rethrows any throwable unchanged without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown as is; the
		// return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
