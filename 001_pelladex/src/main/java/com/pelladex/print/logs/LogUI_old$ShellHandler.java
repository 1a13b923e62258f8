/*
 * Closes the log window's database connection and ends the process when the window is closed; the
 * other shell events are ignored.
 */
package com.pelladex.print.logs;

import java.sql.Statement;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;

class LogUI_old$ShellHandler implements ShellListener {
  private LogUI_old owner;

  LogUI_old$ShellHandler(LogUI_old whichUI)
  {
    this.owner = whichUI;
  }

  public void shellActivated(ShellEvent event)
  {
  }

  public void shellClosed(ShellEvent event)
  {
    try {
      if ((this.owner.connection != null) && 
        (this.owner.connection.isClosed() == false)) {
        // File-based HSQLDB and H2 URLs, the kind connect builds by default, get SHUTDOWN first so
        // the embedded database closes its files before the connection is closed.
        if ((this.owner.connectionString.startsWith("jdbc:hsqldb:file")) || (this.owner.connectionString.startsWith("jdbc:h2:file")))
        {
          Statement statement = this.owner.connection.createStatement();
          statement.execute("SHUTDOWN");
        }
        this.owner.connection.close();
      }
    }
    catch (Exception e) {
    }
    // Any failure above is swallowed, so the process exits in every case.
    System.exit(0);
  }

  public void shellDeactivated(ShellEvent event)
  {
  }

  public void shellDeiconified(ShellEvent event)
  {
  }

  public void shellIconified(ShellEvent event)
  {
  }
}
