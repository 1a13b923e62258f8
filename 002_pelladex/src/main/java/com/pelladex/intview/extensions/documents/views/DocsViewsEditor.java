/*
 * Shows a modal dialog that lists views by description, with buttons to add, modify and delete
 * them through the view manager. Add and modify open an inline panel where the user builds the
 * view's attribute order as a chain in a tree. Double-clicking a table row appends that attribute
 * under the deepest tree item, and double-clicking the deepest item moves it back to the table.
 * While the panel is open the main buttons are disabled; confirming validates the input, saves
 * through the manager and reloads the list. List row positions are taken to match positions in the
 * manager's view list.
 */
package com.pelladex.intview.extensions.documents.views;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class DocsViewsEditor extends Dialog implements Listener {

	// UI
	private Button bAdd = null;
	private Button bEdit = null;
	private Button bRemove = null;
	private Button bOk = null;

	/**
	 * Each row index equals the view's index in manager.getViews(), because loadViews fills the
	 * list in that order; manageView depends on this.
	 */
	private List lView = null;

	// main UI window
	private Shell shell = null;

	// documents views manager
	private DocsViewManager manager = null;
	private EnvironmentManager envManager = null;

	private static final int ADD = 0;
	private static final int EDIT = 1;
	private static final int REMOVE = 2;

	// modify UI
	private Canvas cModify = null;
	private Text tName = null;
	private Text tDescr = null;
	/**
	 * Holds the chosen attributes as a single chain, root first, in which each item has at most
	 * one child.
	 */
	private Tree tStruct = null;
	/**
	 * Holds the attributes still available to add; rows move between this table and tStruct.
	 */
	private Table tAttribs = null;

	// constructor
	public DocsViewsEditor(Shell shlParent, DocsViewManager manager, EnvironmentManager envManager) {
		super(shlParent);
		this.manager = manager;
		this.envManager = envManager;
	}

	// opens the dialog and runs its event loop
	public boolean open() throws Exception {
		setText(Messages.getString("text.extensions.documents.docvieewsmgr"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(getText());
		shell.setImage(parent.getImage());

		loadUI();
		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
		// Runs the SWT event loop until the shell is disposed, which the end button does; the
		// method then returns true.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	// loads UI
	private void loadUI() throws Exception {
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);

		Label l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.viewslist"));
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		l.setLayoutData(gd);

		lView = new List(shell, SWT.BORDER | SWT.SINGLE);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 300;
		gd.heightHint = 200;
		lView.setLayoutData(gd);
		loadViews();

		Canvas c = new Canvas(shell, SWT.NONE);
		c.setLayout(new GridLayout(1, true));

		bAdd = new Button(c, SWT.PUSH);
		bAdd.setText(Messages.getString("default.add"));
		bAdd.setToolTipText(Messages.getString("tooltip.extensions.viewadd"));
		bAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bEdit = new Button(c, SWT.PUSH);
		bEdit.setText(Messages.getString("default.modify"));
		bEdit.setToolTipText(Messages.getString("tooltip.extensions.viewmod"));
		bEdit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bRemove = new Button(c, SWT.PUSH);
		bRemove.setText(Messages.getString("default.delete"));
		bRemove.setToolTipText(Messages.getString("tooltip.extensions.viewdel"));
		bRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bOk = new Button(c, SWT.PUSH);
		bOk.setText(Messages.getString("default.end"));
		bOk.setToolTipText(Messages.getString("tooltip.extensions.endjob"));
		bOk.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		bAdd.addListener(SWT.Selection, this);
		bEdit.addListener(SWT.Selection, this);
		bRemove.addListener(SWT.Selection, this);
		bOk.addListener(SWT.Selection, this);
	}

	// loads view descriptions into the list
	private void loadViews() throws Exception {
		// The list is cleared first so that reloading after each change does not duplicate rows.
		lView.removeAll();
		for (DocsView d : manager.getViews())
			lView.add(d.getViewDescr());
	}

	@Override
	protected void finalize() throws Throwable {
		if (!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}

	// shows error message in message box
    private void showErrMsgBox(Exception exerr) {
        IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
        ivm.open(exerr);
    }

	// handle events
    public void handleEvent(Event event) {
    	Widget w = event.widget;
		// Disposing the shell ends the event loop in open.
		if (w == bOk) {
			if (!shell.isDisposed())
				shell.dispose();
		}
		if (w == bAdd)
			manageView(ADD);
		if (w == bEdit)
			manageView(EDIT);
		if (w == bRemove)
			manageView(REMOVE);
    }

	// allows user to manage a view
    private void manageView(int type) {

    	try {
    		DocsView view = null;
			if (type == EDIT || type == REMOVE) {
	    		// editing and removing require a selected view
    			if (lView.getSelectionCount() == 0) {
            		showErrMsgBox(new DocumentException(ExceptionType.WARNING,
            				Messages.getString("default.message.select"),
            				null));
            		return;
    			}
    			// Maps the selected row to the stored view by index.
    			view = manager.getViews().get(lView.getSelectionIndex());
    		}
    		if (type == EDIT || type == ADD)
    			loadModVideo(view);
    		else if (type == REMOVE) {
    			MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
    			mb.setMessage(Messages.getString("message.extensions.deleteconfirm"));
    			mb.setText(Messages.getString("default.attention"));

    			if (mb.open() == SWT.CANCEL)
    				return;
    			else {
    				// The list is reloaded only after the delete succeeds; if the delete fails,
    				// the exception goes to the error box instead.
    				manager.deleteView(view);
    				loadViews();
    			}
    		}
    	}
    	catch (Exception e) {
    		showErrMsgBox(e);
    	}
    }

    // user adds or modifies a view
    private void loadModVideo(final DocsView view) throws Exception {
		// edits a clone of the stored view
		final DocsView memoView = view;
		// The panel edits a copy, so the stored view stays unchanged until the user confirms. The
		// original is kept as memoView so the update can match the old name and find the same
		// instance in the list.
		final DocsView newView = memoView != null ? memoView.clone() : new DocsView();

		// Disabling the main buttons keeps a second panel from opening while this one is shown.
		bAdd.setEnabled(false);
		bEdit.setEnabled(false);
		bRemove.setEnabled(false);
		bOk.setEnabled(false);

		cModify = new Canvas(shell, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		cModify.setLayoutData(gd);
		cModify.setLayout(new GridLayout(2, false));

		Label l = new Label(cModify, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.viewname"));
		tName = new Text(cModify, SWT.BORDER);
		tName.setTextLimit(10);

		l = new Label(cModify, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.viewdescription"));
		tDescr = new Text(cModify, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		tDescr.setLayoutData(gd);

		Group gStr = new Group(cModify, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gStr.setLayoutData(gd);
		gStr.setText(Messages.getString("text.extensions.documents.viewcomposition"));
		gStr.setLayout(new GridLayout(2, false));

		l = new Label(gStr, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.viewstructure"));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		l = new Label(gStr, SWT.NONE);
		l.setText(Messages.getString("default.attributes"));
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		tStruct = new Tree(gStr, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		tStruct.setLayoutData(gd);
		tAttribs = new Table(gStr, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(GridData.FILL_VERTICAL);
		gd.widthHint = 130;
		tAttribs.setLayoutData(gd);

		Button bMemo = new Button(cModify, SWT.PUSH);
		bMemo.setText(Messages.getString("default.confirm"));
		gd = new GridData();
		gd.widthHint = 100;
		bMemo.setLayoutData(gd);
		bMemo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// Fields are copied into the copy before validation. A failed check returns
					// early and leaves the panel open for correction.
					newView.setViewName(tName.getText());
					newView.setViewDescr(tDescr.getText());
					newView.setViewAttributes(loadTreeAttributes());

					MessageBox mb;
					if (newView.getViewName().isEmpty()) {
						mb = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
						mb.setMessage(Messages.getString("message.extensions.viewname"));
						mb.setText(Messages.getString("default.warning"));
						mb.open();
						tName.setFocus();
						return;
					}
					if (newView.getViewDescr().isEmpty()) {
						mb = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
						mb.setMessage(Messages.getString("message.extensions.viewdescr"));
						mb.setText(Messages.getString("default.warning"));
						mb.open();
						tDescr.setFocus();
						return;
					}
					// A view with no attributes is rejected here, so a view saved from this panel
					// has at least one attribute.
					if (newView.getViewAttributes() == null || newView.getViewAttributes().length == 0) {
						mb = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
						mb.setMessage(Messages.getString("message.extensions.viewattr"));
						mb.setText(Messages.getString("default.warning"));
						mb.open();
						return;
					}

					// memoes changes
					memoView(memoView, newView);

					// reloads views
					loadViews();
				}
				catch (Exception e) {
					showErrMsgBox(e);
				}

				// This code runs after a successful save and also after an exception, so an error
				// still closes the panel and re-enables the buttons.
				if (!cModify.isDisposed())
					cModify.dispose();
				bAdd.setEnabled(true);
				bEdit.setEnabled(true);
				bRemove.setEnabled(true);
				bOk.setEnabled(true);

				shell.pack(true);
			}
			private DocsAttribute[] loadTreeAttributes() throws IntViewException {
				Vector<DocsAttribute> tmp = new Vector<DocsAttribute>();

				// walks down the chain of first children
				TreeItem ti = tStruct.getItemCount() > 0 ? tStruct.getItem(0) : null;
				while (ti != null) {
					DocsAttribute d = envManager.getAttribsMgr().getAttributeByName(ti.getText(0));
					if (d != null)
						tmp.add(d);
					if (ti.getItemCount() == 0)
						break;
					else
						ti = ti.getItem(0);
				}

				// returns array
				DocsAttribute[] da = new DocsAttribute[tmp.size()];
				return tmp.toArray(da);
			}
		});

		// cancel button
		Button bCancel = new Button(cModify, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel"));
		gd = new GridData();
		gd.widthHint = 100;
		bCancel.setLayoutData(gd);
		bCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Discards the copy, so nothing is saved, and clears the list selection.
				if (!cModify.isDisposed())
					cModify.dispose();
				lView.deselectAll();
				if (!cModify.isDisposed())
					cModify.dispose();
				bAdd.setEnabled(true);
				bEdit.setEnabled(true);
				bRemove.setEnabled(true);
				bOk.setEnabled(true);

				shell.pack(true);
			}
		});

		// preloads table and tree
		buildTable();
		// The table must be built before the tree is loaded, because loadTree moves each attribute
		// out of the table, which must already hold it.
		buildTree();
		if (view != null) {
			tName.setText(view.getViewName());
			tDescr.setText(view.getViewDescr());
			loadTree(view.getViewAttributes());
		}

		// packs shell
		shell.pack(true);
    }

    // loads given attributes on the tree
    private void loadTree(DocsAttribute[] attrs) {
    	if (attrs == null)
    		return;
    	for (DocsAttribute attr : attrs) {
    		if (attr != null)
    			moveToTree(new String[] {attr.getAttributeName(), attr.getAttributeDescr()});
    	}
    }

    // moves an attribute to the tree
    private void moveToTree(String[] nameDescr) {
		// first goes down
		TreeItem ti = tStruct.getItemCount() > 0 ? tStruct.getItem(0) : null;
		while (ti != null && ti.getItemCount() > 0)
			ti = ti.getItem(0);

		// creates an item below the lowest one
		if (ti == null)
			ti = new TreeItem(tStruct, SWT.NONE);
    	else
    		ti = new TreeItem(ti, SWT.NONE);
		ti.setText(nameDescr);

		// removes the moved item from table
		for (int j = 0; j < tAttribs.getItemCount(); j++)
			if (tAttribs.getItem(j).getText(0).equals(nameDescr[0])) {
				tAttribs.remove(j);
				break;
			}

		// expands the chain of items
		ti = tStruct.getItemCount() > 0 ? tStruct.getItem(0) : null;
		// Expands every link so the newly added item is visible.
		while (ti != null && ti.getItemCount() > 0) {
			ti.setExpanded(true);
			ti = ti.getItem(0);
		}
    }

	// moves back to table
    private void moveToTable() {
		// first goes down
		TreeItem ti = tStruct.getItemCount() > 0 ? tStruct.getItem(0) : null;
		while (ti != null && ti.getItemCount() > 0)
			ti = ti.getItem(0);

		// moves ti back to table
		TableItem tai = new TableItem(tAttribs, SWT.NONE);
		tai.setText(0, ti.getText(0));
		tai.setText(1, ti.getText(1));
		ti.dispose();
    }

    // builds tree
	private void buildTree() {
		TreeColumn column = new TreeColumn(tStruct, SWT.NONE);
		column.setText(Messages.getString("default.name"));
		column.setWidth(100);
		column = new TreeColumn(tStruct, SWT.NONE);
		column.setText(Messages.getString("default.description"));
		column.setWidth(200);

		tStruct.setLinesVisible(true);
		tStruct.setHeaderVisible(true);

		// allows to remove from tree
		tStruct.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				if (!(event.item instanceof TreeItem))
					return;
				TreeItem ti = (TreeItem)event.item;
				// Only the last link can be removed, which keeps the chain unbroken.
				if (ti.getItemCount() > 0) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage(Messages.getString("message.extensions.onlylast"));
					mb.setText(Messages.getString("default.warning"));
					mb.open();
					return;
				}
				moveToTable();
			}
		});
	}

	// builds up attributes table
	private void buildTable() throws IntViewException {

		// queries for documents attributes
		Vector<DocsAttribute> da = envManager.getAttribsMgr().getAttributes();
		TableColumn tc = new TableColumn(tAttribs, SWT.NONE);
		tc.setText(Messages.getString("default.name"));
		tc = new TableColumn(tAttribs, SWT.NONE);
		tc.setText(Messages.getString("default.description"));

		// fills in table from vector
		// adding attributes to the table
		synchronized(da) {
			for (DocsAttribute d : da) {
				// TEXT attributes are left out, so they cannot become part of a view.
				if (d.getAttributeType() == AttributeType.TEXT)
					continue;
				TableItem ti = new TableItem(tAttribs, SWT.NONE);
				ti.setText(0, d.getAttributeName());
				ti.setText(1, d.getAttributeDescr());
			}
		}
		for (int i = 0; i < tAttribs.getColumnCount(); i++)
			tAttribs.getColumn(i).pack();
		tAttribs.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				int i = tAttribs.getSelectionIndex();
				// When nothing is selected, the index is -1 and the event is ignored.
				if (i < 0)
					return;
				TableItem ti = tAttribs.getItem(i);
				String[] vals = new String[] {ti.getText(0), ti.getText(1)};
				moveToTree(vals);
			}
		});
	}

	// memoes changes
	private void memoView(DocsView oldView, DocsView newView) throws Exception {
		// A null old view makes the manager insert a new row; otherwise the manager updates the
		// row that has the old name.
		manager.updateView(oldView, newView);
	}
}
