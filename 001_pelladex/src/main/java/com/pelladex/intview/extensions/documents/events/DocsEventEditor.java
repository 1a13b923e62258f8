/*
 * Shows a modal dialog listing every action the actions manager knows, with a check mark on those
 * already bound to one key and operation type. open stores the key and type, builds the shell,
 * toolbar and table, and runs the event loop until the shell is disposed. A click on the save
 * button reaches handleEvent. That method turns the checked rows into a new event, hands it to the
 * events manager to replace or delete the stored one, and closes the dialog.
 */
package com.pelladex.intview.extensions.documents.events;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.documents.actions.AbstractDocAction;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DocsEventEditor extends Dialog implements Listener {
	private Shell shell = null;
	private EnvironmentManager envMgr = null;
	private DocEventKey docKey = null;
	private DocOperationType opType = null;
	private Table table1 = null;

	public DocsEventEditor(Shell shlParent, EnvironmentManager envMgr) {
		super(shlParent);
		this.envMgr = envMgr;
	}
	
	/**
	 * Blocks until the shell is disposed, either by a successful save or by the close button, and
	 * returns true in both cases.
	 */
	public boolean open(DocEventKey docKey, DocOperationType opType) throws Exception {
		this.docKey = docKey;
		this.opType = opType;
		this.loadUI();
		
		this.shell.open();
		Display display = getParent().getDisplay();

		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return true;
	}

	/**
	 * The shell must exist before the toolbar and table, which are created as its children, and
	 * buildShell reads opType, so open has to set it first.
	 */
	private void loadUI() throws IntViewException {
		this.buildShell();
		this.loadToolBar();
		this.loadTable();
	}

	private void loadToolBar() {
		ToolBar tb = new ToolBar(this.shell, SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		tb.setLayoutData(gd);
		
		FileSystemFinder fsf = new FileSystemFinder();

		ToolItem tiSave = new ToolItem(tb, SWT.PUSH);
		tiSave.setToolTipText(Messages.getString("tooltip.extensions.actsave"));
		String imagePath = "resources/savebig.gif";
		// When the image is not found the button gets no image, and when loading it fails the
		// button falls back to a text label.
		URL url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				Image img = VideoBuilder.loadImage(
						tb.getDisplay(), url, imagePath);
				tiSave.setImage(img);
			} catch (IOException e) {
				tiSave.setText(Messages.getString("default.save"));
			}
		}
		// The dialog itself handles the click, so handleEvent is the save path.
		tiSave.addListener(SWT.Selection, this);
	}

	private void loadTable() throws IntViewException {
		try {
			Vector<AbstractDocAction> assActs = null;
			// A null event means nothing is bound yet, so every row starts unchecked.
			DocEvent de = this.envMgr.getEventsMgr().getEvent(this.docKey, this.opType);
			if (de!=null) {
				assActs = de.getActions();
			}
			
			this.buildTable();
			
			Collection<AbstractDocAction> c = this.envMgr.getActionsMgr().getActions();
			TableItem ti;
			for (AbstractDocAction ada : c) {
				ti = new TableItem(this.table1, SWT.NONE);
				ti.setText(new String[] {
						ada.getActionName(),
						ada.getActionDescr()
					});
				// Each row keeps its action so handleEvent can read it back without a name lookup.
				ti.setData(ada);
				// contains relies on the actions' equals to match the bound actions against the
				// full list.
				if (assActs!=null && assActs.contains(ada)) {
					ti.setChecked(true);
				}
			}
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, 
					Messages.getString("error.extensions.video"), e);
		}

		// Columns are packed after filling so their widths fit the longest name and description.
		for (TableColumn tc : this.table1.getColumns()) {
			tc.pack();
		}
	}

	private void buildTable() throws Exception {
		this.table1 = new Table(this.shell, SWT.CHECK | SWT.MULTI
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		this.table1.setLinesVisible(true);
		this.table1.setHeaderVisible(true);
		this.table1.setLayoutData(new GridData(GridData.FILL_BOTH));

		TableColumn tc = new TableColumn(this.table1, SWT.NULL);
		tc.setText(Messages.getString("text.extensions.documents.actionname"));
		
		tc = new TableColumn(this.table1, SWT.NULL);
		tc.setText(Messages.getString("text.extensions.documents.actiondescr"));
	}

	private void buildShell() {
		this.setText(Messages.getString("text.extensions.documents.eventactcorrelated")
				+ this.opType.getDescr());

		Shell parent = getParent();
		this.shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL
				| SWT.BORDER
				| SWT.CLOSE);
		this.shell.setSize(600, 400);
		this.shell.setText(getText());
		this.shell.setImage(parent.getImage());
		
		this.shell.setLayout(new GridLayout(1, false));
	}
	
	protected void finalize() throws Throwable {
		if ( !this.shell.isDisposed() ) {
			this.shell.dispose();
		}
		
		super.finalize();
	}
	
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(this.shell);
		ivm.open(exerr);
	}
	
	public void handleEvent(Event event) {
		try {
			DocEvent oldEvent = this.envMgr.getEventsMgr().getEvent(this.docKey, this.opType);
			// Checked rows are collected in table order into a fresh event for the same key and
			// type.
			DocEvent newEvent = new DocEvent();
			newEvent.setEventType(this.opType);
			newEvent.setUserAuth(this.docKey);
			// Stays true only while no row is checked.
			boolean first = true;
			
			TableItem ti;
			for (int i=0; i<table1.getItemCount(); i++) {
				ti = table1.getItem(i);
				if (!ti.getChecked()) {
					continue;
				}
				
				newEvent.addAction((AbstractDocAction) ti.getData());
				if (first) {
					first = false;
				}
			}

			// no action checked: the stored event is removed
			if (first) {
				if (oldEvent!=null) {
					this.envMgr.getEventsMgr().deleteEvent(oldEvent);
				}
			} else {
				// updateEvent does nothing when the checked set equals the stored one, and with no
				// stored event it only inserts.
				this.envMgr.getEventsMgr().updateEvent(oldEvent, newEvent);
			}

			// Disposing the shell ends the event loop in open.
			this.shell.dispose();
		} catch (Exception e) {
			this.showErrMsgBox(e);
		}
	}
}
