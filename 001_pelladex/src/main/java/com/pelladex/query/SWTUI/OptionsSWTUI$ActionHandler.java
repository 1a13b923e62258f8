package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps the chart type radio buttons mutually exclusive and stores the chosen type in the options.
 */
class ActionHandler implements Listener 
{
	private Composite parent;
	private OptionsSWTUI swtui;

	/**
	 * Crea un handler per i pulsanti di scelta del tipo di grafico.
	 * @param swtui l'interfaccia grafica SWT che
	 * 		rappresenta la finestra contenente i pulsanti da selezionare/deselezionare
	 * @param parent il composite che contiene i pulsanti
	 */
	public ActionHandler(OptionsSWTUI swtui, Composite parent)
	{
		this.swtui = swtui;
		this.parent = null;
		this.parent = parent;
	}

	/**
	 * The code mapping here must match the switch in OptionsSWTUI: 1 bar, 2 pie, 3 area, 4 line, 5
	 * point.
	 */
	public void handleEvent(Event evt) 
	{
		if ( evt.widget == swtui.barButton ) 
			swtui.options.setGraphType( 1 );
		
		if ( evt.widget == swtui.areaButton ) 
			swtui.options.setGraphType( 3 );
		
		if ( evt.widget == swtui.pieButton ) 
			swtui.options.setGraphType( 2 );
		
		if ( evt.widget == swtui.lineButton ) 
			swtui.options.setGraphType( 4 );
		
		if ( evt.widget == swtui.pointButton ) 
			swtui.options.setGraphType( 5 );
				
		// Clears every radio button in the parent, not only the chart ones, before the clicked
		// button is selected again.
		Control [] children = parent.getChildren(); 
		for (int i = 0; i < children.length; i++) {
			Control child = children[i];
			if (child instanceof Button) {
				Button b = (Button) child;
				if ((b.getStyle() & SWT.RADIO) != 0) 
					b.setSelection(false);
			}
		}
		
		// The cast holds because this handler is registered only on Button widgets.
		Button b = (Button) evt.widget;
		b.setSelection(true);
	}
	
	
}
