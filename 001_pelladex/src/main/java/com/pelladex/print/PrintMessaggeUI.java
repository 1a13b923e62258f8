/*
 * Modal SWT dialog that shows a read-only message and asks for a one-character answer. open builds
 * the shell and its controls, then runs its own event loop until the shell is disposed.
 * handleEvent closes the shell from either toolbar button, and only the confirm button stores the
 * typed text. open returns the answer field, which only confirm sets, so a fresh dialog that is
 * cancelled or closed returns null.
 */
package com.pelladex.print;

import java.net.URL;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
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

public class PrintMessaggeUI extends Dialog implements Listener 
{	  
	private static final long serialVersionUID = 1L;

	/**
	 * Public and non-final, so changing them resizes every dialog opened afterwards. The controls
	 * below use fixed pixel positions chosen for 400 x 240.
	 */
	public static int WIDTH = 400;
	public static int HEIGHT = 240;
	
	private Text messageText = null;
	private Text answerText = null;
	private ToolBar toolBar = null;
	private ToolItem confirmItem = null;
	private ToolItem cancelItem = null;
	
	private Shell shell = null;
	
	private String answer = null;
	
	public PrintMessaggeUI(Shell theParent) 
	{
		super(theParent);		
	}
	  
	public String open(String message) 
	{
	    // Create the dialog window

		setText("Risposta al messaggio");
		Shell parent = getParent();
	    // APPLICATION_MODAL blocks input to the application's other windows while this shell is
	    // open.
	    shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	    shell.setText(getText());
        shell.setSize(WIDTH, HEIGHT);
        buildControls(message);

	    shell.open();
	    Display display = parent.getDisplay();
	    // open returns only after the shell is disposed, either by a button handler or by closing
	    // the window.
	    while (!shell.isDisposed()) 
	    {
	      if (!display.readAndDispatch()) 
	      {
	        display.sleep();
	      }
	    }

	    return answer;
	}  
	
	private void buildControls(String message)
	{
        messageText = new Text(shell, SWT.MULTI);
        messageText.setText(message);
        messageText.setBounds(10, 40, 380, 100);
        messageText.setEditable(false);

        answerText = new Text(shell, SWT.NONE);
        // Limits the answer to one character.
        answerText.setTextLimit(1);
        answerText.setBounds(80, 170, 30, 20);

        Label labelText = new Label(shell, SWT.NULL);
        labelText.setText("Risposta:");
        labelText.setBounds(10, 170, 50, 20);
        
        toolBar = new ToolBar(shell, SWT.FLAT);
        confirmItem = new ToolItem(toolBar, SWT.PUSH);
        // The toolbar icons are loaded from the classpath through loadImage below.
        confirmItem.setImage(new Image(getParent().getDisplay(), loadImage("toolbarbuttongraphics/general/Save24.gif")));
        confirmItem.setToolTipText("Conferma");
        
        cancelItem = new ToolItem(toolBar, SWT.PUSH);
        cancelItem.setImage(new Image(getParent().getDisplay(), loadImage("toolbarbuttongraphics/general/Stop24.gif")));
        cancelItem.setToolTipText("Annulla");
        
        toolBar.setSize(100, 30);
        toolBar.setBounds(1, 1, 120, 30);
        
        confirmItem.addListener(SWT.Selection, this);
        cancelItem.addListener(SWT.Selection, this);
	}

	public void handleEvent(Event event) 
	{
		// Any exception while reading the answer is shown in an error box. The shell is still
		// disposed afterwards, so the dialog closes in every case.
		if (event.widget == confirmItem)
		{
			try 
			{
				answer = answerText.getText();
			}
			catch (Exception e) 
			{
				MessageBox mes = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null)
				{
					mes.setMessage(e.getMessage());
				}
				else
				{
					mes.setMessage(e.toString());	
				}
				mes.open();
			}
			shell.dispose();
		}
		
		if (event.widget == cancelItem)
		{
			shell.dispose();
		}
	}
	
	@Override
	@SneakyThrows
	protected void finalize()
	{
		// Disposes a shell that is still open when the dialog object is garbage-collected.
		if (shell != null && !shell.isDisposed())
		{
			shell.dispose();
		}
		super.finalize();
	}
	
	private static ImageData loadImage (String name) {

		URL imageUrl = null;
		ImageData imageData = null;

		try{
			// The resource path is resolved through PrintPropertiesUI's class loader. Any failure
			// is printed to standard output, and null is returned instead.
			imageUrl = PrintPropertiesUI.class.getClassLoader().getResource(name);
			imageData = new ImageData(imageUrl.openStream());

		}catch(Exception e){
			System.out.println(e.toString());
		}

		return imageData;
	}	
	
}
