/*
 * Asks the user to confirm before the standalone query window closes. Cancelling vetoes the close,
 * while OK disposes the owner's shell. Other shell events are ignored.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.MessageBox;

class QuerySWTUI$ShellHandler implements ShellListener {

    private QuerySWTUI owner;

    QuerySWTUI$ShellHandler( QuerySWTUI app ) {
        this.owner = app;
    }

    @Override
    public void shellActivated( ShellEvent shellevent ) {
    }

    @Override
    public void shellClosed( ShellEvent shellevent ) {
        int i;
        MessageBox messageBox = new MessageBox( owner.container.getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION );
        messageBox.setText( "Conferma chiusura" );
        messageBox.setMessage( "Sei sicuro di voler uscire?" );
        if( ( i = messageBox.open() ) == SWT.CANCEL ) {

            // Setting doit to false tells SWT to abandon the close, so the shell stays open.
            shellevent.doit = false;
            return;
        }
        // Disposing the shell ends the dispatch loop in the standalone constructor, which spins
        // until shell.isDisposed() is true.
        owner.shell.dispose();
    }

    @Override
    public void shellDeactivated( ShellEvent shellevent ) {
    }

    @Override
    public void shellDeiconified( ShellEvent shellevent ) {
    }

    @Override
    public void shellIconified( ShellEvent shellevent ) {
    }
}
