/*
 * Shows a modal dialog in which the user chooses an output queue from the list supplied by a
 * QueueManager. open builds the shell, lays out a label, a read-only combo and an OK/cancel
 * toolbar, and then runs the event loop until the shell is disposed. handleEvent answers both
 * toolbar buttons: OK asks the QueueManager for the queue at the combo's selected index and stores
 * it in sp before closing, while cancel just closes. open then returns sp, which stays null unless
 * OK succeeded.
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
 * Form per la scelta delle code di uscita di stampa
 *
 */
public class QueueManagerUI extends Dialog implements Listener {
	private static final long serialVersionUID = 1L;

	/**
	 * Dimensione in pixel di una toolbarbutton
	 */
	private static final int BUTTON_TOOLBAR_DIM = 30;
	
	/**
	 * Dimensione in pixel del bordo della toolbar
	 */
	private static final int MARGIN = 1;
	
	/**
	 * Margine sinistro in pixel dell'etichetta
	 */
	private static final int BUTTON_MARGIN = 10;
	
	/**
	 * Public and mutable, and read by open when it sizes the shell, so a change affects dialogs
	 * opened afterwards.
	 */
	public static int WIDTH = 250;
	public static int HEIGHT = 140;
	
	private Label lQueue = null;
	
	private Combo cbQueue = null;

	private QueueManager qm = null;

	private ToolBar toolBar = null;

	private ToolItem bOk = null;

	private ToolItem bAnn = null;

	private Shell shell = null;
	
	/**
	 * Result of the dialog, set only by a successful OK.
	 */
	private OutputQueue sp = null;
	

	
	/**
	 * Costruttore 
	 * 
	 * @param qm
	 * @param shellParent 
	 */
	public QueueManagerUI(QueueManager qm, Shell shellParent) {
		super(shellParent);
		this.qm = qm;
	}

	/**
	 * Apre la form
	 * 
	 * @return OutputQueue
	 */
	public OutputQueue open(){
		setText("Impostazioni coda di stampa");
		Shell parent = getParent();
	    // APPLICATION_MODAL blocks input to other windows while the choice is pending.
	    shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	    shell.setText(getText());
	    shell.setSize(WIDTH, HEIGHT);
	    loadUI();
	    shell.open();
		Display display = parent.getDisplay();
		//attende chiusura finestra
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
	    return sp;
	  
	}
	
	private void loadUI(){
		lQueue = new Label(shell, SWT.NONE);
		lQueue.setText("Coda di stampa");
		lQueue.setBounds(BUTTON_MARGIN, 40, 95, 20);
		try{
			cbQueue = new Combo(shell, SWT.READ_ONLY);
			// If the queue list cannot be read, the exception is ignored and the combo stays
			// empty.
			cbQueue.setItems(qm.getQueueList());
		}catch (Exception e){}
		cbQueue.setBounds(110, 40, 120, 20);
		
		toolBar = new ToolBar (shell, SWT.FLAT);
		bOk = new ToolItem (toolBar, SWT.PUSH);
		// Images are loaded from the classpath relative to its root, not from the file system.
		bOk.setImage(new Image(getParent().getDisplay(),getImagePath("toolbarbuttongraphics/general/Save24.gif")));
		bOk.setToolTipText("Salva parametri");
		bAnn = new ToolItem (toolBar, SWT.PUSH);
		bAnn.setImage(new Image(getParent().getDisplay(),getImagePath("toolbarbuttongraphics/general/Stop24.gif")));
		bAnn.setToolTipText("Annulla");
		toolBar.setSize(100, BUTTON_TOOLBAR_DIM);
		toolBar.setBounds(QueueManagerUI.MARGIN, QueueManagerUI.MARGIN, 120, BUTTON_TOOLBAR_DIM);
		bOk.addListener(SWT.Selection,this);
		bAnn.addListener(SWT.Selection,this);
		
	}
	

	public void handleEvent (Event evt) {
		if (evt.widget == bOk){
			try{
				// The index is -1 when nothing is selected; whatever QueueManager.getQueue does
				// with it, a thrown exception is shown to the user and sp stays null.
				int pos = cbQueue.getSelectionIndex();
				sp = qm.getQueue(pos);
			}catch (Exception e){
				MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
				if(e.getMessage()!=null)
					mb.setMessage(e.getMessage());
				else
					mb.setMessage(e.toString());
				mb.open();

			}
			// The shell is closed whether or not the queue was obtained, so an error message does
			// not leave the dialog open for a retry.
			shell.dispose();	
		}
		if (evt.widget == bAnn){
			shell.dispose();
		}
	
	}
	
	/**
	 * Last-resort cleanup in case the shell was never closed through the buttons.
	 */
	protected void finalize() throws Throwable {
		if(shell != null){
			if(!shell.isDisposed())
				shell.dispose();
		}	
		super.finalize();
	}
	
	/**
	 * Resolves the resource through PrintPropertiesUI's class loader; any failure is printed to
	 * standard output and null is returned.
	 */
	private ImageData getImagePath(String filename){
		try{
			URL pathShell = null;
			ClassLoader cl = PrintPropertiesUI.class.getClassLoader();
			pathShell = cl.getResource(filename);
			return new ImageData(pathShell.openStream());
		}catch (Exception e){
			System.out.println(e.toString());
			return null;
		}
	}

	
}
