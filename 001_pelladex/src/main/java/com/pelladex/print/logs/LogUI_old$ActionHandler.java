/*
 * Handles Selection events from each toolbar item of the log window and tells the items apart by
 * identity against the owner's fields. The four filter toggles and the reload item rerun
 * refreshLog. The preferences item reloads properties and ends the process if that fails. The
 * cleaning item asks for confirmation, then deletes the whole log table.
 */
package com.pelladex.print.logs;

import java.sql.Statement;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolItem;

class LogUI_old$ActionHandler implements Listener {
  private LogUI_old owner;

  LogUI_old$ActionHandler(LogUI_old whichUI)
  {
    this.owner = whichUI;
  }

  public void handleEvent(Event event)
  {
    // The cast assumes this listener is only registered on ToolItems; any other widget would throw
    // ClassCastException here.
    if ((ToolItem)event.widget == this.owner.preferencesItem)
      try
      {
        this.owner.propertyManager.loadProperty(true, false, true);
      } catch (Exception e) {
        MessageBox box = new MessageBox(this.owner.mainShell, 33);
        box.setMessage("Errore in fase di gestione proprietà! Impossibile continuare");
        box.open();
        System.exit(0);
      }
    else if (((ToolItem)event.widget == this.owner.infoItem) || ((ToolItem)event.widget == this.owner.commErrorItem) || ((ToolItem)event.widget == this.owner.mailItem) || ((ToolItem)event.widget == this.owner.mailErrorItem) || ((ToolItem)event.widget == this.owner.reloadItem))
    {
      this.owner.refreshLog();
    } else if ((ToolItem)event.widget == this.owner.clearItem)
    {
      // Style 292 is SWT.CANCEL | SWT.OK | SWT.ICON_QUESTION, so open returns SWT.OK (32) only on
      // confirmation; Cancel or closing the box does nothing.
      MessageBox box;
      (box = new MessageBox(this.owner.mainShell, 292)).setText("Conferma pulizia DB");
      box.setMessage("Si è sicuri di voler rimuovere\ni record di Log?");
      switch (box.open())
      {
      case 32:
        try {
          this.owner.connect();

          StringBuffer sb = new StringBuffer();
          // There is no where clause, so every row is removed whatever the type filters or date
          // fields say.
          sb.append("delete from ");
          if (this.owner.propertyManager.getRDBMSType() == 2)
          {
            sb.append("QGPL.");
          }
          sb.append("PRINTLOG");
          
          Statement statement = this.owner.connection.createStatement();
          statement.execute(sb
            .toString());
          statement.close();
        } catch (Exception e) {
          MessageBox errorBox = new MessageBox(this.owner.mainShell, 33);
          if (e.getMessage() == null)
            errorBox.setMessage(e.toString());
          else {
            errorBox.setMessage(e.getMessage());
          }
          errorBox.open();
        }
        // Runs after the delete whether it succeeded or failed, so the table is refilled from what
        // the database now holds.
        this.owner.refreshLog();
      }
    }
  }
}
