/*
 * A modal SWT dialog that edits a PrintProperties object in place: number of copies, first and
 * last page, and a save flag stored as "*YES" or "*NO". open builds a new shell and fills the
 * widgets from the properties. It then runs a local event loop until that shell is disposed, so
 * the caller is blocked until the user presses save or cancel. handleEvent is registered on both
 * toolbar items. On save it parses the typed numbers and checks them against the document's page
 * count. Only when every check passes does it write the values back.
 */
package com.pelladex.print;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Class for managing the print properties
 */
public class PrintPropertiesUI extends Dialog   implements Listener
{

    //UID
    private static final long serialVersionUID = 1L;

    //Form Size
    public static int WIDTH=300;
    /**
     * Public, static and not final, and read each time open sizes a shell, so a change here
     * affects every dialog opened afterwards.
     */
    public static int HEIGHT=400;

    //Components declaration
    private Label            lblCopies       = null;
    private Label            lblSave         = null;
    private Label            lblFirstPage    = null;
    private Label            lblLastPage     = null;    
    private Text             copiesText      = null;
    private Button           saveButton      = null;
    private Text             startPageText   = null;
    private Text             endPageText     = null;
    private ToolItem         saveItem        = null;
    private ToolItem         cancelItem      = null;
    private ToolBar          toolBar         = null;
    
    //Other variables
    private PrintProperties properties       = null;
    /**
     * A new shell is created by each open call. Disposing it is what ends open's event loop, and
     * both toolbar actions close the dialog this way.
     */
    private Shell            shell           = null;

    /**
     * Class constructor
     */
    public PrintPropertiesUI(PrintProperties aProperties,Shell parentShell)
    {
        // The properties are kept by reference and save writes into that same object, so the
        // caller sees the edited values in the instance it passed in.
        super(parentShell);
        properties=aProperties;
    }

