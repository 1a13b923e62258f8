/*
 * Mouse-down listener on the sort table that finds the clicked cell among the visible rows. When
 * the cell is in the priority column, it opens a read-only combo over it that offers rowNumbers,
 * and TableL$1 handles commit and cancel.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

class SortOrderSWTUI$TableL implements Listener {
	SortOrderSWTUI owner;

	SortOrderSWTUI$TableL(SortOrderSWTUI owner) {
		this.owner = owner;
	}

	public void handleEvent(Event event) {
		Rectangle clientArea = owner.table.getClientArea();
		Point pt = new Point(event.x, event.y);
		int index = owner.table.getTopIndex();
		// scan visible rows for the clicked cell of the sort priority column
		while (index < owner.table.getItemCount()) {
			boolean visible = false;
			final TableItem item = owner.table.getItem(index);
			// Column tests start at 2, so clicks on the name and description columns never open an
			// editor.
			for (int i = 2; i < owner.table.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					final int column = i;
					final int row = index;
					if (column == 2) {
						final CCombo combo = new CCombo(owner.table, SWT.FLAT | SWT.READ_ONLY);
						SortOrderSWTUI$TableL$1 textListener = new SortOrderSWTUI$TableL$1(this, item, column, combo, row);
						combo.addListener(SWT.FocusOut, textListener);
						combo.addListener(SWT.Traverse, textListener);
						owner.editor.setEditor(combo, item, i);
						combo.setItems(owner.rowNumbers);
						combo.setText(item.getText(i));
						combo.setFocus();
						return;
					}
				}
				// A row with a cell inside the client area counts as visible. The first row with
				// none ends the scan, so rows scrolled below the view are not tested.
				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}
			if (!visible)
				return;
			index++;
		}
	}
}
