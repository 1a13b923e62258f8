/*
 * Turns a click on the translation table into an in-place editor. It walks the rows from the top
 * visible one to find the cell under the pointer. Only column 1 can be edited, and only when the
 * source text in column 0 is no longer than MAX_CONST_LENGHT; longer text brings up an error
 * dialog instead. On a valid cell it lays a Text over it through the shared TableEditor and hands
 * commit and cancel to a TextEditorListener.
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

class TableClickListener implements Listener {
	
	/**
	 * Left package-visible because TextEditorListener reads it through its owner to save the
	 * translation.
	 */
	TranslatorVideoMgrExtension extension;
	private final TableEditor editor;
	
	TableClickListener(TranslatorVideoMgrExtension extension, TableEditor editor) {
		this.extension = extension;
		this.editor = editor;
	}
	
	@Override
	public void handleEvent(final Event event) {
		// Identify the selected row
		final Rectangle clientArea = TranslatorVideoMgrExtension.getTable(this.extension).getClientArea();
		final Point pt = new Point(event.x, event.y);
		// Scanning starts at the top index because rows above it are scrolled out of view and
		// cannot be under the pointer.
		for (int index = TranslatorVideoMgrExtension.getTable(this.extension).getTopIndex();
				index < TranslatorVideoMgrExtension.getTable(this.extension).getItemCount(); index++) {
			boolean visible = false;
			final TableItem item = TranslatorVideoMgrExtension.getTable(this.extension).getItem(index);
			for (int i = 0; i < TranslatorVideoMgrExtension.getTable(this.extension).getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					// A hit in any other column ends the handling without opening an editor.
					if (i != 1) return;
					final int column = i;
					// The source length serves both as the limit check and as the text limit given
					// to the editor below.
					int lenght = item.getText(0).length();
					if (lenght > TranslatorMgrExtension.MAX_CONST_LENGHT) {
						final MessageBox dialog = new MessageBox(TranslatorVideoMgrExtension.getTable(this.extension).getShell(), SWT.ICON_ERROR | SWT.OK); 
						dialog.setMessage(String.format(Messages.getString("message.translator.toolong"), TranslatorMgrExtension.MAX_CONST_LENGHT)); //$NON-NLS-1$
						dialog.setText(Messages.getString("default.error")); //$NON-NLS-1$
						dialog.open();
						return;
					}
					final String original = item.getText(0);
					final Text text = new Text(TranslatorVideoMgrExtension.getTable(this.extension), SWT.NONE);
					// One listener gets both focus loss and traversal keys, so each way of leaving
					// the editor goes through the same commit code.
					final Listener textListener = new TextEditorListener(this, text, item, column, original);
					text.addListener(SWT.FocusOut, textListener);
					text.addListener(SWT.Traverse, textListener);
					this.editor.setEditor(text, item, i);
					text.setText(item.getText(i));
					// The translation may not exceed the source length: a 12-character source
					// accepts at most 12 characters.
					text.setTextLimit(lenght);
					text.selectAll();
					text.setFocus();
					return;
				}
				// Tracks whether any cell of this row lies inside the visible client area.
				if (!visible && rect.intersects(clientArea)) visible = true;
			}
			// Once a row has no cell in view, the rows after it are below the visible area too, so
			// the search stops.
			if (!visible) return;
		}
	}
	
}
