/*
 * Modal dialog that asks for a table name and returns it through the caller's Properties object
 * under "Table.name". open builds the shell and runs its own event loop, returning only once the
 * shell is disposed. widgetSelected copies the typed text into the properties on Ok and disposes
 * the shell for either button.
 */
package com.pelladex.query.SWTexports;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Questo oggetto viene utilizzato per la scelta del nome della tabella.
 */
public class SQLGeneratorSWTUI extends Dialog implements SelectionListener{
	
	public static final int WIDTH=300;
	public static final int HEIGHT=120;
	
	private Label tableNameLabel=null;
	private Text tableNameText=null;
	private ToolItem okItem=null;
	private ToolItem cancelItem=null;		
	private Shell dialogShell=null;
	private ToolBar toolBar=null;
	/**
	 * Shared with the caller: the initial Table.name fills the text field, and Ok overwrites it.
	 */
	private Properties properties=null;
	

	public SQLGeneratorSWTUI(Properties properties, Shell parent) {
		super(parent);
		this.properties=properties;
	}
	
	public void open() {
		buildDialog();
	}
	
	private void buildDialog() {

		final Shell parent = getParent();
		dialogShell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE);
		dialogShell.setSize(WIDTH, HEIGHT);
		dialogShell.setText("Dati per export locale");

		// { Layout
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 4;
		dialogShell.setLayout(gridLayout);
		// }

		// { ToolBar (OK/Ann)

		toolBar = new ToolBar(dialogShell, SWT.FLAT);
		
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		toolBar.setLayoutData(layoutData);

		// OK
		okItem = new ToolItem(toolBar, SWT.PUSH);
		okItem.setText("Ok");
		okItem.setToolTipText("Salva parametri");
		okItem.addSelectionListener(this);

		// Annulla
		cancelItem = new ToolItem(toolBar, SWT.PUSH);
		cancelItem.setText("Ann");
		cancelItem.setToolTipText("Annulla");
		cancelItem.addSelectionListener(this);

		// }

		// { composite relativo alla dialog vera e propria
		
		final Composite dialogComposite = new Composite(dialogShell, SWT.NONE);
		dialogComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// With no layout, the label and text keep the fixed pixel bounds set below.
		dialogComposite.setLayout(null);
		
		tableNameLabel=new Label(dialogComposite, SWT.NONE);
		tableNameLabel.setText("Nome tabella");
		tableNameLabel.setBounds(10,30,90,20);
		
		tableNameText=new Text(dialogComposite, SWT.NONE);
		// At most 10 characters can be typed.
		tableNameText.setTextLimit(10);
		// The caller must set Table.name beforehand, since SWT's Text.setText rejects null.
		tableNameText.setText(properties.getProperty("Table.name"));
		tableNameText.setBounds(100,30,80,20);
		
		// }


		dialogShell.open();

		final Display display = parent.getDisplay();
		// Blocks the caller until the shell is disposed, sleeping whenever no event is waiting.
		while (!dialogShell.isDisposed()) {
			// si assicura di non fare il "deadlock"
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}

	/**
	 * Notifica del click su uno dei bottoni
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// OK o Ann
		if (e.widget == okItem) {
			// Only Ok writes back; Ann or the title-bar close leaves the property as it was.
			properties.setProperty("Table.name", tableNameText.getText());
		}
		dialogShell.dispose();		
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}


}
