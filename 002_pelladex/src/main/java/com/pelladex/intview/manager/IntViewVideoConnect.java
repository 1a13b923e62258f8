/*
 * Shows a modal logon dialog for a remote system, or connects without showing it. When autologin
 * is asked, open first tries autoOpen. If that fails, loadUI builds the form from the model's
 * project properties, and open pumps SWT events until the shell is disposed. The OK tool item
 * reaches handleEvent, and so does Enter in the password field on the desktop client. handleEvent
 * writes the form back into the properties, calls model.openConnection and
 * saveConnectionProperties, sets isConnected and closes the shell; open returns that flag.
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
import com.pelladex.intview.video.IntViewEnvironment;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This class provides the dialog that manage the connection to the external system to be reached.
 *
 */
public class IntViewVideoConnect extends Dialog implements Listener {
	
	private Shell shell = null;
	private Text tSystemName = null;
	private Text tSystemUser = null;
	private Text tSystemPassword = null;
	private Text tSystemLogonPort = null;
	private Text tRepositoryName = null;
	private Text tRepositoryPort = null;
	private Combo cLocale = null;
	private Button bSavePassword = null;
	private Button bSecureConn = null;
	/**
	 * Set by loadUI once a background has been laid out and the shell placed; open then skips
	 * pack, which would resize the shell to its preferred size.
	 */
	boolean haveBackground = false;
	private IntView model = null;
	/**
	 * Result read by open after the event loop ends; handleEvent sets it just before closing the
	 * shell.
	 */
	private boolean isConnected = false;
	/**
	 * Array returned by LocaleUtils.loadLocaleCombo; handleEvent stores the entry at the combo's
	 * selection index as locale.name.
	 */
	private String[] localeStrings = null;
	
	/**
	 * Prepares a connections dialog. 
	 * @param shlParent
	 */
	public IntViewVideoConnect(Shell shlParent) {
		super(shlParent);
		isConnected = false;
	}
	
