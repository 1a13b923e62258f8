/*
 * Modal dialog that picks the profile whose rules will be managed. On the first confirm it
 * authenticates the typed user against the named IBM i system, requires that user to hold security
 * administrator authority, and fills the combo with "*ALL" plus every profile on the system. On a
 * second confirm it returns the selected profile. Cancel, or closing the window, makes open return
 * null.
 */
package com.pelladex.intview.extensions.attributes;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SecureAS400;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.ConnectionException;
import com.pelladex.intview.exceptions.IVSecurityException;
import com.pelladex.intview.video.IntViewEnviroment;

import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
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

public class AttributeMgrRequest extends Dialog implements Listener {

	private Shell shell = null;
	Text tSystemUser = null, tSystemPassword = null,tRepositoryPort = null;
	Combo cProfiles = null;
	Button bOk = null, bCancel = null;
	/**
	 * Set only by a confirm while the profile combo is enabled; open returns it.
	 */
	private String managedUser = null;
	private String asName = null;
	private boolean secured;
	private String[] listaUte;


	public AttributeMgrRequest(Shell shlParent) {
		super(shlParent);
		this.managedUser = null;
	}


	/**
	 * Builds the shell and spins the event loop until the shell is disposed, so the call blocks
	 * until Confirm with a profile or Cancel.
	 */
	public String open(String asName, boolean secured) {
		this.asName = asName;
		this.secured = secured;
		setText(Messages.getString("text.extensions.attribs.userrequest")); //$NON-NLS-1$
		Shell parent = getParent();
		this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		this.shell.setText(getText());
		this.shell.setImage(parent.getImage());
		loadUI();
		this.shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return this.managedUser;
	}

	private void loadUI() {
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);
		Label l = new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.authuser")); //$NON-NLS-1$
		this.tSystemUser = new Text(shell,SWT.NONE);
		// User and password fields accept at most 10 characters.
		this.tSystemUser.setTextLimit(10);
		l = new Label(shell,SWT.NONE);
		l.setText(Messages.getString("default.password")); //$NON-NLS-1$
		this.tSystemPassword = new Text(shell, SWT.PASSWORD);
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			Color sfondo = new Color(shell.getDisplay(),255,228,196);
			this.tSystemUser.setBackground(sfondo);
			this.tSystemPassword.setBackground(sfondo);
		}
		this.tSystemPassword.setTextLimit(10);
		l = new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.profiles")); //$NON-NLS-1$
		this.cProfiles = new Combo(shell,SWT.DROP_DOWN | SWT.READ_ONLY);
		this.cProfiles.add("*ALL"); //$NON-NLS-1$
		// The combo stays disabled until authentication succeeds; its enabled state tells
		// handleEvent which step a confirm press belongs to.
		this.cProfiles.setEnabled(false);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		gd.widthHint = 60;
		this.cProfiles.setLayoutData(gd);
		this.bOk = new Button(shell,SWT.PUSH);
		this.bOk.setText(Messages.getString("default.confirm")); //$NON-NLS-1$
		this.bOk.addListener(SWT.Selection, this);
		this.bCancel = new Button(shell,SWT.PUSH);
		this.bCancel.setText(Messages.getString("default.cancel")); //$NON-NLS-1$
		this.bCancel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		if (!shell.isDisposed()) {
			this.shell.dispose();
		}
		super.finalize();
	}

	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}

	public void handleEvent(Event event) {
		// Second step: a profile is chosen, so it is stored and the dialog closes.
		if (this.cProfiles.isEnabled() && !this.cProfiles.getText().isEmpty()) {
			this.managedUser = this.cProfiles.getText();
			if (!shell.isDisposed()) {
				shell.dispose();
			}
			return;
		}
		if (this.cProfiles.isEnabled()) {
			showErrMsgBox(new ConnectionException(ExceptionType.WARNING, Messages.getString("text.extensions.attribs.chooseprofile"), null)); //$NON-NLS-1$
			this.cProfiles.setFocus();
			return;
		}
		try {
			// SecureAS400 is used when the secured flag was passed to open.
			AS400 as = secured ? new SecureAS400(this.asName) : new AS400(this.asName);
			// The user name is upper-cased and the password is sent exactly as typed.
			String u = tSystemUser.getText().toUpperCase(), t = tSystemPassword.getText();
			if (!as.authenticate(u, t)) {
				showErrMsgBox(new ConnectionException(ExceptionType.WARNING, Messages.getString("text.extensions.attribs.invaliduser"), null)); //$NON-NLS-1$
				return;
			}
			// The credentials are stored on the connection so UserList can load with them.
			as.setUserId(u);
			as.setPassword(t);
			UserList ul = new UserList(as);
			ul.load();
			Enumeration eusr = ul.getUsers();
			this.cProfiles.removeAll();
			this.cProfiles.add("*ALL"); //$NON-NLS-1$
			while (eusr.hasMoreElements()) {
				User usr = (User) eusr.nextElement();
				this.cProfiles.add(usr.getName());
				// the authenticated user must hold security administrator authority
				if (u.equals(usr.getName()) && !usr.hasSpecialAuthority(User.SPECIAL_AUTHORITY_SECURITY_ADMINISTRATOR)) {
					// The exception is caught below and shown. The combo keeps the names added so
					// far but stays disabled, so the user must authenticate again.
					throw new IVSecurityException(ExceptionType.ERROR, Messages.getString("error.extensions.userauth"), null); //$NON-NLS-1$
				}
			}
			// Snapshot of all combo entries, "*ALL" first, for getUtentiList.
			listaUte = cProfiles.getItems();
			// "*ALL" is preselected, so confirming again without choosing returns "*ALL".
			this.cProfiles.select(0);
			ul.close();
			as.disconnectAllServices();
			this.cProfiles.setEnabled(true);
		} catch (Exception e) {
			showErrMsgBox(e);
			return;
		}
	}

	/**
	 * Null until an authentication has succeeded.
	 */
	public String[] getUtentiList() {
		return listaUte;
	}
}
