/*
 * Builds an SWT window with three buttons, a notice label and a read-only drop-down log, then runs
 * its event loop from the constructor. As a result, main returns only after the window is gone or
 * the process has exited. Clicking the update button creates an UpdateManager, registers this
 * object as its listener and starts it. The manager reports back through manageEvt, which moves
 * onto the UI thread, toggles the buttons by event type and appends each event's text to the log.
 * The fields below are shared by all handlers; updateManager stays null until the first update
 * click, so each path that calls into it without having just created it checks for null first.
 */
package com.pelladex.intviewupdater;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intviewupdater.events.UpdaterEvent;
import com.pelladex.intviewupdater.interfaces.UpdaterListener;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;

public class UpdaterUI implements UpdaterListener
{
    /**
     * Shown in the window title after the application name.
     */
    public static final String VERSION = "1.0";
    
    /**
     * Window and display are created together in the constructor or the init helpers and read by
     * every handler; they are disposed only on exit, shell first.
     */
    Shell shell = null;
    Display display = null;
    /**
     * Read-only drop-down used as the message log: manageEvt appends one entry per event and
     * selects the newest.
     */
    Combo messageCombo = null;
    
    /**
     * Enabled states are driven by manageEvt: while an update runs, update and exit are off and
     * cancel is on; at STOP only exit is on.
     */
    Button updateButton = null;
    Button cancelButton = null;
    Button exitButton = null;
    
    /**
     * Null until the first click on the update button; each further click replaces it with a fresh
     * manager, so close and stopUpdate reach only the latest one.
     */
    UpdateManager updateManager = null;
    
    /**
     * No argument is read; all the work, including the blocking event loop, happens inside the
     * constructor.
     */
    public static void main(String[] args)
    {
        new UpdaterUI();
    }
    
