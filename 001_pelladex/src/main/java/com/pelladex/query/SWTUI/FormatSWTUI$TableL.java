/*
 * Mouse-down listener for the format table that finds the clicked cell and either toggles the date
 * flag or opens an inline editor. It scans rows from the top visible index and tests each cell's
 * bounds from column 1 onward. It stops at the first row with no cell intersecting the client
 * area, because later rows are scrolled out of view. Edits are committed by FormatSWTUI$TableL$1,
 * which writes into the shared model.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class FormatSWTUI$TableL implements Listener {
	FormatSWTUI formatUI;

	FormatSWTUI$TableL(FormatSWTUI formatUI){
		this.formatUI = formatUI;
	}

	public void handleEvent(Event e) {
		Rectangle clientArea = formatUI.table.getClientArea();
		Point pt = new Point(e.x, e.y);

		for (int t = formatUI.table.getTopIndex(), i = t, n = formatUI.table.getItemCount(); i < n; i++) {
			boolean visible = false;
			final TableItem item = formatUI.table.getItem(i);
			// Starts at column 1 because the name column is not editable.
			for (int j = 1; j < formatUI.table.getColumnCount(); j++) {
				Rectangle rect = item.getBounds(j);
				if (rect.contains(pt)) {
					final int column = j;
					final int row = i;

					// The date column toggles on a click without any editor, keeping the "si"/"no"
					// text and the model's Boolean in step.
					if( column == 4 ){
						if( item.getText(j).equals("si") ){
							item.setText(column, "no");
							formatUI.model.setValueAt(new Boolean(false), row, column);
						}
						else{
							item.setText(column, "si");
							formatUI.model.setValueAt(new Boolean(true), row, column);
						}

						return;
					}
					if( column == 1 || column == 2 || column == 3 ){
						// Both a read-only combo and a text are created, but only the one matching
						// the column is attached to the editor and given listeners.
						final CCombo combo = new CCombo(formatUI.table, SWT.FLAT | SWT.READ_ONLY);
						final Text text = new Text(formatUI.table, SWT.NONE);
						Listener ComboListener = new FormatSWTUI$TableL$1(this, column, text, combo, item, row);

						if( column == 1 ){
							text.addListener(SWT.FocusOut, ComboListener);
							text.addListener(SWT.Traverse, ComboListener);
							formatUI.editor.setEditor(text, item, j);
							text.setText(item.getText(j));
							text.setFocus();
						}
						else{
							combo.addListener(SWT.FocusOut, ComboListener);
							combo.addListener(SWT.Traverse, ComboListener);
							formatUI.editor.setEditor(combo, item, j);
							if( column == 2 )
								combo.setItems(formatUI.sizeItems);
							else
								combo.setItems(formatUI.decimalItems);
							combo.setText(item.getText(j));
							combo.setFocus();
						}

						return;
					}
				}

				if (!visible && rect.intersects(clientArea))
					visible = true;
			}

			// Once a row lies wholly outside the visible area, no later row can contain the click.
			if (!visible)
				return;
		}
	}
}
