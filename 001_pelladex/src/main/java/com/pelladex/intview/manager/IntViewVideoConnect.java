/*
 * Shows a modal SWT dialog that collects logon settings, fills them in from the IntView project
 * properties, and on confirm writes them back and asks IntView to open a connection. open() builds
 * the shell through initComponents and then runs an event loop until the shell is disposed.
 * handleEvent is the shared connect path, reached from the connect tool item and, for the CLIENT
 * type, from Enter in the password field. It copies every field into the properties, calls
 * openConnection and then saveConnectionProperties, and on success sets connected and closes the
 * shell. Security code 7 opens a password-change dialog; other failures are shown and the dialog
 * stays open.
 */
package com.pelladex.intview.manager;

import com.ibm.as400.access.AS400SecurityException;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.dialogs.ChangePasswordDialog;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.ConnectionException;
import com.pelladex.intview.video.IntViewEnviroment;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Serves as its own Listener, so the connect tool item and the password key events both end in
 * handleEvent.
 */
public class IntViewVideoConnect extends Dialog implements Listener {

	/**
	 * A new shell is created on each call to open; it is read by the cancel listener, showError
	 * and finalize.
	 */
	Shell shell = null;
	private Text systemNameText = null;
	private Text userText = null;
	private Text passwordText = null;
	private Text portText = null;
	private Text repoNameText = null;
	private Text repoPortText = null;
	private Combo languageCombo = null;
	private Button savePasswordButton = null;
	/**
	 * When true, the shell size was already set from the logo image, so open skips pack.
	 */
	private boolean logoLoaded = false;
	private IntView intView = null;
	/**
	 * Set true only after openConnection returns true and the properties are saved; open returns
	 * this value to the caller.
	 */
	private boolean connected = false;
	/**
	 * Index-aligned with the items of languageCombo as filled by LocaleUtils.loadLocaleCombo;
	 * handleEvent looks up the chosen code by the combo selection index.
	 */
	private String[] localeCodes = null;

	public IntViewVideoConnect(Shell parentShell) {
		super(parentShell);
		connected = false;
	}

	/**
	 * Opens the modal connection dialog and blocks until it is closed.
	 * @return true when the connection was opened successfully
	 */
	public boolean open(IntView intView) {

		// Must be assigned before initComponents, which reads the project properties through it.
		this.intView = intView;
		setText(Messages.getString("text.manager.connection")); //$NON-NLS-1$
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM
				| SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		initComponents();
		// Packing after a logo was loaded would replace the logo-derived size with the preferred
		// size of the controls.
		if (!logoLoaded)
			shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		// Blocks the caller until the shell is disposed, whether by cancel, a successful connect
		// or the window close button.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		return connected;
	}

