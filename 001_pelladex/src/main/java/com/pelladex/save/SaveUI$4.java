/*
 * Runnable that showEvent passes to Display.syncExec; on the UI thread it appends one table row
 * holding the event text.
 */
package com.pelladex.save;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;

class SaveUI$4 implements Runnable {
	private SaveUI owner;
	private final String text;

	SaveUI$4(SaveUI owner, String text) {
		this.owner = owner;
		this.text = text;
	}

	public void run() {
		TableItem item = new TableItem(this.owner.table, SWT.NONE);
		item.setText(this.text);
	}
}
