/*
 * Shows a product's license text in a modal dialog. The ProductName enum maps each product to a
 * classpath resource. open creates the shell, buildContents adds a read-only text area and an Ok
 * button, and readLicenseText loads the resource. open then dispatches events until the shell is
 * disposed.
 */
package com.pelladex.common.SWTUI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseDialog extends Dialog {

	public enum ProductName {
		
		/**
		 * These paths are resolved by the class loader from the classpath root.
		 */
		VELAPRINT("license/velaprint.txt"), VELADOC("license/veladoc.txt"), INTVIEW("license/intview.txt");
		
		private String licenseFile = null;

		private ProductName(String licenseFile) {
			this.licenseFile = licenseFile;
		}
		
		public final String getLicenseFile() {
			return licenseFile;
		}
	}

	Shell shell = null;
	
	private ProductName product = null;
	
	public LicenseDialog(Shell parent, ProductName product) {
		super(parent);
		this.product = product;
	}

	public boolean open() {
		this.setText("Informazioni sulla licenza");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		buildContents();
		// pack sizes the shell from the 400x500 hints on the text area.
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		while ( !shell.isDisposed() ) {
			if ( !display.readAndDispatch() )
				display.sleep();
		}
		// Returns true however the dialog was closed.
		return true;
	}
	
	private void buildContents() {
			
		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);
			
		Text licenseText = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		licenseText.setText(readLicenseText());
		
		GridData data = new GridData();
		data.widthHint = 400;
		data.heightHint = 500;
		
		licenseText.setLayoutData(data);

		Button button = new Button(shell, SWT.PUSH);
		button.setText("Ok");
		button.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});

		// Makes Enter activate Ok and close the dialog.
		shell.setDefaultButton(button);

	}

	private String readLicenseText() {
		URL licenseFile = LicenseDialog.class.getClassLoader().getResource(product.getLicenseFile());
		// A missing resource yields an empty text area rather than an error.
		if ( licenseFile == null ) return "";
		try {
			// File(URI) accepts only file: URIs, so a resource packed in a jar throws here and
			// yields an empty string.
			BufferedReader fi = new BufferedReader(new FileReader(new File(licenseFile.toURI())));
			StringBuffer content = new StringBuffer();
			String instr = "";
			while ( (instr = fi.readLine()) != null ) content.append(instr + "\n");
			return content.toString();
		} catch ( Exception e ) {
		}
		return "";
	}

}
