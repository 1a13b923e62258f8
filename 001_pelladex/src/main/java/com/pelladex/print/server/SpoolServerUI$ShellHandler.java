/*
 * Intercepts the window's close button with an OK/Cancel confirmation, because closing loses the
 * event log; the other shell callbacks do nothing.
 */
package com.pelladex.print.server;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.MessageBox;

class SpoolServerUI$ShellHandler implements ShellListener {
	private SpoolServerUI owner;

	SpoolServerUI$ShellHandler(SpoolServerUI ui) {
		owner = ui;
	}

	public void shellActivated(ShellEvent e) {
	}

	public void shellClosed(ShellEvent e) {
		MessageBox box2 = new MessageBox(owner.shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		box2.setText("Conferma chiusura");
		box2.setMessage("Attenzione, chiudendo il programma verrà perso il log degli eventi, continuare?");
		int button = box2.open();
		if(button == SWT.CANCEL){
			// Vetoing the event keeps the window and its log open.
			e.doit = false;
		}else{
			// Teardown runs first because System.exit stops the JVM without returning to the event
			// loop.
			owner.releaseResources();
			System.exit(0);
		}
	}

	public void shellDeactivated(ShellEvent e) {
	}

	public void shellDeiconified(ShellEvent e) {
	}

	public void shellIconified(ShellEvent e) {
	}

}