	/**
	 * Opens a connections dialog.
	 * @param model 
	 * @param autologin true if the connection must be reached automatically if possible without showing the dialog 
	 * @return true if the connection has been established
	 */
	public boolean open(IntView model, boolean autologin) {
		this.model = model;
		// autoOpen runs only when autologin is true; on success no shell is built at all.
		if (autologin && autoOpen()) {
			isConnected = true;
			return true;
		}
		setText(Messages.getString("text.manager.connection"));
		Shell parent = getParent(); 
		shell = new Shell(parent, SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		loadUI();
		// A background layout has already fixed the shell size, so pack runs only without one.
		if (!haveBackground) shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		// Local event loop: blocks the caller until the shell is disposed, whether by cancel, by
		// closing the window or by handleEvent after a successful connection.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return isConnected;
	}
	
	/**
	 * Creates the dialog's UI. 
	 */
	private void loadUI() {
		FileSystemFinder fsf = new FileSystemFinder();
		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);
		try {
			String imgPath = "resources/logo.jpg";
			URL url = fsf.getURL(imgPath);
			// A missing logo URL skips both background variants, and open then sizes the shell
			// with pack. Any exception thrown in this block is dropped; if it fires before the
			// last line, haveBackground stays false.
			if (url != null) {
				// On the web client with a parent narrower than 600 pixels, a colored background
				// and a large bold title replace the logo image. The shell then takes the parent's
				// size less 50 in each direction.
				if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB && shell.getParent().getBounds().width < 600) {
					Color sfondo = new Color (shell.getDisplay(), 173,216,230);
					shell.setBackground(sfondo);
					shell.setSize (shell.getParent().getBounds().width -50,shell.getParent().getBounds().height-50);
					shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
					Label label = new Label(shell,SWT.CENTER);
					label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
					label.setText("Example Software");
		            label.setBounds(shell.getClientArea());
		            Color testoColor = new Color (shell.getDisplay(), 37,32,64);
		            label.setForeground(testoColor);
		            /* modifica dimensione testo */
		            FontData[] fD = label.getFont().getFontData();
		            // Only the first FontData entry is used; its name and the new height of 32
		            // build a bold font.
		            fD[0].setHeight(32);
		            Font font = new Font(shell.getDisplay(), new FontData(fD[0].getName(), fD[0].getHeight(), SWT.BOLD));
		            label.setFont(font);
		                       
				}else {
					Image i = VideoBuilder.loadImage(shell.getDisplay(), url, imgPath);
					int h = i.getBounds().height;
					int w = i.getBounds().width;
					// Height gets twice the border width, while width gets the full horizontal
					// trim (shell width minus client width). For example, a 400x300 image with
					// border 1 and 16 pixels of trim gives 416x302.
					h += shell.getBorderWidth() * 2;
					w += shell.getBounds().width - shell.getClientArea().width;
					shell.setBackgroundImage(i);
					shell.setSize(w, h);
					shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
				}
				// Centers on the primary monitor: on a 1920x1080 monitor at the origin, a 416x302
				// shell lands at x=752, y=389.
				Monitor primaryMonitor = shell.getDisplay().getPrimaryMonitor();
		        Rectangle bounds = primaryMonitor.getBounds();
		        Rectangle rect = shell.getBounds();
		        int x = bounds.x + (bounds.width - rect.width) / 2;
		        int y = bounds.y + (bounds.height - rect.height) / 2;
		        shell.setLocation(x, y);
		        haveBackground = true;
			}
		} catch (Exception e1) {
		}
		// Right-aligned two-column grid: the toolbar sits on its own row, then label/field pairs
		// fill left to right, so the creation order below decides which label sits beside which
		// field.
		Canvas canvas = new Canvas(shell, SWT.NONE);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.RIGHT;
		canvas.setLayoutData(gd);
		canvas.setLayout(new GridLayout(2, false));
		ToolBar toolBar = new ToolBar(canvas, SWT.FLAT);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(gd);
		ToolItem bOk = new ToolItem(toolBar, SWT.PUSH);
		try {
			String imgPath = "resources/ok.png";
			URL url = fsf.getURL(imgPath);
			if (url != null) bOk.setImage(VideoBuilder.loadImage(shell.getDisplay(), url, imgPath));
		} catch (Exception e1) {
		}
		bOk.setToolTipText(Messages.getString("tooltip.manager.connect"));
		// Selections on OK go to handleEvent; a selection event is not KeyUp, so it passes the
		// Enter check there.
		bOk.addListener(SWT.Selection, this);
		ToolItem bCancel = new ToolItem(toolBar, SWT.PUSH);
		try {
			String imgPath = "resources/exit.png";
			URL url = fsf.getURL(imgPath);
			if (url != null) bCancel.setImage(VideoBuilder.loadImage(shell.getDisplay(), url, imgPath));
		} catch (Exception e1) {
		}
		bCancel.setToolTipText(Messages.getString("default.cancel"));
		bCancel.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// The system name, logon port and repository fields are hidden except on the desktop
		// client. Hidden controls still keep their grid cells, since no GridData exclude is set,
		// so the label/field pairing stays aligned.
		Label l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.sysname"));
		l.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		tSystemName = new Text(canvas, SWT.NONE);
		tSystemName.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		gd = new GridData();
		gd.widthHint = 100;
		tSystemName.setLayoutData(gd);
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.user"));
		tSystemUser =  new Text(canvas, SWT.NONE);
		// User names are capped at 10 characters, the password at 128 and both ports at 5.
		tSystemUser.setTextLimit(10);
		gd = new GridData();
		gd.widthHint = 75;
		tSystemUser.setLayoutData(gd);
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.password"));
		tSystemPassword = new Text(canvas, SWT.PASSWORD);
		tSystemPassword.setLayoutData(gd);
		tSystemPassword.setTextLimit(128);
		gd = new GridData();
		gd.widthHint = 75;
		tSystemPassword.setLayoutData(gd);
		// Only on the desktop client does a key release in the password field reach handleEvent,
		// which acts on Enter alone.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) tSystemPassword.addListener(SWT.KeyUp, this);
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.language"));
		cLocale = new Combo(canvas,SWT.DROP_DOWN|SWT.READ_ONLY);
		
		gd = new GridData();
		gd.widthHint = 100;
		cLocale.setLayoutData(gd);
		
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.connport"));
		l.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		tSystemLogonPort =  new Text(canvas, SWT.NONE);
		tSystemLogonPort.setTextLimit(5);
		tSystemLogonPort.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.reponame"));
		l.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		tRepositoryName = new Text(canvas, SWT.NONE);
		tRepositoryName.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		gd = new GridData();
		gd.widthHint = 100;
		tRepositoryName.setLayoutData(gd);
		l = new Label(canvas, SWT.NONE);
		l.setText(Messages.getString("text.manager.repoport"));
		l.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		tRepositoryPort =  new Text(canvas, SWT.NONE);
		tRepositoryPort.setTextLimit(5);
		tRepositoryPort.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		// Empty labels fill the first column so that each check box falls in the second.
		new Label(canvas, SWT.NONE);
		bSavePassword = new Button(canvas, SWT.CHECK);
		bSavePassword.setText(Messages.getString("text.manager.savepass"));
		bSavePassword.setVisible(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT);
		new Label(canvas, SWT.NONE);
		bSecureConn = new Button(canvas, SWT.CHECK);
		bSecureConn.setText(Messages.getString("text.manager.secureconn"));
		// SWT Text.setText rejects null, so each of these property keys needs a value. The
		// password is kept encoded in the properties and decoded only for the field; handleEvent
		// encodes it again.
		tSystemName.setText(model.getProjectProps().getProperty("system.name"));
		tSystemUser.setText(model.getProjectProps().getProperty("system.user"));
		tSystemPassword.setText(TextEncoder.decode(model.getProjectProps().getProperty("system.password")));
		tSystemLogonPort.setText(model.getProjectProps().getProperty("system.logon.port"));
		tRepositoryName.setText(model.getProjectProps().getProperty("repository.name"));
		tRepositoryPort.setText(model.getProjectProps().getProperty("repository.port"));
		// Boolean.parseBoolean yields false for a missing key or for any text other than true,
		// ignoring case.
		bSavePassword.setSelection(Boolean.parseBoolean(model.getProjectProps().getProperty("system.save.password")));
		bSecureConn.setSelection(Boolean.parseBoolean(model.getProjectProps().getProperty("system.secure.connection")));

