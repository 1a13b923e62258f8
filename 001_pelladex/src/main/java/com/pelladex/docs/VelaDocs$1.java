/*
 * Listener that, whenever it receives an event, opens a license dialog for the VELADOC product
 * over the main window's shell.
 */
package com.pelladex.docs;

import com.pelladex.common.SWTUI.LicenseDialog;
import com.pelladex.common.SWTUI.LicenseDialog.ProductName;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class VelaDocs$1 implements Listener {
	private VelaDocs docs;

	VelaDocs$1(VelaDocs docs) {
		this.docs = docs;
	}

	public void handleEvent(Event e) {
		LicenseDialog licenseDialog = new LicenseDialog(this.docs.shell, ProductName.VELADOC);

		licenseDialog.open();
	}
}