    /**
     * Builds the whole window and then blocks in show(); any exception during the build shows an
     * error box and ends the process with status 1, so show() is reached only when the build
     * succeeds.
     */
    public UpdaterUI()
    {
        try
        {
            // Set before the Display is constructed on the next line.
            Display.setAppName("IntView Updater");
            display = new Display();
            shell = new Shell(display, SWT.SHELL_TRIM);
            shell.setText("IntView Updater " + VERSION);
            
            // A null URL leaves the shell with its default icon; a non-null one is read through
            // ImageData into an Image bound to this display.
            URL fileUrl = new FileSystemFinder().getURL("resources/icon.png");
            if (fileUrl != null)
            {
                shell.setImage(new Image(display, new ImageData(fileUrl.openStream())));
            }
            
            // Three columns of unequal width: the three buttons fill the first row in creation
            // order, and the label and the log below each span all three columns.
            GridLayout gridLayout = new GridLayout(3, false);
            gridLayout.marginWidth = 1;
            shell.setLayout(gridLayout);
            
            shell.addShellListener(new ShellListener()
            {
                
                public void shellActivated(ShellEvent arg0)
                {
                }
                
                // Closing the window from its title bar goes through exit(), which ends the
                // process, so this handler never returns to SWT.
                public void shellClosed(ShellEvent arg0)
                {
                    exit();
                }
                
                public void shellDeactivated(ShellEvent arg0)
                {
                }
                
                public void shellDeiconified(ShellEvent arg0)
                {
                }
                
                public void shellIconified(ShellEvent arg0)
                {
                }
            });
            
            updateButton = new Button(shell, SWT.PUSH);
            updateButton.setText("Aggiorna");
            updateButton.setToolTipText("Aggiornamento programma da web");
            // Each control gets its own GridData because SWT layout data is not meant to be shared
            // between controls; widthHint 150 gives the three buttons the same width.
            GridData buttonGridData = new GridData();
            buttonGridData.widthHint = 150;
            updateButton.setLayoutData(buttonGridData);
            
            exitButton = new Button(shell, SWT.PUSH);
            exitButton.setText("Esci");
            exitButton.setToolTipText("Esci dal software di aggiornamento");
            buttonGridData = new GridData();
            buttonGridData.widthHint = 150;
            exitButton.setLayoutData(buttonGridData);
            
            cancelButton = new Button(shell, SWT.PUSH);
            cancelButton.setText("Annulla");
            cancelButton.setToolTipText("Annulla l'aggiornamento in corso");
            buttonGridData = new GridData();
            buttonGridData.widthHint = 150;
            cancelButton.setLayoutData(buttonGridData);
            
            Label label = new Label(shell, SWT.BORDER);
            label.setText("Prima di procedere chiudere tutte le sessioni di IntView client");
            GridData labelGridData = new GridData();
            labelGridData.horizontalSpan = 3;
            label.setLayoutData(labelGridData);
            
            // FILL_HORIZONTAL lets the log stretch across the full window width.
            messageCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
            GridData messageGridData = new GridData(GridData.FILL_HORIZONTAL);
            messageGridData.horizontalSpan = 3;
            messageCombo.setLayoutData(messageGridData);
            
            
            // Cancel stays disabled until manageEvt handles a START event, and is disabled again
            // on STOP.
            cancelButton.setEnabled(false);
            
            updateButton.addListener(SWT.Selection, new Listener()
            {
                // Registers this window before start(), so the listener is already in place for
                // any event the manager raises; the button itself is disabled only later, when
                // START is handled.
                public void handleEvent(Event event)
                {
                    updateManager = new UpdateManager();
                    updateManager.addUpdaterListener(UpdaterUI.this);
                    updateManager.start();
                }
            });
            
            exitButton.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    // Closes the current manager, if any, then disposes the shell before the
                    // display; any failure here is swallowed so the process still exits with
                    // status 0.
                    try
                    {
                        if (updateManager != null) updateManager.close();
                        
                        if (!shell.isDisposed()) shell.dispose();
                        if (!display.isDisposed()) display.dispose();
                    }
                    catch (Exception e) {} // nulla di fatto
                    
                    System.exit(0);
                }
            });
            
            cancelButton.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    // Does nothing if no update was ever started; a failure from stopUpdate is
                    // shown in an error box and the window stays open.
                    if (updateManager != null)
                    {
                        try
                        {
                            updateManager.stopUpdate();
                        }
                        catch (Exception e)
                        {
                            MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                            messageBox.setText("Errore!");
                            messageBox.setMessage(e.toString());
                            messageBox.open();
                        }
                    }
                }
            });
            // Sizes the shell to the preferred size of its children under the grid layout.
            shell.pack();
        }
        catch (Exception e)
        {
            // Parented to whatever shell was built so far; the process then exits with status 1
            // and the window is never opened.
            MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            messageBox.setText("Errore!");
            messageBox.setMessage(e.toString());
            messageBox.open();
            
            System.exit(1);
        }
        
        show();
    }
    
    /**
     * Opens the window and runs the SWT loop on the calling thread: readAndDispatch handles one
     * pending event and returns false when none are left, at which point sleep waits for the next
     * one; the loop ends once the shell is disposed.
     */
    private void show()
    {
        shell.open();
        
        while (!shell.isDisposed()) if (!display.readAndDispatch()) display.sleep();
    }
    
    /**
     * Same build as the constructor but without opening the window, so a caller has to call show()
     * afterwards; on failure it reports the error and exits with status 1.
     */
    private void initUiReturning()
    {
        try
        {
            Display.setAppName("IntView Updater");
            display = new Display();
            shell = new Shell(display, SWT.SHELL_TRIM);
            shell.setText("IntView Updater " + VERSION);
            
            URL fileUrl = new FileSystemFinder().getURL("resources/icon.png");
            if (fileUrl != null)
            {
                shell.setImage(new Image(display, new ImageData(fileUrl.openStream())));
            }
            
            GridLayout gridLayout = new GridLayout(3, false);
            gridLayout.marginWidth = 1;
            shell.setLayout(gridLayout);
            
            shell.addShellListener(new ShellListener()
            {
                
                public void shellActivated(ShellEvent arg0)
                {
                }
                
                public void shellClosed(ShellEvent arg0)
                {
                    exit();
                }
                
                public void shellDeactivated(ShellEvent arg0)
                {
                }
                
                public void shellDeiconified(ShellEvent arg0)
                {
                }
                
                public void shellIconified(ShellEvent arg0)
                {
                }
            });
            
            updateButton = new Button(shell, SWT.PUSH);
            updateButton.setText("Aggiorna");
            updateButton.setToolTipText("Aggiornamento programma da web");
            GridData buttonGridData = new GridData();
            buttonGridData.widthHint = 150;
            updateButton.setLayoutData(buttonGridData);
            
            exitButton = new Button(shell, SWT.PUSH);
            exitButton.setText("Esci");
            exitButton.setToolTipText("Esci dal software di aggiornamento");
            buttonGridData = new GridData();
            buttonGridData.widthHint = 150;
            exitButton.setLayoutData(buttonGridData);
            
            cancelButton = new Button(shell, SWT.PUSH);
            cancelButton.setText("Annulla");
            cancelButton.setToolTipText("Annulla l'aggiornamento in corso");
            buttonGridData = new GridData();
            buttonGridData.widthHint = 150;
            cancelButton.setLayoutData(buttonGridData);
            
            Label label = new Label(shell, SWT.BORDER);
            label.setText("Prima di procedere chiudere tutte le sessioni di IntView client");
            GridData labelGridData = new GridData();
            labelGridData.horizontalSpan = 3;
            label.setLayoutData(labelGridData);
            
            messageCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
            GridData messageGridData = new GridData(GridData.FILL_HORIZONTAL);
            messageGridData.horizontalSpan = 3;
            messageCombo.setLayoutData(messageGridData);
            
            
            cancelButton.setEnabled(false);
            
            updateButton.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    updateManager = new UpdateManager();
                    updateManager.addUpdaterListener(UpdaterUI.this);
                    updateManager.start();
                }
            });
            
            exitButton.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    try
                    {
                        if (updateManager != null) updateManager.close();
                        
                        if (!shell.isDisposed()) shell.dispose();
                        if (!display.isDisposed()) display.dispose();
                    }
                    catch (Exception e) {} // nulla di fatto
                    
                    System.exit(0);
                }
            });
            
            cancelButton.addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    if (updateManager != null)
                    {
                        try
                        {
                            updateManager.stopUpdate();
                        }
                        catch (Exception e)
                        {
                            MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                            messageBox.setText("Errore!");
                            messageBox.setMessage(e.toString());
                            messageBox.open();
                        }
                    }
                }
            });
            shell.pack();
        }
        catch (Exception e)
        {
            MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            messageBox.setText("Errore!");
            messageBox.setMessage(e.toString());
            messageBox.open();
            
            System.exit(1);
            
            return;
        }
    }
    
    /**
     * Same build again, but any exception propagates to the caller instead of a message box,
     * leaving the caller to report it and decide whether to exit.
     */
    private void initUiRethrowing() throws Exception
    {
        Display.setAppName("IntView Updater");
        display = new Display();
        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setText("IntView Updater " + VERSION);
        
        URL fileUrl = new FileSystemFinder().getURL("resources/icon.png");
        if (fileUrl != null)
        {
            shell.setImage(new Image(display, new ImageData(fileUrl.openStream())));
        }
        
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginWidth = 1;
        shell.setLayout(gridLayout);
        
        shell.addShellListener(new ShellListener()
        {
            
            public void shellActivated(ShellEvent arg0)
            {
            }
            
            public void shellClosed(ShellEvent arg0)
            {
                exit();
            }
            
            public void shellDeactivated(ShellEvent arg0)
            {
            }
            
            public void shellDeiconified(ShellEvent arg0)
            {
            }
            
            public void shellIconified(ShellEvent arg0)
            {
            }
        });
        
        updateButton = new Button(shell, SWT.PUSH);
        updateButton.setText("Aggiorna");
        updateButton.setToolTipText("Aggiornamento programma da web");
        GridData buttonGridData = new GridData();
        buttonGridData.widthHint = 150;
        updateButton.setLayoutData(buttonGridData);
        
        exitButton = new Button(shell, SWT.PUSH);
        exitButton.setText("Esci");
        exitButton.setToolTipText("Esci dal software di aggiornamento");
        buttonGridData = new GridData();
        buttonGridData.widthHint = 150;
        exitButton.setLayoutData(buttonGridData);
        
        cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText("Annulla");
        cancelButton.setToolTipText("Annulla l'aggiornamento in corso");
        buttonGridData = new GridData();
        buttonGridData.widthHint = 150;
        cancelButton.setLayoutData(buttonGridData);
        
        Label label = new Label(shell, SWT.BORDER);
        label.setText("Prima di procedere chiudere tutte le sessioni di IntView client");
        GridData labelGridData = new GridData();
        labelGridData.horizontalSpan = 3;
        label.setLayoutData(labelGridData);
        
        messageCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData messageGridData = new GridData(GridData.FILL_HORIZONTAL);
        messageGridData.horizontalSpan = 3;
        messageCombo.setLayoutData(messageGridData);
        
        
        cancelButton.setEnabled(false);
        
        updateButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                updateManager = new UpdateManager();
                updateManager.addUpdaterListener(UpdaterUI.this);
                updateManager.start();
            }
        });
        
        exitButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                try
                {
                    if (updateManager != null) updateManager.close();
                    
                    if (!shell.isDisposed()) shell.dispose();
                    if (!display.isDisposed()) display.dispose();
                }
                catch (Exception e) {} // nulla di fatto
                
                System.exit(0);
            }
        });
        
        cancelButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                if (updateManager != null)
                {
                    try
                    {
                        updateManager.stopUpdate();
                    }
                    catch (Exception e)
                    {
                        MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        messageBox.setText("Errore!");
                        messageBox.setMessage(e.toString());
                        messageBox.open();
                    }
                }

            }
        });
        
        shell.pack();
    }
    
    /**
     * Adds the buttons, label and log and wires their handlers; shell must already exist, so
     * createShell has to run first and show() after.
     */
    private void createControls()
    {
        updateButton = new Button(shell, SWT.PUSH);
        updateButton.setText("Aggiorna");
        updateButton.setToolTipText("Aggiornamento programma da web");
        GridData buttonGridData = new GridData();
        buttonGridData.widthHint = 150;
        updateButton.setLayoutData(buttonGridData);
        
        exitButton = new Button(shell, SWT.PUSH);
        exitButton.setText("Esci");
        exitButton.setToolTipText("Esci dal software di aggiornamento");
        buttonGridData = new GridData();
        buttonGridData.widthHint = 150;
        exitButton.setLayoutData(buttonGridData);
        
        cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText("Annulla");
        cancelButton.setToolTipText("Annulla l'aggiornamento in corso");
        buttonGridData = new GridData();
        buttonGridData.widthHint = 150;
        cancelButton.setLayoutData(buttonGridData);
        
        Label label = new Label(shell, SWT.BORDER);
        label.setText("Prima di procedere chiudere tutte le sessioni di IntView client");
        GridData labelGridData = new GridData();
        labelGridData.horizontalSpan = 3;
        label.setLayoutData(labelGridData);
        
        messageCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData messageGridData = new GridData(GridData.FILL_HORIZONTAL);
        messageGridData.horizontalSpan = 3;
        messageCombo.setLayoutData(messageGridData);
        
        
        cancelButton.setEnabled(false);
        
        updateButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                updateManager = new UpdateManager();
                updateManager.addUpdaterListener(UpdaterUI.this);
                updateManager.start();
            }
        });
        
        exitButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                try
                {
                    if (updateManager != null) updateManager.close();
                    
                    if (!shell.isDisposed()) shell.dispose();
                    if (!display.isDisposed()) display.dispose();
                }
                catch (Exception e) {} // nulla di fatto
                
                System.exit(0);
            }
        });
        
        cancelButton.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                if (updateManager != null)
                {
                    try
                    {
                        updateManager.stopUpdate();
                    }
                    catch (Exception e)
                    {
                        MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        messageBox.setText("Errore!");
                        messageBox.setMessage(e.toString());
                        messageBox.open();
                    }
                }

            }
        });
        
        shell.pack();
    }
    
    /**
     * Creates display and shell, with title, optional icon, three-column layout and close handler;
     * exceptions, such as a failure reading the icon stream, go to the caller.
     */
    private void createShell() throws Exception
    {
        Display.setAppName("IntView Updater");
        display = new Display();
        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setText("IntView Updater " + VERSION);
        
        URL fileUrl = new FileSystemFinder().getURL("resources/icon.png");
        if (fileUrl != null)
        {
            shell.setImage(new Image(display, new ImageData(fileUrl.openStream())));
        }
        
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginWidth = 1;
        shell.setLayout(gridLayout);
        
        // Same close handling as the constructor: exit() ends the process.
        shell.addShellListener(new ShellListener()
        {
            
            public void shellActivated(ShellEvent arg0)
            {
            }
            
            public void shellClosed(ShellEvent arg0)
            {
                exit();
            }
            
            public void shellDeactivated(ShellEvent arg0)
            {
            }
            
            public void shellDeiconified(ShellEvent arg0)
            {
            }
            
            public void shellIconified(ShellEvent arg0)
            {
            }
        });
    }
    
    /**
     * Same steps as the update button handler: a new manager replaces any earlier one in
     * updateManager, and this window is registered before start().
     */
    private void startUpdate()
    {
        updateManager = new UpdateManager();
        updateManager.addUpdaterListener(this);
        updateManager.start();
    }
    
    /**
     * Same as the cancel handler: no effect before the first update, and an error box if stopping
     * fails.
     */
    private void stopUpdate()
    {
        if (updateManager != null)
        {
            try
            {
                updateManager.stopUpdate();
            }
            catch (Exception e)
            {
                MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                messageBox.setText("Errore!");
                messageBox.setMessage(e.toString());
                messageBox.open();
            }
        }
    }
    
    /**
     * Used by the shell close handler; the order is manager, then shell, then display, and
     * System.exit(0) runs even if any of these steps throws.
     */
    private void exit()
    {
        try
        {
            if (updateManager != null) updateManager.close();
            
            if (!shell.isDisposed()) shell.dispose();
            if (!display.isDisposed()) display.dispose();
        }
        catch (Exception e) {} // nulla di fatto
        
        System.exit(0);
    }
    
    

    /**
     * Receives the events of the manager this window registered with; the shell must not be
     * disposed yet, since getDisplay on a disposed widget throws.
     */
    @Override
    public void manageEvt(final UpdaterEvent event)
    {
        // events may arrive from the update thread: handle them on the UI thread
        shell.getDisplay().syncExec(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // A type not listed here changes nothing in this switch but is still logged
                    // below.
                    switch (event.getEvtType())
                    {
                        // Start of an update: update and exit are locked, cancel becomes
                        // available, and the log is cleared before this event's own entry is added
                        // below.
                        case START:
                            updateButton.setEnabled(false);
                            exitButton.setEnabled(false);
                            cancelButton.setEnabled(true);
                            messageCombo.removeAll();
                        break;
                        
                        // End of an update: update stays disabled, so no further update can be
                        // started from this window, and exit becomes the only enabled button.
                        case STOP:
                            updateButton.setEnabled(false);
                            exitButton.setEnabled(true);
                            cancelButton.setEnabled(false);
                            
                            // Shown before this event's text is added to the log, so the log entry
                            // appears only after the user clicks OK.
                            MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                            messageBox.setText("Messaggio");
                            messageBox.setMessage("Aggiornamento completato correttamente");
                            messageBox.open();
                        break;
                        
                        // Errors and warnings leave the buttons as they are and only show the
                        // event text.
                        case ERROR:
                            messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                            messageBox.setText("Errore");
                            messageBox.setMessage(event.getValueStr());
                            messageBox.open();
                        break;
                        
                        case WARNING:
                            messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                            messageBox.setText("Attenzione");
                            messageBox.setMessage(event.getValueStr());
                            messageBox.open();
                        break;
                    }
                    
                    // Every event reaches this point whatever its type. For example, after START
                    // has cleared the log, add makes the count 1 and select(0) shows that entry;
                    // the next event gives count 2 and select(1), so the newest entry is the one
                    // displayed. A null value string makes Combo.add throw, which falls into the
                    // catch below.
                    messageCombo.add(event.getValueStr());
                    messageCombo.select(messageCombo.getItemCount() - 1);
                }
                catch (Exception e)
                {
                    // Any failure while handling the event is shown in an error box here rather
                    // than being passed back through syncExec to the notifying thread.
                    MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    messageBox.setText("Errore!");
                    messageBox.setMessage(e.toString());
                    messageBox.open();
                }
            }

        });
    }
    
}
