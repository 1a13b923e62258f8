/*
 * Listener on the combo that edits a sort priority cell. On focus loss or Return it copies the
 * combo text to the table item and, as an Integer, to the model, then disposes the combo. Escape
 * disposes the combo without saving.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

class SortOrderSWTUI$TableL$1 implements Listener {
	private SortOrderSWTUI$TableL tableListener;
	private final TableItem item;
	private final int column;
	private final CCombo combo;
	private final int row;

	SortOrderSWTUI$TableL$1(SortOrderSWTUI$TableL tableListener, TableItem item, int column, CCombo combo, int row) {
		this.tableListener = tableListener;
		this.item = item;
		this.column = column;
		this.combo = combo;
		this.row = row;
	}

	public void handleEvent(final Event e) {
		// SWT errors, such as reading a combo that is already disposed, are caught and ignored.
		try {
			switch (e.type) {
			case SWT.FocusOut:
				item.setText(column, combo.getText());
				tableListener.owner.model.setValueAt(new Integer(combo.getText()), row, column);
				combo.dispose();
				break;
			case SWT.Traverse:
				switch (e.detail) {
				case SWT.TRAVERSE_RETURN:
					item.setText(column, combo.getText());
					tableListener.owner.model.setValueAt(new Integer(combo.getText()), row, column);
					// FALL THROUGH
				case SWT.TRAVERSE_ESCAPE:
					combo.dispose();
					// Cancels the traversal, so Return or Escape does not also move focus.
					e.doit = false;
				}
				break;
			}
		} catch (SWTException ex) {
		}
	}
}
