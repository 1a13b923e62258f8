/*
 * Shell listener that asks for confirmation when the main window is closed and ignores the other
 * four shell events. When the message box returns 256, doit is cleared so the window stays open.
 * Any other result ends the JVM with status 0.
 */
package com.pelladex.docs;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.MessageBox;

/*
 * Shell handler
 */
class VelaDocs$ShellHandler implements ShellListener {
	private VelaDocs docs;

	VelaDocs$ShellHandler(VelaDocs docs) {
		this.docs = docs;
	}

	public void shellActivated(ShellEvent arg0) {
	}

	public void shellClosed(ShellEvent se) {
		MessageBox dialog = new MessageBox(this.docs.canvas.getShell(), 292);

		dialog.setText(Messages.getString("text.docs.confexit"));

		dialog.setMessage(Messages.getString("text.docs.exitmsg"));

		int returnCode = dialog.open();

		if (returnCode == 256) {
			se.doit = false;
		} else
			System.exit(0);
	}

	public void shellDeactivated(ShellEvent arg0) {
	}

	public void shellDeiconified(ShellEvent arg0) {
	}

	public void shellIconified(ShellEvent arg0) {
	}
}
