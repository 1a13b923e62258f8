/*
 * Shows the printers of the host system reached through manager.getAs400() in an SWT table and
 * lets the user start, hold, release or end their writers, refresh the list or open a job log
 * viewer. activateExtension adds the toolbar buttons and the menu, then fills the table through
 * loadPrinters. That table exists only after getVideoControl has built it; otherwise the
 * NullPointerException in loadPrinters is rethrown as a VideoException. Toolbar buttons, the
 * cascade menu and the right-click popup all call runAction. runAction maps selected row indices
 * onto the details vector, which loadPrinters rebuilds in step with the rows.
 */
package com.pelladex.intview.extensions.printers;

import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.Printer;
import com.ibm.as400.access.PrinterList;
import com.ibm.as400.access.QueuedMessage;
import com.ibm.as400.access.WriterJob;
import com.ibm.as400.access.WriterJobList;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoFile;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Acts as the Selection listener for its own toolbar buttons through handleEvent; menu items use
 * anonymous listeners instead.
 */
public class PrintersMgrExtension extends GenericExtension implements Listener {
	/**
	 * Created by createTable and replaced on every getVideoControl call; runAction and showError
	 * take their shell from it.
	 */
	Table table = null;
	// Column names
	private final static String[] columnNames = {
		Messages.getString("default.name"), //$NON-NLS-1$
		Messages.getString("default.status"), //$NON-NLS-1$
		Messages.getString("default.message"), //$NON-NLS-1$
	};

	// Tool items
	private ToolItem separatorItem = null;
	/**
	 * Buttons made by createToolItems and removed by disposeToolItems; handleEvent tells them
	 * apart by widget identity.
	 */
	private ToolItem refreshItem = null;
	private ToolItem startItem = null;
	private ToolItem holdItem = null;
	private ToolItem releaseItem = null;
	private ToolItem stopItem = null;
	private ToolItem helpItem = null;
	
	// Menu
	private MenuItem printersMenuItem = null;
	
	// Actions
	private final static int START = 1;
	/**
	 * Action codes are only compared with each other, never decoded; each matches the digit of its
	 * Ctrl shortcut in createMenuItems, e.g. HOLD 3 and Ctrl+3.
	 */
	private final static int HOLD = 3;
	private final static int RELEASE = 6;
	private final static int END = 4;
	private final static int UPDATE = 5;
	private final static int MESSAGE = 7;
	
	// printers
	private Vector details = null;

	// Listeners
	private Listener tableListener = null;
	
	/**
	 * Adds nothing to the GenericExtension setup.
	 */
	@Override
	public void extensionInit(String file, String probe, SqlAgent sqlAgent,
								IntView manager, boolean check) {
		super.extensionInit(file, probe, sqlAgent, manager, check);
	}

	@Override
	public void activateExtension(ToolBar bar, Menu menu) {
		// Menus and buttons are created before loadPrinters, so the controls stay in place even if
		// loading throws.
		super.activateExtension(bar, menu);
		createToolItems(bar);
		createMenuItems(menu);
		loadPrinters();
	}

	@Override
	public void deactivateExtension(ToolBar bar, Menu menu) {
		// Tool items and menu go away here but the table stays; only close disposes it.
		super.deactivateExtension( bar, menu);
		disposeToolItems();
		disposeMenuItem();

	}
	
	public void attachVideo(VideoFile vf) {
	}
	
	/**
	 * Disposes the table first and then the menu and tool items; each helper skips widgets that
	 * are already gone.
	 */
	public void close() {
		if ( table != null && !table.isDisposed()) {
			table.dispose();
		}
		disposeMenuItem();
		disposeToolItems();
	}
	
	public void detachVideo(VideoFile vf) {
	}
	
	/**
	 * Fixed text, not looked up through Messages as getDescription is.
	 */
	public String getName() {
		return "Stampanti"; //$NON-NLS-1$
	}
	
	public String getDescription() {
		return Messages.getString("text.extensions.printers.printers"); //$NON-NLS-1$
	}

	/**
	 * Any failure while building the controls makes this return null instead of throwing.
	 */
	public Control getVideoControl(Composite cmp) {
		try {
			Canvas c = new Canvas(cmp, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_BOTH);
			c.setLayoutData(gd);
			c.setLayout(new FillLayout());
			createTable(c);
			return c;
		} catch (Exception ex) {
			return null;
		}
	}
		
