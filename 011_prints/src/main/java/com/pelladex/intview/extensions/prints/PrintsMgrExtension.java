/*
 * Lists the spooled files of the connected IBM i system in an SWT tree, with each file's row
 * nested under a row for its output queue, and lets the user view, change, hold, release, delete
 * or answer messages for the selected files. getVideoControl builds the tree and checkboxes, and
 * this has to happen before activateExtension, because loadPrints reads the tree and the
 * show-all-users checkbox. loadPrints fills the tree and the spooledFiles vector side by side,
 * writing each file's vector index into a zero-width last column. runAction reads that index back
 * to find the SpooledFile. The toolbar, the menu bar, the right-click popup and the checkboxes all
 * lead to runAction, which reloads the list after an action when auto refresh is on.
 */
package com.pelladex.intview.extensions.prints;

import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.OutputQueueList;
import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.ibm.as400.vaccess.SpooledFileViewer;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoFile;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFrame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Acts as the Selection listener for its own toolbar items and checkboxes, so handleEvent tells
 * the sources apart by comparing event.widget.
 */
public class PrintsMgrExtension extends GenericExtension implements Listener {

	/**
	 * Rebuilt by buildControls. Both the popup listener and runAction always use the current
	 * instance held here.
	 */
	Tree tree = null;

	/**
	 * The order of these headers matches the order of the strings each row passes to setText in
	 * loadPrints. Index 8 is the hidden row-number column that runAction reads with getText(8).
	 */
	private static final String[] COLUMN_NAMES = {
			com.pelladex.intview.commons.Messages.getString("default.queue"), //$NON-NLS-1$
			com.pelladex.intview.commons.Messages.getString("default.file"), //$NON-NLS-1$
			com.pelladex.intview.commons.Messages.getString("default.user"), //$NON-NLS-1$
			com.pelladex.intview.commons.Messages.getString("default.status"), //$NON-NLS-1$
			com.pelladex.intview.commons.Messages.getString("text.extensions.print.page"), //$NON-NLS-1$
			com.pelladex.intview.commons.Messages.getString("text.extensions.print.crtdate"), //$NON-NLS-1$
			com.pelladex.intview.commons.Messages.getString("text.extensions.print.userdata"), //$NON-NLS-1$
			com.pelladex.intview.commons.Messages.getString("default.message"), //$NON-NLS-1$
			com.pelladex.intview.commons.Messages.getString("default.nr") //$NON-NLS-1$
	};

	private ToolItem separator = null;
	private ToolItem updateItem = null;
	private ToolItem holdItem = null;
	private ToolItem releaseItem = null;
	private ToolItem deleteItem = null;
	private ToolItem modifyItem = null;
	private ToolItem messageItem = null;
	private ToolItem viewItem = null;
	private MenuItem printsMenuItem = null;

	private Button showAllUsersButton = null;
	private Button autoRefreshButton = null;

	/**
	 * Action codes are only compared for equality and used as switch labels in runAction, so the
	 * values must stay distinct.
	 */
	private static final int ACTION_UPDATE = 1;
	private static final int ACTION_HOLD = 3;
	private static final int ACTION_RELEASE = 6;
	private static final int ACTION_DELETE = 4;
	private static final int ACTION_MODIFY = 2;
	private static final int ACTION_VIEW = 5;
	private static final int ACTION_MESSAGE = 7;

	/**
	 * Parallel to the file rows of the tree. The value in a row's column 8 is that file's index
	 * here, and the vector is replaced on every loadPrints.
	 */
	private Vector spooledFiles = null;
	/**
	 * Created once and reused across calls to buildControls. It reads the tree field at event
	 * time, so it always acts on the newest tree.
	 */
	private Listener treeMouseListener = null;
	/**
	 * Filled lazily by loadOutputQueues on the first modify action and then kept for the life of
	 * this instance.
	 */
	private String[] outputQueuePaths = null;
	/**
	 * Starts enabled and is copied into the checkbox when it is built. When it is true, runAction
	 * reloads the list after every action except update.
	 */
	private boolean autoRefresh = true;

