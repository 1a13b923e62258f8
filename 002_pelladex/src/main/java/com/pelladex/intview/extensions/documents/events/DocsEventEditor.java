/*
 * Modal SWT dialog that lets the user pick which actions run for one key and operation type. open
 * stores the key and type, builds the shell, the toolbar and a checkbox table that lists every
 * known action, with the already linked ones pre-checked. It then spins the event loop until the
 * shell is disposed. Pressing save calls handleEvent, which turns the checked rows into a new
 * event and asks the event manager to replace or delete the stored one; the dialog closes only if
 * that succeeds.
 */
package com.pelladex.intview.extensions.documents.events;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.documents.actions.AbstractDocAction;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DocsEventEditor extends Dialog implements Listener
{
    private Shell shell = null;
    private EnvironmentManager envMgr = null;
    private DocEventKey docKey = null;
    private DocOperationType opType = null;
    
    private Table table1 = null;

    public DocsEventEditor(Shell shlParent, EnvironmentManager envMgr)
    {
        super(shlParent);
        this.envMgr = envMgr;
    }

    /**
     * Key and type must be set before loadUI, because buildShell reads the type for the title and
     * loadTable uses both for the lookup. The method blocks until the shell is disposed and
     * returns true whether or not anything was saved.
     */
    public boolean open(DocEventKey docKey, DocOperationType opType) throws Exception
    {
        this.docKey = docKey;
        this.opType = opType;

        loadUI();
        
        shell.open();

        Display display = getParent().getDisplay();
        
        while (!shell.isDisposed()) 
        {
            if (!display.readAndDispatch())
                display.sleep();
        }
        
        return true;
    }
    
    private void loadUI() throws IntViewException
    {
        // The shell must exist first because the toolbar and table are created as its children;
        // the grid stacks them in this call order.
        buildShell();
        loadToolBar();
        loadTable();
    }
    
    private void loadToolBar()
    {
        ToolBar tb = new ToolBar(shell, SWT.HORIZONTAL);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        tb.setLayoutData(gd);

        FileSystemFinder fsf = new FileSystemFinder();
        
        ToolItem tiSave = new ToolItem(tb, SWT.PUSH);
        tiSave.setToolTipText(Messages.getString("tooltip.extensions.actsave"));

        String imagePath = "resources/savebig.gif";
        URL url = fsf.getURL(imagePath);
        // With no URL the item gets neither image nor text; if loading the image fails, the text
        // label is used instead.
        if(url != null)
        {
            try
            {
                tiSave.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
            }
            catch (Exception e)
            {
                tiSave.setText(Messages.getString("default.save"));
            }
        }
        // The dialog itself is the listener, so pressing save calls handleEvent.
        tiSave.addListener(SWT.Selection, this);
    }

    private void loadTable() throws IntViewException
    {
        try
        {
            Vector<AbstractDocAction> assActs = null;
            
            // This may load the key's events from the database on first use; null means no actions
            // are linked yet, so no row is pre-checked.
            DocEvent de = this.envMgr.getEventsMgr().getEvent(this.docKey, this.opType);
            if(de != null)
            {
                assActs = de.getActions();
            }
            
            buildTable();
            
            Collection<AbstractDocAction> c = this.envMgr.getActionsMgr().getActions();
            
            for(AbstractDocAction ada : c)
            {
                TableItem ti = new TableItem(this.table1, SWT.NONE);

                ti.setText(new String[] {ada.getActionName(),
                                         ada.getActionDescr()});
                
                // The action is kept on the row so that handleEvent can read it back from the
                // checked rows.
                ti.setData(ada);
                
                if(assActs !=null && assActs.contains(ada))
                    ti.setChecked(true);
            }
        }
        catch (IntViewException e)
        {
            // Application exceptions pass through unchanged; any other failure is wrapped as a
            // VideoException.
            throw e;
        }
        catch (Exception e)
        {
            throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.video"), e);
        }
        for (TableColumn tc : this.table1.getColumns())
        {
            // Columns are packed after the rows are added, so their widths fit the longest name
            // and description.
            tc.pack();
        }
        
    }

    private void buildTable() throws Exception
    {
        // SWT.CHECK puts a checkbox on each row, which is what handleEvent reads.
        this.table1 = new Table(this.shell, SWT.MULTI | SWT.CHECK | SWT.V_SCROLL | SWT.FULL_SELECTION);
        this.table1.setLinesVisible(true);
        this.table1.setHeaderVisible(true);
        this.table1.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        TableColumn tc = new TableColumn(this.table1, SWT.NONE);
        tc.setText(Messages.getString("text.extensions.documents.actionname"));

        tc = new TableColumn(this.table1, SWT.NONE);
        tc.setText(Messages.getString("text.extensions.documents.actiondescr"));
    }

    private void buildShell()
    {
        setText(Messages.getString("text.extensions.documents.eventactcorrelated") + this.opType.getDescr());
        
        Shell parent = getParent();
        // The dialog is application-modal, so the rest of the application takes no input while it
        // is open.
        this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        this.shell.setSize(600, 400);
        
        this.shell.setText(getText());
        this.shell.setImage(parent.getImage());
        // A single column, so the toolbar sits above the table.
        this.shell.setLayout(new GridLayout(1, false));
    }
    
    protected void finalize() throws Throwable
    {
        if(!this.shell.isDisposed())
            this.shell.dispose();
        super.finalize();
    }

    private void showErrMsgBox(Exception exerr)
    {
        IntViewErrorMessage ivm = new IntViewErrorMessage(this.shell);
        ivm.open(exerr);        
    }
    
    public void handleEvent(Event event)
    {
        try
        {
            // The stored event is fetched again here rather than kept from loadTable, and it is
            // what gets replaced or deleted.
            DocEvent oldEvent = this.envMgr.getEventsMgr().getEvent(this.docKey, this.opType);
            DocEvent newEvent = new DocEvent();
            
            newEvent.setEventType(this.opType);
            newEvent.setUserAuth(this.docKey);
            
            // first stays true only while no row is checked; for example, three rows with only the
            // second checked end with first false and one action in newEvent.
            boolean first = true;
            for(int i=0; i<this.table1.getItemCount(); i++)
            {
                TableItem ti = this.table1.getItem(i);
                if(ti.getChecked() == true)
                {
                    newEvent.addAction((AbstractDocAction)ti.getData());
                    if(first == true)
                        first = false;
                }
            }
            
            // nothing checked: drop the existing correlation
            if(first)
            {
                if(oldEvent != null)
                    this.envMgr.getEventsMgr().deleteEvent(oldEvent);
            }
            else
            {
                // oldEvent may be null here, and updateEvent then only inserts the new rows.
                this.envMgr.getEventsMgr().updateEvent(oldEvent, newEvent);
            }
        
            
            // Disposing the shell ends the loop in open; on any exception the error box is shown
            // and the dialog stays open so the user can try again.
            this.shell.dispose();
        }
        catch (Exception e)
        {
            showErrMsgBox(e);
        }
    }
}
