/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the GTK SWT jar does not
 * have. Only what common.OLE.OLEViewer calls. There is no OLE registry on this machine, so creating a
 * site fails as SWT does for an unregistered class (SWT.ERROR_INVALID_CLASSID); OLEViewer then takes
 * its own way out (Program.launch first, an OLEException otherwise).
 */
package org.eclipse.swt.ole.win32;

import java.io.File;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;

public class OleClientSite extends Composite {

	/** No OLE server can be reached here: the site is never created. */
	static Composite noOleServer(Composite parent) {
		throw new SWTException(OLE.ERROR_INVALID_CLASSID, "Class ID not found in registry");
	}

	protected OleClientSite(Composite parent, int style) {
		super(noOleServer(parent), style);
	}

	/**
	 * Throws whatever the file, even one SWT could open.
	 */
	public OleClientSite(Composite parent, int style, File file) {
		super(noOleServer(parent), style);
	}

	public int doVerb(int verb) {
		return -1;
	}

	public void deactivateInPlaceClient() {
	}
}
