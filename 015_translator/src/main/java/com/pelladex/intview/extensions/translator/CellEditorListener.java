/*
 * Lets the user edit a translation in place inside the extension's table. It finds the cell under
 * the event point, scanning from the top visible row. If that cell is in column 1 and the column-0
 * key is within the length limit, it lays a Text widget over the cell through the supplied
 * TableEditor. Focus loss or Return writes the typed text back to the cell and passes it to
 * memoText, keyed by the column-0 text. Escape closes the editor without saving.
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

class CellEditorListener implements Listener {

	final TranslatorVideoMgrExtension extension;

	private final TableEditor editor;

	CellEditorListener(TranslatorVideoMgrExtension extension, TableEditor editor) {
		super();
		this.extension = extension;
		this.editor = editor;
	}

	/**
	 * Stops at the first row with no cell inside the client area, so only rows currently on screen
	 * are hit-tested.
	 */
	public void handleEvent(final Event event) {
		Rectangle clientArea = extension.table1.getClientArea();
		Point pt = new Point(event.x, event.y);
		int index = extension.table1.getTopIndex();
		while (index < extension.table1.getItemCount()) {
			boolean visible = false;
			final TableItem item = extension.table1.getItem(index);
			for (int i = 0; i < extension.table1.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					// Only column 1 holds an editable translation; a hit in any other column ends
					// the handler without opening an editor.
					if (i != 1)
						return;

					int j = item.getText(0).length();
					// Keys longer than MAX_CONST_LENGHT (256) are refused with an error box and no
					// editor is opened.
					if (j > TranslatorMgrExtension.MAX_CONST_LENGHT) {
						MessageBox mb = new MessageBox(extension.table1.getShell(), SWT.ICON_ERROR | SWT.OK);
						mb.setMessage(String.format(Messages.getString("message.translator.toolong"),
								TranslatorMgrExtension.MAX_CONST_LENGHT));
						mb.setText(Messages.getString("default.error"));
						mb.open();
						return;
					}
					// Copies the column index and key into final locals so the anonymous listener
					// can capture them.
					final int column = i;
					final String key = item.getText(0);
					final Text text = new Text(extension.table1, SWT.NONE);
					Listener textListener = new Listener() {
						public void handleEvent(final Event e) {
							switch (e.type) {
							case SWT.FocusOut:
								try {
									String txt = text.getText();
									item.setText(column, txt);
									if (!text.isDisposed())
										text.dispose();
									extension.memoText(key, txt);
								} catch (Exception ex) {
								}
								break;
							case SWT.Traverse:
								switch (e.detail) {
								// Return saves the text, then falls through into the Escape branch
								// so both keys dispose the editor.
								case SWT.TRAVERSE_RETURN:
									String txt = text.getText();
									item.setText(column, txt);
									extension.memoText(key, txt);
								case SWT.TRAVERSE_ESCAPE:
									try {
										if (!text.isDisposed())
											text.dispose();
									} catch (Exception ex) {
									}
									// Clearing doit stops the key from also acting as normal
									// traversal.
									e.doit = false;
								}
								break;
							}
						}
					};
					text.addListener(SWT.FocusOut, textListener);
					text.addListener(SWT.Traverse, textListener);
					editor.setEditor(text, item, i);
					text.setText(item.getText(i));
					// Limits the translation to the key's length; for example, a 7-character key
					// "Cliente" allows at most 7 typed characters.
					text.setTextLimit(j);
					text.selectAll();
					text.setFocus();
					return;
				}
				// Records whether any cell of this row lies in the visible area; the row check
				// after the column loop uses it.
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
