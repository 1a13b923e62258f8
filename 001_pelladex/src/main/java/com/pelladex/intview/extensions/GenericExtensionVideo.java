/*
 * Shows an extension's video control in its own top-level window of WIDTH by HEIGHT pixels instead
 * of inside a tab. The constructor builds the window straight away. It adds a toolbar and a File
 * menu with an exit item, asks the extension for its control with the new shell as parent, and
 * activates the extension with that toolbar and menu. It then marks the extension detached and
 * opens the window. Closing the window or choosing exit runs restoreTab, which rebuilds the
 * control inside the tab, deactivates the extension and marks it attached again.
 */
package com.pelladex.intview.extensions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.exceptions.IntViewException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class GenericExtensionVideo 
{
	GenericExtension extension  = null;
	CTabItem  	     tabItem    = null;
	Shell 		     shell      = null;
	private Display  display    = null;
	ToolBar 	     toolBar    = null;
	Menu    	     menu       = null;
		
	public static final int WIDTH  = 750;
	public static final int HEIGHT = 550;
	
	public GenericExtensionVideo (GenericExtension extension, CTabItem tabItem) throws IntViewException
	{
		this.extension = extension;
		this.tabItem   = tabItem;
		
		this.createShell();
	}
	
	private void createShell() throws IntViewException
	{
		this.display = tabItem.getDisplay();
		shell        = new Shell(display); 
		shell.setSize(WIDTH, HEIGHT);
		shell.setText(extension.getDescription());
		shell.setLayout(new GridLayout(1, false));
		// The window copies the icon of the shell that holds the tab, so tabItem must already have
		// a control when this runs; a null control would throw here.
		shell.setImage(tabItem.getControl().getShell().getImage());
		shell.addShellListener(new ShellListener() 
		{
			@Override
			public void shellActivated(ShellEvent e) 
			{
				// The shell is laid out again each time it is activated or restored from
				// minimised, so its children are sized to the current window.
				shell.layout(true);
			}

			@Override
			public void shellClosed(ShellEvent e) 
			{
				restoreTab();
			}

			@Override
			public void shellDeactivated(ShellEvent e) 
			{
			}

			public void shellDeiconified(ShellEvent e) 
			{
				shell.layout(true);				
			}
			public void shellIconified(ShellEvent e) 
			{
			}
		});
		
		// The toolbar is created before the extension's control so it takes the first row of the
		// one-column grid. The menu goes into the menu bar and takes no grid row.
		createToolBar();
		createMenu();
		
		Control control = extension.getVideoControl(shell);
		
		// The extension is activated with this window's own toolbar and menu, so anything it adds
		// there belongs to the detached window. restoreTab later deactivates it with the same two
		// widgets.
		extension.activateExtension(toolBar, menu);
		
		shell.layout(true);
		// The extension is marked detached only after activation returns. If getVideoControl or
		// activateExtension throws, the constructor fails, the shell stays unopened and the
		// attached flag is left unchanged.
		extension.setAttached(false);
		shell.open();
	}
	
	private void createToolBar()
	{
		toolBar = new ToolBar(shell, SWT.BORDER);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	private void createMenu()
	{
		menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		
		MenuItem item = VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("default.file"), null, 0);
		Menu subMenu  = new Menu(shell, SWT.DROP_DOWN);
		item.setMenu(subMenu);
		
		// Both the Ctrl+F4 accelerator and a click on this item lead to restoreTab, the same path
		// as closing the window.
		item = VideoBuilder.buildMItem(subMenu, SWT.PUSH, "&"+Messages.getString("default.exit"), "Ctrl+F4", SWT.CTRL + SWT.F4);
		item.addListener(SWT.Selection, new Listener() 
		{
			public void handleEvent (Event event)
			{
				restoreTab();
			}
		});
	}
	
	// Puts the extension's control back into its tab and closes the detached window.
	private void restoreTab()
	{
		// Each stage has its own try, so a failure while rebuilding the tab does not stop
		// deactivation, the return to the attached state or disposal of the shell.
		try
		{
			if (tabItem!=null && extension!=null)
			{
				// A new control is requested with the tab's folder as parent and installed in the
				// tab before the tab's previous control is disposed.
				Control control = extension.getVideoControl(tabItem.getParent());
				Control oldControl = tabItem.getControl();		
				tabItem.setControl(control);
				if (oldControl!=null && !oldControl.isDisposed())
					oldControl.dispose();
			}
		}
		catch (Exception e) {}
		
		try
		{
			extension.deactivateExtension(toolBar, menu);
		}
		catch (Exception e) {}
		
		if (extension!=null)
			extension.setAttached(true);
		
		// The guard lets restoreTab run without failing when the shell has already been disposed.
		if (!shell.isDisposed())
			shell.dispose();
	}
}
