/*
 * Lists the jobs of the connected AS400 system in an SWT tree, grouped by one chosen column, and
 * lets the user hold, release, end or view the log of the selected jobs. getVideoControl builds an
 * all-users checkbox and the tree. activateExtension then adds toolbar buttons and a Jobs menu and
 * fills the tree, so getVideoControl must run first, because loadTree and showErrMsgBox
 * dereference tree and bAllUser. Toolbar buttons, menu items, the right-click popup and the
 * checkbox all route into manageJob, which acts on the jobs and reloads the tree. The state they
 * share is sortColumn, the reused JobList and the jobs vector, which the hidden last tree column
 * indexes.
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
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.io.IOException;
import java.net.URL;
import java.util.TreeMap;
import java.util.Vector;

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
 * Implementazione dell'estensione per la gestione dei lavori
 * 
 */
public class JobsMgrExtension extends GenericExtension implements Listener {
	private Tree tree=null;
	private ToolItem tiSeparator=null;
	private ToolItem tiRefresh=null;
	private ToolItem tiHeld=null;
	private ToolItem tiRelease=null;
	private ToolItem tiClose=null;
	private ToolItem tiInfo=null;
	private MenuItem mMenu=null;
	/**
	 * Column whose value becomes the group key in loadTree. extensionInit sets it and header
	 * clicks change it; it only ever holds a sortable column.
	 */
	private JobColumn sortColumn=null;
	/**
	 * When unchecked, loadTree keeps only jobs whose user attribute equals asUser, trimmed and
	 * compared ignoring case.
	 */
	private Button bAllUser=null;
	
	/**
	 * Action codes passed to manageJob and only compared for equality; JOB_REFRESH is the one
	 * action that needs no selection.
	 */
	private final static int JOB_REFRESH = 1;
	private final static int JOB_HOLD    = 3;
	private final static int JOB_RELEASE = 6;
	private final static int JOB_CLOSE   = 4;
	private final static int JOB_INFO    = 5;
	
	
	// Liste Java
	private Vector<Job> jobs=null;
	/**
	 * Created on the first loadTree and reused afterwards; close releases it.
	 */
	private JobList jobList=null;
	
	// Listeners
	private Listener mouseListener=null;
	/**
	 * Both listeners are created once and reattached whenever createTree rebuilds the tree.
	 */
	private Listener columnListener=null;
	
	
	
