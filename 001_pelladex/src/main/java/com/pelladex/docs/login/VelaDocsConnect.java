/*
 * A modal SWT login dialog collects a user name and password, plus a collapsible section with
 * locale, database server address, server type and startup script, prefilled from the connection
 * properties held by VelaDocs. open stores the VelaDocs reference, builds the widgets and runs a
 * nested event loop until the shell is disposed, then returns the connected flag. The connect
 * button sends its event to handleEvent, which validates the fields, writes them into properties
 * and asks VelaDocs to open the database and save them. Only then does it set connected and close
 * the shell; Cancel just disposes the shell, so open returns false.
 */
package com.pelladex.docs.login;

import com.pelladex.docs.VelaDocs;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.SqlServerType;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class VelaDocsConnect extends Dialog implements Listener {
	Shell shell = null;
	private Text userField = null;
	private Text passwordField = null;
	private Text serverField = null;
	private Text startupScriptField = null;
	private Combo dbTypeCombo = null;
	private Combo localeCombo = null;	
	private VelaDocs docs = null;
	/**
	 * Set to true only after both openDB and saveConnectProps succeed; open resets it so every
	 * call starts from false.
	 */
	private boolean connected = false;
	private ExpandBar expandBar = null;
	/**
	 * Locale codes parallel to the entries LocaleUtils.loadLocaleCombo puts into localeCombo;
	 * handleEvent indexes this array with the combo's selection index.
	 */
	private String[] localeCodes = null; 
	
	public VelaDocsConnect(Shell parent) {
		super(parent);
	}

	/**
	 * Blocks the caller until the shell is disposed by Cancel, by a successful connect or by the
	 * window's close control.
	 */
	public boolean open(VelaDocs docsIntView) {
		this.docs = docsIntView;
		this.connected = false;
		
		setText(Messages.getString("text.graph.connect"));		
		
		Shell parent = getParent();
		
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		
		buildLayout();
		
		shell.pack();
		shell.open();
		
		Display display = parent.getDisplay();
		// The nested loop keeps dispatching events so the dialog's listeners run while open waits
		// for the shell to go away.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return connected;
	}

	private void buildLayout() {
		GridLayout boxLayout = new GridLayout(2, false);
		shell.setLayout(boxLayout);
		
		Label userLabel = new Label(shell, SWT.NONE);
		userLabel.setText(Messages.getString("text.graph.user"));
		
		userField = new Text(shell, SWT.BORDER);
		userField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label passLabel = new Label(shell, SWT.NONE);
		passLabel.setText(Messages.getString("text.graph.password"));
		
		passwordField = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		passwordField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		expandBar = new ExpandBar(shell, SWT.V_SCROLL | SWT.BORDER);
		
		Composite expComposite = new Composite(expandBar, SWT.NONE);
		expComposite.setLayout(new GridLayout(2, false));
		
		expandBar.setSpacing(5);
		expandBar.setBackground(shell.getBackground());
		
		Label serverCombo = new Label(expComposite, SWT.NONE);
		serverCombo.setText(Messages.getString("text.graph.language"));
		
		localeCombo = new Combo(expComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		
		Label serverType = new Label(expComposite, SWT.NONE);
		serverType.setText(Messages.getString("text.graph.dbsrvaddr"));
		
		serverField = new Text(expComposite, SWT.BORDER);
		serverField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label dbTypeLabel= new Label(expComposite, SWT.NONE);
		dbTypeLabel.setText(Messages.getString("text.graph.dbsrvtype"));
		
		dbTypeCombo = new Combo(expComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (SqlServerType type : SqlServerType.values()) {
			dbTypeCombo.add(type.getServerName());
		}
		
		Label startupScript = new Label(expComposite, SWT.NONE);
		startupScript.setText(Messages.getString("text.graph.startupscript"));
		
		startupScriptField = new Text(expComposite, SWT.BORDER);
		startupScriptField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
		ExpandItem expItem = new ExpandItem(expandBar, SWT.NONE, 0);
		expItem.setText(Messages.getString("text.graph.otherparms"));
		expItem.setControl(expComposite);		
		
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(Messages.getString("text.graph.conn"));
		okButton.setToolTipText(Messages.getString("tooltip.docs.logon"));
		
		GridData layoutData_1 = new GridData();
		layoutData_1.widthHint = 100;
		okButton.setLayoutData(layoutData_1);
		shell.setDefaultButton(okButton);
		
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(Messages.getString("default.cancel"));
		cancelButton.setToolTipText(Messages.getString("tooltip.docs.logoff"));
		
		GridData layoutData_2 = new GridData();
		layoutData_2.widthHint = 100;
		cancelButton.setLayoutData(layoutData_2);
		
		okButton.addListener(SWT.Selection, this);
		cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});
		
		String locServer = null;
		
		// When no properties exist, the fields stay empty and a null locale is passed to
		// loadLocaleCombo.
		Properties prop = docs.getConnectProps();
		if (prop != null) {
			String user = prop.getProperty("sql.user");
			if (user != null)
				userField.setText(user);
			
			String server = prop.getProperty("sql.server");
			if (server != null)
				serverField.setText(server);
			
			String dbType = prop.getProperty("sql.type");
			// On a read-only SWT combo, setText only takes effect when the text matches one of the
			// server names added above.
			if (dbType != null)
				dbTypeCombo.setText(dbType);
						
			String startScr = prop.getProperty("env.startup.script");
			if (startScr != null)
				startupScriptField.setText(startScr);
			
			locServer = prop.getProperty("env.locale.server");
			
			// Focus goes to the password because the other values have just been prefilled.
			passwordField.setFocus();
		}
		
		localeCodes = LocaleUtils.loadLocaleCombo(locServer, localeCombo);
		
		// The expand item gets the composite's natural height; computeTrim then adds the bar's
		// borders to give the size the grid layout must reserve.
		expComposite.layout();
		Point size = expComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		expItem.setHeight(size.y);
		
		Rectangle initialBounds = expandBar.computeTrim(0, 0, size.x, expItem.getHeight());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning both columns puts the bar on its own row below the user and password fields.
		gd.horizontalSpan = 2;
		gd.heightHint = initialBounds.height + 35;
		gd.widthHint = initialBounds.width;
		expandBar.setLayoutData(gd);
    }
	
	@Override
	protected void finalize() throws Throwable {
		if (!shell.isDisposed())
			shell.dispose();
		super.finalize();
		
	}

	private void showError(Exception e) {
		IntViewErrorMessage errorMessage = new IntViewErrorMessage(shell);
		errorMessage.open(e);
	}
	
	private void showMessage(String msg) {
		MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		msgBox.setMessage(msg);
		msgBox.setText(Messages.getString("default.error"));
		msgBox.open();		
	}
	
	public void handleEvent(Event event) {
		// Checks run in order, and the first failure shows a message, focuses the offending field
		// and leaves the dialog open.
		if (userField.getText().isEmpty()) {
			showMessage(Messages.getString("text.graph.namerequest"));
			userField.setFocus();
			return;
		}
		
		// The length is measured before trimming, while the stored value is trimmed, so "
		// abcdefghi" (11 characters) is rejected even though the trimmed text has 9.
		if (userField.getText().length() > 10) {
			showMessage(Messages.getString("text.graph.maxlenusr"));
			userField.setFocus();
			return;
		}
		
		if (serverField.getText().isEmpty()) {
			showMessage(Messages.getString("text.graph.systemaddr"));
			// Server and type fields sit inside the expand item, so it is expanded first to make
			// the focused field visible.
			expandBar.getItem(0).setExpanded(true);
			serverField.setFocus();
			return;
		}

		if (dbTypeCombo.getText().isEmpty()) {
			showMessage(Messages.getString("text.graph.dbtype"));
			expandBar.getItem(0).setExpanded(true);
			dbTypeCombo.setFocus();
			return;
		}
		
		
		// Values are written into the properties object VelaDocs returns, or into a new one when
		// it returns null.
		Properties prop = docs.getConnectProps();
		if (prop == null)
			prop = new Properties();
	
		// Only the user name is trimmed; the password and other fields are stored exactly as
		// typed.
		prop.setProperty("sql.user", userField.getText().trim());
		prop.setProperty("sql.password", passwordField.getText());
		prop.setProperty("sql.server", serverField.getText());
		prop.setProperty("sql.type", dbTypeCombo.getText());
		prop.setProperty("env.startup.script", startupScriptField.getText());
		prop.setProperty("env.locale.server", this.localeCodes[localeCombo.getSelectionIndex()]);
		
		try {
			// A false result returns without a message, keeps the dialog open and leaves the
			// properties unsaved.
			if (!docs.openDB(prop))
				return;
			
			docs.saveConnectProps(prop);
		} catch (Exception e) {
			showError(e);
			return;
		}
		
		// The flag must be set before dispose, because disposing ends the loop in open, which then
		// returns it.
		connected = true;
		shell.dispose();
	}
}