	@Override
	public void extensionInit(String asUser, String asPassword, SqlAgent sqlAgent, IntView manager, boolean videoExtension) {
		super.extensionInit(asUser, asPassword, sqlAgent, manager, videoExtension);
	}

	@Override
	public void activateExtension(ToolBar toolBar, Menu menuBar) {
		// Tool items and menu entries are added after the base class runs. loadPrints comes last
		// and needs the tree and checkbox that getVideoControl already built.
		super.activateExtension(toolBar, menuBar);
		buildToolItems(toolBar);
		buildMenu(menuBar);
		loadPrints();
	}

	@Override
	public void attachVideo(VideoFile videoFile) {
		// NOP
	}

	@Override
	public void close() {
		// Only close disposes the tree. deactivateExtension keeps it, so the tree survives a
		// deactivate/activate cycle.
		if (tree != null && !tree.isDisposed()) {
			tree.dispose();
		}
		disposeMenuItem();
		disposeToolItems();
	}

	@Override
	public void deactivateExtension(ToolBar toolBar, Menu menuBar) {
		super.deactivateExtension(toolBar, menuBar);
		disposeToolItems();
		disposeMenuItem();
	}

	@Override
	public void detachVideo(VideoFile videoFile) {
		// NOP
	}

	@Override
	public String getName() {
		return "Stampe";
	}

	@Override
	public String getDescription() {
		return com.pelladex.intview.commons.Messages.getString("text.extensions.print.prints"); //$NON-NLS-1$
	}

	@Override
	public Control getVideoControl(Composite parent) {
		// Returns null instead of a partial control if any step of building the widgets throws.
		Canvas videoContainer = null;

		try {
			videoContainer = new Canvas(parent, SWT.NONE);
			videoContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
			// Two columns, so the two checkboxes sit side by side and the tree spans the full
			// width beneath them.
			GridLayout gridLayout = new GridLayout(2, false);
			videoContainer.setLayout(gridLayout);
			buildControls(videoContainer);
		} catch (Exception e) {
			return null;
		}

		return videoContainer;
	}

