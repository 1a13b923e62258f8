/*
 * Web build stand-in, not the desktop program: the print manager SpoolUI (001) is a desktop SWT
 * program. IntViewVideo$8 opens it only on the desktop client; the web client shows a notice.
 */
package com.pelladex.print;

import org.eclipse.swt.widgets.Display;

public class SpoolUI {

	public SpoolUI(boolean standalone, Display display) {
		// The constructor always throws. Callers reach it only on the desktop client.
		throw new UnsupportedOperationException("desktop client only");
	}
}
