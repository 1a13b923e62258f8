package com.pelladex.intview.video.views;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Combo of the desktop client: an SWT CCombo (text, arrow and drop-down list) whose text widget
 * can be reached by the callers. Its events (modify, selection, verify, focus, traverse) are
 * sent with the combo itself as widget. A "big" combo may be wider than its field on the video.
 */
public class CustCComboCli extends CCombo {

	/** Indicates that the combo may exceed the width of its field */
	private boolean big = false;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the CCombo style
	 * @param big
	 *            true for a combo that may be wider than its field
	 */
	public CustCComboCli(Composite parent, int style, boolean big) {
		super(parent, style);
		// Only stored here; callers read it through isBig().
		this.big = big;
	}

	/** SWT refuses subclasses of its combo unless they say they keep to its API, as this one does. */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * @return true if the combo may be wider than its field
	 */
	public boolean isBig() {
		return this.big;
	}

	/**
	 * Returns the text widget inside the combo (the only tab group of the combo)
	 * 
	 * @return the text widget, null if not found
	 */
	public Text getTextWidget() {
		// The Text is found through the tab list because CCombo does not expose it. The first Text
		// found is returned.
		for (Control control : this.getTabList()) {
			if (control instanceof Text) {
				return (Text) control;
			}
		}
		return null;
	}
}