	private void initComponents() {

		Label label;
		Canvas canvas;
		FileSystemFinder finder = new FileSystemFinder();
		GridData gd;
		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);
		try {
			final String FILE_NAME = "resources/logo.jpg"; //$NON-NLS-1$
			// A missing logo leaves logoLoaded false, so open falls back to pack.
			URL url = finder.getURL(FILE_NAME);
			if (url != null) {
				Image image = VideoBuilder.loadImage(shell.getDisplay(),
						url, FILE_NAME);
				int height = image.getBounds().height;
				int width = image.getBounds().width;
				// Height is the image height plus twice the border width, and width adds the trim
				// (full bounds minus client width); e.g. a 400x300 image, border 1 and trim 16
				// give a 416x302 shell.
				height = height + (shell.getBorderWidth() << 1);
				width = width + shell.getBounds().width
						- shell.getClientArea().width;
				shell.setBackgroundImage(image);
				shell.setSize(width, height);
				// Makes child controls inherit the logo background instead of painting their own.
				shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
				logoLoaded = true;
			}
		} catch (Exception e) {
		}
		canvas = new Canvas(shell, SWT.NONE);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.RIGHT;
		canvas.setLayoutData(gd);
		layout = new GridLayout(2, false);
		canvas.setLayout(layout);
		ToolBar tb = new ToolBar(canvas, SWT.FLAT);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		tb.setLayoutData(gd);
		// The first tool item is the connect button, handled by this class's handleEvent.
		ToolItem toolItem = new ToolItem(tb, SWT.PUSH);
		try {
			final String FILE_NAME = "resources/ok.png"; //$NON-NLS-1$
			URL url = finder.getURL(FILE_NAME);
			if (url != null) {
				toolItem.setImage(VideoBuilder.loadImage(
						shell.getDisplay(), url, FILE_NAME));
			}
		} catch (Exception e) {
		}
		toolItem
				.setToolTipText(Messages.getString("tooltip.manager.connect")); //$NON-NLS-1$
		toolItem.addListener(SWT.Selection, this);
		// Create toolbar icons
		toolItem = new ToolItem(tb, SWT.PUSH);
		try {
			final String FILE_NAME = "resources/exit.png"; //$NON-NLS-1$
			URL url = finder.getURL(FILE_NAME);
			if (url != null) {
				toolItem.setImage(VideoBuilder.loadImage(
						shell.getDisplay(), url, FILE_NAME));
			}
		} catch (Exception e) {
		}
		toolItem.setToolTipText(Messages.getString("default.cancel")); //$NON-NLS-1$
		// Cancel only closes the shell, so connected stays false and open returns false.
		toolItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shell.close();
			}
		});
		label = new Label(canvas, SWT.NONE);
		label.setText(Messages.getString("text.manager.sysname")); //$NON-NLS-1$
		// The system, port and repository fields and the save-password box are created for every
		// client type, because later code sets and reads them unconditionally; only their
		// visibility depends on CLIENT.
		label.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		systemNameText = new Text(canvas, SWT.NONE);
		systemNameText.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		gd = new GridData();
		gd.widthHint = 100;
		systemNameText.setLayoutData(gd);
		label = new Label(canvas, SWT.NONE);
		label.setText(Messages.getString("text.manager.user")); //$NON-NLS-1$
		userText = new Text(canvas, SWT.NONE);
		// User and password are limited to 10 characters each.
		userText.setTextLimit(10);
		gd = new GridData();
		gd.widthHint = 75;
		userText.setLayoutData(gd);
		label = new Label(canvas, SWT.NONE);
		label.setText(Messages.getString("text.manager.password")); //$NON-NLS-1$
		passwordText = new Text(canvas, SWT.NONE | SWT.PASSWORD);
		passwordText.setLayoutData(gd);
		passwordText.setTextLimit(10);
		gd = new GridData();
		gd.widthHint = 75;
		passwordText.setLayoutData(gd);
		// For the CLIENT type, releasing a key in the password field also reaches handleEvent,
		// which acts only on Enter.
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT)
			passwordText.addListener(SWT.KeyUp, this);
		label = new Label(canvas, SWT.NONE);
		label.setText(Messages.getString("text.manager.language")); //$NON-NLS-1$
		languageCombo = new Combo(canvas, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData();
		gd.widthHint = 100;
		languageCombo.setLayoutData(gd);
		label = new Label(canvas, SWT.NONE);
		label.setText(Messages.getString("text.manager.connport")); //$NON-NLS-1$
		label.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		portText = new Text(canvas, SWT.NONE);
		// Five characters are enough for any TCP port, up to 65535.
		portText.setTextLimit(5);
		portText.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		label = new Label(canvas, SWT.NONE);
		label.setText(Messages.getString("text.manager.reponame")); //$NON-NLS-1$
		label.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		repoNameText = new Text(canvas, SWT.NONE);
		repoNameText.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		gd = new GridData();
		gd.widthHint = 100;
		repoNameText.setLayoutData(gd);
		label = new Label(canvas, SWT.NONE);
		label.setText(Messages.getString("text.manager.repoport")); //$NON-NLS-1$
		label.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		repoPortText = new Text(canvas, SWT.NONE);
		repoPortText.setTextLimit(5);
		repoPortText.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		savePasswordButton = new Button(canvas, SWT.CHECK);
		savePasswordButton.setText(Messages.getString("text.manager.savepass")); //$NON-NLS-1$
		savePasswordButton.setVisible(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT);
		systemNameText.setText(intView.getProjectProps().getProperty(
				"system.name")); //$NON-NLS-1$
		userText.setText(intView.getProjectProps().getProperty(
				"system.user")); //$NON-NLS-1$
		// The stored password is kept encoded; it is decoded for display here and encoded again in
		// handleEvent before it is stored.
		passwordText.setText(TextEncoder.decode(intView.getProjectProps()
				.getProperty("system.password"))); //$NON-NLS-1$
		portText.setText(intView.getProjectProps().getProperty(
				"system.logon.port")); //$NON-NLS-1$
		repoNameText.setText(intView.getProjectProps().getProperty(
				"repository.name")); //$NON-NLS-1$
		repoPortText.setText(intView.getProjectProps().getProperty(
				"repository.port")); //$NON-NLS-1$
		// Boolean.parseBoolean gives false for a missing value or anything other than "true" in
		// any case.
		savePasswordButton.setSelection(Boolean.parseBoolean(intView
				.getProjectProps().getProperty(
						"system.save.password"))); //$NON-NLS-1$
		localeCodes = LocaleUtils.loadLocaleCombo(intView.getProjectProps()
				.getProperty("locale.name"), languageCombo); //$NON-NLS-1$
		// Focus goes to the first of user and password that is empty, so a fully saved logon
		// leaves the default focus.
		if (userText.getText().isEmpty())
			userText.setFocus();
		else if (passwordText.getText().isEmpty())
			passwordText.setFocus();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() {

		try {
			// Disposes the shell if the dialog is collected while still open; rethrow passes on
			// any Throwable without declaring it.
			if (!shell.isDisposed())
				shell.dispose();
			super.finalize();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * The error dialog is parented on this dialog's shell so it appears above it.
	 */
	private void showError(Exception exception) {

		IntViewErrorMessage errorMessage = new IntViewErrorMessage(shell);
		errorMessage.open(exception);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event event) {

		// Selection events pass through; key events pass only for Enter (carriage return).
		if (event.type == SWT.KeyUp && event.keyCode != SWT.CR)
			return;
		// A system name is required; when the field is hidden for non-CLIENT types, the check
		// depends on the value filled in from the properties.
		if (systemNameText.getText() != null
				&& !systemNameText.getText().isEmpty()) {
			// All fields are stored before openConnection is called, whether or not the connection
			// then succeeds.
			intView.getProjectProps().setProperty(
					"system.name", systemNameText.getText()); //$NON-NLS-1$
			intView.getProjectProps().setProperty(
					"system.user", userText.getText()); //$NON-NLS-1$
			intView.getProjectProps().setProperty(
					"system.password", //$NON-NLS-1$
					TextEncoder.encode(passwordText.getText()));
			intView.getProjectProps().setProperty(
					"system.logon.port", portText.getText()); //$NON-NLS-1$
			intView.getProjectProps().setProperty(
					"repository.name", //$NON-NLS-1$
					repoNameText.getText());
			intView.getProjectProps().setProperty(
					"repository.port", repoPortText.getText()); //$NON-NLS-1$
			intView.getProjectProps().setProperty(
					"system.save.password", //$NON-NLS-1$
					Boolean.toString(savePasswordButton.getSelection()));
			intView.getProjectProps().setProperty(
					"locale.name", //$NON-NLS-1$
					localeCodes[languageCombo.getSelectionIndex()]);
			try {
				// When openConnection returns false, the dialog stays open with no message and
				// saveConnectionProperties is not called.
				if (! intView.openConnection())
					return;
				intView.saveConnectionProperties();
			} catch (Exception exception) {
				if (exception instanceof AS400SecurityException) {
					AS400SecurityException securityException = (AS400SecurityException) exception;
					// return code 7: the password has to be changed
					if (securityException.getReturnCode() == 7) {
						// The new password, if any, is put back into the field and the dialog
						// stays open, so the user confirms again to connect.
						ChangePasswordDialog dialog = new ChangePasswordDialog(shell);
						String newPassword = dialog.open(intView, userText.getText(), 
								passwordText.getText());
						if (newPassword != null)
							passwordText.setText(newPassword);
						return;
					}
				}
				// Any other failure is shown and the dialog stays open for another attempt.
				showError(exception);
				return;
			}
			connected = true;
			shell.close();
			return;
		}
		// Reached only when the system name is empty: a warning is shown and focus returns to that
		// field.
		showError(new ConnectionException(ExceptionType.WARNING, Messages.getString("text.manager.sysrequest"), //$NON-NLS-1$
				null));
		systemNameText.setFocus();
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the original throwable propagates as it is; the
		// RuntimeException return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
