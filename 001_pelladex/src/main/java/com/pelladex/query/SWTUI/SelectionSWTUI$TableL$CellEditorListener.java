/*
 * Handles focus-loss and traversal events from one cell's inline editor and writes the edited
 * value back to both the table item and the owner's selection model. It first reads the value from
 * the editor that suits the column: the text field for columns 4, 9 and 10, the combo cut at the
 * first " - " for columns 1 and 3, and the plain combo text otherwise. Losing focus commits the
 * value; Return commits as well, while Escape only closes the editors. Each path that closes the
 * editors disposes both of them.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class SelectionSWTUI$TableL$CellEditorListener implements Listener
	{
	    /**
	     * TableL creates both editors for every click but shows only one; this listener disposes
	     * both.
	     */
	    private final CCombo comboEditor;
	    private final Text textEditor;
	    private final int columnIndex;
	    private final int rowIndex;
	    private final TableItem item;
	    private SelectionSWTUI$TableL outer;

	    /**
	     * outer gives access to the owner's selection model.
	     */
	    SelectionSWTUI$TableL$CellEditorListener(SelectionSWTUI$TableL outer, int columnIndex, Text textEditor, CCombo comboEditor, TableItem item, int rowIndex)
	    {
	    	this.outer = outer;
	    	this.columnIndex = columnIndex;
	    	this.textEditor = textEditor;
	    	this.comboEditor = comboEditor;
	    	this.item = item;
	    	this.rowIndex = rowIndex;
	    }

	    public void handleEvent(Event event)
	    {
			String newValue = null;
			String newText = null;
	    	// Any SWTException raised inside is caught and ignored, so the handler stops where the
	    	// exception occurred.
	    	try {
				if ((this.columnIndex==4 || this.columnIndex==9 || this.columnIndex==10) && !this.textEditor.isDisposed()) {
	    			newValue = this.textEditor.getText();
	    			newText = newValue;
	    		} else if ((this.columnIndex==1 || this.columnIndex==3) && !this.comboEditor.isDisposed()) {
	    			// keep only the field name in front of " - description"
	    			String withName = this.comboEditor.getText();
	        		if (withName==null) {
	        			newValue = newText;
	        			newText = withName;
	        		} else {
	        			// Without " - ", the whole combo text is used as both the value and the
	        			// displayed text.
	        			int ind = withName.indexOf(" - ");
	        			if (ind==-1) {
	        				newValue = withName;
	        				newText = newValue;
	        			} else {
	        				// Keeps the text before the first " - ": "CODE - Name" gives "CODE".
	        				newText = withName.substring(0, ind);
	        				newValue = newText;
	        			}
	        		}
	    		} else if(!this.comboEditor.isDisposed()) {
	        		newValue = this.comboEditor.getText();
	        		newText = newValue;
	    		}
	    		// Only FocusOut and Traverse are registered by TableL.
	    		switch (event.type) {
		    		case SWT.FocusOut :
		    			item.setText( columnIndex, newText );
		    			// Editing column 3 blanks the displayed text of column 4, and the reverse;
		    			// only the item text is cleared, not the model value.
		    			if( columnIndex==3 )
		    				item.setText( 4, "" );
		    			if( columnIndex==4 )
		    				item.setText( 3, "" );
		    			outer.owner.selection.setValueAt( newValue, rowIndex, columnIndex );
		    			// Both editors are disposed even though only one was in use, so neither
		    			// stays behind as a child of the table.
		    			if (!comboEditor.isDisposed())
		    				comboEditor.dispose();
		    			if (!textEditor.isDisposed())
		    				textEditor.dispose();
		    			break;
		    		case SWT.Traverse :
		    			switch (event.detail) {
			    			// There is no break here: Return commits the value and then falls
			    			// through to the Escape case, which disposes the editors.
			    			case SWT.TRAVERSE_RETURN :
				    			item.setText( columnIndex, newText );
				    			outer.owner.selection.setValueAt( newValue, rowIndex, columnIndex );
			    			case SWT.TRAVERSE_ESCAPE :
			    				if (!comboEditor.isDisposed())
				    				comboEditor.dispose();
				    			if (!textEditor.isDisposed())
				    				textEditor.dispose();
				    			// doit = false stops the key from also moving focus away.
				    			event.doit = false;		    				
			    		}
			    	break;
	    		}
			} catch (SWTException e) {
			}
	    }

		private static String stripSuffix(String newValue2) {
			if( newValue2==null ) {
				return newValue2;
			}
			int ind = newValue2.indexOf("-");
			if( ind==-1 ) {
				return newValue2;
			} else {
				return newValue2.substring( 0, ind-1 );
			}
		}
	}
