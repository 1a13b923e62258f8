/*
 * Modal SWT dialog that asks for a server name or IP address, with "localhost" filled in. open
 * builds the shell, then runs the display event loop until the shell is disposed, and returns the
 * chosen name. The connect button stores the text and disposes the shell. The exit button disposes
 * it without storing anything, so open returns null.
 */
package com.pelladex.print.server;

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

public class SpoolServerChoser extends Dialog implements SelectionListener {

	private Text hostText;
	private Button connectButton;
	private Button exitButton;
	
	private Shell shell = null;
	/**
	 * Stays null unless Connessione is pressed with non-empty text; open returns this value to the
	 * caller.
	 */
	private String selectedServer = null;
	
	public SpoolServerChoser(final Shell father) {
		super(father);
	}

	/**
	 * Opens the dialog and returns the input
	 */
	public String open() {
		setText("Scelta del server a cui connettersi");
		buildShell();
		
		shell.pack();
		shell.open();
		final Display display = getParent().getDisplay();
		// The caller blocks here until the shell is disposed, either by widgetSelected or by
		// closing the window through its trim, which leaves the selection null.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return selectedServer;
	}

	private void buildShell() {
		// creo la Shell
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setImage(getParent().getImage());
		// Two columns place the label and text field on the first row and the two buttons on the
		// second, in creation order.
		shell.setLayout(new GridLayout(2, false));
		shell.setText(getText());
		// CONTROLLI
		final Label label = new Label(shell, SWT.NULL);
		label.setText("Scegliere il server a cui connettersi (nome o indirizzo IP)");
		hostText = new Text(shell, SWT.BORDER);
		hostText.setText("localhost");
		GridData layoutData = new GridData();
		layoutData.widthHint = 150;
		hostText.setLayoutData(layoutData);
		connectButton = new Button(shell, SWT.PUSH);
		connectButton.setText("Connessione");
		connectButton.setToolTipText("Connessione al server selezionato");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		connectButton.setLayoutData(layoutData);
		connectButton.addSelectionListener(this);
		exitButton = new Button(shell, SWT.PUSH);
		exitButton.setText("Uscita");
		exitButton.setToolTipText("Uscita dall'applicazione");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		exitButton.setLayoutData(layoutData);
		exitButton.addSelectionListener(this);
	}
	
	public void widgetSelected(SelectionEvent ev) {
		// Connessione al server
		if (ev.widget == connectButton) {
			final String serverName = hostText.getText();
			// Only an empty field is rejected; text with only spaces, such as "  ", is accepted
			// unchanged because nothing trims it.
			if (serverName.isEmpty()) {
					MessageBox msg = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					msg.setMessage("Indicare il server a cui collegarsi");
					msg.setText("Errore");
					msg.open();
					hostText.setFocus();
					return;
			}
			else{
				// e' settato, lo comunico e chiudo
				selectedServer = serverName;				
				shell.dispose();
			}
		}
		// Uscita dall'applicazione
		if (ev.widget == exitButton) {
			shell.dispose();
		}
	}

	/**
	 * Default selection is ignored, so only a plain click reaching widgetSelected acts.
	 */
	public void widgetDefaultSelected(SelectionEvent ev) {
	}
}
