package com.pelladex.intview.extensions.cust.phonebook.view;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Keeps only digits in every text insertion into the code field.
 */
class PhoneBookV$2 implements VerifyListener {
	
	private PhoneBookV view = null; 
	
	PhoneBookV$2(PhoneBookV v) {
		
		this.view = v;
		
	}
	
	public void verifyText(VerifyEvent event) {
		
		//conversione in solo numeri
		event.text = PhoneBookV.digitsOnly(event.text);
		
	}
}
