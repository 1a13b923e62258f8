/*
 * Starts in-place editing of the parameter table on a mouse press. It walks the rows from the
 * topmost visible one, and when a row's first-column cell contains the click, it places a Text
 * editor over that cell through the dialog's TableEditor. The edited text is written to both the
 * table row and the dialog's parameter map, and any SWTException during this is ignored.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class TableL implements Listener 
{
	ParNumMapSWTUI dialog;
	
	TableL(ParNumMapSWTUI dialog){
		this.dialog = dialog;
	}

	public void handleEvent(final Event e) {
		try {
			Rectangle clientArea = dialog.table.getClientArea();
			Point pt = new Point(e.x, e.y);
			int index = dialog.table.getTopIndex();
			while (index < dialog.table.getItemCount()) {
				boolean visible = false;
				final TableItem item = dialog.table.getItem(index);
				// solo la prima colonna e' modificabile
				for (int i = 0; i < 1; i++) {
					Rectangle rect = item.getBounds(i);
					if (rect.contains(pt)) {
						final int column = i;
						final int rowIndex = index;
						final Text text = new Text(dialog.table, 8388608);
						Listener textListener = new Listener() {
							public void handleEvent(final Event e2) {
								switch (e2.type) {
								case SWT.FocusOut:
									item.setText(column, text.getText());
									dialog.parNumMap.setValueAt((text.getText()),rowIndex, column);
									text.dispose();
									break;
								case SWT.Traverse:
									switch (e2.detail) {
									// Return stores the text and falls through to the Escape case,
									// so both keys close the editor but only Return keeps the
									// value.
									case SWT.TRAVERSE_RETURN:
										item.setText(column, text.getText());
										dialog.parNumMap.setValueAt((text.getText()),rowIndex, column);
									case SWT.TRAVERSE_ESCAPE:
										text.dispose();
										e2.doit = false;
									}
									break;
								}
							}
						};
						text.addListener(SWT.FocusOut, textListener);
						text.addListener(SWT.Traverse, textListener);
						dialog.tableEditor.setEditor(text, item, i);
						text.setText(item.getText(i));
						text.setFocus();
						return;
					}
					// Once a row lies outside the visible area the scan stops, since rows further
					// down are hidden too.
					if (!visible && rect.intersects(clientArea)) {
						visible = true;
					}
				}
				if (!visible)
					return;
				index++;
			}
		}
		catch (SWTException exc) {
		}
	}
}
