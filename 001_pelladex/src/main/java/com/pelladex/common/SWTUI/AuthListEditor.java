/*
 * A modal SWT dialog listing the AuthUser entries that the AuthManager holds for a configuration
 * path, with buttons to add, modify and delete them. Edits go straight into the manager's
 * in-memory list, and the widget list is kept in step index by index, so row i shows element i.
 * Aggiungi and Modifica each open an AuthEditor on one AuthUser. Ok persists everything through
 * storeData, while Annulla and closing the window call reloadData to drop the in-memory changes.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.print.auth.AuthManager;
import com.pelladex.print.auth.AuthUser;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class AuthListEditor extends Dialog 
{

    /**
     * Obtained from AuthManager.get for the config path; the handlers read and change its
     * getAuthUsers list directly.
     */
    private AuthManager authManager;

    // Shell singola della maschera
    private Shell shell;

    public AuthListEditor(Shell shlParent, String configPath) 
    {
        super(shlParent);
        this.authManager = AuthManager.get(Paths.get(configPath));
    }

    public boolean open() 
    {
        this.setText("Gestione autenticazione mail");

        Shell parent = getParent();

        this.shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.MODELESS |  SWT.APPLICATION_MODAL );
        this.shell.setText(getText());
        this.shell.setImage(parent.getImage());

        loadUI();

        this.shell.pack();
        this.shell.open();
      
        Display display = parent.getDisplay();
        while (!shell.isDisposed()) 
        {
            if (!display.readAndDispatch()) 
                display.sleep();
        }

        return true;
    }

    private void loadUI() 
    { GridLayout layout = new GridLayout(2,false);
        this.shell.setLayout(layout); 

        // SINGLE allows at most one selected row, which the Modifica and Cancella handlers rely on
        // when they read getSelectionIndex.
        List list = new List(this.shell,SWT.SINGLE);
        GridData gd = new GridData(SWT.FILL,SWT.FILL);
        gd.widthHint = 400;
        gd.heightHint = 500;
        list.setLayoutData(gd);

        Canvas right = new Canvas(this.shell,SWT.NONE);
        right.setLayout(new GridLayout(1,false));
        right.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));

        Button add = new Button(right,SWT.PUSH);
        add.setText("Aggiungi"); 
        add.setToolTipText("Aggiunge una nuova autenticazione");
        add.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false)); 
        
        Button mod = new Button(right,SWT.PUSH);
        mod.setText("Modifica"); 
        mod.setToolTipText("Modifica una autenticazione esistente");
        mod.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false)); 
      
        Button del = new Button(right,SWT.PUSH);
        del.setText("Cancella"); 
        del.setToolTipText("Cancella una autenticazione esistente");
        del.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false)); 

        Canvas c = new Canvas(this.shell,SWT.NONE);
        c.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
        c.setLayout(new GridLayout(2,true));
        Button bOk = new Button(c,SWT.PUSH);
        bOk.setText("Ok");
        bOk.setToolTipText("Conferma le modifiche effettuate");
        gd = new GridData();
        gd.widthHint = 150;
        bOk.setLayoutData(gd);

        // If storeData throws IOException the shell stays open showing the message, so the user
        // can retry or cancel.
        bOk.addListener(SWT.Selection, l -> { 
            try {
                this.authManager.storeData();
                this.shell.dispose();
            } catch (IOException e) {
                e.printStackTrace();
                MessageBox mb = new MessageBox(this.shell, SWT.ICON_ERROR | SWT.OK);
                mb.setText("Errore in gestione salvataggio dati");
                mb.setMessage(e.getMessage());
                mb.open();
            }
        });
      
        Button bCancel = new Button(c,SWT.PUSH);
        bCancel.setText("Annulla");
        bCancel.setToolTipText("Annulla le modifiche");
        gd = new GridData();
        gd.widthHint = 150;
        bCancel.setLayoutData(gd);

        // reloadData replaces the in-memory edits with the stored data before closing; if reading
        // fails the dialog stays open.
        bCancel.addListener(SWT.Selection, l -> {
            try {
                this.authManager.reloadData();
                this.shell.dispose();
            } catch (IOException e) {
                e.printStackTrace();
                MessageBox mb = new MessageBox(this.shell, SWT.ICON_ERROR | SWT.OK);
                mb.setText("Errore in gestione caricamento dati");
                mb.setMessage(e.getMessage());
                mb.open();
            }
        });

        // Closing the window behaves like Annulla and discards the in-memory edits.
        this.shell.addListener(SWT.Close, l -> {
            try {
                this.authManager.reloadData();
            } catch (IOException e) {
                e.printStackTrace();
                // Setting doit to false vetoes the close, keeping the dialog open after a failed
                // reload. dispose from the buttons sends no Close event, so this listener runs
                // only for the window's own close action.
                l.doit = false;
                MessageBox mb = new MessageBox(this.shell, SWT.ICON_ERROR | SWT.OK);
                mb.setText("Errore in gestione caricamento dati");
                mb.setMessage(e.getMessage());
                mb.open();
            }
        });

        // The new user is appended only when the editor reports Ok, at the end of both the manager
        // list and the rows, which keeps their indexes aligned.
        add.addListener(SWT.Selection, l -> {
            AuthUser user = new AuthUser();
            AuthEditor editor = new AuthEditor(this.shell, user);
            if (editor.open()) {
                list.add(user.getSymbolicName());
                this.authManager.getAuthUsers().add(user);
            }
            // Clearing the selection programmatically fires no selection event, so Modifica and
            // Cancella are disabled by hand.
            list.setSelection(-1);
            mod.setEnabled(false);
            del.setEnabled(false);
        });

        mod.addListener(SWT.Selection, l -> {
            // The row index is used directly on the manager list because both hold the entries in
            // the same order.
            AuthUser user = this.authManager.getAuthUsers().get(list.getSelectionIndex());
            AuthEditor editor = new AuthEditor(this.shell, user);
            if (editor.open()) {
                // The editor already changed the object in place; only the displayed name needs
                // refreshing, for example after renaming the entry.
                list.setItem(list.getSelectionIndex(), user.getSymbolicName());
            }
            list.setSelection(-1);
            mod.setEnabled(false);
            del.setEnabled(false);
        });

        del.addListener(SWT.Selection, l -> {
            MessageBox mb = new MessageBox(this.shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
            mb.setText("Conferma cancellazione");
            mb.setMessage("Rimuovere l'elemento selezionato?");

            // The box offers only OK and CANCEL, so any answer other than CANCEL goes on to
            // delete.
            if (mb.open() == SWT.CANCEL) {
                return;
            }
            // The manager entry is removed first and the row second, both at the same index, while
            // the selection index is still valid.
            this.authManager.getAuthUsers().remove(list.getSelectionIndex());
            list.remove(list.getSelectionIndex());
            list.setSelection(-1);
            mod.setEnabled(false);
            del.setEnabled(false);
        });

        // Both start disabled because no row is selected when the dialog opens.
        mod.setEnabled(false);
        del.setEnabled(false);

        list.addListener(SWT.Selection, l -> {
            mod.setEnabled(list.getSelectionCount() > 0);
            del.setEnabled(list.getSelectionCount() > 0);
        });

        // Rows are filled in the manager's list order, which is what lets row index and list index
        // match from the start.
        list.setItems(this.authManager.getAuthUsers().stream()
                .map(f -> f.getSymbolicName()).collect(Collectors.toList())
                .toArray(new String[0]));

    }
    
    @Override
    protected void finalize() throws Throwable 
    {
      // Disposes the shell if the object is collected while the dialog is still showing.
      if (!this.shell.isDisposed()) this.shell.dispose();
      super.finalize();
    }
  }
