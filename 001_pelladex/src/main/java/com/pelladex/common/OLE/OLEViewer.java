/*
 * Shows a document file either by handing it to the operating system or by embedding it in an SWT
 * OLE frame inside a shell of its own. In OLE mode, open first tries Program.launch and returns at
 * once if the system accepts the file. Otherwise open builds or reuses the shell, then
 * createControls clears the previous sites and sets up a fresh container and frame. Last, loadFile
 * drives the embedded object. The shared fields controlSite, clientSite, automation, oleFrame and
 * container are rebuilt on every call. open blocks its caller in an event loop until the shell is
 * disposed.
 */
package com.pelladex.common.OLE;

import com.pelladex.common.exceptions.OLEException;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class OLEViewer extends Dialog {
	
	public static final int WIDTH = 800;
	public static final int HEIGHT = 600;
	
	private Shell shell = null;
	private Composite container = null;
	
	private OleControlSite controlSite = null;
	private OleClientSite clientSite = null;
	private OleAutomation automation = null;
	private OleFrame oleFrame = null;
	/**
	 * Holds PDF or OLE. Any other value skips the launch attempt and builds an empty frame, and
	 * loadFile then does nothing.
	 */
	private int viewType = 0;
		
	public static final int PDF = 1;
	public static final int OLE = 2;
	
	public OLEViewer(Shell parent, int viewType) {
		super(parent);
		this.viewType = viewType;
	}
	
	public void open(File file) throws OLEException {
	
		// try opening via Program class first!
		if ( this.viewType == OLE ) {
			try {
				// The path is wrapped in quotes so that spaces survive the launch command. Any
				// exception, such as an IOException from getCanonicalPath, falls through to the
				// embedded view.
				if ( Program.launch("\"" + file.getCanonicalPath() + "\"") ) return;
			} catch ( Exception e ) {
			}
		}

		if ( shell == null || shell.isDisposed() ) {	
			this.setText("Visualizzazione documento");
			shell = new Shell(this.getParent(), SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX);
			shell.setText(this.getText());

			if ( viewType == OLE ) {
				// In OLE mode the shell stays 50x50 and minimized, because loadFile activates the
				// content with the open verb.
				shell.setSize(50, 50);	
				shell.setMinimized(true);
			} else {
				shell.setSize(WIDTH, HEIGHT);
			}
			
			createControls();			
			shell.open();
			loadFile(file);
					
		} else {
			// When a live shell is reused, createControls disposes the old sites and container
			// before building new ones in the same shell.
			if ( viewType == OLE ) shell.setMinimized(true);
			createControls();
			loadFile(file);
		}
		
		Display display = this.getParent().getDisplay();
		
		// The caller stays here until the user closes the shell.
		while ( !shell.isDisposed() ) {
			if ( !display.readAndDispatch() ) display.sleep();
		}
	}
	
	private void createControls() throws OLEException { 

		disposeSites();
		
		shell.setLayout(new FillLayout());			
		container = new Composite(shell, SWT.NONE);
		container.setLayout(new FillLayout());
		
		try {
			oleFrame = new OleFrame(container, SWT.NONE);
	
			if (viewType == PDF) {
				// Tries the ids PDF.PdfCtrl.6 down to PDF.PdfCtrl.1 and keeps the first that can
				// be created. Each failure replaces the frame with a fresh one before the next
				// try. For example, if only id 5 is registered, id 6 fails, the frame is replaced,
				// and id 5 succeeds and breaks the loop.
				for ( int i = 6; i > 0; --i ) {
					try {
						controlSite = new OleControlSite(oleFrame, SWT.NONE, "PDF.PdfCtrl." + i);
						break;
					} catch ( SWTException e ) {
						if ( oleFrame != null ) oleFrame.dispose();
						oleFrame = new OleFrame(container, SWT.NONE);
					}	
				}
			}

			// Non-PDF modes need only the frame; loadFile creates their client site later.
			if (viewType != PDF) return;
			
			if ( controlSite == null ) {
				throw new OLEException("Errore in fase di creazione oggetto OLE");
			} else {
				automation =  new OleAutomation(controlSite);
			}
		} catch ( Exception err ) { 
			throw new OLEException("Errore in fase di creazione oggetto OLE");
		}
	}

	/**
	 * Each step has its own try, so one failure does not stop the rest. The sites are deactivated
	 * before disposal, and children are disposed before their parents: sites, then frame, then
	 * container.
	 */
	private void disposeSites() {	
		try {
			if ( controlSite != null ) controlSite.deactivateInPlaceClient();
		} catch ( Exception err ) { };
		
		try {
			if ( clientSite != null ) clientSite.deactivateInPlaceClient();
		} catch ( Exception err ) { };
		
		try {
			if ( controlSite != null ) controlSite.dispose();
		} catch ( Exception err ) { };
		
		try {
			if ( clientSite != null ) clientSite.dispose();
		} catch ( Exception err ) { };
		
		try {
			if ( oleFrame != null ) oleFrame.dispose();
		} catch ( Exception err ) { };
		
		try {
			if ( container != null ) container.dispose();
		} catch ( Exception err ) { };
	}	
	
	@Override
	protected void finalize() throws Throwable {
		disposeSites();
		if ( shell != null && !shell.isDisposed() ) shell.dispose();
		super.finalize();
	}

	@SuppressWarnings("unused")
	private void activateControlSite() {
		controlSite.doVerb(org.eclipse.swt.ole.win32.OLE.OLEIVERB_SHOW);
	}
	
	@SuppressWarnings("unused")
	private void activateClientSite() {
		clientSite.doVerb(org.eclipse.swt.ole.win32.OLE.OLEIVERB_OPEN);
	}
	
	/**
	 * Needs createControls to have run first. PDF mode uses the automation made from the control
	 * site: it looks up the dispatch id of LoadFile and invokes it with the file path. OLE mode
	 * builds a client site on the file in oleFrame, wraps it for automation and activates it.
	 */
	public void loadFile(File file) {
		if ( viewType == PDF ) {
	 		activateControlSite();
	 		int[] ids = automation.getIDsOfNames(new String[] { "LoadFile" });
			automation.invoke(ids[0], new Variant[] { new Variant(file.getPath()) });
		} else if ( viewType == OLE ) {
	 		clientSite = new OleClientSite(oleFrame, SWT.NONE, file);
			automation = new OleAutomation(clientSite);
	 		activateClientSite();
		}
	}
}
