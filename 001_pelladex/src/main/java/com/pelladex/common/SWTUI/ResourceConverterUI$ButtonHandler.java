/*
 * Handles a click on Converti. It converts the file whose path is in the owner's text field
 * through ResourceConverter.convFile and shows the text of any exception in an error box. Whatever
 * the outcome, it then shows the completion box, disposes the owner's shell and ends the JVM with
 * status 0.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.common.pdf.ResourceConverter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.MessageBox;

class ResourceConverterUI$ButtonHandler implements SelectionListener {
	/**
	 * Gives access to the owner's package-private fileText and shell fields.
	 */
	private ResourceConverterUI owner;
	
	ResourceConverterUI$ButtonHandler(ResourceConverterUI owner) {
		this.owner = owner;
	}
	
	public void widgetSelected(SelectionEvent event) {
		ResourceConverter conv = null;
		try {
			conv = new ResourceConverter();
			conv.convFile(owner.fileText.getText());
		} catch (Exception ex) {
			MessageBox mb = new MessageBox(owner.shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(ex.toString());
			mb.open();
		}
		MessageBox mb = new MessageBox(owner.shell, SWT.ICON_INFORMATION + SWT.OK);
		mb.setMessage("Conversione terminata");
		mb.open();
		if (!owner.shell.isDisposed()) {
			owner.shell.dispose();
		}
		System.exit(0);
	}

	public void widgetDefaultSelected(SelectionEvent event) {	}

}
