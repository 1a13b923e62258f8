package com.pelladex.query.SWTUI;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Handler per il cambiamento di una opzione 
 */
class ChangeHandler implements Listener {
	
	private OptionsSWTUI swtui;

	/**
	 * Crea un handler per il cambiamento di una opzione
	 * @param swtui l'interfaccia grafica SWT che
	 * 		rappresenta la finestra contenente i componenti interessati
	 * 		al cambiamento di una opzione 
	 */
	ChangeHandler(OptionsSWTUI swtui) {
		this.swtui = swtui;
	}

	/**
	 * Copies the checkbox state into the options on every toggle, including deselection.
	 */
	public void handleEvent(Event event) 
	{
		if ( event.widget == swtui.leftJoinButton )
		{
			swtui.options.setLeftJoin( ((Button)event.widget).getSelection() );
		}	
	}	
}
