/*
 * Selects the whole content of a parameter text field when it gains focus, so typing replaces the
 * old value. Losing focus does nothing.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Text;

class LaunchParametersSWTUI$3 implements FocusListener {
private LaunchParametersSWTUI dialog;
      private final Text text;

      LaunchParametersSWTUI$3(LaunchParametersSWTUI dialog, Text text) {
        super();
        this.text = text;
      }

      public void focusGained(FocusEvent e){
        text.selectAll();
      }

      public void focusLost(FocusEvent e){
      }
    }