    /**
     * Blocks until the shell is disposed and returns nothing; the caller reads the results back
     * from its PrintProperties object.
     */
    public void open()
    {
        // The title is stored on the Dialog first and then copied to the shell through getText.
        setText("Impostazioni stampa");        
        Shell parent=getParent();
        // APPLICATION_MODAL keeps input away from the application's other windows while this
        // dialog is open.
        shell=new Shell(parent,SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
        shell.setText(getText());
        shell.setSize(WIDTH,HEIGHT);
        // Must run after the shell exists, because every widget is created as a child of that
        // shell.
        initComponents();
        shell.open();
        Display display = parent.getDisplay();
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch()) display.sleep();
        }                
    }

    /**
     * Method for initializing components
     */
    private void initComponents()
    {
        // With no layout, every widget is placed only by its own setBounds call.
        shell.setLayout(null);
                
        lblCopies     =new Label(shell,SWT.NONE);
        lblCopies.setText("Nr.Copie");
        lblSave       =new Label(shell,SWT.NONE);
        lblSave.setText("Conserv.la Stampa");
        lblFirstPage  =new Label(shell,SWT.NONE);
        lblFirstPage.setText("Prima Pag. da Stamp.");
        lblLastPage   =new Label(shell,SWT.NONE);
        lblLastPage.setText("Ult. Pag. da Stamp.");
        
        // Labels sit at x=10 and are 130 wide, on rows 50 pixels apart starting at y=60. The value
        // widgets below reuse the same y values at x=150, so each label lines up with its field.
        lblCopies.setBounds(10,60,130,20);
        lblSave.setBounds(10,110,130,20);
        lblFirstPage.setBounds(10,160,130,20);
        lblLastPage.setBounds(10,210,130,20);
        
        copiesText         =new Text(shell,SWT.NONE);
        copiesText.setText(new Integer(properties.getCopies()).toString());  
        saveButton         =new Button(shell,SWT.CHECK);
        // Only the exact string "*YES" checks the box; any other value leaves it unchecked.
        if (properties.getSave().equals("*YES"))
        {
            saveButton.setSelection(true);
        }
        else
        {
            saveButton.setSelection(false);            
        }        
        startPageText        =new Text(shell,SWT.NONE);        
        // Only a start page of exactly 0 is shown as 1; any other value, negatives included, is
        // shown as stored.
        if (properties.getStartPage()==0)
        {
            startPageText.setText("1");            
        }
        else
        {
            startPageText.setText(new Integer(properties.getStartPage()).toString());            
        }
        endPageText        =new Text(shell,SWT.NONE);        
        // An end page of zero or less is shown as the document's last page. For example, with
        // getPages 12 and getEndPage 0, the field reads "12".
        if (properties.getEndPage()<=0)
        {
            endPageText.setText(new Integer(properties.getPages()).toString());            
        }
        else
        {
            endPageText.setText(new Integer(properties.getEndPage()).toString());            
        }

        copiesText.setBounds(150,60,50,20);
        saveButton.setBounds(150,110,80,20);
        startPageText.setBounds(150,160,50,20);
        endPageText.setBounds(150,210,50,20);
                
        toolBar=new ToolBar(shell, SWT.FLAT);
        saveItem=new ToolItem(toolBar, SWT.PUSH);
        // The icon is read from the classpath through loadImage, and the same helper supplies the
        // cancel icon below.
        saveItem.setImage(new Image(getParent().getDisplay(),loadImage("toolbarbuttongraphics/general/Save24.gif")));
        saveItem.setToolTipText("Salva parametri");
        cancelItem=new ToolItem(toolBar, SWT.PUSH);
        cancelItem.setImage(new Image(getParent().getDisplay(),loadImage("toolbarbuttongraphics/general/Stop24.gif")));
        cancelItem.setToolTipText("Annulla");
        toolBar.setSize(100, 30);
        // setBounds runs after setSize, so the toolbar ends up 120 by 30 at the top-left corner.
        toolBar.setBounds(1,1,120,30);
        
        // Both items report to this same handleEvent, which tells them apart by comparing the
        // event's widget.
        saveItem.addListener(SWT.Selection,this);
        cancelItem.addListener(SWT.Selection,this);
    }

    /**
     * Disposes the shell when the object is collected
     */
    protected void finalize() throws Throwable
    {
        // If the dialog object is collected while its shell is still alive, the shell is disposed
        // here.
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
            // The name is resolved from the class loader's root. A missing resource gives a null
            // URL, so openStream throws; that exception and any read failure are printed, and null
            // is returned.
            URL url =PrintPropertiesUI.class.getClassLoader().getResource(aName);
            return new ImageData(url.openStream());
        }
        catch (Exception err)
        {
            System.out.println(err.toString());
            return null;
        }              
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
                // Non-numeric or empty text makes parseInt throw, which is caught below and shown
                // in a message box.
                int    copies    =Integer.parseInt(copiesText.getText());
                int   startPage  =Integer.parseInt(startPageText.getText());
                int    endPage   =Integer.parseInt(endPageText.getText());
                int   pages      =properties.getPages();
                // The checks run in order: copies, start page, end page, then start against end.
                // The first one that fails focuses its field, shows an error and returns, leaving
                // the dialog open and the properties untouched. For example, with pages=10,
                // start=3 and end=12, the start check passes and the end check fails.
                if (copies<=0)
                {
                    copiesText.setFocus();
                    MessageBox mBox=new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    mBox.setMessage("Il numero di copie è errato");
                    mBox.open();
                    return;
                }
                // A valid page lies between 1 and pages inclusive.
                if ((startPage<=0) || (startPage>pages))
                {
                    startPageText.setFocus();                    
                    MessageBox mBox=new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    mBox.setMessage("Il numero di pagina è pari a zero\n"+
                                     "o maggiore del numero di pag. del documento"+pages);
                    mBox.open();
                    return;
                }
                if ((endPage<=0) || (endPage>pages))
                {
                    endPageText.setFocus();                    
                    MessageBox mBox=new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    mBox.setMessage("Il numero di pagina è pari a zero\n"+
                                     "o maggiore del numero di pag. del documento"+pages);
                    mBox.open();
                    return;
                }
                // Equal values pass, so start=end=5 selects a single page.
                if (startPage>endPage)
                {
                    startPageText.setFocus();
                    MessageBox mBox=new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    mBox.setMessage("La prima pagina è maggiore dell'ultima" + pages);
                    mBox.open();
                    return;
                }
                // Reached only after all checks pass, so the properties receive either all the new
                // values or none of them.
                properties.setCopies(copies);
                properties.setStartPage(startPage);
                properties.setEndPage(endPage);
                if (saveButton.getSelection())
                {
                    properties.setSave("*YES");
                }
                else
                {
                    properties.setSave("*NO");
                }
            }
            catch (Exception err)
            {
                // The exception's message is shown when it has one; otherwise its toString is
                // shown.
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
            // Reached after a successful save and also after a caught exception, so in both cases
            // the dialog closes and open returns.
            if ((shell!=null)&&(!shell.isDisposed())) shell.dispose();
        }
        if (aEvent.widget==cancelItem)
        {
            // Only this dialog's reference is cleared. No setter is called, so the caller's
            // PrintProperties keeps its earlier values.
            properties=null;
            if ((shell!=null)&&(!shell.isDisposed())) shell.dispose();
        }
    }

}
