/*
 * Handles mouse-down on the field table by scanning rows from the top visible one to find the cell
 * under the pointer. Only columns 2 and up are tested, and the click is handled according to the
 * column hit. Column 2 toggles the si/no selection, writes it to the model and recolours the row.
 * Columns 3 and 5 open a combo editor, and column 4 opens the correlated-query dialog for that
 * row's field.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

class FieldSelectSWTUI$TableL implements Listener {
	FieldSelectSWTUI ui = null;
	FieldSelectSWTUI$TableL(FieldSelectSWTUI setUI) {
		ui = setUI;
	}
	public void handleEvent(Event e) {
		try {
			Rectangle clientArea = ui.table.getClientArea();
			Point pt = new Point(e.x, e.y);
			// column stays 0 until the pointer hits a cell, and since testing starts at column 2,
			// a 0 means nothing was hit yet.
			int index = ui.table.getTopIndex(), row = 0, column = 0;
			while (index < ui.table.getItemCount()) {
				boolean visible = false;
				final TableItem item = ui.table.getItem(index);
				for (int i = 2; i < ui.table.getColumnCount(); i++) {
					Rectangle rect = item.getBounds(i);
					if (rect.contains(pt)) {
						column = i;
						row = index;
					}
					if (column == 2) {
						// The selection state is read from the cell text, so this relies on
						// fillRows writing exactly "si" or "no".
						if (item.getText(i).equals("si")) {
							item.setText(i, "no");
							ui.model.setValueAt(Boolean.FALSE, row, i);
							// Even rows get the lighter shade and odd rows the darker one,
							// matching the colouring in fillRows.
							if (row % 2 == 0) item.setBackground(ui.whiteColor); else item.setBackground(ui.yellowColor); 
						} else {
							item.setText(i, "si");
							ui.model.setValueAt(Boolean.TRUE, row, i);
							if (row % 2 == 0) item.setBackground(ui.lightGreenColor); else item.setBackground(ui.greenColor); 
						}
						return;
					} else if (column == 3 || column == 5) {
						final CCombo combo = new CCombo(ui.table, SWT.FLAT | SWT.READ_ONLY);
						FieldSelectSWTUI$TableL$1 focusHandler = new FieldSelectSWTUI$TableL$1(this, item, column, combo, row); 
						combo.addListener(SWT.FocusOut, focusHandler);
						combo.addListener(SWT.Traverse, focusHandler);
						ui.editor.setEditor(combo, item, i); 
					    // Column 5 offers parameter names, while column 3 offers row numbers from
					    // 0 up to the row count.
					    if (column == 5) combo.setItems(ui.parNames); else combo.setItems(ui.rowNumbers);
						combo.setText(item.getText(i));
						combo.setFocus();
						return;
					} else if (column == 4) {
						QueryCorrelatedSWTUI query = new QueryCorrelatedSWTUI(ui.model.getField(row), 
																			  ui.dbQuery, 
																			  ui.parentUI); 
						query.open();
						return;
					}
					if (!visible && rect.intersects(clientArea)) visible = true;
				}
				// A row with no cell inside the client area ends the scan, because the rows below
				// it are not visible either.
				if (!visible)
					return;
				index++;
			}
		} catch (SWTException err) {
		}
	}
}
