/*
 * On a widget selection, reloads the view's model from the tPos text and the tCod text after the
 * view's cleanNumber has processed it; the view's handleError receives any exception.
 */
package com.pelladex.intview.extensions.cust.phonebook.view;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class PhoneBookV$3 implements SelectionListener {
	
	private PhoneBookV view = null; 
	
	PhoneBookV$3(PhoneBookV v) {
		
		this.view = v;
		
	}
	
	/**
	 * A default selection starts no load.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		
		
		
	}

	public void widgetSelected(SelectionEvent e) {
		
		// With no model, the selection does nothing and reports no error.
		if (view.model!=null) {
			
			
			try {
				
				view.model.loadData(view.tPos.getText(),
						view.cleanNumber(view.tCod.getText())); //carica dati partendo da campo inserito
			}
			catch (Exception ex) {
				
				view.handleError(ex);
				
			}
		}		
	}
	
	
}
