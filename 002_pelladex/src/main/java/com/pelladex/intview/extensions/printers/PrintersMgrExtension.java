/*
 * Lists the printers of an IBM i system in an SWT table and lets the user start, hold, release or
 * end them, or open a job log viewer. activateExtension adds toolbar buttons and a cascade menu
 * and then fills the table. That table must already exist from getVideoControl; otherwise
 * loadTable fails and reports a VideoException. Each row mirrors one PrinterDetail in the printers
 * vector, which holds the Printer, its OutputQueue and, when one is running, its writer Job.
 * Toolbar buttons (through handleEvent), menu items and the right-click popup all call
 * managePrinter with an action code. managePrinter acts on the selected rows and then reloads the
 * table.
 */
package com.pelladex.intview.extensions.printers;

import com.ibm.as400.access.AS400Message;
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
import com.pelladex.intview.video.VideoField;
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
 * The class is its own Listener for the toolbar buttons, so a single handleEvent serves all six of
 * them and tells them apart by the widget that fired.
 */
public class PrintersMgrExtension extends GenericExtension implements Listener{
	private Table table1 = null;
	/**
	 * Column headers in display order; createTable gives the third one (index 2, the message) a
	 * width of 500 and the others 100.
	 */
	private final static String[] colName = { Messages.getString("default.name"), Messages.getString("default.status"), //$NON-NLS-1$ $NON-NLS-2$
			Messages.getString("default.message") }; //$NON-NLS-1$
	private ToolItem tiSeparator = null;
	private ToolItem tiRefresh = null;
	private ToolItem tiStart = null;
	private ToolItem tiHeld = null;
	private ToolItem tiRelease = null;
	private ToolItem tiClose = null;
	private ToolItem tiAnswer = null;
	private MenuItem mMenu = null;
	/**
	 * Action codes for managePrinter. They only need to be distinct, but each matches the
	 * Ctrl+digit accelerator in loadMenu: start 1, hold 3, close 4, refresh 5, release 6, answer
	 * 7.
	 */
	private static final int PRINTER_START = 1;
	private static final int PRINTER_HOLD = 3;
	private static final int PRINTER_RELEASE = 6;
	private static final int PRINTER_CLOSE = 4;
	private static final int PRINTER_REFRESH = 5;
	private static final int PRINTER_MSGANSWER = 7;
	
	/**
	 * Rebuilt on every loadTable, so it always describes the rows currently in table1.
	 */
	private Vector<PrinterDetail> printers = null;
	/**
	 * Built once and kept, so a table recreated by createTable gets the same listener object.
	 */
	private Listener mouseListener = null;

