/*
 * Acts only on the window's close request and ignores the other shell events. An OK/Cancel box
 * warns that the event log will be lost. Cancel sets event.doit to false, so the shell stays open.
 * OK closes the SaveThread, ignoring any error, and ends the JVM with System.exit(0), so the
 * constructor's event loop never reaches display.dispose.
 */
package com.pelladex.save;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.MessageBox;

class SaveUI$ShellHandler implements ShellListener {
	private SaveUI owner;

	SaveUI$ShellHandler(SaveUI owner) {
		this.owner = owner;
	}

	public void shellActivated(ShellEvent event) {
	}

	public void shellClosed(ShellEvent event) {
		MessageBox messageBox = new MessageBox(this.owner.shell, SWT.OK
				| SWT.CANCEL | SWT.ICON_QUESTION);
		messageBox.setText("Conferma chiusura");
		messageBox
				.setMessage("Attenzione, chiudendo il programma verr\u00e0 perso il log degli eventi, continuare?");
		int button = messageBox.open();

		if (button == SWT.CANCEL) {
			event.doit = false;
		} else {
			try {
				if (this.owner.saveThread != null)
					this.owner.saveThread.close();
			} catch (Exception ex) {
			}
			System.exit(0);
		}
	}

	public void shellDeactivated(ShellEvent event) {
	}

	public void shellDeiconified(ShellEvent event) {
	}

	public void shellIconified(ShellEvent event) {
	}
}
