/*
 * Edits the stock codes and update interval held in a plugin Properties object through a modal
 * dialog, blocking until it closes. open fills the two-column form from the "stocks.code" and
 * "update.time" keys and runs the event loop; OK writes both values back into that same object,
 * while Cancel clears the field so open returns null.
 */
package com.pelladex.intview.extensions.stockquotes;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class StockQuotesMgrEditor extends Dialog implements Listener {

	private Shell shell = null;
	private Text tStocks = null;
	private Spinner sUpdTime = null;
	private Button bOk = null;
	private Button bCancel = null;

	/**
	 * Shared by open and both buttons: OK writes into it, Cancel nulls it, and open returns what
	 * remains.
	 */
	private Properties pluginProps = null;

	public StockQuotesMgrEditor(Shell shlParent) {
		super(shlParent);
	}

	public Properties open(Properties pluginProps) throws Exception {
		this.pluginProps = pluginProps;

		setText(Messages.getString("text.extensions.stockquote.stockproperty"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());

		loadUI();
		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
		// Waits until OK, Cancel or the close box disposes the shell; the close box leaves
		// pluginProps untouched, so the input comes back unchanged.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return this.pluginProps;
	}

	private void loadUI() throws Exception {
		// Two columns pair each label with its field and put OK and Cancel on one row.
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);

		Label l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.stockquote.quotetoken"));

		tStocks = new Text(shell, SWT.SINGLE);
		GridData gd = new GridData();
		gd.widthHint = 200;
		tStocks.setLayoutData(gd);

		l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.stockquote.updatetime"));

		sUpdTime = new Spinner(shell, SWT.V_SCROLL | SWT.MULTI);
		sUpdTime.setMinimum(1);
		sUpdTime.setMaximum(10240);
		sUpdTime.setIncrement(1);

		bOk = new Button(shell, SWT.PUSH);
		bOk.setText(Messages.getString("default.confirm"));
		bOk.addListener(SWT.Selection, this);
		gd = new GridData();
		gd.widthHint = 100;
		bOk.setLayoutData(gd);

		bCancel = new Button(shell, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel"));
		bCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// A null result is how open's caller learns the edit was cancelled.
				pluginProps = null;
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			}
		});
		gd = new GridData();
		gd.widthHint = 100;
		bCancel.setLayoutData(gd);

		loadValues();
	}

	private void loadValues() throws Exception {
		String v = pluginProps.getProperty("stocks.code");
		if (v != null) {
			tStocks.setText(v);
		}

		v = pluginProps.getProperty("update.time");
		if (v != null) {
			// A non-numeric "update.time" throws NumberFormatException here, which propagates out
			// through loadUI and open.
			sUpdTime.setSelection(Integer.parseInt(v));
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (!shell.isDisposed()) {
			shell.dispose();
		}
		super.finalize();
	}

	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}

	public void handleEvent(Event event) {
		try {
			// Values are stored as strings, e.g. a spinner at 30 becomes "30"; the shell is
			// disposed only after both writes succeed, so a failure leaves the dialog open with an
			// error box.
			pluginProps.setProperty("stocks.code", tStocks.getText());
			pluginProps.setProperty("update.time", Integer.toString(sUpdTime.getSelection()));

			if (!shell.isDisposed()) {
				shell.dispose();
			}
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

}
