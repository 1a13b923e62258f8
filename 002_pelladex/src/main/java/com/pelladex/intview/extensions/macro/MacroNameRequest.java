/*
 * Modal dialog that asks the user for a macro name. open() resets the result, builds the widgets
 * through loadUI, then runs its own event loop until the shell is disposed. Only the OK listener
 * sets name, and only to non-empty text, so Cancel or closing the window makes open() return null.
 */
package com.pelladex.intview.extensions.macro;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to allow user to input the macro's name
 */
public class MacroNameRequest extends Dialog
{
	/** Dialog shell			*/
	private Shell shell = null;
	
	/** Name input				*/
	String name = null;
	
	/** Text widget				*/
	private Text tName = null;
	
	/**
	 * The constructor of the dialog
	 * @param shlParent Parent of hte dialog
	 */
	public MacroNameRequest(Shell shlParent)
	{
		super(shlParent);
	}
	
    /**
     * Opens the dialog to let the user to set hte name
     * @return		Chosen macro name or null if unset
     * @throws Exception	Something went wrong in the process
     */
	public String open() throws Exception
	{
		// Reset on each call, so a reused dialog returns null unless OK is accepted this time.
		name = null;
		// The title is stored on the Dialog and read back by getText() when the shell is titled
		// below.
		setText(Messages.getString("text.extensions.macro.macronamechoice"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		loadUI();
		shell.pack();
		shell.open();
	    Display display = parent.getDisplay();
	    // Blocks the caller until OK, Cancel or the window close disposes the shell; sleep() waits
	    // for the next event instead of spinning.
	    while (!shell.isDisposed())
	      if (!display.readAndDispatch())
	        display.sleep();
	    return name;
	}
	
	/**
	 * Draws the UI
	 */
	private void loadUI() throws Exception
	{
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);
		Label l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.macro.macroname"));
		tName = new Text(shell, SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 150;
		tName.setLayoutData(gd);
		Button bOk = new Button(shell, SWT.NONE);
		// Pressing Enter in the text field fires the OK listener as if the button were clicked.
		shell.setDefaultButton(bOk);
		bOk.setText(Messages.getString("default.ok"));
		bOk.setToolTipText(Messages.getString("tooltip.extensions.macrostr"));
		gd = new GridData();
		gd.widthHint = 100;
		bOk.setLayoutData(gd);
		bOk.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Empty input keeps the dialog open after the warning so the user can retry; text
				// made only of spaces passes this check.
				if(tName.getText().isEmpty())
				{
					MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					mb.setMessage(Messages.getString("message.extensions.macroname"));
					mb.setText(Messages.getString("default.warning"));
					mb.open();
					tName.setFocus();
					return;
				}
				// Set before dispose(), so the value is already there when the loop in open()
				// ends.
				name = tName.getText();
				shell.dispose();
			}
		});
		Button bCancel = new Button(shell, SWT.NONE);
		bCancel.setText(Messages.getString("default.cancel"));
		bCancel.setToolTipText(Messages.getString("tooltip.extensions.macrocanc"));
		gd = new GridData();
		gd.widthHint = 100;
		bCancel.setLayoutData(gd);
		bCancel.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				shell.dispose();
			}
		});
		shell.pack();
	}

	@Override
	protected void finalize() throws Throwable
	{
		if(!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}
}
