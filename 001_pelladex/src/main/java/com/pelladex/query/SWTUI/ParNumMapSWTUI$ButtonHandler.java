/*
 * Confirms the parameter mapping by saving the map to XML. Any failure is shown in an error box,
 * using the exception message or its toString when the message is null. The dialog shell is then
 * closed in every case, which ends the dialog's event loop.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;

class ButtonHandler implements Listener 
{
	private ParNumMapSWTUI dialog;

	ButtonHandler(ParNumMapSWTUI dialog)
	{
		this.dialog = dialog;
	}

	public void handleEvent(Event e)
	{
		try{
			dialog.parNumMap.saveToXML();
		} catch( Exception ex ){
			MessageBox mb = new MessageBox(dialog.shell, SWT.ICON_ERROR|SWT.OK);
			if( ex.getMessage() != null ){
				mb.setMessage( ex.getMessage() );
			}
			else{
				mb.setMessage( ex.toString() );
			}
			mb.open();
		}	
		
		try{
			dialog.shell.dispose();
		} catch( Throwable t ){
			
		}
	}	
}
