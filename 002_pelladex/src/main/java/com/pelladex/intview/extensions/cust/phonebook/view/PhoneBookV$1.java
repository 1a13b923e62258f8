/*
 * Upper-cases every piece of text typed or pasted into the SWT widget it listens to, before the
 * widget accepts it.
 */
package com.pelladex.intview.extensions.cust.phonebook.view;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

class PhoneBookV$1 implements VerifyListener {
	
	private PhoneBookV view = null; 
	
	PhoneBookV$1(PhoneBookV v) {
		
	}
	
	public void verifyText(VerifyEvent event) {
		
		//conversione in maiuscolo
		event.text = event.text.toUpperCase();
		
	}
}