	@Override
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, agent, manager, standalone);
		// Index 1 is USER, so the tree starts grouped by user; index 0, KEY, is not sortable.
		sortColumn=JobColumn.values()[1];
	}
	
	/**
	 * Attiva l'estensione andando ad inizilizzare tutti i componenti e
	 * registrando tutti i listener sugli stessi.
	 * 
	 * @param tb
	 *            ToolBar di utilizzo
	 * @param menu
	 *            Menu di utilizzo
	 * @throws IntViewException
	 */
	public void activateExtension(ToolBar tb, Menu menu) throws IntViewException {
		super.activateExtension(tb, menu);
		// The tree is filled last; it must already exist from getVideoControl, otherwise loadTree
		// fails with a VideoException.
		loadToolBar(tb);
		loadMenu(menu);
		loadTree();
	}
	
	@Override
	public void attachVideo(VideoFile video) throws IntViewException {
		// Non necessario
	}

	@Override
	public void close() {
		// Chiusura dell'albero
		if (tree!=null && !tree.isDisposed())
			tree.dispose();
		
		// Chiusura menu
		unloadMenu();
		unloadToolBar();
		
		try {
			if (jobList!=null)
				jobList.close();
		} catch (Exception e) {/**/}
	}
	
	@Override
	public void deactivateExtension(ToolBar tb, Menu menu) {
		super.deactivateExtension(tb, menu);
		unloadToolBar();
		unloadMenu();
	}

	@Override
	public void detachVideo(VideoFile video) {
		// Non necessario
	}

	@Override
	public String getName() {
		return "Lavori"; //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return Messages.getString("default.jobs"); //$NON-NLS-1$
	}

	@Override
	public Control getVideoControl(Composite father) {
		Canvas c=null;
		// Any failure while building the canvas or tree makes this return null instead of
		// throwing.
		try {
			c=new Canvas(father, SWT.NONE);
			c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
			c.setLayout(new GridLayout(1, false));
			
			createTree(c);
		} catch (Exception e) {
			c=null;
		}
		
		return c;
	}
	
	private void createTree(Canvas c) {
		// createTree may run again for a new parent, so the old checkbox is detached and disposed
		// to keep only one.
		if (bAllUser!=null && !bAllUser.isDisposed()) {
			bAllUser.removeListener(SWT.Selection, this);
			bAllUser.dispose();
		}
		
		bAllUser=new Button(c, SWT.CHECK);
		bAllUser.setText(Messages.getString("text.extensions.jobs.showallusers")); //$NON-NLS-1$
		bAllUser.addListener(SWT.Selection, this);
		
		if (tree!=null && !tree.isDisposed())
			tree.dispose();
		
		int style=SWT.BORDER | SWT.H_SCROLL | SWT. V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION;
		tree=new Tree(c, style);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		tree.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		
		// Intestazioni
		if (columnListener==null)
			columnListener=new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					// Columns are created in JobColumn order, so the position of the clicked
					// header within tree.getColumns() is also its enum ordinal. For example,
					// clicking the third header (index 2) selects JOB_NAME and the tree reloads
					// grouped by job name.
					if (!(event.widget instanceof TreeColumn))
						return;
					
					// Albero presente?
					if (tree==null)
						return;
					
					TreeColumn tc = (TreeColumn)event.widget;
					TreeColumn[] t=tree.getColumns();
					JobColumn c=null;
					for (int i=0; i<t.length; i++) {
						if (t[i]!=tc)
							continue;
						
						if (i<JobColumn.values().length)
							c=JobColumn.values()[i];
						
						break;
					}
					
					// Colonna valida?
					if (c==null || !c.isSortable() || c==sortColumn)
						return;
					
					sortColumn=c;
					
					try {
						loadTree();
					} catch (Exception e) {
						showErrMsgBox(e);
					}
				}
			};
		
		int i=0;
		for (JobColumn jc : JobColumn.values()) {
			TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setText(jc.getDescr());
			
			// Columns 0 (KEY) and 6 (SUBSYSTEM) get 150 pixels and the rest get 100. Column 7
			// (NUMBER) gets 0 so that the index which manageJob reads stays hidden.
			if(i==6)
				column.setWidth(150);
			else if(i==0)
				column.setWidth(150);
			else if(i==7)
				column.setWidth(0);
			else				
				column.setWidth(100);
			
			column.addListener(SWT.Selection, columnListener);
			i++;
		}
		
		// --- Popup ---
		if (mouseListener==null)
			mouseListener=new Listener() {
				public void handleEvent(Event event) {
					// Only mouse button 3 opens the popup, and only when the event point lies
					// inside the tree's client area.
					if (event.button!=3)
						return;
					
					// Il mouse è nell'albero?
					Rectangle r=tree.getClientArea();
					if (!r.contains(event.x, event.y))
						return;
					
					// The popup is placed at the coordinates VideoBuilder.getControlPosition
					// returns for the tree, not at the cursor, and a new Menu is built on every
					// right click.
					int[] xy=VideoBuilder.getControlPosition(tree);
					int tX=xy[0];
					int tY=xy[1];
					
					// Creo il menu
					Menu popup = new Menu(tree.getShell(), SWT.POP_UP);
					
					// Sospensione
					MenuItem mi=VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.held"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							manageJob(JOB_HOLD);
						}
					});

					// Rilascio
					mi=VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.release"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							manageJob(JOB_RELEASE);
						}
					});
					
					// Chiusura
					mi=VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.close"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							manageJob(JOB_CLOSE);
						}
					});

					// Dettagli
					mi=VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.details"), null, 0); //$NON-NLS-1$
					mi.addListener(SWT.Selection, new Listener() {
						public void handleEvent(Event event) {
							manageJob(JOB_INFO);
						}
					});
					
					// Mostro il menu
					popup.setLocation(tX, tY);
					popup.setVisible(true);
				}
			};
		
		tree.addListener(SWT.MouseDown, mouseListener);
	}
	
	private void loadTree() throws IntViewException {
		// jobs is replaced before anything else, so after a failed load it is empty and the index
		// texts of the old rows no longer match it.
		jobs=new Vector<Job>();
		
		try {
			// Pulisco la struttura
			tree.removeAll();
			
			// Inizializzazione lista
			if (jobList==null) {
				// Only the first call configures the criteria; every later call just runs load()
				// again on the same list.
				jobList = new JobList(manager.getAs400());
				jobList.clearJobAttributesToSortOn();
				jobList.clearJobSelectionCriteria();
				// Solo lavori attivi, esclusi quelli in coda lavori e coda di emissione
				jobList.addJobSelectionCriteria(5, Boolean.TRUE);
				jobList.addJobSelectionCriteria(6, Boolean.FALSE);
				jobList.addJobSelectionCriteria(7, Boolean.FALSE);
			}
			
			jobList.load();
			
			TreeMap<String, Job> jobMap=new TreeMap<String, Job>();
			
			// A running suffix from 10000 is appended to each key, so jobs sharing a group key
			// stay distinct in the TreeMap and keep their load order. For example, two jobs of
			// user QSYS get QSYS10000 and QSYS10001. Keys compare as strings, so numeric values
			// such as CPU also sort as text.
			int ki=10000;
			//if NotAll Only JOb Of this Users
			for(int i =0 ; i < jobList.getLength();i++){
				// A job that cannot be read is skipped and does not stop the rest of the list.
				try{
					Job j =jobList.getJobs(i, 1)[0];
					// Attribute 305 is the value retrieveKey uses for USER; with the checkbox set,
					// every job passes.
					if(bAllUser.getSelection() || j.getValue(305).toString().trim().equalsIgnoreCase(asUser)){
						String key=retrieveKey(j) + Integer.toString(ki++) ;
						jobMap.put(key, j);
					}
				}catch(Exception e){
				}
			}
			// Carico l'albero
			String actKey="%%%%";
			// The map is sorted by key, so equal keys sit next to each other and a new parent row
			// opens each time the key changes. The "%%%%" start value makes the first job always
			// open a group.
			TreeItem topItem=null;
			int i=0;
			for (Job j : jobMap.values()) {
				try {
					String k = retrieveKey(j);
					
					if (!k.equals(actKey)) {
						actKey=k;
						topItem=new TreeItem(tree, SWT.NONE);
						topItem.setText(new String[]{k, "", "", "", "", "", "", ""}); //$NON-NLS-1$
					}
					
					String User = j.getValue(305).toString();
					String jname= j.getName();
					String jnbr = j.getNumber();
					String sys = j.getSubsystem();
					String sts = j.getValue(101).toString();
					String cpu = j.getValue(314).toString();
					

					TreeItem ti=new TreeItem(topItem, SWT.NONE);
					// Column 7 gets i, the position this job takes in jobs. i rises only after the
					// add, so the text and the vector index always agree.
					ti.setText(new String[]{k, User, jname, jnbr, cpu, sts, sys, Integer.toString(i)});
					jobs.add(j);
					i++ ;
					// Status strings are compared exactly, including the trailing space in "HLD ".
					// Held rows turn yellow, MSGW rows red and LCKW rows cyan, and other statuses
					// keep the default background.
					if(sts.equals("HLD ")){
						ti.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
					}
					else if (sts.equals("MSGW")){
						ti.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_RED));
					}
					else if(sts.equals("LCKW")){
						ti.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_CYAN));
					}
				} catch (AS400Exception e) {
					/*
					do nothing
					*/
				}
				
			}
		} catch (Exception e) {
			// An AS400Exception for one job only skips that row. Any other exception, from the
			// tree, the list load or a job, aborts the whole load with this VideoException.
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.joblist"), e); //$NON-NLS-1$
		}
	}
	
	private String retrieveKey(Job j) throws Exception {
		// Returns the value of the current sortColumn for the job. KEY and NUMBER fall through to
		// "", but the header listener never selects them.
		switch (sortColumn) {
		case USER:
			return j.getValue(305).toString();
		case JOB_NAME:
			return j.getName();
		case JOB_NBR:
			return j.getNumber();
		case CPU:
			return j.getValue(314).toString();
		case STATUS:
			return j.getValue(101).toString();
		case SUBSYSTEM:
			return j.getSubsystem();
		}
		return "";
	}

	@Override
	public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {
		// L'estensione non ha preferenze
	}
	
	
	private void loadToolBar(ToolBar tb) {
		// Each button shows an image when its resource URL is found. Text is set only when loading
		// the image throws, so a missing resource leaves the button with just its tooltip.
		FileSystemFinder fsf=new FileSystemFinder();
		
		
		// Separator
		tiSeparator=new ToolItem(tb, SWT.SEPARATOR);
		
		tiRefresh=new ToolItem(tb, SWT.PUSH);
		tiRefresh.setToolTipText(Messages.getString("tooltip.extensions.jobupd")); //$NON-NLS-1$
		String imagePath="resources/refresh.gif"; //$NON-NLS-1$
		URL url=fsf.getURL(imagePath);
		if (url!=null)
			try {
				tiRefresh.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiRefresh.setText(Messages.getString("default.update")); //$NON-NLS-1$
			}
			
		tiHeld=new ToolItem(tb, SWT.PUSH);
		tiHeld.setToolTipText(Messages.getString("tooltip.extensions.jobhld")); //$NON-NLS-1$
		imagePath="resources/pause.gif"; //$NON-NLS-1$
		url=fsf.getURL(imagePath);
		if (url!=null)
			try {
				tiHeld.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiHeld.setText(Messages.getString("default.held")); //$NON-NLS-1$
			}
		
		tiRelease=new ToolItem(tb, SWT.PUSH);
		tiRelease.setToolTipText(Messages.getString("tooltip.extensions.jobrls")); //$NON-NLS-1$
		imagePath="resources/play.gif"; //$NON-NLS-1$
		url=fsf.getURL(imagePath);
		if (url!=null)
			try {
				tiRelease.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiRelease.setText(Messages.getString("default.release")); //$NON-NLS-1$
			}
		
		tiClose=new ToolItem(tb, SWT.PUSH);
		tiClose.setToolTipText(Messages.getString("tooltip.extensions.jobend")); //$NON-NLS-1$
		imagePath="resources/stop.gif"; //$NON-NLS-1$
		url=fsf.getURL(imagePath);
		if (url!=null)
			try {
				tiClose.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiClose.setText(Messages.getString("default.end")); //$NON-NLS-1$
			}
		
		
		tiInfo=new ToolItem(tb, SWT.PUSH);
		tiInfo.setToolTipText(Messages.getString("tooltip.extensions.jobview")); //$NON-NLS-1$
		imagePath="resources/info.gif"; //$NON-NLS-1$
		url=fsf.getURL(imagePath);
		if (url!=null)
			try {
				tiInfo.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} catch (Exception e) {
				tiInfo.setText(Messages.getString("text.extensions.jobs.log")); //$NON-NLS-1$
			}
		
		// Listeners are added after all items exist, and every button shares this object, so
		// handleEvent tells them apart by widget.
		tiRefresh.addListener(SWT.Selection, this);
		tiHeld.addListener(SWT.Selection, this);
		tiRelease.addListener(SWT.Selection, this);
		tiClose.addListener(SWT.Selection, this);
		tiInfo.addListener(SWT.Selection, this);
	}
	
	
	private void unloadToolBar() {
		// The disposed checks let this run twice, as happens when deactivateExtension is followed
		// by close.
		try {
			if (tiSeparator!=null && !tiSeparator.isDisposed())
				tiSeparator.dispose();

			if (tiRefresh!=null && !tiRefresh.isDisposed()) {
				tiRefresh.removeListener(SWT.Selection, this);
				tiRefresh.dispose();
			}
			
			if (tiHeld!=null && !tiHeld.isDisposed()) {
				tiHeld.removeListener(SWT.Selection, this);
				tiHeld.dispose();
			}
			
			if (tiRelease!=null && !tiRelease.isDisposed()) {
				tiRelease.removeListener(SWT.Selection, this);
				tiRelease.dispose();
			}
			
			if (tiClose!=null && !tiClose.isDisposed()) {
				tiClose.removeListener(SWT.Selection, this);
				tiClose.dispose();
			}
			
			if (tiInfo!=null && !tiInfo.isDisposed()) {
				tiInfo.removeListener(SWT.Selection, this);
				tiInfo.dispose();
			}
		} catch (Exception e) {/**/}
	}

	
	/**
	 * Adds a cascading Jobs entry with a drop-down submenu; each item calls manageJob directly and
	 * has its own Ctrl+digit accelerator.
	 */
	private void loadMenu(Menu menu) {
		// Menu lavori
		mMenu=VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("default.jobs"), null, 0); //$NON-NLS-1$
		Menu jobsMenu=new Menu(menu.getShell(), SWT.DROP_DOWN);
		mMenu.setMenu(jobsMenu);
		
		MenuItem mifill=VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.held"), "Ctrl+3", SWT.CTRL | '3'); //$NON-NLS-1$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				manageJob(JOB_HOLD);
			}
		});		
		
		mifill=VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.release"), "Ctrl+6", SWT.CTRL | '6'); //$NON-NLS-1$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				manageJob(JOB_RELEASE);
			}
		});
		
		mifill=VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.close"), "Ctrl+4", SWT.CTRL | '4'); //$NON-NLS-1$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				manageJob(JOB_CLOSE);
			}
		});
		
		mifill=VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.update"), "Ctrl+5", SWT.CTRL | '5'); //$NON-NLS-1$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				manageJob(JOB_REFRESH);
			}
		});
		
		mifill=VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("text.extensions.jobs.jobdetails"), "Ctrl+7", SWT.CTRL | '7'); //$NON-NLS-1$
		mifill.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				manageJob(JOB_INFO);
			}
		});
	}
	

	
	private void unloadMenu() {
		try {
			// Disposing the cascade item also removes the submenu from the menu bar; the field is
			// cleared so a later call does nothing.
			if (mMenu!=null && !mMenu.isDisposed())
				mMenu.dispose();
			
			mMenu=null;
		} catch (Exception e) {/**/}
	}
	
	
	
	/**
	 * Apre una finestra di errore per l'eccezione passata.
	 * 
	 * @param exerr
	 *            Eccezione da mostrare
	 */
	private void showErrMsgBox(Exception exerr) {
		// Uses the tree's shell as parent, so it needs the tree to exist.
		IntViewErrorMessage ivm=new IntViewErrorMessage(tree.getShell());
		ivm.open(exerr);
	}
	
	private void manageJob(int type) {		
		try {
			// Se refresh
			if (type==JOB_REFRESH) {
				loadTree();
				return;
			}
			
			// Controllo se selezionato
			if (tree.getSelectionCount()==0) {
				MessageBox mb=new MessageBox(tree.getShell(), SWT.ICON_WARNING | SWT.OK);
				mb.setMessage(Messages.getString("default.message.select")); //$NON-NLS-1$
				mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				mb.open();
				return;
			}
			
			// Confirm?
			if (type==JOB_CLOSE) {
				MessageBox mb=new MessageBox(tree.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				mb.setMessage(Messages.getString("message.extensions.jobclose")); //$NON-NLS-1$
				mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				if (mb.open()==SWT.CANCEL)
					return;
			}
			
			TreeItem[] ti=tree.getSelection();
			for(int i=0; i<ti.length; i++){

				// Group header rows have an empty column 7 and are skipped; child rows hold the
				// index into jobs written by loadTree.
				String st=ti[i].getText(7);
				if (st.equals("")) //firstLevel!
					continue;
				int j = Integer.valueOf(ti[i].getText(7));
				Job job = jobs.get(j);
				
				// If an action throws, the loop stops, the jobs already handled keep their change
				// and the error is shown without a reload.
				switch (type) {
					case JOB_HOLD:
						job.hold(false);
						break;
						
					case JOB_RELEASE:
						job.release();
						break;
						
					case JOB_CLOSE:
						job.end(0);
						break;
						
					case JOB_INFO:
						// Opens one log viewer for each selected job, and the tree is still
						// reloaded after the loop.
						SysoprViewer jlw=new SysoprViewer(tree.getShell());
						jlw.open(job.getJobLog());
				}
			}
			
			// Reloading shows the new status of each job and rebuilds jobs, so indices must not be
			// reused across this call.
			loadTree();
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	@Override
	public void handleEvent(Event evt) {
		// Checking or unchecking the all-users box reloads the tree just as the refresh button
		// does.
		if (evt.widget==bAllUser)
			manageJob(JOB_REFRESH);
		else if (evt.widget==tiRefresh)
			manageJob(JOB_REFRESH);
		else if (evt.widget==tiClose)
			manageJob(JOB_CLOSE);
		else if (evt.widget==tiHeld)
			manageJob(JOB_HOLD);
		else if (evt.widget==tiRelease)
			manageJob(JOB_RELEASE);
		else if (evt.widget==tiInfo)
			manageJob(JOB_INFO);
	}
	
	
	
	@Override
	public boolean isVideoExtension() {
		return true;
	}

	@Override
	public void toggleRightArea(boolean enabled, Composite parent) {
		
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	
	/**
	 * Declaration order sets the tree column order and the header-to-column mapping in createTree.
	 * The sortable flag decides which headers regroup the tree; KEY shows the group key and NUMBER
	 * holds the hidden index.
	 */
	private enum JobColumn {
		KEY(Messages.getString("text.extensions.jobs.order"), false), //$NON-NLS-1$
		USER(Messages.getString("default.user"), true), //$NON-NLS-1$
		JOB_NAME(Messages.getString("text.extensions.jobs.jobname"), true), //$NON-NLS-1$
		JOB_NBR(Messages.getString("text.extensions.jobs.jobnumber"), true), //$NON-NLS-1$
		CPU(Messages.getString("text.extensions.jobs.cpuperc"), true), //$NON-NLS-1$
		STATUS(Messages.getString("default.status"), true), //$NON-NLS-1$
		SUBSYSTEM(Messages.getString("text.extensions.jobs.sybsystem"), true), //$NON-NLS-1$
		NUMBER(Messages.getString("default.nr"), false); //$NON-NLS-1$
		
		
		private String descr=null;
		private boolean sortable=false;
		
		JobColumn(String descr, boolean sortable) {
			this.descr=descr;
			this.sortable=sortable;
		}
		
		public String getDescr() {
			return descr;
		}
		
		public boolean isSortable() {
			return sortable;
		}
	}

}
