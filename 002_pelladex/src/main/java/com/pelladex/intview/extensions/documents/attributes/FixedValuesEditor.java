/*
 * A modal dialog that edits the fixed-value list of a DocsAttribute. While the dialog is open, the
 * values live only in an SWT list. Add appends the text field's content, Remove deletes the
 * selected row, and a default selection (such as a double-click) on a row moves that value back
 * into the text field for editing. Only the save button writes the list into the attribute,
 * through loadReturnData, and makes open return true. Cancel or closing the window leaves the
 * attribute untouched and returns false.
 */
package com.pelladex.intview.extensions.documents.attributes;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Handles selection on the list and on the add and remove buttons. The save and cancel buttons use
 * their own listeners.
 */
public class FixedValuesEditor extends Dialog implements SelectionListener {

	private DocsAttribute docAttr = null;
	
	private Shell shell = null;
	
	private List list1 = null;
	private Button bAdd = null;
	private Button bRemove = null;
	private Text tValue = null;
	
	/**
	 * Set to true only by the save button; open returns it.
	 */
	private boolean returnCode = false;

	public FixedValuesEditor(Shell shlParent) {
		super(shlParent);
	}
	
	/**
	 * Blocks in an event loop until the shell is disposed by the save or cancel button or by
	 * closing the window.
	 */
	public boolean open(DocsAttribute docAttr) throws Exception {
		
		this.docAttr = docAttr;
		setText(Messages.getString("text.extensions.documents.attributevalues")); //$NON-NLS-1$
		Shell parent = getParent();
		shell = new Shell (parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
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
		
		return returnCode;
		
	}

	private void loadUI() {
		
		try {
			
			GridLayout layout = new GridLayout(2, false);
			shell.setLayout(layout);
			
			// The list spans four rows so the four buttons stack beside it in the second column.
			// The text field sits below and spans both columns.
			list1 = new List(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
			GridData gd = new GridData();
			gd.heightHint = 300;
			gd.widthHint = 200;
			gd.verticalSpan = 4;
			gd.grabExcessHorizontalSpace = true;
			list1.setLayoutData(gd);
			
			// A null value array leaves the list empty.
			if (docAttr.getAttributeFixedVals() != null)
				list1.setItems(docAttr.getAttributeFixedVals());
			
			list1.addSelectionListener(this);
			
			Button bOk = new Button(shell, SWT.PUSH);
			bOk.setText(Messages.getString("default.memo")); //$NON-NLS-1$
			gd = new GridData();
			gd.widthHint = 100;
			gd.verticalAlignment = SWT.TOP;
			bOk.setLayoutData(gd);
			bOk.addListener(SWT.Selection, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					// The items are read before dispose, because the list widget can no longer be
					// queried once the shell is gone.
					loadReturnData();
					returnCode = true;
					if (!shell.isDisposed()) shell.dispose();
				}
			});
			
			Button bCancel = new Button(shell, SWT.PUSH);
			bCancel.setText(Messages.getString("default.cancel")); //$NON-NLS-1$
			gd = new GridData();
			gd.widthHint = 100;
			gd.verticalAlignment = SWT.TOP;
			bCancel.setLayoutData(gd);
			bCancel.addListener(SWT.Selection, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					if (!shell.isDisposed()) shell.dispose();
				}
			});
			
			bAdd = new Button (shell, SWT.PUSH);
			bAdd.setText(Messages.getString("default.add")); //$NON-NLS-1$
			bAdd.setToolTipText(Messages.getString("tooltip.extensions.valadd")); //$NON-NLS-1$
			gd = new GridData();
			gd.widthHint = 100;
			gd.verticalAlignment = SWT.TOP;
			bAdd.setLayoutData(gd);
			bAdd.addSelectionListener(this);
			
			bRemove = new Button(shell, SWT.PUSH);
			bRemove.setText(Messages.getString("default.remove")); //$NON-NLS-1$
			bRemove.setToolTipText(Messages.getString("tooltip.extensions.valdel")); //$NON-NLS-1$
			gd = new GridData();
			gd.verticalAlignment = SWT.TOP;
			gd.widthHint = 100;
			bRemove.setLayoutData(gd);
			bRemove.addSelectionListener(this);
			
			tValue = new Text(shell, SWT.BORDER);
			tValue.setToolTipText(Messages.getString("tooltip.extensions.valins")); //$NON-NLS-1$
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			tValue.setLayoutData(gd);
			
		}
		catch (Exception e) {
			showErrMsgBox(e);
		}
		
	}
	
	/**
	 * An empty list is stored as null rather than an empty array, which matches the null check
	 * when the list is loaded.
	 */
	private void loadReturnData() {
		
		if (list1.getItemCount() == 0) {
			docAttr.setAttributeFixedVals(null);
			return;
		}
		docAttr.setAttributeFixedVals(list1.getItems());
		
	}

	@Override
	protected void finalize() throws Throwable {
		
		if (!shell.isDisposed()) shell.dispose();
		
		super.finalize();
	}
	
	private void showErrMsgBox (Exception exerr) {
		
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
		
	}

	/**
	 * The chosen value is removed from the list at once and shown in the text field. It comes back
	 * only if Add is pressed, and then at the end of the list.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		
		if (e.widget == list1) {
			int i = list1.getSelectionIndex();
			if (i == -1) return;
			tValue.setText(list1.getItem(i));
			list1.remove(i);
			list1.deselectAll();
			tValue.setFocus();
		}
		
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		
		if (e.widget == bAdd) {
			// Empty text is refused with a warning. The code does not check whether the value is
			// already in the list.
			if (tValue.getText().isEmpty()) {
				showErrMsgBox(new DocumentException(ExceptionType.WARNING, Messages.getString("text.extensions.documents.inserttext"), null)); //$NON-NLS-1$
				tValue.setFocus();
				return;
			}
			list1.add(tValue.getText());
			tValue.setText(""); //$NON-NLS-1$
			tValue.setFocus();
		}
		else if (e.widget == bRemove) {
			// An index of -1 means no row is selected, so a warning is shown and nothing is
			// removed.
			int i = list1.getSelectionIndex();
			if (i == -1) {
				showErrMsgBox(new DocumentException(ExceptionType.WARNING, Messages.getString("default.message.select"), null)); //$NON-NLS-1$
				return;
			}
			list1.remove(i);
			list1.deselectAll();
		}
		
	}

}
