package com.pelladex.intview.help;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;

import java.io.File;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows help for the specified {@link HelpObj} in a little window (modal dialog).
 */
public class HelpViewer extends Dialog {

	////////////
	// LOCALS //
	////////////
	
	
	/** Window which contains the help */
	private Shell shell = null;
	
	/** Browser that shows the help */
	private Browser browser = null;	
	
	/** Help object to show */
	private HelpObj helpObj = null;
	
	/** Environment help files path */
	private String envHelpPath = null;
	
	
	//////////////////
	// CONSTRUCTORS //
	//////////////////
	
	
	/**
	 * Constructor
	 */
	public HelpViewer(Shell parent) {
		super(parent);
	}
		
	
	/////////////////////
	// PRIVATE METHODS //
	/////////////////////
	
	
	/**
	 * Populate shell and browser.
	 */
	@SneakyThrows
	private void populateBrowser() {
		
		try {
			
			shell.setLayout(new GridLayout(1, false));
			
			// Create browser and set layout data
			browser = new Browser(shell, SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.widthHint = 500;
			gd.heightHint = 400;
			browser.setLayoutData(gd);
	
			
			// A null or empty path means the help is inline HTML from getHtmlHelp(); otherwise the
			// file path takes precedence.
			String filePath = helpObj.getHelpFilePath();
			if (filePath == null || filePath.isEmpty())	{
				
				// No help file path
				// Show internal help
				browser.setText(helpObj.getHtmlHelp());
				
			} else {
				
				// With no environment path the placeholder stays in the string, and the file check
				// below will then normally fail.
				if (envHelpPath != null) {
					filePath = filePath.replace("$ENV_HELP_FILES_PATH$", envHelpPath);
				}
				
				// Check file existence
				File fileHelp = new File(filePath);
				// A missing file or a directory is reported as a WARNING rather than an ERROR, and
				// the browser is never pointed at the path.
				if (!fileHelp.exists() || fileHelp.isDirectory())	{
					throw new HelpException(ExceptionType.WARNING, String.format(Messages.getString("error.help.filenotfound"), filePath), null);
				}
				
				// Show helpfile
				browser.setUrl(fileHelp.toURI().toURL().toString());
			}
		} catch (IntViewException iv) {
			// Rethrown unchanged so a HelpException built above keeps its WARNING type instead of
			// being wrapped as an ERROR by the generic catch below.
			throw iv;
		} catch (Exception ex) {
			throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.show"), ex);
		}
	}
	
	
	///////////////////
	// PUBLIC METHOD //
	///////////////////
			
	
	/**
	 * Open this viewer to show the specified help.<p>
	 * 
	 * This will block till the help viewer will be closed.<p>
	 * 
	 * The given environment help files path is used to translate path placeholders in the help path. 
	 * 
	 * @param helpObj Object to show help for
	 * @param envHelpPath Environment help files path
	 * @return Returns <tt>true</tt> if viewer was closed normally
	 */
	@SneakyThrows
	public boolean open(HelpObj helpObj, String envHelpPath) {
		
		this.helpObj = helpObj;
		this.envHelpPath = envHelpPath;
		
		// Initialize window
		setText(Messages.getString("text.help.helptext"));
		Shell parent = getParent();
		// APPLICATION_MODAL blocks input to the parent's other windows while help is shown.
		shell = new Shell(parent, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		
		// Populate browser
		populateBrowser();
		
		// Show browser
		shell.pack();
		shell.open();
		
		// Wait for dialog to be closed (modal)
		Display display = parent.getDisplay();	
		// Standard SWT modal loop: open() returns only after the shell is disposed, so callers
		// block until the user closes the window.
		while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
		}
		
		// Always true; failures surface as exceptions thrown through @SneakyThrows, not as a false
		// return.
		return true;
	}
}
