/*
 * Tab composite that lists the folders and xmq query files under the query base path in a SWT
 * tree, with a faint logo watermark painted behind it except in ONLY_SHOW mode. initUI sets up the
 * cursors, the layout and the watermark, then initTree builds the tree and fills its top level
 * through addChildren. The item listener calls addChildren again to fill a folder on its first
 * click, and reloadTree clears and refills the top level. The folder and query icons are created
 * once and disposed with the panel.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBQuery.QueryType;

import java.io.File;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tab that shows the folders and saved queries below the query base path as a
 * tree.
 */
@SuppressWarnings("restriction")
public class ShowSWTUI extends Composite {
	/**
	 * Package-visible so the item listener can read the base path and the connection.
	 */
	IDBQuery query = null;
	private QuerySWTUI queryUI = null;
	private Cursor arrowCursor = null;
	private Cursor waitCursor = null;
	Tree tree = null;
	private ShowSWTUI$ItemListener itemListener = null;
	/**
	 * Parent shell for the query windows opened from the tree.
	 */
	Shell shell = null;
	Image logoImage = null;
	private Image folderImage = null;
	private Image queryImage = null;

	public ShowSWTUI(IDBQuery query, QuerySWTUI queryUI) {
		super(queryUI.getTabbedPane(), SWT.NULL);
		this.query = query;
		this.queryUI = queryUI;
		initUI();
	}

	private void initUI() {
		shell = queryUI.getShell();
		if (arrowCursor == null)
			arrowCursor = new Cursor(queryUI.getShell().getDisplay(), SWT.CURSOR_ARROW);
		if (waitCursor == null)
			waitCursor = new Cursor(queryUI.getShell().getDisplay(), SWT.CURSOR_WAIT);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 4;
		setLayout(gridLayout);
		logoImage = new Image(getParent().getDisplay(), loadImage("images/logo.jpg"));
		// Global alpha runs from 0 (transparent) to 255 (opaque), so 24 leaves the logo about 9%
		// opaque.
		ImageData imgd = logoImage.getImageData();
		// faint watermark drawn behind the tree
		imgd.alpha = 24;
		logoImage = new Image(getParent().getDisplay(), imgd);
		initTree();
		// the shared tree icons are released with the panel
		addDisposeListener(e -> {
			if (folderImage != null)
				folderImage.dispose();
			if (queryImage != null)
				queryImage.dispose();
		});
	}

	/**
	 * Only the top level is rebuilt; the folders below it start empty and are filled again when
	 * clicked.
	 */
	protected void reloadTree() {
		if ((tree != null) && !tree.isDisposed()) {
			tree.removeAll();
			addChildren(query.getQueryBasePath(), null);
		}

	}

	private void initTree() {
		itemListener = new ShowSWTUI$ItemListener(this);
		tree = new Tree(this, SWT.NULL);
		tree.addListener(SWT.MouseDown, itemListener);
		tree.addListener(SWT.MouseDoubleClick, itemListener);
		if (queryUI.getCalled() != IDBQuery.QueryType.ONLY_SHOW)
			tree.addPaintListener(new ShowSWTUI$1(this));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		tree.setLayoutData(gridData);
		addChildren(query.getQueryBasePath(), null);
	}

	/**
	 * Adds one level: the entries of path become items under parent, or top-level items when
	 * parent is null.
	 */
	final void addChildren(String path, TreeItem parent) {
		File folder = new File(path);
		// listFiles returns null when path is not a readable folder, and nothing is added then.
		File[] children = folder.listFiles(new ShowSWTUI$2(this));
		if (children == null)
			return;
		TreeItem item;
		for (int i = 0; i < children.length; i++) {
			// Keeps folders, and files whose name ends in xmq in any letter case; other files are
			// skipped.
			if ((children[i].isFile() == false) || (children[i].getName().toLowerCase().endsWith("xmq"))
					|| (children[i].getName().endsWith(".XMQ"))) {
				if (parent == null)
					item = new TreeItem(tree, SWT.NULL);
				else
					item = new TreeItem(parent, SWT.NULL);
				// Each icon is loaded once and shared by all items; the dispose listener releases it.
				if (children[i].isDirectory()) {
					if (folderImage == null)
						folderImage = new Image(getDisplay(), loadImage("images/folder.gif"));
					item.setImage(folderImage);
				} else if (children[i].isFile()) {
					if (queryImage == null)
						queryImage = new Image(getDisplay(), loadImage("images/query.gif"));
					item.setImage(queryImage);
				}
				item.setText(children[i].getName());
			}
		}
	}

	/**
	 * Disposes the panel if it is still alive when collected; SneakyThrows lets the Throwable of
	 * super.finalize pass without a throws clause.
	 */
	@Override
	@SneakyThrows
	protected void finalize() {
		if (isDisposed() == false)
			dispose();
		super.finalize();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Reads an image from the classpath. Any failure, including a missing resource for which
	 * getResource gives null, is printed to stderr and yields null.
	 */
	private static ImageData loadImage(String resource) {
		try {
			ClassLoader classLoader = ShowSWTUI.class.getClassLoader();
			return new ImageData(classLoader.getResource(resource).openStream());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}
}
