package com.pelladex.query.SWTUI;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Un handler per il rilascio di un tasto nei campi di testo delle opzioni
 */

class KeyHandler implements KeyListener
{

	private OptionsSWTUI swtui;
	
	/**
	 * Crea un handler per il rilascio di un tasto nei campi di testo delle opzioni.
	 * @param swtui l'interfaccia grafica SWT che
	 * 		contiene i campi di testo del titolo e dei titoli degli assi
	 */
	KeyHandler(OptionsSWTUI swtui)
	{
		this.swtui = swtui;
	}

	public void keyPressed(KeyEvent event) 
	{
	}

	/**
	 * Only the field that raised the event is copied, so every key release keeps the matching
	 * option equal to the full current text.
	 */
	public void keyReleased(KeyEvent event) 
	{
		if ( event.widget == swtui.titleText )
		{
			swtui.options.setTitle( swtui.titleText.getText() );
		}	
		if ( event.widget == swtui.xAxisTitleText )
		{
			swtui.options.setAsseXTit( swtui.xAxisTitleText.getText() );
		}	
		if ( event.widget == swtui.yAxisTitleText )
		{
			swtui.options.setAsseYTit( swtui.yAxisTitleText.getText() );
		}	
	}
};
