/*
 * Runs a modal dialog for creating or editing a named signature text held by a SignatureManager. A
 * null signatureName means a new signature; otherwise the name is shown read-only and its stored
 * text is loaded. open() builds the widgets, waits in the event loop until the shell is disposed,
 * and returns saved. Ok is handled by handleEvent, which validates the fields and calls
 * addSignature or updateSignature before closing. Annulla goes through
 * SignatureEditor$CancelListener, which only disposes the shell.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.common.business.SignatureManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SignatureEditor extends Dialog implements Listener {
	
	private Text nameText = null;
	private Text signatureText = null;
	/**
	 * Package-private so that SignatureEditor$CancelListener can dispose it; open() builds a new
	 * shell each time it runs.
	 */
	Shell dialogShell = null;	
	/**
	 * Only a successful save in handleEvent sets this. open() clears it first, so each session
	 * reports its own outcome.
	 */
	private boolean saved = false;
	private Button okButton = null;
	private SignatureManager signatureManager = null;
	/**
	 * Null selects create mode; otherwise it holds the key of the signature being edited.
	 */
	private String signatureName = null;

	public SignatureEditor(Shell parent,SignatureManager signatureManager,String signatureName) {
		super(parent);
		this.signatureManager = signatureManager;
		this.signatureName = signatureName;
	}

	public boolean open() {
		this.saved = false;
		setText("Modifica firma");
		Shell primaryWindow = getParent();
		dialogShell = new Shell(primaryWindow,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialogShell.setText(getText());
		// Reuses the parent window's icon.
		dialogShell.setImage(primaryWindow.getImage());
		/*
		 * Layout
		 */
		GridLayout mainLayout = new GridLayout(1,false);
		dialogShell.setLayout(mainLayout);
		/*
		 * Name
		 */
		Label nameLabel = new Label(this.dialogShell,SWT.NONE);
		nameLabel.setText("Nome della firma (*DEFAULT per firma default)");
		this.nameText = new Text(this.dialogShell,SWT.BORDER);
		this.nameText.setLayoutData(new GridData(GridData.FILL_BOTH));
		/*
		 * Signature 
		 */
		Label signatureLabel = new Label(this.dialogShell,SWT.NONE);
		signatureLabel.setText("Testo");
		this.signatureText = new Text(this.dialogShell,SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData statusData = new GridData();
		statusData.grabExcessHorizontalSpace = true;
		// These hints give the text area a starting size of 300 by 400 before pack().
		statusData.heightHint = 400;
		statusData.widthHint = 300;
		this.signatureText.setLayoutData(statusData);
		/*
		 * Pulsanti
		 */
		Canvas buttonCanvas = new Canvas(this.dialogShell,SWT.NONE);
		buttonCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two equal-width columns put Ok and Annulla side by side.
		GridLayout buttonLayout = new GridLayout(2,true);
		buttonCanvas.setLayout(buttonLayout);
		this.okButton = new Button(buttonCanvas,SWT.PUSH);
		this.okButton.setText("Ok");
		this.okButton.setToolTipText("Memorizza la firma");
		GridData buttonData = new GridData();
		buttonData.widthHint = 150;
		this.okButton.setLayoutData(buttonData);
		// The editor itself handles Ok's Selection events through handleEvent.
		this.okButton.addListener(SWT.Selection,this);
		Button cancelButton = new Button(buttonCanvas,SWT.PUSH);
		cancelButton.setText("Annulla");
		cancelButton.setToolTipText("Annulla le modifiche");
		buttonData = new GridData();
		buttonData.widthHint = 150;
		cancelButton.setLayoutData(buttonData);
		cancelButton.addListener(SWT.Selection,new SignatureEditor$CancelListener(this));
		/*
		 * Quando si tratta di modificare la firma ...
		 */
		if  (this.signatureName != null) {
			this.nameText.setText(signatureName);
			// The name cannot change in edit mode, so the save writes back under the same key. A
			// name with no stored text opens with an empty text area.
			this.nameText.setEditable(false);
			String signature = this.signatureManager.getSignature(signatureName);
			if (signature == null) {
				signature = new String();
			}
			this.signatureText.setText(signature);
		}
		// Apre la finestra di dialogo
		this.dialogShell.pack();
		this.dialogShell.open();
		// Attende la conclusione della sessione
		Display display = primaryWindow.getDisplay();
		while (!this.dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Reached once the shell is disposed by Ok or Annulla, or closed from the title bar; both
		// Annulla and the title bar leave saved false.
		return this.saved;
	}

	/*
	 * Non usata
	 */
	private void createWidgets() {
		/*
		 * Layout
		 */
		GridLayout mainLayout = new GridLayout(1,false);
		dialogShell.setLayout(mainLayout);
		/*
		 * Name
		 */
		Label nameLabel = new Label(this.dialogShell,SWT.NONE);
		nameLabel.setText("Nome della firma (*DEFAULT per firma default)");
		this.nameText = new Text(this.dialogShell,SWT.BORDER);
		this.nameText.setLayoutData(new GridData(GridData.FILL_BOTH));
		/*
		 * Signature 
		 */
		Label signatureLabel = new Label(this.dialogShell,SWT.NONE);
		signatureLabel.setText("Testo");
		this.signatureText = new Text(this.dialogShell,SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData statusData = new GridData();
		statusData.grabExcessHorizontalSpace = true;
		statusData.heightHint = 400;
		statusData.widthHint = 300;
		this.signatureText.setLayoutData(statusData);
		/*
		 * Pulsanti
		 */
		Canvas buttonCanvas = new Canvas(this.dialogShell,SWT.NONE);
		buttonCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout buttonLayout = new GridLayout(2,true);
		buttonCanvas.setLayout(buttonLayout);
		this.okButton = new Button(buttonCanvas,SWT.PUSH);
		this.okButton.setText("Ok");
		this.okButton.setToolTipText("Memorizza la firma");
		GridData buttonData = new GridData();
		buttonData.widthHint = 150;
		this.okButton.setLayoutData(buttonData);
		this.okButton.addListener(SWT.Selection,this);
		Button cancelButton = new Button(buttonCanvas,SWT.PUSH);
		cancelButton.setText("Annulla");
		cancelButton.setToolTipText("Annulla le modifiche");
		buttonData = new GridData();
		buttonData.widthHint = 150;
		cancelButton.setLayoutData(buttonData);
		cancelButton.addListener(SWT.Selection,new SignatureEditor$CancelListener(this));
		/*
		 * Quando si tratta di modificare la firma ...
		 */
		if  (this.signatureName != null) {
			this.nameText.setText(signatureName);
			this.nameText.setEditable(false);
			String signature = this.signatureManager.getSignature(signatureName);
			if (signature == null) {
				signature = new String();
			}
			this.signatureText.setText(signature);
		}
	}
	
	/**
	 * Disposes the shell if the editor is collected while its shell is still live; any Throwable
	 * is rethrown unchecked.
	 */
	@Override
	protected void finalize() {
		try {
			if (!this.dialogShell.isDisposed()) {
				this.dialogShell.dispose();
			}
			super.finalize();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void handleEvent(Event event) {
		// The name is upper-cased before it is checked and stored, so "firma1" is looked up and
		// saved as "FIRMA1".
		String name = this.nameText.getText().toUpperCase();
		String text = this.signatureText.getText();
		// The checks run in order: empty name, then a name that already exists (create mode only),
		// then empty text. When a check fails, a message is shown, the field at fault gets focus,
		// and the method returns with the dialog still open.
		if (name.isEmpty()) {
			MessageBox msgBox = new MessageBox(this.dialogShell,SWT.ICON_ERROR | SWT.OK);
			msgBox.setText("Attenzione");
			msgBox.setMessage("Indicare il nome della firma");
			msgBox.open();
			this.nameText.setFocus();
			return;
		}
		// In edit mode the name is the existing key, so this duplicate check applies only to new
		// signatures.
		if (this.signatureName == null && this.signatureManager.getSignature(name) != null) {
			MessageBox msgBox = new MessageBox(this.dialogShell,SWT.ICON_ERROR | SWT.OK);
			msgBox.setText("Attenzione");
			msgBox.setMessage("Firma già esistente");
			msgBox.open();
			this.nameText.setFocus();
			return;
		}
		// isEmpty rejects only zero-length text; text made of spaces passes.
		if (text.isEmpty()) {
			MessageBox msgBox = new MessageBox(this.dialogShell,SWT.ICON_ERROR | SWT.OK);
			msgBox.setText("Attenzione");
			msgBox.setMessage("Indicare il nome della firma");
			msgBox.open();
			this.signatureText.setFocus();
			return;
		}
		// The mode set at construction, not the typed name, decides between add and update.
		if (signatureName == null) {
			this.signatureManager.addSignature(name, text);
		} else {
			this.signatureManager.updateSignature(name, text);
		}
		saved = true;
		// Disposing the shell ends open()'s loop, which then returns true.
		this.dialogShell.dispose();
	}
	
	/**
	 * Runs the same checks and save steps as handleEvent.
	 */
	private void saveSignature() {
		String name = this.nameText.getText().toUpperCase();
		String text = this.signatureText.getText();
		if (name.isEmpty()) {
			MessageBox msgBox = new MessageBox(this.dialogShell,SWT.ICON_ERROR | SWT.OK);
			msgBox.setText("Attenzione");
			msgBox.setMessage("Indicare il nome della firma");
			msgBox.open();
			this.nameText.setFocus();
			return;
		}
		if (this.signatureName == null && this.signatureManager.getSignature(name) != null) {
			MessageBox msgBox = new MessageBox(this.dialogShell,SWT.ICON_ERROR | SWT.OK);
			msgBox.setText("Attenzione");
			msgBox.setMessage("Firma già esistente");
			msgBox.open();
			this.nameText.setFocus();
			return;
		}
		if (text.isEmpty()) {
			MessageBox msgBox = new MessageBox(this.dialogShell,SWT.ICON_ERROR | SWT.OK);
			msgBox.setText("Attenzione");
			msgBox.setMessage("Indicare il nome della firma");
			msgBox.open();
			this.signatureText.setFocus();
			return;
		}
		if (signatureName == null) {
			this.signatureManager.addSignature(name, text);
		} else {
			this.signatureManager.updateSignature(name, text);
		}
		saved = true;
		this.dialogShell.dispose();
	}

	/*
	 * Rilancia l'eccezione senza doverla dichiarare
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call, so the unchecked cast lets any Throwable
		// leave without being declared.
		throw (T) thrown;
	}
}
