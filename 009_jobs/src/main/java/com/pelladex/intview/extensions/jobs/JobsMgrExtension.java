/*
 * Shows the host system's active jobs in an SWT tree and lets the user refresh the list, hold,
 * release or end jobs, or view a job's log. It adds toolbar buttons and a Jobs cascade menu, and
 * each of them ends in runAction. loadJobs fills the tree from a JobList that is built once and
 * reloaded on each refresh. It sorts the jobs by the chosen column and groups rows that share that
 * column's value under one parent item. Each job row keeps its index into the jobs vector in a
 * hidden column, which is how a selected row is mapped back to its Job object.
 */
package com.pelladex.intview.extensions.jobs;

import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobList;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoFile;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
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
 * Estensione per vedere i lavori attivi
 */
public class JobsMgrExtension extends GenericExtension implements Listener {
	
	/**
	 * Recreated by buildTable on each getVideoControl call; loadJobs, runAction and the listeners
	 * always read this field, so they act on the current tree.
	 */
	Tree tree = null;
	private ToolItem separator = null;
	private ToolItem updateItem = null;
	private ToolItem holdItem = null;
	private ToolItem releaseItem = null;
	private ToolItem endItem = null;
	private ToolItem logItem = null;
	private MenuItem jobsMenuItem = null;
	/**
	 * The column whose value drives both the sort order and the grouping in loadJobs; it starts as
	 * USER and is changed only by clicking a sortable column header.
	 */
	JobColumn sortColumn = null;
	private Button showAllUsersButton = null;
	
	/**
	 * Codes passed to runAction; only their identity matters, because runAction and its switch
	 * compare them for equality.
	 */
	private static final int ACTION_REFRESH = 1;
	private static final int ACTION_HOLD = 3;
	private static final int ACTION_RELEASE = 6;
	private static final int ACTION_END = 4;
	private static final int ACTION_VIEW = 5;
	
	/**
	 * Rebuilt by every loadJobs call; entry z is the Job shown on the row whose hidden last column
	 * holds the text of z.
	 */
	private Vector jobs = null;
	/**
	 * Created lazily on the first loadJobs call and reused, so later refreshes only call load()
	 * again; close() releases it.
	 */
	private JobList jobList = null;
	
	/**
	 * Created once and reused across buildTable calls, so rebuilding the table doesn't create new
	 * listener objects.
	 */
	private Listener mouseListener = null;
	private Listener columnListener = null;
	
	@Override
	public void extensionInit(String folder, String descr, 
			SqlAgent connection, IntView intview, boolean active) {
		
		super.extensionInit(folder, descr, connection, intview, active);
		// Index 1 in declaration order is USER, so jobs are sorted and grouped by user until a
		// header is clicked.
		sortColumn = JobColumn.values()[1];
	}
	
