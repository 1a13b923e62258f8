/*
 * A modal SWT dialog that lists the document attributes held by the environment manager's
 * attribute manager and lets the user add, modify or delete them. Each list row shows an
 * attribute's description, and a row's index is used to fetch the matching entry from
 * getAttributes(), so the list is reloaded after each delete or save to keep the two in the same
 * order. Add and modify open an inline panel below the list. The panel works on a separate
 * DocsAttribute and disables the main buttons until Confirm or Cancel. Confirm passes the original
 * and the edited attribute to memoAttribute, which updates the attribute manager and rebuilds the
 * documents index. Delete asks for confirmation first.
 */
package com.pelladex.intview.extensions.documents.attributes;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Acts as the single Listener of the four main buttons and tells them apart by event.widget in
 * handleEvent.
 */
public class DocsAttributesEditor extends Dialog implements Listener {

	private Button bAdd = null;
	private Button bEdit = null;
	private Button bRemove = null;
	private Button bOk = null;
	/**
	 * Created anew with each edit panel and shown only while the chosen type is SQL or FIXED.
	 */
	private Button bFind = null;
	private List lAttrib = null;
	
	private Shell shell = null;
	private EnvironmentManager manager = null;
	
	/**
	 * Action codes passed to manageAttribute.
	 */
	private final static int ADD = 0;
	private final static int EDIT = 1;
	private final static int REMOVE = 2;
	
	/**
	 * The inline edit panel, rebuilt on each add or modify and disposed by its Confirm or Cancel
	 * button.
	 */
	private Canvas cModify = null;
	private Text tName = null;
	private Text tDescr = null;
	private Combo cType = null;
	private Button bMandatory = null;
	private Button bEverVisible = null;
	
	/**
	 * Set to true by manageAttribute once an add or modify panel has opened or a delete has gone
	 * through.
	 */
	private boolean rebuild = false;
	
	public DocsAttributesEditor(Shell shlParent, EnvironmentManager manager){
		super(shlParent);
		this.manager = manager;
	}

	/**
	 * Builds the shell, then blocks in an event loop until the shell is disposed by the End
	 * button; the result is always true.
	 */
	public boolean open() throws Exception {
		
		setText(Messages.getString("text.extensions.documents.documentattribs")); //$NON-NLS-1$
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		
		loadUI();
		shell.pack();
		shell.open();
		
		Display display = parent.getDisplay();
		while (!shell.isDisposed()){
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return true;
	}

	/**
	 * Two-column grid: the list on the left and a column of buttons on the right, with the label
	 * spanning both columns.
	 */
	private void loadUI() throws Exception {
		
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);
		
		Label l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.attribslist")); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		l.setLayoutData(gd);
		
		lAttrib = new List(shell, SWT.SINGLE | SWT.BORDER);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 300;
		gd.heightHint = 200;
		lAttrib.setLayoutData(gd);
		loadAttributes();
		
		Canvas c = new Canvas(shell, SWT.NONE);
		c.setLayout(new GridLayout(1, true));
		
		bAdd = new Button(c, SWT.PUSH);
		bAdd.setText(Messages.getString("default.add")); //$NON-NLS-1$
		bAdd.setToolTipText(Messages.getString("tooltip.extensions.propadd")); //$NON-NLS-1$
		bAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		bEdit = new Button(c, SWT.PUSH);
		bEdit.setText(Messages.getString("default.modify")); //$NON-NLS-1$
		bEdit.setToolTipText(Messages.getString("tooltip.extensions.propmod")); //$NON-NLS-1$
		bEdit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		bRemove = new Button(c, SWT.PUSH);
		bRemove.setText(Messages.getString("default.delete")); //$NON-NLS-1$
		bRemove.setToolTipText(Messages.getString("tooltip.extensions.propdel")); //$NON-NLS-1$
		bRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		bOk = new Button(c, SWT.PUSH);
		bOk.setText(Messages.getString("default.end")); //$NON-NLS-1$
		bOk.setToolTipText(Messages.getString("tooltip.extensions.endjob")); //$NON-NLS-1$
		bOk.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		
		bAdd.addListener(SWT.Selection, this);
		bEdit.addListener(SWT.Selection, this);
		bRemove.addListener(SWT.Selection, this);
		bOk.addListener(SWT.Selection, this);
		
	}
	
	/**
	 * Clears the list and adds descriptions in getAttributes() order; that shared order is what
	 * lets manageAttribute map a selection index back to an attribute.
	 */
	private void loadAttributes () throws Exception {
		lAttrib.removeAll();
		for (DocsAttribute d : manager.getAttribsMgr().getAttributes())
			lAttrib.add(d.getAttributeDescr());
	}