	public void extensionInit(String asName, String asUser, SqlAgent agent,
			IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, agent, manager, standalone);
	}

	/**
	 * Order matters: the base class is set up first, the toolbar and menu are added next, and the
	 * table is filled last. loadTable can throw a VideoException here if table1 is missing or the
	 * printer list cannot be read.
	 */
	public void activateExtension(ToolBar toolBar, Menu menu) throws IntViewException {
		super.activateExtension(toolBar, menu);
		loadToolBar(toolBar);
		loadMenu(menu);
		loadTable();
	}

	public void attachVideo(VideoFile video) throws IntViewException {
	}

	/**
	 * Full teardown, unlike deactivateExtension, because it also disposes the table. Both unload
	 * methods tolerate widgets that are already disposed, so calling close after deactivation is
	 * harmless.
	 */
	public void close() {
		if (table1 != null && !table1.isDisposed())
			table1.dispose();
		unloadMenu();
		unloadToolBar();
	}

	/**
	 * Only the toolbar and menu are removed; table1 stays alive, so a later activateExtension can
	 * refill it with loadTable.
	 */
	public void deactivateExtension(ToolBar toolBar, Menu menu) {
		super.deactivateExtension(toolBar, menu);
		unloadToolBar();
		unloadMenu();
	}

	public void detachVideo(VideoFile video) {
	}

	public String getName() {
		return "Stampanti"; //$NON-NLS-1$
	}

	public String getDescription() {
		return Messages.getString("text.extensions.printers.printers"); //$NON-NLS-1$
	}

	/**
	 * Returning true makes the host build this extension's area through getVideoControl.
	 */
	public boolean isVideoExtension() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * The canvas fills its parent and hosts the table through a FillLayout. Any failure returns
	 * null instead of propagating, so the caller must handle a missing control.
	 */
	public Control getVideoControl(Composite father) {
		try {
			Canvas c = new Canvas(father, SWT.NONE);
			c.setLayoutData(new GridData(GridData.FILL_BOTH));
			c.setLayout(new FillLayout());
			createTable(c);
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Any previous table is disposed first, so at most one table lives here and table1 always
	 * refers to the newest one.
	 */
	private void createTable(Canvas c) {
		if (table1 != null && !table1.isDisposed())
			table1.dispose();
		int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL;
		table1 = new Table(c, style);
		table1.setLinesVisible(true);
		table1.setHeaderVisible(true);
		int i = 0;
		for(String st : colName) {
			TableColumn column = new TableColumn(table1, SWT.LEFT);
			column.setText(st);
			if (i == 2) {
				column.setWidth(500);		
			} else {
				column.setWidth(100);		
			}
			i++;
		}
		
		// Only the first call creates the listener; later calls reuse it on the new table.
		if (mouseListener == null) {
			/*
			 * Mouse listener
			 */	
			mouseListener = new Listener() {	
				public void handleEvent(Event event) {
					// if the wrong mouse key has been used to call this method
					if (event.button != 3)
						return;
					Rectangle r = table1.getClientArea();
					// if the click is not in the table
					if (!r.contains(event.x, event.y))
						return;
					// The popup is placed at the position VideoBuilder reports for the table, not
					// at the click point.
					int[] xy = VideoBuilder.getControlPosition(table1);
					int tX = xy[0];
					int tY = xy[1];
					// A new popup is built on each right-click. Unlike the main menu, it has no
					// refresh entry.
					Menu popup = new Menu(table1.getShell(), SWT.POP_UP);
					MenuItem mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.extensions.printers.start"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							managePrinter(PRINTER_START);
						}
					});
					mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.held"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							managePrinter(PRINTER_HOLD);
						}
					});
					mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.release"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							managePrinter(PRINTER_RELEASE);
						}
					});
					mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.stop"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							managePrinter(PRINTER_CLOSE);
						}
					});
					mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.extensions.printers.msganswer"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							managePrinter(PRINTER_MSGANSWER);
						}
					});					
					popup.setLocation(tX, tY);
					popup.setVisible(true);
				}
			};
		}
		// Registered once per new table; a disposed table takes its registration with it.
		table1.addListener(SWT.MouseDown, mouseListener);
	}

	private void loadTable() throws IntViewException {
		printers = new Vector<PrinterDetail>();
		try {
			String name;
			table1.removeAll();
			// openSynchronously waits until the whole list is built, so the enumeration below sees
			// every printer.
			PrinterList printsList = new PrinterList(manager.getAs400());
			printsList.openSynchronously();
			WriterJobList wjl = new WriterJobList(manager.getAs400());
			
			Enumeration en = printsList.getObjects();
			while (en.hasMoreElements()) {
				PrinterDetail pd = new PrinterDetail();
				pd.setPrinter((Printer)en.nextElement());
				printers.add(pd);
			}
			printsList.close();
			// Rows are added in the same order as this vector, so a table selection index is also
			// an index into printers. A printer whose lookup throws still gets a row showing the
			// error, so the indices stay aligned.
			for (PrinterDetail pd : printers) {
				try {
					Printer p = pd.getPrinter();
					name = p.getName();
					// output queue of the printer
					OutputQueue oq = loadOutputQueue(p.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE));
					pd.setOutputQueue(oq);
					// name of the writer job active on the queue
					String jn = oq.getStringAttribute(PrintObject.ATTR_WTRJOBNAME);
					String status = null;
					String messag = ""; //$NON-NLS-1$
					// An empty writer job name means no writer is running: the row shows END and
					// pd's job stays null. startJob needs that null, and chkJob rejects it.
					if (jn.isEmpty()) {
						status = "END"; //$NON-NLS-1$
					} else {
						Job j = buildJob(oq);
						pd.setJob(j);
						String sts = j.getValue(101).toString();
						// A held queue takes precedence over the job status. For example, a held
						// queue whose writer is in MSGW shows HELD and no message.
						if (oq.getStringAttribute(PrintObject.ATTR_OUTQSTS)
								.equals("HELD")) //$NON-NLS-1$
							status = "HELD"; //$NON-NLS-1$
						else if (sts.equals("MSGW")) { //$NON-NLS-1$
							status = "MSGW"; //$NON-NLS-1$
							// If the job log has no matching message, the message cell stays
							// empty.
							AS400Message msg = getJobMessage(j);
							if (msg != null)
								messag = msg.getText();
						} else
							status = "ACT"; //$NON-NLS-1$
					}
					TableItem ti = new TableItem(table1, SWT.NULL);
					ti.setText(new String[] { name, status, messag });
					// Colours by status: HELD gets a yellow background, MSGW a red background, END
					// blue text, and ACT keeps the defaults.
					if (status.equals("HELD")) { //$NON-NLS-1$
						ti.setBackground(table1.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
					} else if (status.equals("MSGW")) { //$NON-NLS-1$
						ti.setBackground(table1.getDisplay().getSystemColor(SWT.COLOR_RED));
					} else if (status.equals("END")) { //$NON-NLS-1$
						ti.setForeground(table1.getDisplay().getSystemColor(SWT.COLOR_BLUE));
					}
				} catch (Exception e) {
					// The error row keeps an empty status and shows the exception message, or the
					// exception's toString when the message is null.
					TableItem ti = new TableItem(table1, SWT.NULL);
					ti.setText(new String[] { pd.getPrinter().getName(), "", //$NON-NLS-1$
							e.getMessage() != null ? e.getMessage() : e.toString() });
				}
			}
		} catch (Exception e) {
			// This wraps failures that happen outside the per-printer handling, such as opening
			// the list or a missing table. Rows already added before the failure stay in the
			// table.
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.printerlist"), e); //$NON-NLS-1$
		}
	}

	private OutputQueue loadOutputQueue(String queueName) throws Exception {
		return new OutputQueue(manager.getAs400(), queueName);
	}

	/**
	 * Returns the first matching message or null; loadTable reads only its text.
	 */
	private QueuedMessage getJobMessage(Job job) throws Exception {
		JobLog jl = job.getJobLog();
		// Listing in reverse lets the loop stop at the first match instead of scanning the whole
		// log.
		jl.setListDirection(false);
		// newest message of type 6 or 5
		for (Enumeration e = jl.getMessages(); e.hasMoreElements();) {
			QueuedMessage qm = (QueuedMessage) e.nextElement();
			int type = qm.getType();
			if (type == 6 || type == 5) {
				return qm;
			}
		}
		return null;
	}

	public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {
	}

	/**
	 * Every button gets a tooltip. The image is loaded only when FileSystemFinder finds the
	 * resource, and a text label replaces it if loading throws. When the URL is null, the button
	 * has neither image nor text, only the tooltip.
	 */
	private void loadToolBar(ToolBar tb) {
		FileSystemFinder fsf = new FileSystemFinder();
		/*
		 *  Separator
		 */
		tiSeparator = new ToolItem(tb, SWT.SEPARATOR);
		/*
		 *  Refresh button
		 */
		tiRefresh = new ToolItem(tb, SWT.PUSH);
		tiRefresh.setToolTipText(Messages.getString("tooltip.extensions.printerupd")); //$NON-NLS-1$
		String imagePath = "resources/refresh.gif"; //$NON-NLS-1$
		URL url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				tiRefresh.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiRefresh.setText(Messages.getString("default.update")); //$NON-NLS-1$
			}				
		}
		/*
		 *  Start button
		 */
		tiStart = new ToolItem(tb, SWT.PUSH);
		tiStart.setToolTipText(Messages.getString("tooltip.extensions.printerstr")); //$NON-NLS-1$
		imagePath = "resources/play.gif"; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				tiStart.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiStart.setText(Messages.getString("text.extensions.printers.start")); //$NON-NLS-1$
			}				
		}
		/*
		 * Hold button
		 */
		tiHeld = new ToolItem(tb, SWT.PUSH);
		tiHeld.setToolTipText(Messages.getString("tooltip.extensions.printerhld")); //$NON-NLS-1$
		imagePath = "resources/pause.gif"; //$NON-NLS-1$
		url = fsf.getURL("resources/pause.gif"); //$NON-NLS-1$
		if (url != null) {
			try {
				tiHeld.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiHeld.setText(Messages.getString("default.held")); //$NON-NLS-1$
			}				
		}
		/*
		 * Release
		 */
		tiRelease = new ToolItem(tb, SWT.PUSH);
		tiRelease.setToolTipText(Messages.getString("tooltip.extensions.printerrls")); //$NON-NLS-1$
		imagePath = "resources/restart.gif"; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				tiRelease.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiRelease.setText(Messages.getString("default.release")); //$NON-NLS-1$
			}				
		}
		/*
		 * Close
		 */
		tiClose = new ToolItem(tb, SWT.PUSH);
		tiClose.setToolTipText(Messages.getString("tooltip.extensions.printerend")); //$NON-NLS-1$
		imagePath = "resources/stop.gif"; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				tiClose.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiClose.setText(Messages.getString("default.stop")); //$NON-NLS-1$
			}				
		}
		/*
		 * Message answer
		 */
		tiAnswer = new ToolItem(tb, SWT.PUSH);
		tiAnswer.setToolTipText(Messages.getString("tooltip.extensions.printermsg")); //$NON-NLS-1$
		imagePath = "resources/help.gif"; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				tiAnswer.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiAnswer.setText(Messages.getString("default.msg")); //$NON-NLS-1$
			}				
		}
		/*
		 * Listeners
		 */		
		tiStart.addListener(SWT.Selection, this);
		tiRefresh.addListener(SWT.Selection, this);
		tiHeld.addListener(SWT.Selection, this);
		tiRelease.addListener(SWT.Selection, this);
		tiClose.addListener(SWT.Selection, this);
		tiAnswer.addListener(SWT.Selection, this);
	}

	/**
	 * Listeners are removed before each dispose, and every exception is swallowed so close and
	 * deactivateExtension never fail here. The separator never had a listener.
	 */
	private void unloadToolBar() {
		try {
			if (tiSeparator != null && !tiSeparator.isDisposed())
				tiSeparator.dispose();
			if (tiStart != null && !tiStart.isDisposed()) {
				tiStart.removeListener(SWT.Selection, this);
				tiStart.dispose();
			}
			if (tiRefresh != null && !tiRefresh.isDisposed()) {
				tiRefresh.removeListener(SWT.Selection, this);
				tiRefresh.dispose();
			}
			if (tiHeld != null && !tiHeld.isDisposed()) {
				tiHeld.removeListener(SWT.Selection, this);
				tiHeld.dispose();
			}
			if (tiRelease != null && !tiRelease.isDisposed()) {
				tiRelease.removeListener(SWT.Selection, this);
				tiRelease.dispose();
			}
			if (tiClose != null && !tiClose.isDisposed()) {
				tiClose.removeListener(SWT.Selection, this);
				tiClose.dispose();
			}
			if (tiAnswer != null && !tiAnswer.isDisposed()) {
				tiAnswer.removeListener(SWT.Selection, this);
				tiAnswer.dispose();
			}
		} catch (Exception e) {}
	}

	/**
	 * Builds a cascade entry under the host menu with one push item per action code, each with a
	 * Ctrl+digit accelerator.
	 */
	private void loadMenu(Menu menu) {
		mMenu = VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("text.extensions.printers.printers"), null, 0); //$NON-NLS-1$
		Menu jobsMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
		mMenu.setMenu(jobsMenu);
		MenuItem mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH,
				"&"+Messages.getString("default.start"), "Ctrl+1", SWT.CTRL + '1');		 //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				managePrinter(PRINTER_START);
			}
		});
		mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.held"), "Ctrl+3", SWT.CTRL + '3'); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				managePrinter(PRINTER_HOLD);
			}
		});
		mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.release"), "Ctrl+6", SWT.CTRL + '6'); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				managePrinter(PRINTER_RELEASE);
			}
		});
		// The item labelled with the delete text triggers PRINTER_CLOSE, which ends the writer job
		// after a confirmation.
		mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.delete"), "Ctrl+4", SWT.CTRL + '4'); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				managePrinter(PRINTER_CLOSE);
			}
		});
		mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.update"), "Ctrl+5", SWT.CTRL + '5'); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				managePrinter(PRINTER_REFRESH);
			}
		});
		// Opens the job log viewer (PRINTER_MSGANSWER), which does not need a selected row.
		mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("text.extensions.printers.showsysopr"), "Ctrl+7", SWT.CTRL + '7'); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				managePrinter(PRINTER_MSGANSWER);
			}
		});
	}

	/**
	 * Setting mMenu to null turns a second call into a no-op.
	 */
	private void unloadMenu() {
		try {
			if (mMenu != null && !mMenu.isDisposed())
				mMenu.dispose();
			mMenu = null;
		} catch (Exception e) {}
	}

	/**
	 * Errors appear in a dialog owned by the table's shell, so the table must still exist.
	 */
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(table1.getShell());
		ivm.open(exerr);
	}

	/**
	 * Refresh and message answer return early without checking the selection. Every other action
	 * needs at least one selected row, and close also asks for confirmation. The action then runs
	 * row by row and the table is reloaded. If one row throws, the remaining rows are skipped, the
	 * table is not reloaded, and the error dialog appears.
	 */
	private void managePrinter(int type) {
		try {
			if (type == PRINTER_REFRESH) {
				loadTable();
				return;
			} else if (type == PRINTER_MSGANSWER) {
				// Receives only the shell and the AS400 connection, so it does not depend on the
				// selection.
				JobLogViewer pmv = new JobLogViewer(table1.getShell(), manager.getAs400()); 
				pmv.open();
				return;
			}
			if (table1.getSelectionCount() == 0) {
				MessageBox mb = new MessageBox(table1.getShell(), SWT.ICON_WARNING | SWT.OK);
				mb.setMessage(Messages.getString("default.message.select")); //$NON-NLS-1$
				mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				mb.open();
				return;
			}
			if (type == PRINTER_CLOSE) {
				MessageBox mb = new MessageBox(table1.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				mb.setMessage(Messages.getString("message.extensions.printerstop")); //$NON-NLS-1$
				mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				if (mb.open() == SWT.CANCEL)
					return;
			}
			PrinterDetail pd;
			// These indices point straight into printers because the rows were added in vector
			// order. For example, selecting rows 0 and 2 acts on printers.get(0) and
			// printers.get(2).
			int[] ti = table1.getSelectionIndices();
			Job job;
			for (int i = 0; i < ti.length; i++) {
				int j = ti[i];
				pd = printers.get(j);
				switch (type) {
				case PRINTER_START:
					startJob(pd);
					break;
				case PRINTER_CLOSE:
					// chkJob throws for a printer with no recorded writer job, which is a row
					// shown as END.
					job = chkJob(pd.getJob());
					endJob(job);
					break;
				case PRINTER_HOLD:
					// Hold and release act on the output queue, not on the writer job. That is why
					// loadTable reports HELD from the queue status.
					pd.getOutputQueue().hold();
					break;
				case PRINTER_RELEASE:
					pd.getOutputQueue().release();
					break;
				}
			}
			// Reloads the table so the statuses reflect the actions just taken.
			loadTable();
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Lists the writer jobs filtered by this job's name and ends each one with *IMMED. The list is
	 * closed in finally even when ending fails, and the exception goes back to managePrinter.
	 */
	private void endJob(Job job) throws Exception {
		WriterJobList wjl = new WriterJobList(manager.getAs400());
		try {
			wjl.setWriterFilter(job.getName());
			wjl.openSynchronously();
			for (Enumeration e = wjl.getObjects(); e.hasMoreElements();) {
				WriterJob wj = (WriterJob) e.nextElement();
				wj.end("*IMMED"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			throw e;
		} finally {
			wjl.close();
		}
	}

	/**
	 * Refuses when loadTable recorded a running writer for this printer. Otherwise it starts a
	 * writer on the printer's own output queue as read at the last refresh.
	 */
	private void startJob(PrinterDetail pd) throws Exception {
		if (pd.getJob() != null)
			throw new IntViewException(ExceptionType.ERROR, Messages.getString("error.extensions.printerstart"), null); //$NON-NLS-1$
		WriterJob.start(manager.getAs400(), pd.getPrinter(), null, pd.getOutputQueue());
	}

	/**
	 * Turns a missing writer job into an IntViewException with a readable message, so the user
	 * gets a dialog rather than a null dereference.
	 */
	private Job chkJob(Job job) throws IntViewException {
		if (job == null)
			throw new IntViewException(ExceptionType.ERROR, Messages.getString("error.extensions.printerjob"), null); //$NON-NLS-1$
		return job;
	}

	// writer job active on the output queue
	private Job buildJob(OutputQueue oq) throws Exception {
		// Name, user and number together identify a single job. They are read from the queue at
		// loadTable time, so the Job reflects the writer that was active at that refresh.
		return new Job(manager.getAs400(), 
				oq.getStringAttribute(PrintObject.ATTR_WTRJOBNAME),
				oq.getStringAttribute(PrintObject.ATTR_WTRJOBUSER), 
				oq.getStringAttribute(PrintObject.ATTR_WTRJOBNUM));
	}

    /**
     * Events from widgets other than the six buttons fall through every branch and are ignored.
     */
    public void handleEvent(Event evt) {
		if (evt.widget == tiRefresh) 
			managePrinter(PRINTER_REFRESH);
		else if (evt.widget == tiStart) 
			managePrinter(PRINTER_START);
		else if (evt.widget == tiClose) 
			managePrinter(PRINTER_CLOSE);
		else if (evt.widget == tiHeld) 
			managePrinter(PRINTER_HOLD);
		else if (evt.widget == tiRelease) 
			managePrinter(PRINTER_RELEASE);
		else if (evt.widget == tiAnswer) 
			managePrinter(PRINTER_MSGANSWER);
    }
    
    /*
     * Inner classes
     */
	class PrinterDetail {
		/**
		 * loadTable sets all three fields. Job stays null when the queue has no writer, and
		 * outputQueue stays null if the lookup failed before it was set.
		 */
		private Printer printer = null;
		private OutputQueue outputQueue = null;
		private Job job = null;

		public Printer getPrinter() {
			return printer;
		}

		public void setPrinter(Printer printer) {
			this.printer = printer;
		}

		public OutputQueue getOutputQueue() {
			return outputQueue;
		}

		public void setOutputQueue(OutputQueue outputQueue) {
			this.outputQueue = outputQueue;
		}
		public Job getJob() {
			return job;
		}

		public void setJob(Job job) {
			this.job = job;
		}
	}
	/**
	 * This extension does nothing when the right area is toggled.
	 */
	@Override
	public void toggleRightArea(boolean enabled, Composite parent) {
	}
}
