/*
 * A modal SWT dialog that shows the output queue names supplied by QueueManager in a read-only
 * combo and returns the chosen OutputQueue from open. open builds the shell, runs a local event
 * loop until the shell is disposed, then returns selectedQueue. That field is set only by the save
 * action, which passes the combo's selection index to QueueManager.getQueue. The names come from
 * the same QueueManager list, so a combo position is used directly as a list position.
 */
package com.pelladex.print;

import com.ibm.as400.access.OutputQueue;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Dialog for choosing the output queue
 */
public class QueueManagerUI extends Dialog   implements Listener
{

    //UID
    private static final long serialVersionUID = 1L;

    //Form Size
    public static int WIDTH =250;
    /**
     * Public, static and not final; open reads it, together with WIDTH, each time it sizes a new
     * shell.
     */
    public static int HEIGHT=100;

    //Components declaration
    private Label            queueLabel      = null;
    private Combo            queueCombo      = null;
    private ToolBar          toolBar         = null;
    private ToolItem         saveItem        = null;
    private ToolItem         cancelItem      = null;    
    
    //Other variables
    private QueueManager   queueManager       = null;
    private Shell            shell           = null;
    /**
     * Assigned only when save is pressed, so after a cancel or a window close it still holds its
     * earlier value, which is null on a fresh dialog.
     */
    private OutputQueue      selectedQueue   =null;

    /**
     * Class constructor
     */
    public QueueManagerUI(QueueManager aQueueManager,Shell parentShell)
    {
        super(parentShell);
        queueManager=aQueueManager;
    }

    /**
     * Blocks until the shell is disposed; the return value is the queue chosen through save.
     */
    public OutputQueue open()
    {
        setText("Impostazioni coda di stampa");        
        Shell parent=getParent();
        shell=new Shell(parent,SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
        shell.setText(getText());
        shell.setSize(WIDTH,HEIGHT);
        initComponents();
        shell.open();
        Display display = parent.getDisplay();
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch()) display.sleep();
        }                
        
        return selectedQueue;
    }

    /**
     * Method for initializing components
     */
    private void initComponents()
    {
                
        // Widgets are positioned by setBounds alone; no layout is set on this shell.
        queueLabel    =new Label(shell,SWT.NONE);
        queueLabel.setText("Coda di stampa");
                
        queueLabel.setBounds(10,40,95,20);        
        try
        {        
            // READ_ONLY lets the user pick only a listed name and not type one.
            queueCombo         =new Combo(shell,SWT.READ_ONLY);
            // getQueueList asks the system for the queues on its first call and reuses that list
            // afterwards. Any exception is swallowed here, so the dialog still opens, with no
            // names in the combo.
            queueCombo.setItems(queueManager.getQueueList());            
        }
        catch (Exception err)
        {
        }
        queueCombo.setBounds(110,40,120,20);
                
        toolBar=new ToolBar(shell, SWT.FLAT);
        saveItem=new ToolItem(toolBar, SWT.PUSH);
        saveItem.setImage(new Image(getParent().getDisplay(),loadImage("toolbarbuttongraphics/general/Save24.gif")));
        saveItem.setToolTipText("Salva parametri");
        cancelItem=new ToolItem(toolBar, SWT.PUSH);
        cancelItem.setImage(new Image(getParent().getDisplay(),loadImage("toolbarbuttongraphics/general/Stop24.gif")));
        cancelItem.setToolTipText("Annulla");
        toolBar.setSize(100, 30);
        toolBar.setBounds(1,1,120,30);
        
        saveItem.addListener(SWT.Selection,this);
        cancelItem.addListener(SWT.Selection,this);
    }

    /**
     * Method used for managing events
     */
    public void handleEvent(Event aEvent)
    {
        if (aEvent.widget==saveItem)
        {
            try
            {
                // SWT returns -1 when nothing is selected, and that value is passed to getQueue
                // unchanged.
                int    queueIdx  =queueCombo.getSelectionIndex();        
                selectedQueue    =queueManager.getQueue(queueIdx);
            }
            catch (Exception err)
            {
                MessageBox mBox=new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                if (err.getMessage()!=null)
                {
                    mBox.setMessage(err.getMessage());
                }
                else
                {
                    mBox.setMessage(err.toString());
                }
                mBox.open();
            }
            // The dialog closes after save whether the lookup succeeded or an error was shown;
            // closing ends open's loop.
            shell.dispose();
        }
        if (aEvent.widget==cancelItem)
        {
            shell.dispose();
        }
    }
    
    /**
     * Disposes the shell when the object is collected
     */
    protected void finalize() throws Throwable
    {
        if ((shell!=null) && (!shell.isDisposed())) shell.dispose();
        super.finalize();
    }

    /**
     * Load an image
     */
    static private ImageData loadImage(String aName)
    {
        try
        {
            // The resource is looked up through PrintPropertiesUI's class loader. A missing file
            // gives a null URL, and the resulting exception is printed, after which null is
            // returned.
            URL url =PrintPropertiesUI.class.getClassLoader().getResource(aName);
            return new ImageData(url.openStream());
        }
        catch (Exception err)
        {
            System.out.println(err.toString());
            return null;
        }              
    }

}
