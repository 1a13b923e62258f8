/*
 * Opens a combo editor over the table cell under a mouse-down point. Rows are scanned from the top
 * visible index, and each column's bounds are tested against the click. On a hit, a read-only
 * combo is created, the commit listener is attached, and the combo is placed through the shared
 * table editor. Column 1 offers the fixed choices and the other columns offer the field list.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

class JoinSWTUI$TableL implements Listener {
        
    JoinSWTUI joinUI;
    
    JoinSWTUI$TableL(JoinSWTUI swtui) {
      joinUI = swtui;
    }

    public void handleEvent (Event event) {
      Rectangle clientArea = joinUI.table.getClientArea ();
      Point pt = new Point(event.x, event.y);
      int index = joinUI.table.getTopIndex ();
      while (index < joinUI.table.getItemCount ()) {
        boolean visible = false;
        final TableItem item = joinUI.table.getItem (index);
        for (int i = 0; i < joinUI.table.getColumnCount (); i++) {
          Rectangle rect = item.getBounds (i);
          if (rect.contains (pt)) {
            final int column = i;
            final int row = index;
            final CCombo combo = new CCombo (joinUI.table, SWT.FLAT | SWT.READ_ONLY);
            // The listener holds this row and column, so the commit goes to the cell that was
            // clicked even if the table changes later.
            Listener comboListener = new JoinSWTUI$TableL$1(this, item, column, combo, row);

            combo.addListener (SWT.FocusOut, comboListener);
            combo.addListener (SWT.Traverse, comboListener);
            joinUI.tableEditor.setEditor (combo, item, i);
            if ( column == 1)
              combo.setItems (JoinSWTUI.choices);
            else 
              combo.setItems (joinUI.comboItems);
            // The combo starts with the cell's current text.
            combo.setText (item.getText (i));
            combo.setFocus ();
            return;
          }
          // A row counts as visible if any of its cells overlaps the client area. The first row
          // with none ends the scan, so clicks below the visible rows open no editor.
          if (!visible && rect.intersects (clientArea)) {
            visible = true;
          }
        }
        if (!visible)
          return;
        index++;
      }
    }
    
    // Returns the part of a "name - description" choice before the separator
    static String extractComplexName (String comboChoice) {
      if (comboChoice == null) return comboChoice;
      // For example, "CUST - Customer code" gives end 4 and returns "CUST". Text without the
      // separator, such as the empty choice, is returned unchanged.
      int end = comboChoice.indexOf(" - ");
      if (end == -1) return comboChoice;
      else 
        return comboChoice.substring(0, end);
    }
  }
