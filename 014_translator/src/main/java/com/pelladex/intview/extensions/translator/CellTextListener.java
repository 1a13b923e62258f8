/*
 * Handles the events of the Text editor over one table cell, saving the typed value into the cell
 * and through the extension's executeUpdateSql with the row key, or dropping it on escape.
 */
package com.pelladex.intview.extensions.translator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class CellTextListener implements Listener {

	private final Text text;
	private final TableItem item;
	private final int column;
	private final String key;
	final TableCellEditListener owner;

	CellTextListener(TableCellEditListener owner, Text text, TableItem item, int column, String key) {
		this.owner = owner;
		this.text = text;
		this.item = item;
		this.column = column;
		this.key = key;
	}

	@Override
	public void handleEvent(final Event e) {
		switch (e.type) {
		// Leaving the editor commits. The cell is updated and the Text disposed before the update
		// call, and any exception, including one from the update, is ignored.
		case SWT.FocusOut:
			try {
				String txt = text.getText();
				item.setText(column, txt);
				if (!text.isDisposed()) {
					text.dispose();
				}
				owner.extension.executeUpdateSql(key, txt);
			} catch (Exception ex1) {
			}
			break;
		case SWT.Traverse:
			switch (e.detail) {
			case SWT.TRAVERSE_RETURN:
				String txt = text.getText();

				item.setText(column, txt);
				owner.extension.executeUpdateSql(key, txt);
				// falls through: the editor is closed on both return and escape
			case SWT.TRAVERSE_ESCAPE:
				try {
					if (!text.isDisposed()) {
						text.dispose();
					}
				} catch (Exception ex2) {
				}
				e.doit = false;
			}
			break;
		}
	}
}
