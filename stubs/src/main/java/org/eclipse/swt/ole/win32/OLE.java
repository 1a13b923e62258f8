/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the GTK SWT jar does not
 * have. Only what common.OLE.OLEViewer calls. There is no OLE registry on this machine, so creating a
 * site fails as SWT does for an unregistered class (SWT.ERROR_INVALID_CLASSID); OLEViewer then takes
 * its own way out (Program.launch first, an OLEException otherwise).
 */
package org.eclipse.swt.ole.win32;

public final class OLE {

	public static final int ERROR_INVALID_CLASSID = 1004;

	public static final int OLEIVERB_SHOW = -1;
	public static final int OLEIVERB_OPEN = -2;

	private OLE() {
	}
}
