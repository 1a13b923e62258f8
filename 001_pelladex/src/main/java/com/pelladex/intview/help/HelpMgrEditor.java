/*
 * Runs a modal dialog for editing one help entry. open stores the key and loads the entry through
 * a fresh HelpManager. It then builds a three-column form with a text area, a file path field,
 * explanatory labels and memo, delete and cancel buttons. It runs the event loop until the shell
 * is disposed. The dialog itself listens to all three buttons. Memo copies both fields into the
 * manager's HelpObj and calls saveHelp. Delete nulls them, so saveHelp removes any existing row.
 * Cancel only records that nothing was saved. open returns that saved flag.
 */
package com.pelladex.intview.help;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.sql.SqlAgent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import lombok.SneakyThrows;

public class HelpMgrEditor  extends Dialog implements Listener
{
	private Shell  shell        = null;
	private String helpField    = null;
	private String helpRecord   = null;
	private String helpFile     = null;
	private SqlAgent agent      = null;
	private HelpManager manager = null;
	/**
	 * saved starts true and only cancel sets it false, so closing the window from its title bar
	 * also returns true.
	 */
	private boolean     saved   = true;
	private Button      memoButton     = null;
	private Button      deleteButton   = null;
	private Button      cancelButton   = null;
    private Text        helpText    = null;
    private Text        filePathText = null;

	public HelpMgrEditor(Shell inParent, SqlAgent inAgent)
	{
		super(inParent);
		this.agent = inAgent;
	}

	public boolean open(String inHelpField, String inHelpRecord, String inHelpFile)
	{
		helpField  = inHelpField;
		helpRecord = inHelpRecord;
		helpFile   = inHelpFile;

		// Loading runs before any widget exists, so a load failure leaves open before the dialog
		// shell is created.
		loadHelp();

		setText(Messages.getString("text.help.helpmgr"));

		Shell parent = getParent();

		shell = new Shell(parent, SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());

		createContents();

		shell.pack();
		shell.open();

		Display display = parent.getDisplay();

		// This SWT event loop blocks the caller until the shell is disposed, either by handleEvent
		// or by the user closing the window.
		while(!shell.isDisposed())
		{
			if(!display.readAndDispatch())
				display.sleep();
		}
		
		if (manager!=null)
			manager.close();
		
		return saved;
	}
	
	private void loadHelp()
	{
		manager = new HelpManager();
		manager.loadHelp(agent, helpField, helpRecord, helpFile);
	}

	@SneakyThrows
	private void createContents()
	{
	   try
        {                    
            // Three columns: the text area spans all three. The label and the path field (span 2)
            // share one row. Each of the three information labels takes a full row. The three
            // buttons fill the last row, one per column.
            GridLayout layout = new GridLayout(3, false);
            shell.setLayout(layout);
            
            helpText = new Text(shell, SWT.BORDER|SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL);
			GridData gridData = new GridData();
			gridData.horizontalSpan = 3;
			gridData.widthHint  = 500;
			gridData.heightHint = 400;
			helpText.setLayoutData(gridData);
			
			Label pathLabel = new Label(shell,SWT.NONE);
			pathLabel.setText(Messages.getString("text.help.path"));
			
			filePathText = new Text(shell,SWT.BORDER);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			filePathText.setLayoutData(gridData);
			Label descrLabel = new Label(shell,SWT.NONE);
			descrLabel.setText(Messages.getString("text.help.textformat"));
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 3;
			descrLabel.setLayoutData(gridData);
	        Label varandsLabel = new Label(shell,SWT.NONE);
	        varandsLabel.setText(Messages.getString("text.help.env"));
	        gridData = new GridData(GridData.FILL_HORIZONTAL);
	        gridData.horizontalSpan = 3;
	        varandsLabel.setLayoutData(gridData);
	        Label varandBasepathLabel = new Label(shell,SWT.NONE);
	        varandBasepathLabel.setText(Messages.getString("text.help.basepath"));
	        gridData = new GridData(GridData.FILL_HORIZONTAL);
	        gridData.horizontalSpan = 3;
	        varandBasepathLabel.setLayoutData(gridData);
	        
			memoButton = new Button(shell, SWT.PUSH);
			memoButton.setText(Messages.getString("default.memo"));
			memoButton.setToolTipText(Messages.getString("tooltip.help.memo"));
			gridData = new GridData();
			gridData.widthHint = 100;
			memoButton.setLayoutData(gridData);

			deleteButton = new Button(shell, SWT.PUSH);
			deleteButton.setText(Messages.getString("default.delete"));
			deleteButton.setToolTipText(Messages.getString("tooltip.help.del"));
			gridData = new GridData();
			gridData.widthHint = 100;
			deleteButton.setLayoutData(gridData);

			cancelButton = new Button(shell, SWT.PUSH);
			cancelButton.setText(Messages.getString("default.cancel"));
			cancelButton.setToolTipText(Messages.getString("tooltip.help.canc"));
			gridData = new GridData();
			gridData.widthHint = 100;
			cancelButton.setLayoutData(gridData);

			memoButton.addListener(SWT.Selection, this);
			deleteButton.addListener(SWT.Selection, this);
			cancelButton.addListener(SWT.Selection, this);
            // getHelp cannot be null here because loadHelp always sets it. A null text or path
            // leaves the matching widget empty.
            if (manager.getHelp().getHelpText()!=null)
            	helpText.setText(manager.getHelp().getHelpText());
            if (manager.getHelp().getHelpFilePath()!=null)
            	filePathText.setText(manager.getHelp().getHelpFilePath());
        }
        catch(Exception e)
        {
            // Any failure while building the widgets is reported with the load error message.
            throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.load"), e);
        }
	}

	private void showError(Exception excp)
	{
		// The error dialog is parented on this dialog's shell, so it appears above the modal
		// window.
		IntViewErrorMessage errorMessage = new IntViewErrorMessage(shell);
		errorMessage.open(excp);
	}

	@Override
	public void handleEvent(Event event)
	{
		try
		{
			if(event.widget == memoButton)
			{
				// Empty widgets are saved as "", which saveHelp treats like null. Pressing memo
				// with both fields empty therefore deletes an existing row, or stores nothing if
				// there is none.
				manager.getHelp().setHelpText(helpText.getText());
				manager.getHelp().setHelpFilePath(filePathText.getText());
				manager.saveHelp(agent);
				
				saved = true;
			} 
			else
			if(event.widget == deleteButton)
			{
				// With both values null, saveHelp deletes the row if it exists and inserts nothing
				// otherwise.
				manager.getHelp().setHelpText(null);
				manager.getHelp().setHelpFilePath(null);
				manager.saveHelp(agent);
				
				saved = true;
			} 
			else
			if(event.widget == cancelButton)
				saved = false;
			
			// The dialog closes after any button, cancel included. If saveHelp throws, dispose is
			// skipped and the error is shown while the dialog stays open, so the user can retry or
			// cancel.
			if (!shell.isDisposed())
				shell.dispose();
		} 
		catch(Exception excp)
		{
			showError(excp);
		}
	}
}
