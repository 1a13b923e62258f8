/*
 * Asks for confirmation when the standalone window is closed. Cancel vetoes the close by setting
 * doit to false. OK disposes the shell, which ends the constructor's event loop when SpoolUI
 * created its own display, leading to display disposal and process exit. The other window-state
 * callbacks do nothing.
 */
package com.pelladex.print;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Questa classe gestisce l'evento alla chiusura
 *  
 */
class SpoolUI$ShellHandler implements ShellListener {

	private SpoolUI spoolUi = null;

	SpoolUI$ShellHandler(SpoolUI spoolUi) {
		this.spoolUi = spoolUi;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellActivated(org.eclipse.swt.events.ShellEvent)
	 */
	public void shellActivated(ShellEvent event) {

	}

	/*
	 * (non-Javadoc) Chiamata prima di effettuare la chiusura
	 * 
	 * @see org.eclipse.swt.events.ShellListener#shellClosed(org.eclipse.swt.events.ShellEvent)
	 */
	public void shellClosed(ShellEvent e) {

		MessageBox msgBox = new MessageBox(spoolUi.canvas.getShell(), SWT.ICON_QUESTION
				| SWT.OK | SWT.CANCEL);
		msgBox.setText("Conferma chiusura");
		msgBox.setMessage("Sei sicuro di voler uscire?");
		int answerId = msgBox.open();
		// MessageBox.open returns the id of the pressed button; only CANCEL keeps the window.
		if (answerId == SWT.CANCEL) {
			e.doit = false;
		} else {
			// Disposal is what ends the readAndDispatch loop in the SpoolUI constructor.
			spoolUi.shell.dispose();

		}

	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellDeactivated(org.eclipse.swt.events.ShellEvent)
	 */
	public void shellDeactivated(ShellEvent event) {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellDeiconified(org.eclipse.swt.events.ShellEvent)
	 */
	public void shellDeiconified(ShellEvent event) {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellIconified(org.eclipse.swt.events.ShellEvent)
	 */
	public void shellIconified(ShellEvent event) {

	}

}
