/*
 * Ends an in-place edit started by TableClickListener. Losing focus or pressing Return writes the
 * text into the cell and saves it through the extension. Escape only closes the editor and leaves
 * the cell unchanged. After Return, the code falls through to the Escape branch, which disposes
 * the Text and cancels the traversal.
 */
package com.pelladex.intview.extensions.translator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class TextEditorListener implements Listener {
		
	/**
	 * Used only to reach the extension when saving.
	 */
	private TableClickListener owner;
	private final Text text;
	private final TableItem item;
	private final int column;
	/**
	 * Source text from column 0, used as the key under which the translation is saved.
	 */
	private final String original;
	 
    TextEditorListener(TableClickListener owner, Text text, TableItem item, int column, String original) {
    	this.owner = owner;
		this.text = text;
		this.item = item;
		this.column = column;
		this.original = original;
    }

    public void handleEvent(final Event event) {
    	String value;
		switch (event.type) {
		case SWT.FocusOut:
			try {
				value = this.text.getText();
				item.setText(column, value);
				// The value is read before disposing, because the Text cannot be queried after it
				// is disposed.
				if (!this.text.isDisposed()) this.text.dispose();
				TranslatorVideoMgrExtension.saveTranslation(owner.extension, original, value);
			} catch (Exception e) {}
			break;
		case SWT.Traverse:
			switch (event.detail) {
			case SWT.TRAVERSE_RETURN:
				value = this.text.getText();
				item.setText(column, value);
				TranslatorVideoMgrExtension.saveTranslation(owner.extension, original, value);
				// falls through to close the editor
			case SWT.TRAVERSE_ESCAPE:
				try {
					if (!this.text.isDisposed()) this.text.dispose();
				} catch (Exception e) {}
				// Stops SWT from carrying out the traversal, so the key does not move focus or set
				// off a default action.
				event.doit = false;
			}
			break;
		}
	}
}
