/*
 * Guards closing of the server's main window. While the server is running, the window cannot be
 * closed. Otherwise the user is asked to confirm, and on OK the whole process ends.
 */
package com.pelladex.intview.videosrv;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.MessageBox;

class VideosrvUI$ShellHandler implements ShellListener {
	private VideosrvUI owner;
	
	VideosrvUI$ShellHandler(VideosrvUI subscribed){
		owner = subscribed;
	}
	
	public void shellActivated(ShellEvent e){
	}

	public void shellClosed(ShellEvent e){
		// se il server di streaming è in funzione, non permetto la chiusura
		if(owner.running){
			MessageBox mb = new MessageBox(owner.shell, SWT.OK | SWT.ICON_ERROR);
			mb.setText("Attenzione");
			mb.setMessage("Fermare il server prima di uscire");
			mb.open();
			// Setting doit to false cancels the close, so the window stays open with the server
			// still running.
			e.doit = false;
			return;
		}
		MessageBox mb = new MessageBox(owner.shell, SWT.OK|SWT.CANCEL|SWT.ICON_QUESTION);
		mb.setText("Conferma chiusura");
		mb.setMessage("Attenzione, chiudendo il programma verrà perso il log degli eventi, continuare?");
		int ret = mb.open();
		if(ret == SWT.CANCEL){
			e.doit = false;
			return;
		}
		// Ends the process from inside the close event, so the constructor's event loop never sees
		// the shell disposed on this path.
		System.exit(0);
	}

	public void shellDeactivated(ShellEvent e){
	}

	public void shellDeiconified(ShellEvent e){
	}

	public void shellIconified(ShellEvent e){
	}
}
