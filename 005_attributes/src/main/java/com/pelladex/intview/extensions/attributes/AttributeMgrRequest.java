/*
 * Modal SWT dialog that signs a user on to an IBM i system through the IBM Toolbox for Java and
 * then lets them pick a user profile, which open returns, or null if cancelled. Confirm works in
 * two phases, with the combo's enabled state marking which phase is active. The first press
 * authenticates, loads every user profile into the combo after *ALL and requires the signed-on
 * user to be a security administrator. The second press returns the chosen profile and closes the
 * dialog, while Cancel closes it without setting a result.
 */
package com.pelladex.intview.extensions.attributes;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ConnectionException;
import com.pelladex.intview.exceptions.IVSecurityException;

import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to select an user profile as a basis of record format customization
 */
public class AttributeMgrRequest extends Dialog implements Listener
{
	Shell shell=null;
	private Text userText=null;
	private Text passwordText=null;
	private Text unusedText;
	private Combo profileCombo=null;
	private Button confirmButton=null;
	private Button cancelButton=null;
	/**
	 * Stays null unless the second Confirm phase succeeds, so closing by Cancel or the window
	 * returns null.
	 */
	private String selectedProfile = null;						//selected profile name (return)
	/**
	 * Host name that open stores for the AS400 connection made on Confirm.
	 */
	private String systemName=null;								//system name

    /**
     * Constructor
     * @param parent parent shell
     */
	public AttributeMgrRequest(Shell parent)
	{
	    super(parent);
	    selectedProfile=null;
	}
	
	/**
	 * Opens dialog
	 * @param activeHost host
	 * @return <code>String</code> selected user profile name
	 */
	public String open(String activeHost)
	{
		systemName=activeHost;

		setText(Messages.getString("text.extensions.attribs.userrequest"));
		//--initialize shell
		Shell parent=getParent();
		// Application modal, so the rest of the application does not take input while a profile is
		// requested.
		shell=new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		createContents();
		shell.pack();
		shell.open();
		
		//--loop
        Display display = parent.getDisplay();
        // Event loop that keeps open from returning until Confirm or Cancel disposes the shell.
        while(!shell.isDisposed()) {if (!display.readAndDispatch()) display.sleep();}
        
		return selectedProfile;
	}
	
	/**
	 * Create window elements
	 */
	private void createContents()
	{
		Label label;	
		
		GridLayout layout=new GridLayout(2,false); 
		shell.setLayout(layout);
		
		GridData gridData;
		
		//--user id
		label=new Label(shell,SWT.NONE);
		label.setText(Messages.getString("text.extensions.attribs.authuser"));
		userText=new Text(shell,SWT.NONE);
		// Both user id and password are limited to 10 characters.
		userText.setTextLimit(10);
		
		//--password
		label=new Label(shell,SWT.NONE);
		label.setText(Messages.getString("default.password"));
		passwordText=new Text(shell,SWT.PASSWORD);
		passwordText.setTextLimit(10);
		
		//--combo profili
		label= new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.extensions.attribs.profiles"));
		profileCombo= new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		// *ALL is the only choice until sign-on succeeds; the disabled combo also tells
		// handleEvent to authenticate rather than return a profile.
		profileCombo.add("*ALL");
		profileCombo.setEnabled(false);
		gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.widthHint=60; 
		profileCombo.setLayoutData(gridData);

		
		//--buttons
		confirmButton=new Button(shell,SWT.PUSH);
		confirmButton.setText(Messages.getString("default.confirm"));
		confirmButton.addListener(SWT.Selection,this);
		cancelButton=new Button(shell,SWT.PUSH);
		cancelButton.setText(Messages.getString("default.cancel"));
		cancelButton.addListener(SWT.Selection, new Listener()
			{public void handleEvent(Event event) {if(!shell.isDisposed()) shell.dispose();}} );
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		if(!shell.isDisposed()) shell.dispose();
		super.finalize();
	}
	
	/**
	 * Shows an exception in a message box
	 * @param e exception to show
	 */
	private void showError(Exception e)
	{
		IntViewErrorMessage msg=new IntViewErrorMessage(shell);	
		msg.open(e);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event e)
	{
		UserList list;
		Enumeration selection;
		
		// A disabled combo means no successful sign-on yet, so this press authenticates.
		if(!profileCombo.isEnabled())
		{
			try
			{
				final AS400 as=new AS400(systemName);
				// The user id is upper-cased before signing on and before it is compared with
				// profile names.
				final String userId=userText.getText().toUpperCase();
				final String password=passwordText.getText();
				// A false result shows a warning and leaves the combo disabled, so the user can
				// try again.
				boolean access=as.authenticate(userId,password);
				if(!access)
				{
					showError(new ConnectionException(ExceptionType.WARNING,Messages.getString("text.extensions.attribs.invaliduser"),null));
					return;
				}
				// Credentials are set on the connection so that loading the user list runs as this
				// user.
				as.setUserId(userId);
				as.setPassword(password);
				list = new UserList(as);
				list.load();
				selection = list.getUsers();
				// Clears the combo and adds *ALL again, so profiles are not listed twice after an
				// earlier attempt.
				profileCombo.removeAll();
				profileCombo.add("*ALL");
				
				while (selection.hasMoreElements()) 
				{
					// When the signed-on user's own entry lacks security administrator authority,
					// an exception is thrown and shown, and the combo stays disabled.
					User temp=(User)selection.nextElement();
					profileCombo.add(temp.getName());
					//the authenticated user must be a security administrator
					if(userId.equals(temp.getName()) && (!temp.hasSpecialAuthority(User.SPECIAL_AUTHORITY_SECURITY_ADMINISTRATOR)))
						throw new IVSecurityException(ExceptionType.ERROR,Messages.getString("error.extensions.userauth"),null);
				}
				// Preselects *ALL, so the second phase starts with a non-empty choice.
				profileCombo.select(0);
				list.close();
				as.disconnectAllServices();
				// Enabling the combo moves Confirm to the second phase.
				profileCombo.setEnabled(true);
			}
			catch (Exception ae){showError(ae);}
		}
		else
		{
			// An empty choice shows a warning and keeps the dialog open.
			if(!profileCombo.getText().isEmpty())
			{
				selectedProfile=profileCombo.getText();
				if(!shell.isDisposed()) shell.dispose();
			}
			else
			{
				showError(new ConnectionException(ExceptionType.WARNING,Messages.getString("text.extensions.attribs.chooseprofile"),null));
				profileCombo.setFocus();
			}
		}
	}
	
}