	@Override
	public void activateExtension(ToolBar toolBar, Menu menu) {
		
		super.activateExtension(toolBar, menu);
		
		final ToolBar temp = toolBar;
		final JobsMgrExtension extension = this;
		FileSystemFinder finder = new FileSystemFinder();
		
		// The separator keeps the job buttons apart from the host's own toolbar items and is
		// disposed with them in disposeToolItems.
		extension.separator = new ToolItem(temp, SWT.SEPARATOR);
		
		extension.updateItem = new ToolItem(temp, SWT.PUSH);
		extension.updateItem.setToolTipText(Messages.getString("tooltip.extensions.jobupd"));
		String resource = "resources/refresh.gif";
		URL url = finder.getURL(resource);
		// If the image resource can't be found, the button gets neither an image nor text; the
		// text label is used only when loading a found image fails.
		if (url != null) {
			try {
				extension.updateItem.setImage(
						VideoBuilder.loadImage(temp.getDisplay(),url, resource));
			} catch (IOException e) {
				extension.updateItem.setText(Messages.getString("default.update"));
			}
		}
		extension.holdItem = new ToolItem(temp, SWT.PUSH);
		extension.holdItem.setToolTipText(Messages.getString("tooltip.extensions.jobhld"));
		resource = "resources/pause.gif";
		url = finder.getURL(resource);
		if (url != null) {
			try {
				extension.holdItem.setImage(
						VideoBuilder.loadImage(temp.getDisplay(),url, resource));
			} catch (IOException e) {
				extension.holdItem.setText(Messages.getString("default.held"));
			}
		}
		extension.releaseItem = new ToolItem(temp, SWT.PUSH);
		extension.releaseItem.setToolTipText(Messages.getString("tooltip.extensions.jobrls"));
		resource = "resources/play.gif";
		url = finder.getURL(resource);
		if (url != null) {
			try {
				extension.releaseItem.setImage(
						VideoBuilder.loadImage(temp.getDisplay(),url, resource));
			} catch (IOException e) {
				extension.releaseItem.setText(Messages.getString("default.release"));
			}
		}
		extension.endItem = new ToolItem(temp, SWT.PUSH);
		extension.endItem.setToolTipText(Messages.getString("tooltip.extensions.jobend"));
		resource = "resources/stop.gif";
		url = finder.getURL(resource);
		if (url != null) {
			try {
				extension.endItem.setImage(
						VideoBuilder.loadImage(temp.getDisplay(),url, resource));
			} catch (IOException e) {
				extension.endItem.setText(Messages.getString("default.end"));
			}
		}
		extension.logItem = new ToolItem(temp, SWT.PUSH);
		extension.logItem.setToolTipText(Messages.getString("tooltip.extensions.jobview"));
		resource = "resources/info.gif";
		url = finder.getURL(resource);
		if (url != null) {
			try {
				extension.logItem.setImage(
						VideoBuilder.loadImage(temp.getDisplay(),url, resource));
			} catch (IOException e) {
				extension.logItem.setText(Messages.getString("text.extensions.jobs.log"));
			}
		}
		
		// Every toolbar button goes to this object's handleEvent, which tells them apart by
		// comparing event.widget with the fields.
		extension.updateItem.addListener(SWT.Selection, extension);
		extension.holdItem.addListener(SWT.Selection, extension);
		extension.releaseItem.addListener(SWT.Selection, extension);
		extension.endItem.addListener(SWT.Selection, extension);
		extension.logItem.addListener(SWT.Selection, extension);
		
		final Menu temp1 = menu;
		final JobsMgrExtension extension1 = this;
		// The cascade item is kept in a field so disposeMenuItem can remove it; disposing it also
		// takes its drop-down submenu and entries with it.
		jobsMenuItem = VideoBuilder.buildMItem(temp1, SWT.CASCADE, 
				Messages.getString("default.jobs"), null, 0);
		Menu jobsMenu = new Menu(temp1.getShell(), SWT.DROP_DOWN);
		extension1.jobsMenuItem.setMenu(jobsMenu);
		
		MenuItem toUpdate = null;
		
		// Each entry carries a Ctrl+digit accelerator; the digits differ from the ACTION_ codes
		// they trigger, for example Ctrl+5 refreshes.
		MenuItem hold = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("default.held"), "Ctrl+3", SWT.CTRL | '3');
		hold.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				extension1.runAction(JobsMgrExtension.ACTION_HOLD);
			}
		});
		
		MenuItem release = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("default.release"), "Ctrl+6", SWT.CTRL | '6');
		release.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				extension1.runAction(JobsMgrExtension.ACTION_RELEASE);
			}
		});
		
		MenuItem endJob = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("default.close"), 
				"Ctrl+4", SWT.CTRL | '4');

		endJob.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				extension1.runAction(JobsMgrExtension.ACTION_END);
			}
		});

		toUpdate = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("default.update"), "Ctrl+5", SWT.CTRL | '5');
		toUpdate.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				extension1.runAction(JobsMgrExtension.ACTION_REFRESH);
			}
		});
		
		toUpdate = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("text.extensions.jobs.jobdetails"), 
				"Ctrl+7", SWT.CTRL | '7');
		toUpdate.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				extension1.runAction(JobsMgrExtension.ACTION_VIEW);
			}
		});
		
		// Fills the tree right away, which depends on getVideoControl having already built the
		// tree and checkbox.
		loadJobs();
	}

	public void attachVideo(VideoFile videoFile) {
		// Non usato per questa extension
	}

	/**
	 * Disposes the tree, the menu and the toolbar items, then closes the job list; an error while
	 * closing the list is ignored, so close never throws from that step.
	 */
	public void close() {
		
		if (tree != null && !tree.isDisposed()) {
			tree.dispose();
		}
		disposeMenuItem();
		disposeToolItems();
		try {
			if (jobList == null) return;
			jobList.close();
		} catch (Exception e) {
			// nulla da fare
		}
	}

	/**
	 * Removes only the toolbar and menu items; the tree and jobList stay alive until close() runs.
	 */
	@Override
	public void deactivateExtension(ToolBar toolBar, Menu menu) {
		super.deactivateExtension(toolBar, menu);
		disposeToolItems();
		disposeMenuItem();
	}

	public void detachVideo(VideoFile videoFile) {
		// Non usato per questa extension
	}

	public String getName() {
		return "Lavori";
	}
	
	public String getDescription() {
		return Messages.getString("default.jobs");
	}

	/**
	 * Returns a canvas holding the "show all users" checkbox above the job tree, both placed in a
	 * one-column grid; if anything fails while building it, null is returned in place of a
	 * control.
	 */
	public Control getVideoControl(Composite parent) {
		
		Canvas canvas = null;
		try {
			canvas = new Canvas(parent, SWT.NONE);
			GridData data = new GridData(GridData.FILL_BOTH);
			canvas.setLayoutData(data);
			GridLayout layout = new GridLayout(1, false);
			canvas.setLayout(layout);
			buildTable(canvas);
			return(canvas);
		} catch (Exception e) {
			return(null);
		}
	}
	
	/**
	 * Can be called more than once: any earlier checkbox and tree are disposed first, so only one
	 * of each is attached to this extension. The checkbox comes first so the grid puts it above
	 * the tree.
	 */
	private void buildTable(Canvas canvas) {
		if (showAllUsersButton != null && !showAllUsersButton.isDisposed()) {
			showAllUsersButton.removeListener(SWT.Selection, this);
			showAllUsersButton.dispose();
		}
		showAllUsersButton = new Button(canvas, SWT.CHECK);
		showAllUsersButton.setText(Messages.getString("text.extensions.jobs.showallusers"));
		showAllUsersButton.addListener(SWT.Selection, this);
		if (tree != null && !tree.isDisposed()) {
			tree.dispose();
		}
		tree = new Tree(canvas, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		tree.setLayoutData(data);
		// A header click finds the column's position in the tree and uses it as an index into
		// JobColumn, so the tree columns must stay in the enum's declaration order.
		if (columnListener == null) {
			columnListener = new Listener() {
				public void handleEvent(Event event) {
					
					if (!(event.widget instanceof TreeColumn)) return;
					if (tree == null) return;
					TreeColumn sorted = (TreeColumn)event.widget;
					JobColumn sortColumn = null;
					TreeColumn[] columns = tree.getColumns();
					for (int i = 0; i < columns.length; i++) {
						if (columns[i] == sorted) {
							int length = JobColumn.values().length;
							if (i < length) {
								sortColumn = JobColumn.values()[i];
							}
							break;
						}
					}
					// KEY and NUMBER aren't sortable, and clicking the current sort column again
					// does nothing. This avoids a reload that would give the same order.
					if (sortColumn == null || !sortColumn.isSortable()) return;
					if (sortColumn == JobsMgrExtension.this.sortColumn) return;
					JobsMgrExtension.this.sortColumn = sortColumn;
					try {
						loadJobs();
					} catch (Exception e) {
						showError(e);
					}
				}
			};
		}
		TreeColumn column = null;
		int i = 0;
		for (JobColumn curs : JobColumn.values()) {
			column = new TreeColumn(tree, SWT.LEFT);
			column.setText(curs.getTitle());
			// Index 0 (the group key) and 6 (subsystem) get 150 pixels, and index 7 gets width 0.
			// That hides the row index that runAction reads back, while it stays in the item's
			// text.
			if (i == 6) {
				column.setWidth(150);
			} else if (i == 0) {
				column.setWidth(150);
			} else if (i == 7) {
				column.setWidth(0);
			} else {
				column.setWidth(100);
			}
			column.addListener(SWT.Selection, columnListener);
			i++;
		}
		if (mouseListener == null) {
			mouseListener = new Listener() {

				public void handleEvent(Event event) {
					
					// Only button 3 (the right button) inside the tree's client area opens the
					// popup. A new popup menu is built on each such click, with the same actions
					// as the Jobs menu except refresh.
					if (event.button != 3) return;
					if (tree.getClientArea().contains(event.x, event.y)) {
						int[] pos = VideoBuilder.getControlPosition(tree);
						int x = pos[0];
						int y = pos[1];
						Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
						MenuItem item = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("default.held"), null, 0);
						item.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event arg0) {
								runAction(JobsMgrExtension.ACTION_HOLD);
							}
						});
						
						item = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("default.release"), null, 0);
						item.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event arg0) {
								runAction(JobsMgrExtension.ACTION_RELEASE);
							}
						});
						
						item = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("default.close"), null, 0);
						item.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event arg0) {
								runAction(JobsMgrExtension.ACTION_END);
							}
						});
						
						item = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("default.details"), null, 0);
						item.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event arg0) {
								runAction(JobsMgrExtension.ACTION_VIEW);
							}
						});
						
						menu.setLocation(x, y);
						menu.setVisible(true);		
					}
				}
			};
		}
		tree.addListener(SWT.MouseDown, mouseListener);
	}

	/**
	 * Needs tree and showAllUsersButton built by buildTable. It clears the tree, reloads the list,
	 * sorts the wanted jobs through a TreeMap and then rebuilds the rows. Any failure outside the
	 * per-job steps is rethrown as a VideoException.
	 */
	final void loadJobs() {
		
		jobs = new Vector();
		try {
			tree.removeAll();
			// Selection is set only when the list is first built: active jobs are included and
			// jobs on a job queue or output queue are left out.
			if (jobList == null) {
				jobList = new JobList(manager.getAs400());
				jobList.clearJobAttributesToSortOn();
				jobList.clearJobSelectionCriteria();
				jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, 
						Boolean.TRUE);
				jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_JOBQ, 
						Boolean.FALSE);
				jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_OUTQ, 
						Boolean.FALSE);
			}
			jobList.load();
			TreeMap list = new TreeMap();
			// The counter is appended to every map key, so two jobs with the same column value
			// still get separate entries, in load order. For example, "QSYS" and "QSYS" become
			// "QSYS10000" and "QSYS10001".
			int i = 10000;
			for (int c = 0; c < jobList.getLength(); c++) {
				try {
					Job temp = jobList.getJobs(c, 1)[0];
					// attributo 305: utente del lavoro
					if (showAllUsersButton.getSelection() || temp.getValue(305).toString().trim().equalsIgnoreCase(asUser)) {
						list.put(this.columnValue(temp) + Integer.toString(i++), temp);
					}
				} catch (Exception e) {
					// prosegue
				}
			}
			// Starting key for the group check, so the first job nearly always opens a new parent
			// item. A new parent is made whenever columnValue differs from the previous job's, and
			// because the map is sorted, equal values arrive next to each other.
			String key = "%%%%";
			TreeItem main = null;
			int z = 0;
			Iterator iterator = list.values().iterator();
			while (iterator.hasNext()) {
				Job j = (Job)iterator.next();
				try {
					String num = columnValue(j);
					if (!num.equals(key)) {
						key = num;
						main = new TreeItem(tree, SWT.NONE);
						// Parent rows carry only the key in column 0 and an empty last column, so
						// runAction skips them when they are selected.
						main.setText(new String[] {key, "", "", "", "", "", "", ""});
					}
					String user = ((Job)j).getValue(305).toString();
					String name = ((Job)j).getName();
					String number = ((Job)j).getNumber();
					String subsystem = ((Job)j).getSubsystem();
					// 101: stato del lavoro, 314: percentuale CPU
					String status = ((Job)j).getValue(101).toString();
					String perc = ((Job)j).getValue(314).toString();
					// The row's cells follow JobColumn order. The last cell is z, and it matches
					// the job's index in jobs because z is raised only together with jobs.add. A
					// job that throws on a read is skipped before its row is created, so neither
					// moves.
					TreeItem data = new TreeItem(main, SWT.NONE);
					data.setText(new String[] {num, user, name, number, perc, status, 
							subsystem, Integer.toString(z)});
					jobs.add(j);
					z++;
					// Rows are coloured by exact status text, including the trailing space in "HLD
					// ": yellow, red or cyan; other statuses keep the default background.
					if (status.equals("HLD ")) {
						data.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
					} else if (status.equals("MSGW")) {
						data.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_RED));
					} else if (status.equals("LCKW")) {
						data.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_CYAN));
					}
				} catch (AS400Exception e) {
					// prosegue
				}
			}
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.joblist"), e);
		}
	}

	/**
	 * Gives the text of the sort column for a job, used both as the TreeMap key prefix and as the
	 * group label. The values compare as strings, and KEY, NUMBER or any other column give "",
	 * which puts every job in one group.
	 */
	private String columnValue(Job job) throws Exception {
		switch (sortColumn) {
		case USER:
			return job.getValue(305).toString();
		case JOB_NAME:
			return job.getName();
		case JOB_NBR:
			return job.getNumber();
		case CPU:
			return job.getValue(314).toString();
		case STATUS:
			return job.getValue(101).toString();
		case SUBSYSTEM:
			return job.getSubsystem();
		default:
			break;
		}
		return "";
	}
	
	public void openVideoFormat(Vector videoFiles) {
		// Non usato per questa extension
	}

	/**
	 * Builds the same buttons, icons, fallbacks and listeners as the first half of
	 * activateExtension, on the given toolbar.
	 */
	private void createToolItems(ToolBar toolbar) {
		
		FileSystemFinder finder = new FileSystemFinder();
		separator = new ToolItem(toolbar, SWT.SEPARATOR);
		
		updateItem = new ToolItem(toolbar, SWT.PUSH);
		updateItem.setToolTipText(Messages.getString("tooltip.extensions.jobupd"));
		String resource = "resources/refresh.gif";
		URL url = finder.getURL(resource);
		if (url != null) {
			try {
				updateItem.setImage(
						VideoBuilder.loadImage(toolbar.getDisplay(),url, resource));
			} catch (IOException e) {
				updateItem.setText(Messages.getString("default.update"));
			}
		}
		holdItem = new ToolItem(toolbar, SWT.PUSH);
		holdItem.setToolTipText(Messages.getString("tooltip.extensions.jobhld"));
		resource = "resources/pause.gif";
		url = finder.getURL(resource);
		if (url != null) {
			try {
				holdItem.setImage(
						VideoBuilder.loadImage(toolbar.getDisplay(),url, resource));
			} catch (IOException e) {
				holdItem.setText(Messages.getString("default.held"));
			}
		}
		releaseItem = new ToolItem(toolbar, SWT.PUSH);
		releaseItem.setToolTipText(Messages.getString("tooltip.extensions.jobrls"));
		resource = "resources/play.gif";
		url = finder.getURL(resource);
		if (url != null) {
			try {
				releaseItem.setImage(
						VideoBuilder.loadImage(toolbar.getDisplay(),url, resource));
			} catch (IOException e) {
				releaseItem.setText(Messages.getString("default.release"));
			}
		}
		endItem = new ToolItem(toolbar, SWT.PUSH);
		endItem.setToolTipText(Messages.getString("tooltip.extensions.jobend"));
		resource = "resources/stop.gif";
		url = finder.getURL(resource);
		if (url != null) {
			try {
				endItem.setImage(
						VideoBuilder.loadImage(toolbar.getDisplay(),url, resource));
			} catch (IOException e) {
				endItem.setText(Messages.getString("default.end"));
			}
		}
		logItem = new ToolItem(toolbar, SWT.PUSH);
		logItem.setToolTipText(Messages.getString("tooltip.extensions.jobview"));
		resource = "resources/info.gif";
		url = finder.getURL(resource);
		if (url != null) {
			try {
				logItem.setImage(
						VideoBuilder.loadImage(toolbar.getDisplay(),url, resource));
			} catch (IOException e) {
				logItem.setText(Messages.getString("text.extensions.jobs.log"));
			}
		}
		
		updateItem.addListener(SWT.Selection, this);
		holdItem.addListener(SWT.Selection, this);
		releaseItem.addListener(SWT.Selection, this);
		endItem.addListener(SWT.Selection, this);
		logItem.addListener(SWT.Selection, this);
	}

	/**
	 * Removes this object as listener before disposing each button. Each step checks null and
	 * disposed state, so calling it again after close or deactivation does nothing; any error
	 * stops the remaining steps quietly.
	 */
	private void disposeToolItems() {

		try {
			if (separator != null && !separator.isDisposed()) {
				separator.dispose();
			}
			if (updateItem != null && !updateItem.isDisposed()) {
				updateItem.removeListener(SWT.Selection, this);
				updateItem.dispose();
			}
			if (holdItem != null && !holdItem.isDisposed()) {
				holdItem.removeListener(SWT.Selection, this);
				holdItem.dispose();
			}
			if (releaseItem != null && !releaseItem.isDisposed()) {
				releaseItem.removeListener(SWT.Selection, this);
				releaseItem.dispose();
			}
			if (endItem != null && !endItem.isDisposed()) {
				endItem.removeListener(SWT.Selection, this);
				endItem.dispose();
			}
			if (logItem != null && !logItem.isDisposed()) {
				logItem.removeListener(SWT.Selection, this);
				logItem.dispose();
			}
		} catch (Exception e) {
			// prosegue
		}
	}

	/**
	 * Builds the same Jobs cascade menu and accelerators as activateExtension, under the given
	 * menu.
	 */
	private void createMenuItems(Menu videoMenu) {

		jobsMenuItem = VideoBuilder.buildMItem(videoMenu, SWT.CASCADE, 
				Messages.getString("default.jobs"), null, 0);
		
		Menu jobsMenu = new Menu(videoMenu.getShell(), SWT.DROP_DOWN);
		jobsMenuItem.setMenu(jobsMenu);
		
		MenuItem toUpdate = null;
		
		MenuItem hold = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("default.held"), "Ctrl+3", SWT.CTRL | '3');
		hold.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				runAction(JobsMgrExtension.ACTION_HOLD);
			}
		});
		
		MenuItem release = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("default.release"), "Ctrl+6", SWT.CTRL | '6');
		release.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				runAction(JobsMgrExtension.ACTION_RELEASE);
			}
		});
		
		MenuItem endJob = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("default.close"), 
				"Ctrl+4", SWT.CTRL | '4');
		endJob.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				runAction(JobsMgrExtension.ACTION_END);
			}
		});

		toUpdate = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("default.update"), "Ctrl+5", SWT.CTRL | '5');
		toUpdate.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				runAction(JobsMgrExtension.ACTION_REFRESH);
			}
		});
		
		toUpdate = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, 
				"&" + Messages.getString("text.extensions.jobs.jobdetails"), 
				"Ctrl+7", SWT.CTRL | '7');
		toUpdate.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event arg0) {
				runAction(JobsMgrExtension.ACTION_VIEW);
			}
		});
	}

	/**
	 * Sets the field to null after disposing, so a second call skips the dispose.
	 */
	private void disposeMenuItem() {
		
		try {
			if (jobsMenuItem != null && !jobsMenuItem.isDisposed()) {
				jobsMenuItem.dispose();
			}
			jobsMenuItem = null;
		} catch (Exception e) {
			// prosegue
		}
	}

	/**
	 * Opens the error dialog over the tree's shell, so the tree must exist.
	 */
	private void showError(Exception e) {
		IntViewErrorMessage message = new IntViewErrorMessage(tree.getShell());
		message.open((Exception)e);
	}

	/**
	 * Refresh runs without a selection. Every other action needs at least one selected row, and
	 * ending jobs must first be confirmed with OK. The action then runs on each selected job row
	 * in turn, and the list is reloaded. An exception shows an error dialog and stops both the
	 * remaining jobs and the reload.
	 */
	private void runAction(int actionCode) {
		
		try {
			if (actionCode == ACTION_REFRESH) {
				loadJobs();
				return;
			}
			if (tree.getSelectionCount() == 0) {
				MessageBox message = new MessageBox(tree.getShell(), SWT.ICON_WARNING | SWT.OK);
				message.setMessage(Messages.getString("default.message.select"));
				message.setText(Messages.getString("default.warning"));
				message.open();
				return;
			}
			if (actionCode == ACTION_END) {
				MessageBox message = new MessageBox(tree.getShell(), 
						SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				message.setMessage(Messages.getString("message.extensions.jobclose"));
				message.setText(Messages.getString("default.warning"));
				if (message.open() == SWT.CANCEL) return;
			}
			TreeItem[] sel = tree.getSelection();
			int index = 0;
			String test = "";
			Job job = null;
			for (int i = 0; i < sel.length; i++) {
				// Parent group rows have an empty last cell and are skipped. A job row's last cell
				// is parsed back into the index into jobs set by loadJobs, so a stale selection
				// from before a reload can point at a different job.
				if ((test = sel[i].getText(7)).equals("")) continue;
				index = Integer.valueOf(sel[i].getText(7)).intValue();
				job = (Job)jobs.get(index);
				switch (actionCode) {
				case ACTION_HOLD:
					job.hold(false);
					break;
				case ACTION_RELEASE:
					job.release();
					break;
				case ACTION_END:
					job.end(0);
					break;
				case ACTION_VIEW:
					// Opens a viewer with the job's log for each selected row, so selecting
					// several rows opens several viewers.
					SysoprViewer viewer = new SysoprViewer(tree.getShell());
					viewer.open(job.getJobLog());
					break;
				default:
					break;
				}
			}
			loadJobs();
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * Handles the checkbox and the toolbar buttons registered with this object; any other widget
	 * is ignored. Ticking or clearing the checkbox reloads, so the user filter in loadJobs applies
	 * at once.
	 */
	public void handleEvent(Event event) {
		if (event.widget == showAllUsersButton) {
			runAction(JobsMgrExtension.ACTION_REFRESH);
			return;
		}
		if (event.widget == updateItem) {
			runAction(JobsMgrExtension.ACTION_REFRESH);
			return;
		}
		if (event.widget == endItem) {
			runAction(JobsMgrExtension.ACTION_END);
			return;
		}
		if (event.widget == holdItem) {
			runAction(JobsMgrExtension.ACTION_HOLD);
			return;
		}
		if (event.widget == releaseItem) {
			runAction(JobsMgrExtension.ACTION_RELEASE);
			return;
		}
		if (event.widget == logItem) {
			runAction(JobsMgrExtension.ACTION_VIEW);
		}
	}

	public boolean isVideoExtension() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * Declaration order sets both the tree's column order and the cell order of each row; the
	 * ordinal is used as the column index in the header click handler.
	 */
	enum JobColumn {
		
		/**
		 * Titles are read from Messages once, when the enum class is first loaded, so a later
		 * change of language doesn't rename the columns.
		 */
		KEY(Messages.getString("text.extensions.jobs.order"), false),
		USER(Messages.getString("default.user"), true),
		JOB_NAME(Messages.getString("text.extensions.jobs.jobname"), true),
		JOB_NBR(Messages.getString("text.extensions.jobs.jobnumber"), true),
		CPU(Messages.getString("text.extensions.jobs.cpuperc"), true),
		STATUS(Messages.getString("default.status"), true),
		SUBSYSTEM(Messages.getString("text.extensions.jobs.sybsystem"), true),
		NUMBER(Messages.getString("default.nr"), false)
		;

		private String title = null;
		private boolean sortable = false;

		JobColumn(String title, boolean sortable) {
			this.title = title;
			this.sortable = sortable;
		}

		public final String getTitle() {
			return title;
		}

		public final boolean isSortable() {
			return sortable;
		}
		
	}

}
