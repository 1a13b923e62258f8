/*
 * Builds and runs a modal dialog that shows the query paths of a field's correlations in a list
 * and lets the user add, change or remove them. The constructor takes the correlation vector from
 * the field; open builds the shell, fills the list from that vector and then blocks in an event
 * loop until the shell is closed. The package-private widgets and data are read and changed by
 * ButtonListener and ListSelectionHandler, which keep list items and vector elements at matching
 * indices.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBField;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBQueryCorrelated;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QueryCorrelatedSWTUI extends Dialog 
{
	// Dimensions
	public static final int WIDTH = 320;
	public static final int HEIGHT = 280;
	
	
	Shell shell = null;
	
	/**
	 * Only supplies the base path that the file browser starts in and strips from chosen paths.
	 */
	IDBQuery query = null;
	
	/**
	 * Holds IDBQueryCorrelated elements; element i is shown as item i of pathList.
	 */
	Vector queryCorrelations = null;
	
	// Widgets
	List pathList = null;
	
	private Composite listArea = null;
	
	Button addButton = null;
	Button editButton = null;
	Button deleteButton = null;
	Button openButton = null;
	
	Text queryPathText = null;
	
	/**
	 * Primary Constructor
	 * @param ff
	 * @param query
	 * @param uiQuery
	 */
	public QueryCorrelatedSWTUI(IDBField ff, IDBQuery query, QuerySWTUI uiQuery) 
	{
		super(uiQuery.getShell());
		this.query = query;
		this.queryCorrelations = ff.getQueryCorr();
		
	}
	
	/**
	 * Opens the Form
	 *
	 */
	public void open()
	{
		this.setText("Query Correlati");
            
        Shell parent = getParent();
        // APPLICATION_MODAL blocks input to the application's other windows while this dialog is
        // open.
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        shell.setText(getText());
        shell.setSize(QueryCorrelatedSWTUI.WIDTH, QueryCorrelatedSWTUI.HEIGHT);
         
        // Create widgets
        this.createWidgets();
        // ---
        
        shell.open();
         
        Display display = parent.getDisplay();
        // Runs events until the shell is closed, so open returns only after the dialog has been
        // dismissed.
        while (!shell.isDisposed()) 
        {
        	if (!display.readAndDispatch()) display.sleep();
        }
	}
	
	private void createWidgets()
	{
		GridData gridData;
		
		// level 0
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 4;
		shell.setLayout(gridLayout);
		
		// level 1
		listArea = new Composite(shell, SWT.NULL);
		gridData = new GridData(GridData.FILL_BOTH);
		listArea.setLayoutData(gridData);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 4;
		listArea.setLayout(gridLayout);
		
			pathList = new List(listArea, SWT.SINGLE);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.heightHint = 150;
			gridData.grabExcessVerticalSpace = false;
			pathList.setLayoutData(gridData);
			
			// Fills the list in vector order, which sets up the index match the listeners depend
			// on.
			populateList();
			
			// button row
			Composite row = new Composite(listArea, SWT.NONE);
			// Four columns: the four buttons fill the first row, and the label and path text come
			// after them.
			gridLayout = new GridLayout(4, false);
			gridLayout.marginWidth = 4;
			row.setLayout(gridLayout);
			
			addButton = new Button(row, SWT.PUSH);
			addButton.setText("Aggiungi");
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = 70;
			gridData.grabExcessHorizontalSpace = true;
			addButton.setLayoutData(gridData);
			// The start state matches having no selection: add and open on, edit and delete off
			// until ListSelectionHandler sees a selected item.
			addButton.setEnabled(true);
			
			editButton = new Button(row, SWT.PUSH);
			editButton.setText("Modifica");
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = 70;
			gridData.grabExcessHorizontalSpace = true;
			editButton.setLayoutData(gridData);
			editButton.setEnabled(false);
			
			deleteButton = new Button(row, SWT.PUSH);
			deleteButton.setText("Elimina");
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = 70;
			gridData.grabExcessHorizontalSpace = true;
			deleteButton.setLayoutData(gridData);
			deleteButton.setEnabled(false);
			
			openButton = new Button(row, SWT.PUSH);
			openButton.setText("Apri");
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = 70;
			gridData.grabExcessHorizontalSpace = true;
			openButton.setLayoutData(gridData);
			openButton.setEnabled(true);				
			
			// next row
			Label qLabel = new Label(row, SWT.NULL);
			qLabel.setText("Query");
			qLabel.setLayoutData(new GridData(GridData.BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
			
			
			// Read-only, so the path can only come from the open button's file dialog or from
			// selecting a list item.
			queryPathText = new Text(row, SWT.READ_ONLY);
			gridData = new GridData(GridData.GRAB_HORIZONTAL);
			gridData.horizontalSpan = 4;
			queryPathText.setLayoutData(gridData);
		
		// Link Listeners
			pathList.addSelectionListener(new ListSelectionHandler(this));
		
			// One listener serves all four buttons and tells them apart by the event source.
			ButtonListener buttonListener = new ButtonListener(this);
			addButton.addSelectionListener(buttonListener);
			editButton.addSelectionListener(buttonListener);
			deleteButton.addSelectionListener(buttonListener);
			openButton.addSelectionListener(buttonListener);
	}
	
	/**
	 * Adds Items To List
	 *
	 */
	private void populateList()
	{
		for (int q = 0; q < queryCorrelations.size(); q++)
		{
			pathList.add(((IDBQueryCorrelated) queryCorrelations.elementAt(q)).getQueryPath());
		}
	}
	
    /**
     * Disposes this form when it is no longer referenced
     */ 
    protected void finalize() throws Throwable 
    {       
        // Disposes the shell only if it was created and is still open; when open was never called,
        // shell is null.
        if (shell != null && !shell.isDisposed())
                shell.dispose();
        super.finalize();
    }	
}
