/*
 * Shows the message attached to a spooled file in a modal dialog and, when that message is an
 * inquiry, lets the user send a reply. open stores the spooled file, builds a modal shell, lets
 * layoutControls fill it, then runs the event loop until the shell is disposed, so the call blocks
 * its caller. The button listeners share the shell and spooled file fields and end that loop by
 * disposing the shell. open returns true however the dialog is closed.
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

/**
 * permet de visualiser un message
 */
public class PrintMessageViewer extends Dialog {

	/*
	 * Properties
	 */
	Shell 					shell 		= null; // Inner shell
	/**
	 * Set by open before layoutControls reads its message; the reply listener reads it again when
	 * the button is pressed.
	 */
	SpooledFile				spooledFile	= null;	// SpooledFile

	/*
	 * Constructor
	 */
	public PrintMessageViewer(Shell parent) {
		// Pass the default styles here
		super(parent);
	}

	/*
	 * Methods
	 */
	public boolean open(final SpooledFile spooledFile) {
		this.spooledFile = spooledFile;
		// The title must be set here because the shell copies it just after being created.
		setText(Messages.getString("text.extensions.print.printmessage"));

		//Traitement
		Shell parent = getParent();
		// APPLICATION_MODAL blocks input to the application's other windows while this shell is
		// open.
		shell = new Shell (parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());

		// Controls are created before pack so the shell is sized to fit them.
		layoutControls();

		// Open the dialog and wait until the user closes it
		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
		// Dispatches events until a button listener or the window's close box disposes the shell,
		// then lets open return.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return true;
	}

	private void layoutControls() {
		// Layout
		final PrintMessageViewer viewer = this;
		// Four columns: the message text spans the whole first row, then the exit button, answer
		// label, answer field and reply button fill the second row in the order they are created.
		GridLayout layout = new GridLayout(4, false);
		shell.setLayout (layout);

		// controles
		final Text text = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		text.setEditable(false);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		// Starts at 100 pixels high, and FILL_BOTH lets it grow if the shell is resized.
		layoutData.heightHint = 100;
		layoutData.horizontalSpan = 4;
		text.setLayoutData(layoutData);

		// Exit Button
		Button bExit = new Button(shell, SWT.NONE);
		bExit.setText(Messages.getString("default.exit"));
		layoutData = new GridData();
		layoutData.widthHint = 50;
		bExit.setLayoutData(layoutData);
		bExit.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The check skips disposal if the shell is already gone.
				if ( !viewer.shell.isDisposed() ) viewer.shell.dispose();
			}
		});

		//  get message text
		AS400Message msg = spooledFile.getMessage();
		text.setText(msg.getText());

		// Manage reply
		int msgType = msg.getType();		// get message type
		// Only inquiry messages expect an answer, so other types get just the text and the exit
		// button.
		if (msgType == AS400Message.INQUIRY) {

			Label label = new Label(shell, SWT.NONE);
			label.setText(Messages.getString("default.answer"));
			final Text answerText = new Text(shell, SWT.NONE);
			layoutData = new GridData();
			// The answer field is kept 10 pixels wide, which suits only a short reply.
			layoutData.widthHint = 10;
			answerText.setLayoutData(layoutData);

			// Reply Button
			Button bReply = new Button (shell, SWT.NONE);
			bReply.setText(Messages.getString("default.reply"));
			layoutData = new GridData();
			layoutData.widthHint = 50;
			bReply.setLayoutData(layoutData);
			bReply.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// Whatever was typed is sent, including an empty string, and any failure
						// is shown in an error box instead of being thrown.
						viewer.spooledFile.answerMessage(answerText.getText());
					} catch (Exception ex) {
						MessageBox errorDialog = new MessageBox (viewer.shell, SWT.ICON_ERROR | SWT.OK);
						errorDialog.setMessage(ex.toString());
						errorDialog.setText(Messages.getString("default.error"));
						errorDialog.open ();
					}
					// Disable the contained shell and dispose of it
					if ( !viewer.shell.isDisposed() ) viewer.shell.dispose();
				}
			});
		}

		// Packs again because the reply controls may have been added, and open packs once more
		// before showing the shell.
		shell.pack();
	}

	@Override
	protected void finalize() {
		// Disposes the shell if it is still alive when the dialog object is collected.
		if ( !shell.isDisposed() ) shell.dispose();	// Disable the contained shell and dispose of it
		try { super.finalize(); } catch (Throwable e) {}
	}
}
