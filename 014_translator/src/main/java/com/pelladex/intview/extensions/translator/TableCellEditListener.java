/*
 * Turns a click on the table into an in-place edit of the second column. It scans the rows shown
 * on screen for the cell under the event point. For that cell it opens a Text through the
 * TableEditor, with a CellTextListener that saves or discards the edit. The row's first-column
 * text is the key sent with the update.
 */
package com.pelladex.intview.extensions.translator;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class TableCellEditListener implements Listener {

	private final TableEditor editor;
	final TranslatorVideoMgrExtension extension;

	TableCellEditListener(TranslatorVideoMgrExtension extension, TableEditor editor) {
		this.extension = extension;
		this.editor = editor;
	}

	@Override
	public void handleEvent(final Event event) {
		// The client area only tells whether a row is on screen; the scan starts at the top
		// visible row.
		Rectangle clientArea = this.extension.table.getClientArea();
		Point pt = new Point(event.x, event.y);

		int index = this.extension.table.getTopIndex();
		while (index < this.extension.table.getItemCount()) {
			boolean visible = false;

			final TableItem item = this.extension.table.getItem(index);
			for (int i = 0; i < this.extension.table.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					// only the translation column is editable
					if (i != 1) {
						return;
					}

					// The first-column text length is both checked against 256 and used as the
					// editor's text limit, so a 10-character key allows at most 10 characters of
					// input.
					int max = item.getText(0).length();
					if (max > 256) {
						MessageBox mb = new MessageBox(this.extension.table.getShell(), SWT.ICON_ERROR | SWT.OK);
						mb.setMessage(String.format(Messages.getString("message.translator.toolong"), 256));
						mb.setText(Messages.getString("default.error"));
						mb.open();
						return;
					}

					final int column = i;
					final String key = item.getText(0);
					final Text text = new Text(this.extension.table, SWT.NONE);
					Listener textListener = new CellTextListener(TableCellEditListener.this, text, item, column, key);
					text.addListener(SWT.FocusOut, textListener);
					text.addListener(SWT.Traverse, textListener);
					this.editor.setEditor(text, item, i);
					text.setText(item.getText(i));
					text.setTextLimit(max);
					text.selectAll();
					text.setFocus();
					return;
				}
				// A row counts as visible if any of its cells overlaps the client area.
				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}

			// stop at the first row that lies outside the visible area
			if (!visible) {
				return;
			}
			++index;
		}
	}
}
