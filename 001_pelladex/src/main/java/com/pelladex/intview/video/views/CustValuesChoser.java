/*
 * Shows a borderless pop-up list at a caller-given position so it acts like a combo box drop-down,
 * and returns the chosen string. open() builds the list, then runs its own event loop until the
 * pop-up shell is disposed, so the caller blocks until then. A selection in the list stores the
 * item in selected and disposes the shell, which ends that loop. If the shell goes away with
 * nothing picked, open() returns null.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.IntViewErrorMessage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class CustValuesChoser extends Dialog implements SelectionListener {
	private Shell shell = null;
	private String[] items = null;
	private List list = null;
	private String selected = null;
	
	public CustValuesChoser(Shell parent){
		super(parent);
		selected = null;
	}
	
	/**
	 * Apre la modale come una combo box
	 * @param x posizione orizzontale della finestra
	 * @param y posizione verticale della finestra
	 * @param width larghezza della finestra
	 * @param items valori da mostrare
	 * @return valore scelto, null in caso di esc
	 */
	public String open(int x, int y, int width, String[] items){
		// Cleared on every call so that a reused instance does not return the previous pick.
		selected = null;
		shell = new Shell(getParent(), SWT.NO_TRIM);
		this.items = items;
		buildList(width);
		shell.setLocation(x,y);
		shell.open();
		Display display = getParent().getDisplay();
		// Nested loop on the parent's display: it blocks the caller of open() while still
		// dispatching UI events, until confirmSelection or something else disposes the shell.
		loop : while(true){
			if (shell.isDisposed()) break loop;
			if (!display.readAndDispatch()) display.sleep();
		}
		if (!getParent().isDisposed()){
			// Hands activation back to the parent window, but only if it still exists.
			getParent().setActive();
		}
		return selected;
	}
	
	private void buildList(int width){
		shell.setLayout(new FillLayout());
		list = new List(shell, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		list.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		if(items != null) list.setItems(items);
		list.addSelectionListener(this);
		// Height is fixed at 100 pixels; the width is the caller's.
		shell.setSize(width, 100);
	}
	
	protected void finalize() throws Throwable {
		if(!shell.isDisposed()) shell.dispose();
		super.finalize();
	}

	/**
	 * A default selection and a plain selection both confirm, so a single click is enough to
	 * choose.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		confirmSelection();
	}

	public void widgetSelected(SelectionEvent e) {
		confirmSelection();
	}

	private void confirmSelection() {
		try{
			int index = list.getSelectionIndex();
			// -1 means no item is selected, so the pop-up stays open.
			if(index == -1) return;
			selected = list.getItem(index);
			if(shell.isDisposed()) return;
			shell.dispose();
		}catch(Exception ex){
			showError(ex);
		}
	}
	
	// eccezione non previste
	private void showError(Exception ex){
		IntViewErrorMessage error = new IntViewErrorMessage(shell);
		error.open(ex);
	}
}
