/*
 * Handles focus loss and key traversal for the inline editor that FormatSWTUI$TableL opens on one
 * cell. It commits the entered value to both the TableItem text and the shared model, then
 * disposes the editor widgets. Column 1 reads from the Text, and the length and decimal columns
 * read from the CCombo and pass the value to the model as an Integer.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class FormatSWTUI$TableL$1 implements Listener {
	private final TableItem item;
	private final CCombo combo;
	private final Text text;
	private final int row;
	private final int column;
	private FormatSWTUI$TableL outer;

	FormatSWTUI$TableL$1(FormatSWTUI$TableL outer, int column, Text text, CCombo combo, TableItem item, int row) {
		this.outer = outer;
		this.column = column;
		this.text = text;
		this.combo = combo;
		this.item = item;
		this.row = row;
	}

	public void handleEvent(Event event) {
		try {
			String text;

			if(this.column == 1)
				text = this.text.getText();
			else
				text = this.combo.getText();

			switch (event.type){
				case SWT.FocusOut:
					item.setText(this.column, text);

					if( this.column == 1 )
						outer.formatUI.model.setValueAt(text, this.row, this.column);
					else
						outer.formatUI.model.setValueAt(new Integer(text), this.row, this.column);

					// Both widgets were created for this edit but only one was shown, so both are
					// disposed to remove the unused one too.
					this.combo.dispose();
					this.text.dispose();
					break;
				case SWT.Traverse:
					switch (event.detail){
						case SWT.TRAVERSE_RETURN:
							item.setText(this.column, text);

							if( this.column == 1 )
								outer.formatUI.model.setValueAt(text, this.row, this.column);
							else
								outer.formatUI.model.setValueAt(new Integer(text), this.row, this.column);

							// prosegue: chiude l'editor come per ESC
						case SWT.TRAVERSE_ESCAPE:
							// This is reached directly on Escape, which closes without saving, or
							// by fall-through after Return has committed. Setting doit to false
							// stops the key from also moving focus.
							this.combo.dispose();
							this.text.dispose();
							event.doit = false;

							break;
					}
					break;
			}
		}
		catch (SWTException e) {
			//FIXME: Esception handling
		}
	}

}