	private void buildControls(Canvas canvas) {
		// Any earlier checkbox is unhooked and disposed before the new one is made, so calling
		// this again replaces the widgets instead of piling them up.
		if (showAllUsersButton != null && !showAllUsersButton.isDisposed()) {
			showAllUsersButton.removeListener(SWT.Selection, this);
			showAllUsersButton.dispose();
		}
		showAllUsersButton = new Button(canvas, SWT.CHECK);
		showAllUsersButton.setText(com.pelladex.intview.commons.Messages.getString("text.extensions.print.showalluser")); //$NON-NLS-1$
		showAllUsersButton.addListener(SWT.Selection, this);

		if (autoRefreshButton != null && !autoRefreshButton.isDisposed()) {
			autoRefreshButton.removeListener(SWT.Selection, this);
			autoRefreshButton.dispose();
		}
		autoRefreshButton = new Button(canvas, SWT.CHECK);
		autoRefreshButton.setText(com.pelladex.intview.commons.Messages.getString("text.extensions.print.autorefresh")); //$NON-NLS-1$
		autoRefreshButton.addListener(SWT.Selection, this);
		autoRefreshButton.setSelection(autoRefresh);

		if (tree != null && !tree.isDisposed()) {
			tree.dispose();
		}
		tree = new Tree(canvas, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		tree.setLayoutData(data);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);

		// Every column is 100 pixels wide except column 7, which is 200 for the message text, and
		// column 8, which is 0 so the row index stays hidden.
		int cycle = 0;
		for (String columnName : COLUMN_NAMES) {
			TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setText(columnName);
			if (cycle == 7) {
				column.setWidth(200);
			} else if (cycle == 8) {
				column.setWidth(0);
			} else {
				column.setWidth(100);
			}
			cycle++;
		}

		if (treeMouseListener == null) {
			treeMouseListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					Menu menu;
					MenuItem menuItem;

					// Only mouse button 3 opens the popup, and only when the press lands inside
					// the tree's client area.
					if (event.button != 3) {
						return;
					}

					Rectangle clientArea = tree.getClientArea();
					if (!clientArea.contains(event.x, event.y)) {
						return;
					}

					// A new popup menu is built on every right-click, placed at the position
					// VideoBuilder.getControlPosition reports for the tree, and each entry calls
					// runAction just like the matching menu-bar entry.
					int[] position = VideoBuilder.getControlPosition(tree);
					int x = position[0];
					int y = position[1];

					menu = new Menu(tree.getShell(), SWT.POP_UP);

					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH, com.pelladex.intview.commons.Messages.getString("default.show"), null, SWT.NONE); //$NON-NLS-1$
					menuItem.addListener(SWT.Selection, new Listener() {
						@Override
						public void handleEvent(Event event) {
							runAction(ACTION_VIEW);
						}
					});

					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH, com.pelladex.intview.commons.Messages.getString("default.modify"), null, SWT.NONE); //$NON-NLS-1$
					menuItem.addListener(SWT.Selection, new Listener() {
						@Override
						public void handleEvent(Event event) {
							runAction(ACTION_MODIFY);
						}
					});

					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH, com.pelladex.intview.commons.Messages.getString("default.held"), null, SWT.NONE); //$NON-NLS-1$
					menuItem.addListener(SWT.Selection, new Listener() {
						@Override
						public void handleEvent(Event event) {
							runAction(ACTION_HOLD);
						}
					});

					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH, com.pelladex.intview.commons.Messages.getString("default.release"), null, SWT.NONE); //$NON-NLS-1$
					menuItem.addListener(SWT.Selection, new Listener() {
						@Override
						public void handleEvent(Event event) {
							runAction(ACTION_RELEASE);
						}
					});

					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH, com.pelladex.intview.commons.Messages.getString("default.erase"), null, SWT.NONE); //$NON-NLS-1$
					menuItem.addListener(SWT.Selection, new Listener() {
						@Override
						public void handleEvent(Event event) {
							runAction(ACTION_DELETE);
						}
					});

					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH, com.pelladex.intview.commons.Messages.getString("text.extensions.print.msgreply"), null, SWT.NONE); //$NON-NLS-1$
					menuItem.addListener(SWT.Selection, new Listener() {
						@Override
						public void handleEvent(Event event) {
							runAction(ACTION_MESSAGE);
						}
					});

					menu.setLocation(x, y);
					menu.setVisible(true);
				}
			};
		}
		// The listener is added to each new tree. The old tree is disposed in the same call, so
		// only one tree holds the listener at a time.
		tree.addListener(SWT.MouseDown, treeMouseListener);
	}

	/**
	 * Rebuilds the tree from a fresh synchronous read of the server's spooled files. Any failure,
	 * including a tree or checkbox not yet built, is rethrown as a VideoException.
	 */
	private void loadPrints() {
		spooledFiles = new Vector();
		try {
			tree.removeAll();
			SpooledFileList spooledFileList = new SpooledFileList(manager.getAs400());
			// When the checkbox is checked, the filter is "*ALL" and files of every user are
			// listed. Otherwise only files of the signed-on user are listed.
			if (showAllUsersButton.getSelection()) {
				spooledFileList.setUserFilter("*ALL"); //$NON-NLS-1$
			} else {
				spooledFileList.setUserFilter(asUser);
			}
			spooledFileList.openSynchronously();

			Enumeration enumerator = spooledFileList.getObjects();

			// la chiave raggruppa per coda e mantiene l'ordine di lettura
			int generalAscIdx = 10000;
			// The key is the queue name followed by a counter that starts at 10000. For example,
			// the first two files of queue PRT01 get the keys PRT0110000 and PRT0110001. The
			// sorted map therefore orders files by that combined string.
			TreeMap printMap = new TreeMap();
			while (enumerator.hasMoreElements()) {
				SpooledFile spooledFile = (SpooledFile) enumerator.nextElement();
				String outputQueue = extractQueueName(spooledFile.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE));
				String key = outputQueue == null ? Integer.toString(generalAscIdx++) : outputQueue + Integer.toString(generalAscIdx++);
				printMap.put(key, spooledFile);
			}
			// The list is closed once the map holds every file. The later attribute reads go
			// through the SpooledFile objects kept in the map.
			spooledFileList.close();

			// The starting value only has to differ from the first real queue name, so that the
			// first file always opens a new queue row.
			String outputQueueFound = "%%%%";
			TreeItem outputQueueItem = null;
			TreeItem spooledFileItem = null;
			int rowCounter = 0;
			for (Iterator printIter = printMap.values().iterator(); printIter.hasNext();) {
				SpooledFile spooledFile = (SpooledFile) printIter.next();
				String outputQueue = extractQueueName(spooledFile.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE));
				// A new top-level queue row is made each time the queue name differs from the
				// previous file's. Consecutive files of the same queue share one parent row.
				if (!outputQueue.equals(outputQueueFound)) {
					outputQueueFound = outputQueue;
					outputQueueItem = new TreeItem(tree, SWT.NONE);
					// Queue rows leave column 8 empty, which is how runAction skips them when they
					// are selected.
					outputQueueItem.setText(new String[] { outputQueue, "", "", "", "", "", "", "", "" });
				}
				try {
					String fileName = spooledFile.getName();
					String userName = spooledFile.getJobUser();
					String dateString = spooledFile.getCreateDate();
					// Rearranges the seven-character create-date string. Characters 5-7, 3-5 and
					// 1-3 become the three dash-separated parts, so a value shaped CYYMMDD turns
					// into DD-MM-YY.
					dateString = dateString.substring(5, 7) + "-" + dateString.substring(3, 5) + "-" + dateString.substring(1, 3);
					String messageString = "";
					String status = "";
					String pages = "";
					String userData = "";
					// Status, pages, user data and message are read as a group. If any read
					// throws, the remaining fields keep their empty defaults and the row is still
					// added.
					try {
						status = spooledFile.getStringAttribute(PrintObject.ATTR_SPLFSTATUS);
						pages = Integer.toString(spooledFile.getIntegerAttribute(PrintObject.ATTR_PAGES).intValue());
						userData = spooledFile.getStringAttribute(PrintObject.ATTR_USERDATA);
						if (status.equals("*MESSAGE")) {
							try {
								messageString = spooledFile.getMessage().getText();
							} catch (Exception ex) {
							}
						}
					} catch (Exception ex) {
					}
					// The row, its vector entry and the counter advance together, so a file whose
					// earlier reads throw adds neither a row nor a vector slot. Column 8 then
					// always matches the vector index.
					spooledFileItem = new TreeItem(outputQueueItem, SWT.NONE);
					spooledFileItem.setText(new String[] { outputQueue, fileName, userName, status, pages, dateString, userData, messageString, Integer.toString(rowCounter) });
					spooledFiles.add(spooledFile);
					rowCounter++;
					// The *HELD check stands alone, but the other statuses are exclusive of it, so
					// each row gets at most one colour: yellow held, green saved, red message,
					// cyan open.
					if (status.equals("*HELD")) {
						spooledFileItem.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
					}
					if (status.equals("*SAVED")) {
						spooledFileItem.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_GREEN));
					} else if (status.equals("*MESSAGE")) {
						spooledFileItem.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_RED));
					} else if (status.equals("*OPEN")) {
						spooledFileItem.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_CYAN));
					}
					// Expands every top-level queue row again after each file row is added.
					for (int index = 0; index < tree.getItems().length; index++) {
						TreeItem ti = tree.getItems()[index];
						ti.setExpanded(true);
					}
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, com.pelladex.intview.commons.Messages.getString("error.extensions.printlist"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Takes the last path segment before ".OUTQ". For "/QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ" (length
	 * 32), the scan starts at 26, finds '/' at 21, moves pos to 22, and indexOf gives 27, so the
	 * result is "PRT01".
	 */
	private static String extractQueueName(String fullName) {
		// Null or empty input gives "", so loadPrints always gets a non-null name to compare and
		// display.
		if (fullName == null || fullName.isEmpty()) {
			return "";
		}

		int lStop = fullName.indexOf(".OUTQ");

		// ricerca all'indietro l'ultimo '/' prima del nome della coda
		int pos = fullName.length() - 6; // ultimo carattere prima di .OUTQ
		// If no '/' is found, pos ends at 0 and the name runs from the start of the string.
		while (pos > 0) {
			pos--;
			if (fullName.charAt(pos) == '/') {
				pos++;
				break;
			}
		}
		return fullName.substring(pos, lStop);
	}

	@Override
	public void openVideoFormat(Vector vector) {
		// NOP
	}

	private void buildToolItems(ToolBar toolBar) {
		// Each button tries to load an image through FileSystemFinder. If loading throws
		// IOException, the button shows a text label instead. If the URL is null, the button gets
		// only its tooltip.
		FileSystemFinder fsf = new FileSystemFinder();

		separator = new ToolItem(toolBar, SWT.SEPARATOR);

		viewItem = new ToolItem(toolBar, SWT.PUSH);
		viewItem.setToolTipText(com.pelladex.intview.commons.Messages.getString("tooltip.extensions.printview")); //$NON-NLS-1$
		String imageName = "resources/printpreview.gif"; //$NON-NLS-1$
		URL imageURL = fsf.getURL(imageName);
		if (imageURL != null) {
			try {
				viewItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), imageURL, imageName));
			} catch (IOException iOE) {
				viewItem.setText(com.pelladex.intview.commons.Messages.getString("default.thumbnail")); //$NON-NLS-1$
			}
		}

		updateItem = new ToolItem(toolBar, SWT.PUSH);
		updateItem.setToolTipText(com.pelladex.intview.commons.Messages.getString("tooltip.extensions.printupd")); //$NON-NLS-1$
		imageName = "resources/refresh.gif"; //$NON-NLS-1$
		imageURL = fsf.getURL(imageName);
		if (imageURL != null) {
			try {
				updateItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), imageURL, imageName));
			} catch (IOException iOE) {
				updateItem.setText(com.pelladex.intview.commons.Messages.getString("default.update")); //$NON-NLS-1$
			}
		}

		modifyItem = new ToolItem(toolBar, SWT.PUSH);
		modifyItem.setToolTipText(com.pelladex.intview.commons.Messages.getString("tooltip.extensions.printmod")); //$NON-NLS-1$
		imageName = "resources/preference.gif"; //$NON-NLS-1$
		imageURL = fsf.getURL(imageName);
		if (imageURL != null) {
			try {
				modifyItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), imageURL, imageName));
			} catch (IOException iOE) {
				modifyItem.setText(com.pelladex.intview.commons.Messages.getString("default.modify")); //$NON-NLS-1$
			}
		}

		holdItem = new ToolItem(toolBar, SWT.PUSH);
		holdItem.setToolTipText(com.pelladex.intview.commons.Messages.getString("tooltip.extensions.printhld")); //$NON-NLS-1$
		imageName = "resources/pause.gif"; //$NON-NLS-1$
		imageURL = fsf.getURL("resources/pause.gif"); //$NON-NLS-1$
		if (imageURL != null) {
			try {
				holdItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), imageURL, imageName));
			} catch (IOException iOE) {
				holdItem.setText(com.pelladex.intview.commons.Messages.getString("default.held")); //$NON-NLS-1$
			}
		}

		releaseItem = new ToolItem(toolBar, SWT.PUSH);
		releaseItem.setToolTipText(com.pelladex.intview.commons.Messages.getString("tooltip.extensions.printrls")); //$NON-NLS-1$
		imageName = "resources/play.gif"; //$NON-NLS-1$
		imageURL = fsf.getURL(imageName);
		if (imageURL != null) {
			try {
				releaseItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), imageURL, imageName));
			} catch (IOException iOE) {
				releaseItem.setText(com.pelladex.intview.commons.Messages.getString("default.release")); //$NON-NLS-1$
			}
		}

		deleteItem = new ToolItem(toolBar, SWT.PUSH);
		deleteItem.setToolTipText(com.pelladex.intview.commons.Messages.getString("tooltip.extensions.printdel")); //$NON-NLS-1$
		imageName = "resources/remove.gif"; //$NON-NLS-1$
		imageURL = fsf.getURL(imageName);
		if (imageURL != null) {
			try {
				deleteItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), imageURL, imageName));
			} catch (IOException iOE) {
				deleteItem.setText(com.pelladex.intview.commons.Messages.getString("default.erase")); //$NON-NLS-1$
			}
		}

		messageItem = new ToolItem(toolBar, SWT.PUSH);
		messageItem.setToolTipText(com.pelladex.intview.commons.Messages.getString("tooltip.extensions.printmsg")); //$NON-NLS-1$
		imageName = "resources/help.gif"; //$NON-NLS-1$
		imageURL = fsf.getURL(imageName);
		if (imageURL != null) {
			try {
				messageItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), imageURL, imageName));
			} catch (IOException iOE) {
				messageItem.setText(com.pelladex.intview.commons.Messages.getString("default.msg")); //$NON-NLS-1$
			}
		}

		// Listeners are added only after every item exists. Each one is removed again in
		// disposeToolItems before the item is disposed.
		viewItem.addListener(SWT.Selection, this);
		updateItem.addListener(SWT.Selection, this);
		holdItem.addListener(SWT.Selection, this);
		releaseItem.addListener(SWT.Selection, this);
		deleteItem.addListener(SWT.Selection, this);
		messageItem.addListener(SWT.Selection, this);
		modifyItem.addListener(SWT.Selection, this);
	}

	/**
	 * The null and isDisposed checks let this run from both close and deactivateExtension in any
	 * order. Exceptions are swallowed so that tearing down the items never stops the caller.
	 */
	private void disposeToolItems() {
		try {
			if (separator != null && !separator.isDisposed()) {
				separator.dispose();
			}
			if (viewItem != null && !viewItem.isDisposed()) {
				viewItem.removeListener(SWT.Selection, this);
				viewItem.dispose();
			}
			if (updateItem != null && !updateItem.isDisposed()) {
				updateItem.removeListener(SWT.Selection, this);
				updateItem.dispose();
			}
			if (modifyItem != null && !modifyItem.isDisposed()) {
				modifyItem.removeListener(SWT.Selection, this);
				modifyItem.dispose();
			}
			if (holdItem != null && !holdItem.isDisposed()) {
				holdItem.removeListener(SWT.Selection, this);
				holdItem.dispose();
			}
			if (releaseItem != null && !releaseItem.isDisposed()) {
				releaseItem.removeListener(SWT.Selection, this);
				releaseItem.dispose();
			}
			if (deleteItem != null && !deleteItem.isDisposed()) {
				deleteItem.removeListener(SWT.Selection, this);
				deleteItem.dispose();
			}
			if (messageItem != null && !messageItem.isDisposed()) {
				messageItem.removeListener(SWT.Selection, this);
				messageItem.dispose();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds a cascading menu to the menu bar. Each entry passes its action code to runAction along
	 * with a label and an accelerator.
	 */
	private void buildMenu(Menu menuBar) {
		printsMenuItem = VideoBuilder.buildMItem(menuBar, SWT.CASCADE, com.pelladex.intview.commons.Messages.getString("text.extensions.print.prints"), null, SWT.NONE); //$NON-NLS-1$
		Menu printsMenu = new Menu(menuBar.getShell(), SWT.DROP_DOWN);
		printsMenuItem.setMenu(printsMenu);
		MenuItem subMenu;

		subMenu = VideoBuilder.buildMItem(printsMenu, SWT.PUSH, "&" + com.pelladex.intview.commons.Messages.getString("default.show"), "Ctrl+5", SWT.CTRL + '5');
		subMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				runAction(ACTION_VIEW);
			}
		});

		subMenu = VideoBuilder.buildMItem(printsMenu, SWT.PUSH, "&" + com.pelladex.intview.commons.Messages.getString("default.modify"), "Ctrl+2", SWT.CTRL + '2');
		subMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				runAction(ACTION_MODIFY);
			}
		});

		subMenu = VideoBuilder.buildMItem(printsMenu, SWT.PUSH, "&" + com.pelladex.intview.commons.Messages.getString("default.held"), "Ctrl+3", SWT.CTRL + '3'); //$NON-NLS-1$
		subMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				runAction(ACTION_HOLD);
			}
		});

		subMenu = VideoBuilder.buildMItem(printsMenu, SWT.PUSH, "&" + com.pelladex.intview.commons.Messages.getString("default.release"), "Ctrl+6", SWT.CTRL + '6');
		subMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				runAction(ACTION_RELEASE);
			}
		});

		subMenu = VideoBuilder.buildMItem(printsMenu, SWT.PUSH, "&" + com.pelladex.intview.commons.Messages.getString("default.delete"), "Ctrl+4", SWT.CTRL + '4');
		subMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				runAction(ACTION_DELETE);
			}
		});

		subMenu = VideoBuilder.buildMItem(printsMenu, SWT.PUSH, "&" + com.pelladex.intview.commons.Messages.getString("default.update"), "Ctrl+5", SWT.CTRL + '5');
		subMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				runAction(ACTION_UPDATE);
			}
		});

		subMenu = VideoBuilder.buildMItem(printsMenu, SWT.PUSH, "&" + com.pelladex.intview.commons.Messages.getString("text.extensions.print.msgreply"), "Ctrl+7", SWT.CTRL + '7');
		subMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				runAction(ACTION_MESSAGE);
			}
		});
	}

	private void disposeMenuItem() {
		try {
			if (printsMenuItem != null && !printsMenuItem.isDisposed()) {
				printsMenuItem.dispose();
			}
			// Cleared so that a later call sees null and skips the dispose.
			printsMenuItem = null;
		} catch (Exception ex) {
		}
	}

	private void showError(Exception e) {
		new IntViewErrorMessage(tree.getShell()).open(e);
	}

	/**
	 * Runs one action on every selected file row. Any exception from the server calls or viewers
	 * is shown in an error dialog instead of being thrown.
	 */
	private void runAction(int action) {
		try {
			// Refresh needs no selection, so it returns before the selection check.
			if (action == ACTION_UPDATE) {
				loadPrints();
				return;
			}

			if (tree.getSelectionCount() == 0) {
				MessageBox messageBox = new MessageBox(tree.getShell(), SWT.ICON_WARNING | SWT.OK);
				messageBox.setMessage(com.pelladex.intview.commons.Messages.getString("default.message.select")); //$NON-NLS-1$
				messageBox.setText(com.pelladex.intview.commons.Messages.getString("default.warning")); //$NON-NLS-1$
				messageBox.open();
				return;
			}

			// Asks once for the whole selection. If the user cancels, nothing is deleted and no
			// reload happens.
			if (action == ACTION_DELETE) {
				MessageBox messageBox = new MessageBox(tree.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				messageBox.setMessage(com.pelladex.intview.commons.Messages.getString("message.extensions.printdel")); //$NON-NLS-1$
				messageBox.setText(com.pelladex.intview.commons.Messages.getString("default.warning")); //$NON-NLS-1$
				if (messageBox.open() == SWT.CANCEL) {
					return;
				}
			}

			TreeItem[] selections = tree.getSelection();
			for (int index = 0; index < selections.length; index++) {
				// Rows with an empty column 8 are queue headers and are skipped. The number in
				// column 8 of a file row is its index into spooledFiles from the last load.
				String rowText = selections[index].getText(8);
				if (rowText.equals("")) {
					continue;
				}

				int fileNr = Integer.valueOf(selections[index].getText(8)).intValue();
				SpooledFile spooledFile = (SpooledFile) spooledFiles.get(fileNr);
				switch (action) {
				case ACTION_MODIFY:
					PrintPropertyViewer viewer = new PrintPropertyViewer(tree.getShell());
					// The queue list is fetched from the server only the first time it is needed,
					// then reused for every later modify dialog.
					if (outputQueuePaths == null) {
						loadOutputQueues();
					}
					viewer.open(spooledFile, outputQueuePaths);
					break;
				case ACTION_DELETE:
					spooledFile.delete();
					break;
				case ACTION_RELEASE:
					spooledFile.release();
					break;
				case ACTION_HOLD:
					spooledFile.hold("*IMMED");
					break;
				case ACTION_VIEW:
					// The toolbox viewer is a Swing component, so it is shown in its own JFrame,
					// and one window opens for each selected file.
					SpooledFileViewer spooledFileViewer = new SpooledFileViewer(spooledFile, 1);
					spooledFileViewer.load();
					final JFrame frame = new JFrame(com.pelladex.intview.commons.Messages.getString("default.thumbnail")); //$NON-NLS-1$
					frame.getContentPane().add(spooledFileViewer);
					frame.pack();
					frame.setVisible(true);
					break;
				case ACTION_MESSAGE:
					PrintMessageViewer messageViewer = new PrintMessageViewer(tree.getShell());
					messageViewer.open(spooledFile);
					break;
				}
			}
			// A reload after the actions rebuilds the tree and the vector, which keeps the row
			// indices in line with the server's current state.
			if (autoRefresh) {
				loadPrints();
			}
		} catch (Exception e) {
			new IntViewErrorMessage(tree.getShell()).open(e);
		}
	}

	/**
	 * Reads every output queue from the server synchronously and copies their paths into a plain
	 * String array for PrintPropertyViewer.
	 */
	private void loadOutputQueues() {
		OutputQueueList outputQueueList = new OutputQueueList(manager.getAs400());
		outputQueueList.openSynchronously();
		Enumeration enumerate = outputQueueList.getObjects();
		Vector paths = new Vector();
		while (enumerate.hasMoreElements()) {
			OutputQueue outputQueue = (OutputQueue) enumerate.nextElement();
			paths.add(outputQueue.getPath());
		}
		outputQueuePaths = new String[paths.size()];
		for (int idx = 0; idx < outputQueuePaths.length; idx++) {
			outputQueuePaths[idx] = (String) paths.elementAt(idx);
		}

		outputQueueList.close();
	}

	@Override
	public void handleEvent(Event event) {
		// A change to the show-all-users box reloads the list at once, so the new user filter
		// takes effect without a manual refresh.
		if (event.widget == showAllUsersButton) {
			runAction(ACTION_UPDATE);
		}

		// Toggling auto refresh only stores the new state. It is applied after the next action in
		// runAction.
		if (event.widget == autoRefreshButton) {
			autoRefresh = autoRefreshButton.getSelection();
		}

		if (event.widget == updateItem) {
			runAction(ACTION_UPDATE);
			return;
		}
		if (event.widget == viewItem) {
			runAction(ACTION_VIEW);
			return;
		}
		if (event.widget == deleteItem) {
			runAction(ACTION_DELETE);
			return;
		}
		if (event.widget == holdItem) {
			runAction(ACTION_HOLD);
			return;
		}
		if (event.widget == releaseItem) {
			runAction(ACTION_RELEASE);
			return;
		}
		if (event.widget == messageItem) {
			runAction(ACTION_MESSAGE);
			return;
		}
		if (event.widget == modifyItem) {
			runAction(ACTION_MODIFY);
			return;
		}
	}

	@Override
	public boolean isVideoExtension() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

}
