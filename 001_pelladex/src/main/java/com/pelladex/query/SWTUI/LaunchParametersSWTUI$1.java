/*
 * Keeps one slot of the dialog's values array in step with a combo. Each text change copies the
 * combo's current text into values[index], which the confirm handler later passes to the query.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;

class LaunchParametersSWTUI$1 implements ModifyListener {
private LaunchParametersSWTUI dialog;
      private final int index;
      private final Combo combo;

      LaunchParametersSWTUI$1(LaunchParametersSWTUI dialog, int i, Combo combo) {
        super();
        this.dialog = dialog;
        this.index = i;
                this.combo = combo;
      }

      /**
       * Runs for every text change, so values[index] always holds the combo's latest text.
       */
      public void modifyText (ModifyEvent e) {
        this.dialog.values[index] = combo.getText();
      }
    }
