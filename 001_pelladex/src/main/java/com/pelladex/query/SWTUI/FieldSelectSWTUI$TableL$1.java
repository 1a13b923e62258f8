/*
 * Handles focus and traversal events on the temporary combo that edits one cell. When focus leaves
 * or Return is pressed, the combo text goes into the cell and its value goes into the model before
 * the combo is disposed. Escape disposes the combo without storing anything.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

class FieldSelectSWTUI$TableL$1 implements Listener {
	private FieldSelectSWTUI$TableL listener;
	private final TableItem item;
	private final int column, row;
	private final CCombo combo;
	FieldSelectSWTUI$TableL$1(FieldSelectSWTUI$TableL setListener, TableItem item, int setColumn, CCombo combo, int setRow) {
		listener = setListener;
		this.item = item;
		column = setColumn;
		this.combo = combo;
		row = setRow;
	}
	public void handleEvent(final Event e) {
		try {
			switch (e.type) {
				case SWT.FocusOut:
					item.setText(column, combo.getText());
					// Column 5 stores the chosen parameter name as text. Other columns store the
					// selection index, which equals the row number because the choices run "0",
					// "1", "2" and on.
					listener.ui.model.setValueAt(column == 5 ? combo.getText() : new Integer(combo.getSelectionIndex()), row, column);
					combo.dispose();
					break;
				case SWT.Traverse:
					switch (e.detail) {
						case SWT.TRAVERSE_RETURN:
							item.setText(column, combo.getText());
							listener.ui.model.setValueAt(column == 5 ? combo.getText() : new Integer(combo.getSelectionIndex()), row, column);
						// Return falls through to here, so both keys dispose the combo; doit is
						// set to false so the key does not also traverse away.
						case SWT.TRAVERSE_ESCAPE:
							combo.dispose();
							e.doit = false;
						default:
					}
				default:
			}
		} catch (SWTException err) {
		}
	}
}
