/*
 * For the confirm button, hands the dialog's current values to the query's field selection as
 * launch parameters. It then disposes the shell, which ends the event loop in open().
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class LaunchParametersSWTUI$ButtonHandler implements Listener {
private LaunchParametersSWTUI dialog;

    LaunchParametersSWTUI$ButtonHandler(LaunchParametersSWTUI dialog) {
      super();
      this.dialog = dialog;
    }

    public void handleEvent(Event e){
      dialog.query.getFieldSelection().setLaunchParms(dialog.values);
      try {
        dialog.shell.dispose();
      } catch (Throwable ex) {
        // the shell may already be disposed
      }
    }
  }
