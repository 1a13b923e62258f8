/*
 * Web build stand-in, not the desktop class: CustButtonCli (002) tracks the mouse with desktop SWT
 * listeners that RAP lacks. CustButtonBuilder creates it only when IntViewEnviroment.CLIENT_TYPE
 * is CLIENT, which the web client never sets; there CustButtonWeb is the button.
 */
package com.pelladex.intview.video.views;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class CustButtonCli extends CustButtonBase {

	public CustButtonCli(Composite parent, int style) {
		// CustButtonBase's constructor runs before the throw, because super must be the first
		// statement.
		super(parent, style);
		throw new UnsupportedOperationException("desktop client only");
	}

	/**
	 * These no-ops exist only for compilation, since the constructor never completes.
	 */
	public void addSelectionListener(SelectionListener listener) { }

	public String getText() { return null; }

	public void removeSelectionListener(SelectionListener listener) { }

	public void setText(String value) { }
}
