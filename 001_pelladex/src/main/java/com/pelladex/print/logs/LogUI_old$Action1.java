/*
 * Checks a date field of the log window when it loses focus. If the owner's dd/MM/yyyy format
 * parses the text, the log reloads. If it doesn't, an error box opens, the field is cleared and
 * focus goes back to it.
 */
package com.pelladex.print.logs;

import java.text.ParseException;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

class LogUI_old$Action1 implements FocusListener {
  private LogUI_old owner;

  LogUI_old$Action1(LogUI_old whichUI)
  {
    this.owner = whichUI;
  }

  public void focusGained(FocusEvent event)
  {
  }

  public void focusLost(FocusEvent event)
  {
    String text = ((Text)event.widget).getText();
    // compareTo with the empty string is positive for any non-empty text, so an empty field is
    // skipped and causes no reload.
    if (text.compareTo("") > 0)
      try {
        this.owner.dateFormat.parse(text);
        this.owner.refreshLog();
      } catch (ParseException e) {
        // Style 33 is SWT.OK | SWT.ICON_ERROR.
        MessageBox box;
        (box = new MessageBox(this.owner.mainShell, 33)).setText("Errore");
        box.setMessage("Data errata!\nLa data deve essere nel formato:\ngg/mm/aaaa");
        box.open();

        ((Text)event.widget).setText("");
        ((Text)event.widget).setFocus();
      }
  }
}