	@Override
	protected void finalize() throws Throwable {
	
		if (!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}
	
	private void showErrMsgBox (Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}

	@Override
	public void handleEvent(Event event) {
		
		Widget w = event.widget;
		
		// Disposing the shell ends the event loop in open, which then returns.
		if (w == bOk) {
			if (!shell.isDisposed())
				shell.dispose();
		}
		
		if (w == bAdd)
			manageAttribute(ADD);
		
		if (w == bEdit)
			manageAttribute(EDIT);
		
		if (w == bRemove)
			manageAttribute(REMOVE);
	
	}
	
	/**
	 * Modify and delete need a selected row and show a warning otherwise; add passes a null
	 * attribute to loadModVideo. Any exception is shown in the error box.
	 */
	private void manageAttribute(int type) {
		
		try {
			
			DocsAttribute attr = null;
			if (type == EDIT || type == REMOVE) { //confirms selection item
				if (lAttrib.getSelectionCount() == 0) {
					showErrMsgBox(new DocumentException(ExceptionType.WARNING, Messages.getString("default.message.select"), null));
					return;
				}
				else 
					attr = manager.getAttribsMgr().getAttributes().get(lAttrib.getSelectionIndex());
			}
			
			if (type == ADD || type == EDIT)
				loadModVideo(attr);
			else {
				if (type == REMOVE) { //delete attribute
					//confirm operation
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
					mb.setMessage(Messages.getString("message.extensions.deleteconfirm")); //$NON-NLS-1$
					mb.setText(Messages.getString("default.attention")); //$NON-NLS-1$
					// Cancel returns here, so nothing is deleted and rebuild keeps its old value.
					if (mb.open() == SWT.CANCEL) return;
					//execute DocsAttributesManager deleteAttribute method
					manager.getAttribsMgr().deleteAttribute(attr);
					//refresh DocsAttribte list
					loadAttributes();
				}
			}
			
			// For add and modify this runs once the panel is open, not after the user confirms it.
			rebuild = true;
			
		} catch (Exception e) {
			showErrMsgBox(e);
		}
		
	}
	
	/**
	 * Edits go into newAttr: the value of clone() of the selected attribute when modifying, or a
	 * fresh DocsAttribute when adding. memoAttr is handed to the manager alongside newAttr only on
	 * Confirm.
	 */
	private void loadModVideo (DocsAttribute attr) throws Exception {
		
		final DocsAttribute memoAttr = attr;
		
		final DocsAttribute newAttr = null != memoAttr ? memoAttr.clone() : new DocsAttribute();
		
		// Disabling the main buttons stops a second panel from being opened while this one is
		// showing. Confirm and Cancel re-enable them.
		bAdd.setEnabled(false);
		bEdit.setEnabled(false);
		bRemove.setEnabled(false);
		bOk.setEnabled(false);
		
		cModify = new Canvas(shell, SWT.BORDER);
		GridData gd = new GridData (GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		cModify.setLayoutData(gd);
		cModify.setLayout(new GridLayout(2, false));
		
		//attribute name
		Label l = new Label (cModify, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.attrname")); //$NON-NLS-1$
		tName = new Text (cModify, SWT.BORDER);
		// Attribute names are limited to 10 characters.
		tName.setTextLimit(10);
		
		//attribute description
		l = new Label (cModify, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.attrdescription")); //$NON-NLS-1$
		tDescr = new Text (cModify, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		tDescr.setLayoutData(gd);
		
		//attribute type
		l = new Label (cModify, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.attrtype")); //$NON-NLS-1$
		cType = new Combo(cModify, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		for (AttributeType attrType : AttributeType.values())
			cType.add(attrType.getAttrDes());
		// A new attribute starts with the first AttributeType. setFindButton is not called here,
		// so bFind stays hidden until the selection changes or an existing attribute is loaded
		// below.
		cType.select(0);
		cType.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				setFindButton(cType.getText());
			}
			
		});
		
		//Attribute state
		bMandatory = new Button (cModify, SWT.CHECK);
		gd = new GridData ();
		gd.horizontalSpan = 2;
		bMandatory.setLayoutData(gd);
		bMandatory.setText(Messages.getString("text.extensions.documents.mandatoryattr")); //$NON-NLS-1$
		//Ever visible mode
		bEverVisible = new Button (cModify, SWT.CHECK);
		gd = new GridData();
		gd.horizontalSpan = 2;
		bEverVisible.setLayoutData(gd);
		bEverVisible.setText(Messages.getString("text.extensions.documents.evervisible")); //$NON-NLS-1$
		
		//source button
		bFind = new Button(cModify, SWT.PUSH);
		// Stays hidden until setFindButton shows it for SQL or FIXED.
		bFind.setVisible(false);
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.widthHint = 100;
		bFind.setLayoutData(gd);
		bFind.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				try {
					// SQL opens a table browser and FIXED opens the fixed values editor. Both
					// receive newAttr, so what they set reaches the manager only through Confirm.
					switch (AttributeType.getAttributeByDescr(cType.getText())) {
					case SQL:
						SqlTableBrowser stb = new SqlTableBrowser(shell, manager.getAgent());
						stb.open(newAttr);
						break;
					case FIXED:
						FixedValuesEditor fve = new FixedValuesEditor(shell);
						fve.open(newAttr);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					showErrMsgBox(e);
				}
				
			}
		});
		
		//memo attribute
		Button bMemo = new Button (cModify, SWT.PUSH);
		bMemo.setText(Messages.getString("default.confirm")); //$NON-NLS-1$
		gd = new GridData ();
		gd.widthHint = 100;
		bMemo.setLayoutData(gd);
		bMemo.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				try {
					
					// The form is copied into newAttr before the checks. A failed check returns
					// early, which skips the panel disposal below and leaves the panel open for
					// correction.
					newAttr.setAttributeName(tName.getText());
					newAttr.setAttributeDescr(tDescr.getText());
					newAttr.setAttributeType(AttributeType.getAttributeByDescr(cType.getText()));
					newAttr.setAttributeMandatory(bMandatory.getSelection());
					newAttr.setAttributeEverVisible(bEverVisible.getSelection());
					
					//verify attribute name not empty
					if (newAttr.getAttributeName().isEmpty()) {
						MessageBox mb = new MessageBox (shell, SWT.OK | SWT.ICON_WARNING);
						mb.setMessage(Messages.getString("message.extensions.attrname")); //$NON-NLS-1$
						mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
						mb.open();
						tName.setFocus();
						return;
					}
					
					//verify attribute description not empty
					if (newAttr.getAttributeDescr().isEmpty()) {
						MessageBox mb = new MessageBox (shell, SWT.OK | SWT.ICON_WARNING);
						mb.setMessage(Messages.getString("message.extensions.attrdescr")); //$NON-NLS-1$
						mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
						mb.open();
						tDescr.setFocus();
						return;
					}
					
					//verify attribute "ever visible" flag and mandatory flag
					if (newAttr.isAttributeEverVisible() && !newAttr.isAttributeMandatory()) {
						MessageBox mb = new MessageBox (shell, SWT.OK | SWT.ICON_WARNING);
						mb.setMessage(Messages.getString("message.extensions.invalidattr")); //$NON-NLS-1$
						mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
						mb.open();
						bEverVisible.setFocus();
						return;
					}
					
					// Saves first and then refills the list, so the new or changed description
					// appears in manager order.
					memoAttribute (memoAttr, newAttr);
					loadAttributes();
					
				} catch (Exception e) { showErrMsgBox(e);}
				
				// Reached after a save or after an exception has been shown. In both cases the
				// panel closes and the main buttons come back.
				if (!cModify.isDisposed()) cModify.dispose();
				bAdd.setEnabled(true);
				bEdit.setEnabled(true);
				bRemove.setEnabled(true);
				bOk.setEnabled(true);
				// pack(true) shrinks the shell back now that the panel is gone.
				shell.pack(true);
				
			}
		});
		
