/*
 * Handles mouse-down and double-click on the query tree, for button 1 only. It rebuilds the
 * selected item's path from its ancestors and resolves it under the query base path. On
 * double-click it opens a query file in a new QuerySWTUI, and on any click it fills a folder item
 * with its children the first time that folder is clicked.
 */
package com.pelladex.query.SWTUI;

import java.io.File;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

class ShowSWTUI$ItemListener implements Listener {
	private ShowSWTUI owner;

	ShowSWTUI$ItemListener(ShowSWTUI owner) {
		this.owner = owner;
	}

	public void handleEvent(final Event event) {
		if (event.button == 1)
			handleSelection(event);
	}

	private void handleSelection(Event event) {
		ShowSWTUI$ItemListener owner_ = this;
		owner_.owner.tree.redraw();
		Tree tree = (Tree) event.widget;
		if (tree.getItemCount() == 0)
			return;
		TreeItem[] items = tree.getSelection();
		if ((items != null) && (items.length > 0) && (items[0] != null)) {
			TreeItem item = items[0];
			TreeItem item_ = items[0];
			String path = item.getText();
			// build the path relative to the base folder from the item's ancestors
			while (item.getParentItem() != null) {
				item = item.getParentItem();
				// For a selection "sales.xmq" under "reports" the loop gives "reports" + separator
				// + "sales.xmq".
				path = item.getText() + File.separator + path;
			}
			String cath = owner_.owner.query.getQueryBasePath() + File.separator + path;
			File file = new File(cath);
			// A file opens only on double-click, so a single click on a file does nothing more.
			if (file.isFile() && (event.type == SWT.MouseDoubleClick)) {
				Properties queryDMD = new Properties();
				queryDMD.setProperty("query.name", path);
				queryDMD.setProperty("qif", "");
				new QuerySWTUI(queryDMD, owner_.owner.query.getConn(), owner.shell);
			}
			if (file.isDirectory()) {
				TreeItem[] selected = item_.getItems();
				// folders are filled lazily on first click
				if (selected.length == 0) {
					owner_.owner.addChildren(cath, item_);
					item_.setExpanded(true);
				}
			}
		}
	}
}
