package com.pelladex.print;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.MenuItem;

/*
 * Gestisce la scelta dell'utente dal menu a tendina
 *  
 */
class SpoolUI$PopupHandler implements SelectionListener {

	private SpoolUI spoolUi = null;

	SpoolUI$PopupHandler(SpoolUI spoolUi) {
		this.spoolUi = spoolUi;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {

		// metto la shell in modalità di attesa
		spoolUi.canvas.getShell().setCursor(spoolUi.waitCursor);

		// permette la rigenerazione del caption sul menu
		MenuItem item = (MenuItem) e.widget;
		// The chosen name becomes the filter that refreshSpools reads. That call also resets the
		// wait cursor set above.
		spoolUi.queueItem.setToolTipText(item.getText());

		// rigenera la tabella
		spoolUi.refreshSpools();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {

	}

}