		localeStrings = LocaleUtils.loadLocaleCombo(model.getProjectProps().getProperty("locale.name"), cLocale);
		// Focus goes to the first empty credential, the user and then the password; when both are
		// filled, the default focus stands.
		if (tSystemUser.getText().isEmpty()) tSystemUser.setFocus();
		else if (tSystemPassword.getText().isEmpty()) tSystemPassword.setFocus();
	}
	
	protected void finalize() throws Throwable {
		if (!shell.isDisposed()) shell.dispose();
		super.finalize();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	
	/**
	 * Exception managing for connections dialog. 
	 * @param exerr it's the captured exception
	 */
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}
	
	
	public void handleEvent(Event event) {
		// Key releases other than Enter are ignored; selection events fall through.
		if (event.type == SWT.KeyUp && event.keyCode != SWT.CR) return;
		// The system name is required on every client type, even on the web client, which hides
		// the field and relies on the value loaded from the properties.
		if (tSystemName.getText() == null || tSystemName.getText().isEmpty()) {
			showErrMsgBox(new ConnectionException(ExceptionType.WARNING, Messages.getString("text.manager.sysrequest"), null));
			tSystemName.setFocus();
			return;
		}
		// All fields are written into the project properties before connecting, so a failed
		// attempt still leaves the edited values in memory. Only a successful openConnection leads
		// to saveConnectionProperties.
		model.getProjectProps().setProperty("system.name", tSystemName.getText());
		model.getProjectProps().setProperty("system.user", tSystemUser.getText());
		model.getProjectProps().setProperty("system.password", TextEncoder.encode(tSystemPassword.getText()));
		model.getProjectProps().setProperty("system.logon.port", tSystemLogonPort.getText());
		model.getProjectProps().setProperty("repository.name", tRepositoryName.getText());
		model.getProjectProps().setProperty("repository.port", tRepositoryPort.getText());
		model.getProjectProps().setProperty("system.save.password", Boolean.toString(bSavePassword.getSelection()));
		model.getProjectProps().setProperty("system.secure.connection", Boolean.toString(bSecureConn.getSelection()));
		model.getProjectProps().setProperty("locale.name", localeStrings[cLocale.getSelectionIndex()]);
		
		try {
			// A false result leaves the dialog open and isConnected false, with no message shown
			// here.
			if (!model.openConnection()) return;
			model.saveConnectionProperties();
		} catch (Exception ex) {
			if (ex instanceof AS400SecurityException) {
				AS400SecurityException ase = (AS400SecurityException)ex;
				// A security exception with return code 7 opens ChangePasswordDialog instead of an
				// error box. A non-null new password replaces the field text, and the dialog stays
				// open for another attempt.
				if (ase.getReturnCode() == 7) {
					ChangePasswordDialog gpd = new ChangePasswordDialog(shell);
					String npwd = gpd.open(model, tSystemUser.getText(), tSystemPassword.getText());
					if (npwd != null) tSystemPassword.setText(npwd);
					return;
				}
			}
			showErrMsgBox(ex);
			return;
		}
		// isConnected must be set before close, because closing disposes the shell and lets the
		// loop in open return the flag.
		isConnected = true;
		shell.close();
	}


	/**
	 * Connects silently with the stored properties, but only when the model's session number is
	 * above 1. Errors show the error box and return false, so open falls back to the dialog.
	 */
	public boolean autoOpen() {
		if (model.getSessionNo() <= 1) return false;
		try {
			if (!model.openConnection()) return false;
			model.saveConnectionProperties();
		} catch (Exception ex) {
			showErrMsgBox(ex);
			return false;
		}
		return true;
	}

}
