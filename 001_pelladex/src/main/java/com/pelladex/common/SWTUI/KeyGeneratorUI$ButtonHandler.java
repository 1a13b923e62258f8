/*
 * Handles the generate button. It reads the owner's package-private widgets, builds an expiry date
 * from the day, month and year fields, and passes its epoch milliseconds as a string, with the
 * serial and a flag taken from the print radio button, to KeyGenerator.genKey. The resulting key
 * goes into the read-only key field, and a failure inside genKey is shown in an error box.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.common.security.KeyGenerator;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Gestore della selezione del pulsante di generazione chiave.
 */
class KeyGeneratorUI$ButtonHandler implements SelectionListener {
		
	private KeyGeneratorUI owner = null;
	
	KeyGeneratorUI$ButtonHandler(KeyGeneratorUI owner) {
		this.owner = owner;
	}
	
	public void widgetSelected(SelectionEvent event) {
		int extender = 0; 
		
		// 1 = Vela Print, 0 = base valida per tutti gli I5
		if ( owner.printButton.getSelection() ) {			
			extender = 1;
		} else { 
			// Without the print option the typed serial is overwritten with the fixed value named
			// in the note label.
			extender = 0;
			owner.serialText.setText("ALLAS400");
		}
			
		Calendar cal = Calendar.getInstance ();
		// Calendar months start at zero, so month text 3 becomes index 2, March. The time of day
		// stays at the current clock time. Parsing runs outside the try, so a non-numeric field
		// throws out of the listener instead of reaching the message box.
		cal.set(Integer.parseInt( owner.yearText.getText() ), (Integer.parseInt(owner.monthText.getText() ) -1), Integer.parseInt(owner.dayText.getText()));
		
		try {
			owner.keyText.setText( KeyGenerator.genKey(String.valueOf( cal.getTime().getTime() ), owner.serialText.getText(), extender) );
		} catch ( Exception e ) {
			MessageBox mb = new MessageBox( this.owner.shell, SWT.ICON_ERROR | SWT.OK );
			mb.setMessage(e.toString());
			mb.open();
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
