/*
 * Commits or drops the in-place combo editor opened over one join-table cell. On focus loss or
 * Return it writes the combo text, cut at " - ", to the visible cell and to the join model at the
 * same row and column, then disposes the combo. Escape disposes it without writing anything.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

class JoinSWTUI$TableL$1 implements Listener {
            private JoinSWTUI$TableL tableListener;
            private final TableItem item;
            private final int column;
            private final CCombo combo;
            private final int row;

      JoinSWTUI$TableL$1(JoinSWTUI$TableL l, TableItem item, int i, CCombo combo, int i1) {
        super();
    tableListener = l;
    this.item = item;
    this.column = i;
    this.combo = combo;
    this.row = i1;
      }

    public void handleEvent (final Event e) {
                try {
                  switch (e.type) {
                  case SWT.FocusOut:
                    item.setText (column, JoinSWTUI$TableL.extractComplexName(combo.getText()));
                    tableListener.joinUI.fileJoin.setValueAt(JoinSWTUI$TableL.extractComplexName(combo.getText()), row, column);
                    combo.dispose ();
                    break;
                  case SWT.Traverse:
                    // Traversals other than Escape and Return return here, so the combo stays open
                    // and the event goes through unchanged.
                    switch (e.detail) {
                    case SWT.TRAVERSE_ESCAPE:
                      break;
                    case SWT.TRAVERSE_RETURN:
                      item.setText (column, JoinSWTUI$TableL.extractComplexName(combo.getText()));
                      tableListener.joinUI.fileJoin.setValueAt(JoinSWTUI$TableL.extractComplexName(combo.getText()), row, column);
                      break;
                    default:
                      return;
                    }
                    combo.dispose ();
                    // Setting doit to false cancels the traversal, so Escape or Return only closes
                    // the editor and does not also move focus.
                    e.doit = false;
                    break;
                  }
                } catch (SWTException ex){
                	// the combo may already be disposed
                }
              }
            }
