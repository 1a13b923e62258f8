/*
 * Removes every non-digit character from text entering the SWT widget it listens to, so only 0 to
 * 9 reach the field.
 */
package com.pelladex.intview.extensions.cust.phonebook.view;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

class PhoneBookV$2 implements VerifyListener {
	
	private PhoneBookV view = null; 
	
	PhoneBookV$2(PhoneBookV v) {
		
		this.view = v;
		
	}
	
	public void verifyText(VerifyEvent event) {
		
		//conversione in solo numeri
		event.text = digitsOnly(event.text);
		
	}
	
	/**
	 * Keeps only ASCII digits, in order: "+39 02-1" becomes "39021", and text with no digits
	 * becomes an empty string, so nothing is inserted.
	 */
	private static String digitsOnly(String text) {
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
		
	}
}