		//cancel operation
		Button bCancel = new Button (cModify, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel")); //$NON-NLS-1$
		gd = new GridData ();
		gd.widthHint = 100;
		bCancel.setLayoutData(gd);
		bCancel.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				// Cancel drops newAttr without passing it to the manager and clears the list
				// selection.
				if (!cModify.isDisposed()) cModify.dispose();
				lAttrib.deselectAll();
				if (!cModify.isDisposed()) cModify.dispose();
				
				bAdd.setEnabled(true);
				bEdit.setEnabled(true);
				bRemove.setEnabled(true);
				bOk.setEnabled(true);
				shell.pack(true);
			}
		});
		
		// In modify mode the form is filled from the original attribute, and setFindButton shows
		// the source button that matches its type.
		if (attr != null) {
			tName.setText(attr.getAttributeName());
			tDescr.setText(attr.getAttributeDescr());
			cType.setText(attr.getAttributeType().getAttrDes());
			bMandatory.setSelection(attr.isAttributeMandatory());
			bEverVisible.setSelection(attr.isAttributeEverVisible());
			setFindButton(cType.getText());
		}
		shell.pack(true);
		
	}
	
	/**
	 * Maps a type description to AttributeType. TEXT hides bFind; SQL and FIXED relabel and show
	 * it. Any other type, or an exception from the lookup, leaves the button as it was.
	 */
	private void setFindButton (String text) {
		
		try {
			switch (AttributeType.getAttributeByDescr(text)) {
			case TEXT:
				bFind.setVisible(false);
				break;
			case SQL:
				bFind.setText(Messages.getString("default.connect")); //$NON-NLS-1$
				bFind.setVisible(true);
				break;
			case FIXED:
				bFind.setText(Messages.getString("default.set")); //$NON-NLS-1$
				bFind.setVisible(true);
				break;
			default:
				break;
			}
		} catch (Exception e) {} //unhandled state conditions
		
	}
	
	/**
	 * Hands both the original and the edited copy to the manager. The original is null when
	 * adding. The documents index then gets the attribute's column and is refilled.
	 */
	private void memoAttribute (DocsAttribute oldAttr, DocsAttribute newAttr) throws Exception {
		
		manager.getAttribsMgr().updateAttribute(oldAttr, newAttr);
		manager.getDocsManager().rebuildIndex();
		
	}
	
}
