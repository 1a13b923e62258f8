/*
 * Listens for mouse-down on the selection table, finds the clicked cell and starts editing it.
 * Rows are scanned from the top visible index, and each column's bounds are tested against the
 * click point. In columns 7 and 8 a click toggles "si"/"no" in place and stores a Boolean in the
 * model. Columns 0 to 6 and 9 to 12 get an inline editor: a Text for columns 4, 9 and 10 and a
 * read-only CCombo for the rest, filled from the owner's option arrays. The editor is placed
 * through the owner's TableEditor, and a CellEditorListener commits its value.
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

class SelectionSWTUI$TableL implements Listener
{
	/**
	 * Package-private so CellEditorListener can reach owner.selection.
	 */
	SelectionSWTUI owner;
	
	SelectionSWTUI$TableL(SelectionSWTUI owner) {
		this.owner = owner;
	}

	public void handleEvent(Event event) {
		Rectangle clientArea = this.owner.table.getClientArea();

		Point pt = new Point(event.x, event.y);

		// Starts at the first visible row, so rows scrolled above the view are never tested.
		int index = this.owner.table.getTopIndex();
		while (index < this.owner.table.getItemCount()) {
			boolean visible = false;
			final TableItem item = this.owner.table.getItem(index);
			for (int i = 0; i < this.owner.table.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					final int columnIndex = i;
					final int rowIndex = index;
					// A click in a boolean column changes the value at once and opens no editor.
					if (columnIndex == 7 || columnIndex == 8) {
						// boolean columns toggle between "si" and "no"
						if (item.getText(i).equals("si")) {
							item.setText(columnIndex, "no");
							this.owner.selection.setValueAt(Boolean.FALSE,
									rowIndex, columnIndex);
						} else {
							item.setText(columnIndex, "si");
							this.owner.selection.setValueAt(Boolean.TRUE,
									rowIndex, columnIndex);
						}
						return;
					} else if (columnIndex == 0 || columnIndex == 1
							|| columnIndex == 2 || columnIndex == 3
							|| columnIndex == 4 || columnIndex == 5
							|| columnIndex == 6 || columnIndex == 9
							|| columnIndex == 10 || columnIndex == 11
							|| columnIndex == 12) {
						// Both editors are made on every click; the listener receives both and
						// disposes both when editing ends.
						final Text textEditor = new Text(this.owner.table,
								SWT.FLAT);
						final CCombo comboEditor = new CCombo(this.owner.table, SWT.FLAT | SWT.READ_ONLY);

						Listener textListener = new SelectionSWTUI$TableL$CellEditorListener(
								this, columnIndex, textEditor, comboEditor,
								item, rowIndex);

						if (columnIndex == 4 || columnIndex == 9 || columnIndex == 10) {
							textEditor.addListener(SWT.FocusOut, textListener);
							textEditor.addListener(SWT.Traverse, textListener);
							// The text is set after the editor is bound, so it opens showing the
							// cell's current text; focus is given so that a later focus loss
							// commits.
							this.owner.tableEditor.setEditor(textEditor, item, i);
							textEditor.setText(item.getText(i));
							textEditor.setFocus();
							
						} else {
							comboEditor.addListener(SWT.FocusOut, textListener);
							comboEditor.addListener(SWT.Traverse, textListener);
							this.owner.tableEditor.setEditor(comboEditor, item, i);
							switch (columnIndex) {
							case 0:
								comboEditor.setItems(this.owner.openParens);
								break;
							case 1:
								comboEditor.setItems(this.owner.fieldNames);
								break;
							case 2:
								comboEditor.setItems(this.owner.operators);
								break;
							case 3:
								comboEditor.setItems(this.owner.comparedFieldNames);
								break;
							case 5:
								comboEditor.setItems(this.owner.closeParens);
								break;
							case 6:
								comboEditor.setItems(this.owner.logicalOperators);
								break;
							// Columns 11 and 12 both offer the same parameter names.
							case 11:
								comboEditor.setItems(this.owner.parameterNames);
								break;
							case 12:
								comboEditor.setItems(this.owner.parameterNames);
								break;
							}
							// With READ_ONLY, setting text not among the items may leave the combo
							// showing nothing selected.
							comboEditor.setText(item.getText(i));
							comboEditor.setFocus();
						}
						return;
					}
				}
				// A row is visible if any of its cells overlaps the client area.
				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}
			// Rows are laid out top to bottom, so the first row with no cell in view ends the
			// scan; later rows lie further down.
			if (!visible)
				return;
			index++;
		}
	}
}
