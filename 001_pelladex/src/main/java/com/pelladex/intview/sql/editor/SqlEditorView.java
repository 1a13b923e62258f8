package com.pelladex.intview.sql.editor;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Window of the custom editor: the rows of the SqlEditorMgr in a table; a selected row's value is
 * modified or the row deleted, a new row is added with the key and value typed (the key comes from
 * the counter when it is enabled).
 */
public class SqlEditorView extends Dialog {

	private SqlEditorMgr mgr;
	private Shell shell;
	private Table table;
	private Text tKey;
	private Text tValue;

	public SqlEditorView(Shell parent, int style, SqlEditorMgr mgr) {
		super(parent, style);
		this.mgr = mgr;
	}

	/**
	 * Opens the window and blocks until it is closed
	 */
	public void open() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText() == null ? "" : getText());
		shell.setLayout(new GridLayout(4, false));

		table = new Table(shell, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 4;
		gd.heightHint = 250;
		table.setLayoutData(gd);
		new TableColumn(table, SWT.NONE).setText(mgr.getKey());
		new TableColumn(table, SWT.NONE).setText(mgr.getValue());
		table.addListener(SWT.Selection, e -> {
			TableItem it = (TableItem) e.item;
			tKey.setText(it.getText(0));
			tValue.setText(it.getText(1));
		});

		new Label(shell, SWT.NONE).setText(Messages.getString("text.video.editkey"));
		tKey = new Text(shell, SWT.BORDER);
		tKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Disabled when the counter is on, because insert ignores the typed key.
		tKey.setEnabled(!mgr.isCounterEnabled());
		new Label(shell, SWT.NONE).setText(Messages.getString("text.video.editvalue"));
		tValue = new Text(shell, SWT.BORDER);
		tValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button bNew = button(Messages.getString("default.new"));
		bNew.addListener(SWT.Selection, e -> {
			try {
				// The key returned, possibly from the counter, selects the new row after reload.
				load(mgr.insert(tKey.getText().trim(), tValue.getText()));
			} catch (Exception ex) {
				error(ex);
			}
		});
		Button bModify = button(Messages.getString("default.modify"));
		bModify.addListener(SWT.Selection, e -> {
			try {
				mgr.update(tKey.getText().trim(), tValue.getText());
				// Reloads and reselects the same key, so the table shows the stored value.
				load(tKey.getText().trim());
			} catch (Exception ex) {
				error(ex);
			}
		});
		Button bDelete = button(Messages.getString("default.delete"));
		bDelete.addListener(SWT.Selection, e -> {
			try {
				mgr.delete(tKey.getText().trim());
				// Null matches no key, so the reload leaves nothing selected.
				load(null);
			} catch (Exception ex) {
				error(ex);
			}
		});
		button(Messages.getString("default.close")).addListener(SWT.Selection, e -> shell.dispose());

		try {
			// A load error is shown, but the window still opens.
			load(mgr.getCurrent());
		} catch (Exception ex) {
			error(ex);
		}
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private Button button(String text) {
		Button b = new Button(shell, SWT.PUSH);
		b.setText(text);
		b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return b;
	}

	/**
	 * Reloads the rows and selects the one with the given key
	 */
	private void load(String selectKey) throws Exception {
		table.removeAll();
		// The fields are cleared first, so they stay empty when the key is no longer present.
		tKey.setText("");
		tValue.setText("");
		for (String[] row : mgr.getRows()) {
			TableItem it = new TableItem(table, SWT.NONE);
			it.setText(row);
			// Keys from getRows are never null, so a null selectKey never matches.
			if (row[0].equals(selectKey)) {
				table.setSelection(it);
				tKey.setText(row[0]);
				tValue.setText(row[1]);
			}
		}
		for (TableColumn c : table.getColumns()) {
			c.pack();
		}
	}

	private void error(Exception ex) {
		MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
		mb.setText(Messages.getString("default.error"));
		mb.setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
		mb.open();
	}
}