	/**
	 * A previous table is disposed first, so repeated calls leave only one table on screen.
	 */
	private void createTable(Canvas cmp) {
		if ( table != null && !table.isDisposed()) {
			table.dispose();
		}
		// Table
		table  = new Table(cmp, SWT.MULTI|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL|SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// Load columns
		int index = 0;
		for ( String column : columnNames) {
			TableColumn col = new TableColumn(table, SWT.LEFT);
			col.setText(column);
			// Column 2 holds the message text, so it gets 500 pixels and the name and status
			// columns get 100 each.
			if ( index == 2) col.setWidth(500);
			else col.setWidth(100);
			index++;
		}
		
		// The listener is built once and kept, then added to each new table, so every table shares
		// the same popup logic.
		if (tableListener == null) {
			tableListener = new Listener() {
				public void handleEvent(Event event) {
					// Check if is the right mouse button
					if (event.button != 3) return;
					// Check the click is inside the table
					Rectangle rect = table.getClientArea();
					if (!rect.contains(event.x, event.y)) return;
					// Show the context menus
					Menu menu = null;
					MenuItem menuItem = null;
					// The popup is placed at the position VideoBuilder reports for the table, not
					// at the click point.
					int[] coordinates = VideoBuilder.getControlPosition(table);
					int mouseX = coordinates[0];
					int mouseY = coordinates[1];
					// A new popup menu is built on each right click inside the client area.
					menu = new Menu(table.getShell(), SWT.POP_UP);
					// Start
					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH,
											Messages.getString("text.extensions.printers.start"), 
											null, 0); //$NON-NLS-1$ 
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							runAction(START);
						}
					});
					// Hold
					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH, 
											Messages.getString("default.held"), 
											null, 0); //$NON-NLS-1$ 
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							runAction(HOLD);
						}
					});
					// Release
					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH, 
											Messages.getString("default.release"), 
											null, 0); //$NON-NLS-1$ 
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							runAction(RELEASE);
						}
					});
					// End
					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH,
											Messages.getString("default.stop"), 
											null, 0); //$NON-NLS-1$ 
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							runAction(END);
						}
					});
					// Message
					menuItem = VideoBuilder.buildMItem(menu, SWT.PUSH,
											Messages.getString("text.extensions.printers.msganswer"), 
											null, 0); //$NON-NLS-1$ 
					menuItem.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event e) {
							runAction(MESSAGE);
						}
					});
					// The menu has no Update entry; refreshing is only offered by the toolbar and
					// the cascade menu.
					menu.setLocation(mouseX, mouseY);
					menu.setVisible(true);
				}
			};
		}
		table.addListener(SWT.MouseDown, tableListener);
	}

	/**
	 * Rebuilds details and the table rows from scratch on every call; runAction calls it after
	 * each action.
	 */
	private void loadPrinters() {
		PrinterDetail printer = null;
		details = new Vector();
		try {
			table.removeAll();
			// Load printers
			PrinterList printerList = new PrinterList(manager.getAs400());
			// The list is loaded synchronously, so the whole enumeration is ready before the loop
			// reads it.
			printerList.openSynchronously();
			WriterJobList writerList = new WriterJobList( manager.getAs400());
			Enumeration printerEnumeration = printerList.getObjects();
			while (printerEnumeration.hasMoreElements()) {
				printer = new PrinterDetail();
				printer.setPrinter((Printer) printerEnumeration.nextElement());
				details.add(printer);
			}
			printerList.close();
			// A printer whose queue or job can't be read is skipped without a table row and is
			// removed from details, so row indices and details indices keep pointing at the same
			// printers.
			for ( Object obj : new Vector(details)) {
				printer = (PrinterDetail) obj;
				try {
					Printer p = printer.getPrinter();
					String pName = p.getName();
					// Find the output queue 
					String oqName = p.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE);
					// Each printer's output queue comes from its output-queue attribute.
					OutputQueue oq = createOutputQueue(oqName);
					printer.setQueue(oq);
					// Get the job info
					Job j = null;
					String status = null;
					String msgId = ""; //$NON-NLS-1$
					// Writer job name of the queue
					String jobName = oq.getStringAttribute(PrintObject.ATTR_WTRJOBNAME);
					
					// An empty writer job name marks the queue as unused: the status is END and no
					// Job is stored, so getJob stays null for that row.
					if ( jobName.isEmpty()) {
						status = "END"; // Not used queue //$NON-NLS-1$
					} else {
						j = createJob(oq);
						printer.setJob(j);
						// Attribute 101 is read as a string and compared with "MSGW" below.
						String jobStatus = j.getValue(101).toString();
						// Output queue status
						if (oq.getStringAttribute(PrintObject.ATTR_OUTQSTS).equals("HELD")) { //$NON-NLS-1$
							status = "HELD"; //$NON-NLS-1$
						} else if (jobStatus.equals("MSGW")) { //$NON-NLS-1$
							status = "MSGW"; //$NON-NLS-1$
							QueuedMessage msg = findMessage(j);
							// The message column is filled only for MSGW rows, and only when
							// findMessage finds a matching log entry.
							if ( msg != null) msgId = msg.getText();
						} else {
							status = "ACT"; //$NON-NLS-1$
						}
					}
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(new String[] {pName, status, msgId});
					// HELD rows get a yellow background, MSGW rows a red one, END rows blue text,
					// and ACT rows keep the default colours.
					if ( status.equals("HELD")) { //$NON-NLS-1$
						item.setBackground( table.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
					} else if ( status.equals("MSGW")) { //$NON-NLS-1$
						item.setBackground( table.getDisplay().getSystemColor(SWT.COLOR_RED));
					} else if ( status.equals("END")) { //$NON-NLS-1$
						item.setForeground( table.getDisplay().getSystemColor(SWT.COLOR_BLUE));
					}
				} catch (Exception ex) {
					// Skip printers that can't be read
					details.remove(printer);
					continue;
				}
			}
		} catch (Exception ex) {
			// A failure outside the per-printer loop, such as listing the printers, ends the load
			// with a VideoException.
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.printerlist"), ex); //$NON-NLS-1$
		}
	}
	
	public void openVideoFormat( Vector selectables) {
	}
	
	/**
	 * When an icon file is not found, the button gets neither image nor text and shows only its
	 * tooltip; text is used only when the file exists but fails to load.
	 */
	private void createToolItems(ToolBar toolBar) {
		FileSystemFinder ffs = new FileSystemFinder();
		// The separator
		separatorItem = new ToolItem(toolBar, SWT.SEPARATOR);
		// Refresh
		refreshItem = new ToolItem(toolBar, SWT.PUSH);
		refreshItem.setToolTipText(Messages.getString("tooltip.extensions.printerupd")); //$NON-NLS-1$
		String path = "resources/refresh.gif"; //$NON-NLS-1$
		URL url = null;
		if ((url = ffs.getURL(path)) != null) {
			try {
				refreshItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), url,path));
			} catch (IOException e1) {
				refreshItem.setText(Messages.getString("default.update"));
			}
		}
		// Start
		startItem = new ToolItem(toolBar, SWT.PUSH);
		startItem.setToolTipText(Messages.getString("tooltip.extensions.printerstr")); //$NON-NLS-1$
		path = "resources/play.gif"; //$NON-NLS-1$
		if ((url = ffs.getURL(path)) != null) {
			try {
				startItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), url,path));
			} catch (IOException e1) {
				startItem.setText(Messages.getString("text.extensions.printers.start"));
			}
		}
		// Hold item
		holdItem = new ToolItem(toolBar, SWT.PUSH);
		holdItem.setToolTipText(Messages.getString("tooltip.extensions.printerhld")); //$NON-NLS-1$
		path = "resources/pause.gif"; //$NON-NLS-1$
		// Same path as stored in path just above, written out again.
		if ((url = ffs.getURL("resources/pause.gif")) != null) { //$NON-NLS-1$
			try {
				holdItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), url,path));
			} catch (IOException e1) {
				holdItem.setText(Messages.getString("default.held"));
			}
		}
		// Release item
		releaseItem = new ToolItem(toolBar, SWT.PUSH);
		releaseItem.setToolTipText(Messages.getString("tooltip.extensions.printerrls")); //$NON-NLS-1$
		path = "resources/restart.gif"; //$NON-NLS-1$
		if ((url = ffs.getURL(path)) != null) {
			try {
				releaseItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), url,path));
			} catch (IOException e1) {
				releaseItem.setText(Messages.getString("default.release"));
			}
		}
		// Stop item
		stopItem = new ToolItem(toolBar, SWT.PUSH);
		stopItem.setToolTipText(Messages.getString("tooltip.extensions.printerend")); //$NON-NLS-1$
		path = "resources/stop.gif"; //$NON-NLS-1$
		if ((url = ffs.getURL(path)) != null) {
			try {
				stopItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), url,path));
			} catch (IOException e1) {
				stopItem.setText(Messages.getString("default.stop"));
			}
		}
		// Message item
		helpItem = new ToolItem(toolBar, SWT.PUSH);
		helpItem.setToolTipText(Messages.getString("tooltip.extensions.printermsg")); //$NON-NLS-1$
		path = "resources/help.gif"; //$NON-NLS-1$
		if ((url = ffs.getURL(path)) != null) {
			try {
				helpItem.setImage(VideoBuilder.loadImage(toolBar.getDisplay(), url,path));
			} catch (IOException e1) {
				helpItem.setText(Messages.getString("default.msg"));
			}
		}
		// Set listeners
		startItem.addListener(SWT.Selection, this);
		refreshItem.addListener(SWT.Selection, this);
		holdItem.addListener(SWT.Selection,this);
		releaseItem.addListener(SWT.Selection,this);
		stopItem.addListener(SWT.Selection,this);
		helpItem.addListener(SWT.Selection, this);
	}
	/**
	 * The listener is removed before each dispose; any exception stops the remaining disposals
	 * silently.
	 */
	private void disposeToolItems() {
		try {
			if ( separatorItem != null && !separatorItem.isDisposed()) {
			separatorItem.dispose();
		}
		if ( startItem != null && !startItem.isDisposed()) {
			startItem.removeListener(SWT.Selection, this);
			startItem.dispose();
		}
		if ( refreshItem != null && !refreshItem.isDisposed()) {
			refreshItem.removeListener(SWT.Selection, this);
			refreshItem.dispose();
		}
		if ( holdItem != null && !holdItem.isDisposed()) {
			holdItem.removeListener(SWT.Selection, this);
			holdItem.dispose();
		}
		if ( releaseItem != null && !releaseItem.isDisposed()) {
			releaseItem.removeListener(SWT.Selection, this);
			releaseItem.dispose();
		}
		if ( stopItem != null && !stopItem.isDisposed()) {
			stopItem.removeListener(SWT.Selection, this);
			stopItem.dispose();
		}
		if ( helpItem != null && !helpItem.isDisposed()) {
			helpItem.removeListener(SWT.Selection, this);
			helpItem.dispose();
		}
		} catch (Exception e) {
			// Ignore dispose errors
		}
	}

	/**
	 * Builds a cascade entry whose drop-down runs the same actions as the toolbar, each with a
	 * Ctrl+digit accelerator.
	 */
	private void createMenuItems(Menu menu) {
		printersMenuItem = VideoBuilder.buildMItem(menu, SWT.CASCADE, 
										Messages.getString("text.extensions.printers.printers"), 
										null, 0); //$NON-NLS-1$
		Menu filesMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
		// The drop-down is reached only through printersMenuItem, which disposeMenuItem later
		// disposes.
		printersMenuItem.setMenu(filesMenu);
		// Start
		MenuItem startMenuItem = VideoBuilder.buildMItem(filesMenu, SWT.PUSH, 
										"&" + Messages.getString("default.start"), //$NON-NLS-1$ //$NON-NLS-2$
										"Ctrl+1", SWT.CTRL+'1'); //$NON-NLS-1$ 
		startMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				runAction(START);
			}
		});
		// Hold
		MenuItem holdMenuItem = VideoBuilder.buildMItem(filesMenu, SWT.PUSH, 
								"&" + Messages.getString("default.held"),  //$NON-NLS-1$//$NON-NLS-2$
								"Ctrl+3", SWT.CTRL+'3'); //$NON-NLS-1$ 
		holdMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				runAction(HOLD);
			}
		});
		// Release
		MenuItem releaseMenuItem = VideoBuilder.buildMItem(filesMenu, SWT.PUSH, 
								"&" + Messages.getString("default.release"), //$NON-NLS-1$ //$NON-NLS-2$
								"Ctrl+6", SWT.CTRL+'6'); //$NON-NLS-1$ 
		releaseMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				runAction(RELEASE);
			}
		});
		// Delete
		MenuItem delMenuItem = VideoBuilder.buildMItem(filesMenu, SWT.PUSH, 
								"&" + Messages.getString("default.delete"), //$NON-NLS-1$ //$NON-NLS-2$
								"Ctrl+4", SWT.CTRL+'4'); //$NON-NLS-1$ 
		// Labelled as delete, but it runs END, which ends the writer jobs after confirmation.
		delMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				runAction(END);
			}
		});
		// Update
		MenuItem updMenuItem = VideoBuilder.buildMItem(filesMenu, SWT.PUSH, 
								"&" + Messages.getString("default.update"), //$NON-NLS-1$ //$NON-NLS-2$
								"Ctrl+5", SWT.CTRL+'5'); //$NON-NLS-1$ 
		updMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				runAction(UPDATE);
			}
		});
		// Show message
		MenuItem msgMenuItem = VideoBuilder.buildMItem(filesMenu, SWT.PUSH, 
								("&" + Messages.getString("text.extensions.printers.showsysopr")), //$NON-NLS-1$//$NON-NLS-2$
								"Ctrl+7", SWT.CTRL+'7'); //$NON-NLS-1$ 
		msgMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				runAction(MESSAGE);
			}
		});
	}
	
	/**
	 * Clearing the field makes later calls do nothing.
	 */
	private void disposeMenuItem() {
		try {
			if ( printersMenuItem != null && !printersMenuItem.isDisposed()) {
				printersMenuItem.dispose();
			}
			printersMenuItem = null;
		} catch (Exception e) {
			// Ignore dispose errors
		}
	}
	
	
	/**
	 * Opens the shared error dialog over the table's shell.
	 */
	private void showError( Exception e) {
		IntViewErrorMessage err = new IntViewErrorMessage(table.getShell());
		err.open(e);
	}
	
	/**
	 * UPDATE and MESSAGE need no selection; every other action first needs at least one selected
	 * row.
	 */
	private void runAction(int action) {
		try {
			// Update
			if (action == UPDATE) {
				loadPrinters();
				return;
			}
			if (action == MESSAGE) {
				// Opens the job log viewer for the whole system, not for a selected printer.
				JobLogViewer msg = new JobLogViewer(table.getShell(), manager.getAs400());
				msg.open();
				return;
			}
			if ( table.getSelectionCount() == 0) {
				MessageBox msg = new MessageBox(table.getShell(), SWT.ICON_WARNING|SWT.OK);
				msg.setMessage(Messages.getString("default.message.select")); //$NON-NLS-1$
				msg.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				msg.open();
				return;
			}
			// End confirmation request
			if ( action == END) {
				// One confirmation covers every selected printer; Cancel stops before any of them
				// is touched.
				MessageBox box = new MessageBox( table.getShell(),SWT.ICON_QUESTION|SWT.OK|SWT.CANCEL);
				box.setMessage(Messages.getString("message.extensions.printerstop")); //$NON-NLS-1$
				box.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				if ( box.open() == SWT.CANCEL) return;
			}
			// Run actions
			int[] indices = table.getSelectionIndices();
			PrinterDetail prnt = null;
			for( int i = 0; i < indices.length; i++) {
				int index = indices[i];
				// details is filled in the same order as the table rows, so a selection index maps
				// straight to its PrinterDetail. This holds because loadPrinters keeps one entry
				// and one row per printer it could read.
				prnt = (PrinterDetail)details.get(index);				
				// An exception stops the loop: earlier printers keep their changes, the list is
				// not reloaded and the error dialog opens.
				switch ( action) {
					case START:
						// Start works only on rows with no writer job, i.e. END rows; startWriter
						// throws otherwise.
						startWriter(prnt);
						break;
					case HOLD:
						prnt.getQueue().hold();
						break;
					case RELEASE:
						prnt.getQueue().release();
						break;
					case END:
						// Rows without a writer job make checkJob throw, so END fails on unused
						// queues.
						Job j = checkJob(prnt.getJob());
						endWriterJobs(j);
						break;
					default:
						break;
				}
			}
			// Reloading picks up the new queue and job states after the changes.
			loadPrinters();
		} catch (Exception ex) {
			IntViewErrorMessage err = new IntViewErrorMessage(table.getShell());
			err.open(ex);
		}		
	}

	// Ends every writer job of the given job name
	private void endWriterJobs( Job job) throws Exception {
		// The list is filtered by the writer job's name, so every writer job with that name is
		// ended, not just the one stored for the row.
		WriterJobList wList = new WriterJobList( manager.getAs400());
		try {
			wList.setWriterFilter(job.getName());
			wList.openSynchronously();
			Enumeration elements = wList.getObjects();
			while (elements.hasMoreElements()) {
				WriterJob wj = (WriterJob)elements.nextElement();
				wj.end("*IMMED"); //$NON-NLS-1$
			}		
		} catch (Exception ex) {
			// Rethrows unchanged; the block exists so finally always closes the list.
			throw ex;
		} finally {
			wList.close();
		}
	}
	
	/**
	 * A stored job means a writer is already known for the queue, so starting is refused with an
	 * IntViewException.
	 */
	private void startWriter( PrinterDetail prnt) throws Exception {
		if ( prnt.getJob() != null) {
			throw new IntViewException(ExceptionType.ERROR, Messages.getString("error.extensions.printerstart"), null); //$NON-NLS-1$
		}
		// The writer is started for the row's printer and its output queue, with null for the
		// remaining argument.
		WriterJob.start( manager.getAs400(), prnt.getPrinter(), null, prnt.getQueue());
	}
	
	/**
	 * Turns a missing job into an IntViewException so runAction shows a message instead of failing
	 * deeper.
	 */
	private static Job checkJob(Job job) {
		if (job == null) {
			throw new IntViewException(ExceptionType.ERROR, Messages.getString("error.extensions.printerjob"), null); //$NON-NLS-1$
		}
		return job;
	}
	
	// Builds the writer job from the queue's job name, user and number
	private Job createJob( OutputQueue oq) throws Exception {
		// Name, user and number all come from the queue's writer job attributes; loadPrinters
		// calls this only when the name is not empty.
		Job job = new Job( manager.getAs400(), 
							oq.getStringAttribute(PrintObject.ATTR_WTRJOBNAME),
							oq.getStringAttribute(PrintObject.ATTR_WTRJOBUSER),
							oq.getStringAttribute(PrintObject.ATTR_WTRJOBNUM));
		return job;
	}
	
	/**
	 * Builds the queue object from the name only; nothing is read from the system here.
	 */
	private OutputQueue createOutputQueue( String oqName) {
		return new OutputQueue( manager.getAs400(), oqName);
	}
	
	// Returns the newest job log message of type 6 or 5, or null
	private static QueuedMessage findMessage( Job job) throws Exception {
		JobLog jobLog = job.getJobLog();
		// With the direction set to false the log is read starting from the newest message, so the
		// first match is the newest.
		jobLog.setListDirection(false);
		Enumeration enumeration = jobLog.getMessages();
		QueuedMessage queuedMessage;
		int messageType;
		while (enumeration.hasMoreElements()) {
			queuedMessage = (QueuedMessage) enumeration.nextElement();
			messageType = queuedMessage.getType();
			// Types 6 and 5 are compared as given; any other type is skipped.
			if ((messageType == 6) || (messageType == 5)) {
				return queuedMessage;
			}
		}
		return null;
	}
	
	/*
	 * Printer detail
	 */
	class PrinterDetail {
		private Printer printer = null;
		private OutputQueue queue = null;
		/**
		 * Stays null when the queue has no writer job name; startWriter and checkJob depend on
		 * that.
		 */
		private Job job = null;
		
		/**
		 * @return the printer
		 */
		public final Printer getPrinter() {
			return printer;
		}
		/**
		 * @param printer the printer to set
		 */
		public final void setPrinter(Printer printer) {
			this.printer = printer;
		}
		/**
		 * @return the queue
		 */
		public final OutputQueue getQueue() {
			return queue;
		}
		/**
		 * @param queue the queue to set
		 */
		public final void setQueue(OutputQueue queue) {
			this.queue = queue;
		}
		/**
		 * @return the job
		 */
		public final Job getJob() {
			return job;
		}
		/**
		 * @param job the job to set
		 */
		public final void setJob(Job job) {
			this.job = job;
		}
	}

	/**
	 * Events from any other widget are ignored.
	 */
	public void handleEvent(Event event) {
		if ( event.widget == refreshItem) { 
			runAction( UPDATE);
			return;
		}
		if ( event.widget == startItem) {
			runAction(START);
			return;
		}
		if ( event.widget == stopItem) { 
			runAction(END);
			return;
		}
		if ( event.widget == holdItem) { 
			runAction(HOLD);
			return;
		}
		if ( event.widget == releaseItem) { 
			runAction(RELEASE);
			return;
		}
		if ( event.widget == helpItem) { 
			runAction(MESSAGE);
			return;
		}
	}

	/**
	 * Always true, so the host treats this as an extension with its own video control.
	 */
	public boolean isVideoExtension() {
		return true;
	}

	/**
	 * Always true; the extension cannot be disabled from here.
	 */
	public boolean isEnabled() {
		return true;
	}
}
