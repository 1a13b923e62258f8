/*
 * Shows a modal dialog in which the user picks one of the given property files, listed
 * alphabetically by their file.description property or, failing that, by file name. open() builds
 * the shell and widgets, runs the event loop until the shell is disposed, and then returns
 * selectedFile. The combo keeps each File as widget data under its item position written as a
 * string, and widgetSelected reads it back through the selection index. Apri stores the chosen
 * file before closing the dialog, while Nuovo stores null.
 */
package com.pelladex.common.SWTUI;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PropertyChoiceSWTUI extends Dialog implements SelectionListener {
	private Combo fileCombo;
	private Button openButton;
	private Button newButton;
	private Label descriptionLabel;
	/**
	 * Created afresh by each open(); widgetSelected closes it, which ends open()'s loop.
	 */
	private Shell dialogShell = null;
	private File[] files = null;
	/**
	 * Result of open(), set only by widgetSelected; closing from the title bar leaves it as it
	 * was, which is null on first use.
	 */
	private File selectedFile = null;
	
	public PropertyChoiceSWTUI(File[] files,Shell shell) {
		super(shell);
		this.files = files;
	}
	
	/*
	 * Apre il dialogo modale e restituisce il file scelto
	 */
	public File open() {
		/*
		 * Inizializza la shell di dialogo
		 */
		setText("Scelta connessione");
		Shell parent = getParent();
		// The application-modal style blocks input to the other windows while open() runs its
		// loop.
		dialogShell = new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout layout = new GridLayout(2,false);
		dialogShell.setLayout(layout);
		dialogShell.setText(getText());
		createWidgets();
		/*
		 * Apre la shell di dialogo e la attende 
		 */
		dialogShell.pack();
		dialogShell.open();
		Display display = parent.getDisplay();
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}	
		}
		return this.selectedFile;
	}
	
	private void createWidgets() {
		/*
		 * Label descrizione
		 */
		descriptionLabel = new Label(dialogShell,SWT.NONE);
		descriptionLabel.setText("Scegliere il file di properties da utilizzare");
		Color color = dialogShell.getDisplay().getSystemColor(SWT.COLOR_BLUE);	
		descriptionLabel.setForeground(color);
		GridData descriptionData = new GridData();
		// The label and the combo each span two rows of the two-column grid, so Apri and Nuovo sit
		// together on the row beneath them.
		descriptionData.verticalSpan = 2;
		descriptionData.verticalAlignment = SWT.CENTER;
		descriptionLabel.setLayoutData(descriptionData);
		/*
		 * Combo
		 */
		fileCombo = new Combo(dialogShell,SWT.READ_ONLY);
		/*
		 * Caricamento dei files
		 */
		populateCombo(fileCombo,files);
		// Selects the first, alphabetically smallest, description. With no files there is nothing
		// to select, so the index stays -1 and Apri finds no data under "-1", which gives null.
		fileCombo.select(0);
		GridData comboData = new GridData();
		comboData.verticalSpan = 2;
		fileCombo.setLayoutData(comboData);
		/*
		 * Buttons
		 */
		openButton = new Button(dialogShell,SWT.PUSH);
		openButton.setText("Apri");
		openButton.setToolTipText("Apre il file selezionato");
		GridData openData = new GridData();
		openData.widthHint = 100;
		openButton.setLayoutData(openData);
		openButton.addSelectionListener(this);
		newButton = new Button(dialogShell,SWT.PUSH);
		newButton.setText("Nuovo");
		newButton.setToolTipText("Genera un nuovo file di proprietà");
		GridData newData = new GridData();
		newData.widthHint = 100;
		newButton.setLayoutData(newData);
		newButton.addSelectionListener(this);
		// Pressing Enter in the dialog fires Apri.
		dialogShell.setDefaultButton(openButton);
	}
	
	private void populateCombo(Combo combo,File []files) {
		// The TreeMap sorts entries by description. Two files with the same description share one
		// key, and the later one in the array replaces the earlier. Example: a.properties
		// described as "Test" and b.properties described as "Prod" give the items Prod and Test,
		// with data "0" → b.properties and "1" → a.properties.
		TreeMap<String,File> map = new TreeMap<String,File>();
		for (File file : files) {
			map.put(getDescription(file),file);
			
		}
		int i = 0;
		for (Map.Entry<String,File> entry : map.entrySet()) {
			combo.add(entry.getKey());
			combo.setData(Integer.toString(i++), entry.getValue());
		}
	}
	
	/**
	 * If the file cannot be opened or parsed, or the file.description key is missing, the bare
	 * file name is used, so every file gets a label.
	 */
	private static String getDescription(File file) {
		Properties prop = new Properties();
		String description = null;
		try {
			prop.load(new FileInputStream(file));
			description = prop.getProperty("file.description");
		} catch (Exception ex) {
			description = file.getName();
		} finally {
			if (description == null) {
				description = file.getName();
			}
		}
		return description;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		/*
		 * Pulsante apri
		 */
		if (event.widget == openButton) {
			int selected = fileCombo.getSelectionIndex();
			// Keys were written as "0", "1", … in item order, so the selection index maps straight
			// to its File.
			this.selectedFile = (File)fileCombo.getData(Integer.toString(selected));
			this.dialogShell.close();
		}
		/*
		 * Pulsante nuovo
		 */
		if (event.widget == newButton) {
			this.selectedFile = null;
			this.dialogShell.close();
		}
	}
	public void widgetDefaultSelected(SelectionEvent event) {	}
	
	/**
	 * Disposes the shell if the dialog is collected while its shell is still live, then runs
	 * Object's finalize.
	 */
	@Override
	protected void finalize() {
		try {
			if (dialogShell != null && !dialogShell.isDisposed()) {
				dialogShell.dispose();
			}
			super.finalize();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/*
	 * Rilancia l'eccezione senza doverla dichiarare
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so the unchecked cast lets a checked
		// Throwable leave without being declared; the return type only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}
}
