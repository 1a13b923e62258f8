/*
 * Canvas-based button contract with text access and selection-listener registration, so callers
 * can hold either button variant behind one type.
 */
package com.pelladex.intview.video.views;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * VButton COMPOSITO
 */

public abstract class CustButtonBase extends Canvas {

	public CustButtonBase(Composite parent, int style) {

		super(parent, style);
	}

	public abstract void addSelectionListener(SelectionListener listener);

	public abstract String getText();

	public abstract void removeSelectionListener(SelectionListener listener);

	public abstract void setText(String value);

}
