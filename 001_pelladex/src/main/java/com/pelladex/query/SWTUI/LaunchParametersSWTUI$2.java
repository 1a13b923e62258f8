/*
 * Keeps one slot of the dialog's values array in step with a text field. Every edit copies the
 * full current text into values[index], ready for the confirm handler.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

class LaunchParametersSWTUI$2 implements ModifyListener {
private LaunchParametersSWTUI dialog;
      private final int index;
      private final Text text;

      LaunchParametersSWTUI$2(LaunchParametersSWTUI dialog, int i, Text text) {
        super();
        this.dialog = dialog;
        this.index = i;
                this.text = text;
      }

      public void modifyText (ModifyEvent e) {
        this.dialog.values[index] = text.getText();
      }
    }
