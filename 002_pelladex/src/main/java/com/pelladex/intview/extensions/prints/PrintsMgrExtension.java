/*
 * Lists the spooled files of an IBM i system through the JTOpen API, grouped by output queue in an
 * SWT tree, and lets the user preview, change, hold, release, delete or answer the message of the
 * selected files. getVideoControl builds a canvas holding two checkboxes and the tree, and
 * activateExtension then adds toolbar items and a cascade menu and fills the tree. Both steps must
 * run in that order, because loadTree reads tree1 and bAllUser. Every toolbar button, menu entry
 * and popup entry ends up in manageSpool. That method maps each selected row back to a SpooledFile
 * through a hidden column holding the row's index in the prints vector, and it reloads the tree
 * afterwards when auto refresh is on.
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
 * This class implements the extension PrintsMgrExtension
 *
 */
public class PrintsMgrExtension extends GenericExtension implements Listener 
{

	/**
	 * Holds one top-level item per output queue with its spooled files as children; createTree
	 * replaces it and loadTree empties and refills it.
	 */
	private Tree 		tree1 		= null;
	/**
	 * Nine column titles. createTree makes column 7 (message) 200 wide and column 8 zero wide, so
	 * column 8 stays hidden while it stores each row's index into prints.
	 */
	private static final String[] colName = { Messages.getString("default.queue"),               //$NON-NLS-1$
		                                      Messages.getString("default.file"),                //$NON-NLS-1$
		                                      Messages.getString("default.user"),                //$NON-NLS-1$
		                                      Messages.getString("default.status"),              //$NON-NLS-1$
		                                      Messages.getString("text.extensions.print.page"),  //$NON-NLS-1$
		                                      Messages.getString("text.extensions.print.crtdate"),          //$NON-NLS-1$
		                                      Messages.getString("text.extensions.print.userdata"),    //$NON-NLS-1$
		                                      Messages.getString("default.message"),	//$NON-NLS-1$
		                                      Messages.getString("default.nr")	//$NON-NLS-1$
		                                    };
	/**
	 * Toolbar items created by loadToolBar and disposed by unloadToolBar; handleEvent tells them
	 * apart by comparing the event widget against these fields.
	 */
	private ToolItem 	tiSeparator = null;
	private ToolItem	tiRefresh   = null;
	private ToolItem	tiHeld      = null;
	private ToolItem	tiRelease   = null;
	private ToolItem	tiClose     = null;
	private ToolItem	tiChange	= null;
	private ToolItem	tiAnswer	= null;
	private ToolItem	tiPreview	= null;
	/**
	 * Cascade entry added to the host menu by loadMenu; unloadMenu disposes it and resets it to
	 * null.
	 */
	private MenuItem	mMenu       = null;
	/**
	 * When checked, loadTree lists the spooled files of every user ("*ALL") instead of only
	 * asUser.
	 */
	private Button 		bAllUser    = null;
	/**
	 * Checkbox whose state is copied into autoRefresh by handleEvent.
	 */
	private Button      bAutoRefresh = null;
	
	/**
	 * Action codes passed to manageSpool, which compares them only for equality, so any distinct
	 * values work; SPOOL_REFRESH is handled before the selection is checked.
	 */
	private static final int SPOOL_REFRESH		= 1;
	private static final int SPOOL_HOLD			= 3;
	private static final int SPOOL_RELEASE		= 6;
	private static final int SPOOL_DELETE       = 4;
	private static final int SPOOL_CHANGE		= 2;
	private static final int SPOOL_PREVIEW		= 5;
	private static final int SPOOL_MSGANSWER    = 7;

	/**
	 * Spooled files in the order their rows were added to the tree. Column 8 of each row stores
	 * the row's index here, so this vector and the tree must always come from the same loadTree
	 * call.
	 */
	private Vector<SpooledFile>    prints  = null;
	/**
	 * Popup-menu listener, created on the first createTree call and attached again to every tree
	 * built later.
	 */
	private Listener       mouseListener = null;
	/**
	 * Output queue paths cached by loadQueueName, which runs only while this is null, so the list
	 * is read once per extension instance.
	 */
	private String []      queueName     = null;
	/**
	 * When true, manageSpool reloads the tree after every action; it starts true and is shown in
	 * bAutoRefresh whenever that checkbox is created.
	 */
	private boolean        autoRefresh   = true;

	/**
	 * Standard constructor
	 */
	public PrintsMgrExtension() 
	{
		super();		
		
	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#extensionInit(java.lang.String, java.lang.String, com.pelladex.intview.sql.SqlAgent, com.pelladex.intview.manager.IntView, boolean)
	 */
	@Override
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView manager, boolean standalone)
			throws IntViewException 
    {
		super.extensionInit(asName, asUser, agent, manager, standalone);
	
	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#activateExtension(org.eclipse.swt.widgets.ToolBar, org.eclipse.swt.widgets.Menu)
	 */
	@Override
	public void activateExtension(ToolBar toolBar, Menu menu)
			throws IntViewException 
	{
		super.activateExtension(toolBar, menu);
		// The toolbar and menu are built before loadTree, so they exist even when loading the list
		// fails and a VideoException is thrown.
		loadToolBar(toolBar);
		loadMenu(menu);
		loadTree();
		
	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#attachVideo(com.pelladex.intview.video.VideoFile)
	 */
	public void attachVideo(VideoFile video) throws IntViewException 
	{
		

	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#close()
	 */
	public void close() 
	{
		{
			// Disposes the tree first, then the menu and toolbar; the unload methods check each
			// widget, so running them after deactivateExtension has no further effect.
			if ( (tree1 != null) && (!tree1.isDisposed()) )
				tree1.dispose();
			
			unloadMenu();
			unloadToolBar();
		}

	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#deactivateExtension(org.eclipse.swt.widgets.ToolBar, org.eclipse.swt.widgets.Menu)
	 */
	@Override
	public void deactivateExtension(ToolBar toolBar, Menu menu) 
	{
		// Only the toolbar and menu are removed; the tree and prints remain, so the list is still
		// valid if the extension is activated again.
		super.deactivateExtension(toolBar, menu);
		unloadToolBar();
		unloadMenu();

	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#detachVideo(com.pelladex.intview.video.VideoFile)
	 */
	public void detachVideo(VideoFile video) 
	{
	

	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#getDescription()
	 */
	public String getDescription() 
	{
		return Messages.getString("text.extensions.print.prints"); //$NON-NLS-1$
	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#getName()
	 */
	public String getName() 
	{
		// A fixed string, while getDescription is taken from the message bundle.
		return "Stampe"; //$NON-NLS-1$
	}

	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#getVideoControl(org.eclipse.swt.widgets.Composite)
	 */
	public Control getVideoControl(Composite father)
	{	
		// Any exception while building the widgets is swallowed, and the caller then receives null
		// instead of a control.
		try
		{
			/**
			 * Create empty canvas
			 */
			Canvas canvas = new Canvas(father, SWT.NONE);
			canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
			// Two columns let the two checkboxes sit side by side; the tree spans both columns
			// below them.
			canvas.setLayout(new GridLayout(2, false));
			
			/**
			 * Create the spool file tree
			 */
    		createTree(canvas);
    		
    		return canvas;
		}
		catch(Exception e)
		{
		}
		return null;
	}

	/**
	 * create tree/spreadtable
	 * 
	 * @param canvas
	 */
	private void createTree(Canvas canvas)
	{
	     // createTree can run again for a new parent. The old checkboxes are unhooked and disposed
	     // first, so handleEvent gets no events from widgets that are no longer shown.
	     if ( (bAllUser != null) && (!bAllUser.isDisposed()) )
	     {
	    	 bAllUser.removeListener(SWT.Selection, this);
	    	 bAllUser.dispose();
	     }
	     bAllUser = new Button(canvas, SWT.CHECK);
	     bAllUser.setText(Messages.getString("text.extensions.print.showalluser")); //$NON-NLS-1$
	     bAllUser.addListener(SWT.Selection, this);
	     
	     if ( (bAutoRefresh != null) && (!bAutoRefresh.isDisposed()) )
	     {
	    	 bAutoRefresh.removeListener(SWT.Selection, this);
	    	 bAutoRefresh.dispose();
	     }
	     bAutoRefresh = new Button(canvas, SWT.CHECK);
	     bAutoRefresh.setText(Messages.getString("text.extensions.print.autorefresh"));  //$NON-NLS-1$
	     bAutoRefresh.addListener(SWT.Selection, this);
	     // Restores the checkbox from the field, so the user's auto-refresh choice survives the
	     // control being rebuilt.
	     bAutoRefresh.setSelection(autoRefresh);

		 if ( (tree1 != null) && (!tree1.isDisposed()) )
		     tree1.dispose();
	    
	     // SWT.MULTI allows several rows to be selected; manageSpool then applies the chosen
	     // action to each selected file in turn.
	     int i = SWT.MULTI|SWT.BORDER|SWT.FULL_SELECTION|SWT.V_SCROLL|SWT.H_SCROLL;
	     tree1 = new Tree(canvas, i);
	     GridData gd = new GridData(GridData.FILL_BOTH);
	     gd.horizontalSpan = 2;
         tree1.setLayoutData(gd);
    	 
	     tree1.setLinesVisible (true);
	     tree1.setHeaderVisible(true);

	     // i is reused as the column index so the width rules below can pick out columns 7 and 8.
	     i = 0;
		  for (String title : colName) 
		  {
			  TreeColumn column = new TreeColumn (tree1, SWT.LEFT);
			  column.setText(title);
			  if (i == 7)
			     column.setWidth (200);
			  else
				 if (i == 8)
					 column.setWidth(0);
				 else
			         column.setWidth (100);
			  i++;
		  }
		  
		  // The listener reads the field tree1 only when an event fires, so one instance stays
		  // correct after the tree is replaced.
		  if (mouseListener == null)
		  {
			  mouseListener = new Listener()
			  {
			    public void handleEvent(Event event) 
			    {
			  	   // Only right clicks within the viewer
				   if (event.button != 3) 
				       return;
					
				   // Coordinates of a MouseDown event are relative to the tree, so this drops
				   // clicks outside its client area.
				   Rectangle area = tree1.getClientArea();
				   if (!area.contains(event.x, event.y)) 
				      return;
				
				   // Retrieve menu absolute position and show menu
				   int [] xy = VideoBuilder.getControlPosition(tree1);
				   int tX = xy[0];
				   int tY = xy[1];
				   // A new popup menu is built on every right click; each entry only calls
				   // manageSpool with its action code, which acts on the current selection.
				   Menu popup = new Menu(tree1.getShell(), SWT.POP_UP);
	
				   MenuItem mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.show"), null, 0); //$NON-NLS-1$
				   mi.addListener(SWT.Selection, new Listener()
				     {
						public void handleEvent(Event event) 
						{
							manageSpool(SPOOL_PREVIEW);
						}
				     });
				   mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.modify"), null, 0); //$NON-NLS-1$
				   mi.addListener(SWT.Selection, new Listener()
				     {
						public void handleEvent(Event event) 
						{
							manageSpool(SPOOL_CHANGE);
						}
				     });
				   mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.held"), null, 0); //$NON-NLS-1$
				   mi.addListener(SWT.Selection, new Listener()
				     {
						public void handleEvent(Event event) 
						{
							manageSpool(SPOOL_HOLD);
						}
				     });
				   mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.release"), null, 0); //$NON-NLS-1$
				   mi.addListener(SWT.Selection, new Listener()
				     {
						public void handleEvent(Event event) 
						{
							manageSpool(SPOOL_RELEASE);
						}
				     });
				   mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("default.erase"), null, 0); //$NON-NLS-1$
				   mi.addListener(SWT.Selection, new Listener()
				     {
						 public void handleEvent(Event event) 
						 {
							manageSpool(SPOOL_DELETE);
						 }
				     });
				   mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.extensions.print.msgreply"), null, 0); //$NON-NLS-1$
				   mi.addListener(SWT.Selection, new Listener()
				     {
						public void handleEvent(Event event) 
						{
							manageSpool(SPOOL_MSGANSWER);
						}
				     });
				   
			       popup.setLocation(tX, tY);
			       popup.setVisible(true);
			    }
			  };
		  }
		  
		  // Attached to each newly created tree, because a disposed tree takes its listeners with
		  // it.
		  tree1.addListener(SWT.MouseDown, mouseListener);
	}
	
	/**
	 * Load spooledfile list from AS/400
	 * @throws IntViewException 
	 */
	private void loadTree() throws IntViewException
	{
		TreeItem tr = null;
		// Replaced before the tree is cleared, so leftover indices can never point into an old
		// vector; if loading fails partway, prints holds only the rows added so far.
		prints = new Vector<SpooledFile>();
		
		try
		{
			tree1.removeAll();
			// Uses the host's AS400 connection.
			SpooledFileList printsList = new SpooledFileList(manager.getAs400());
			if (bAllUser.getSelection())
		        printsList.setUserFilter("*ALL"); //$NON-NLS-1$
			else
				printsList.setUserFilter(asUser);
	        // Blocks until the whole list has been retrieved from the system.
	        printsList.openSynchronously();
	        Enumeration en = printsList.getObjects();
	        // The counter appended to the queue name makes every key unique, so no file is
	        // overwritten in the TreeMap. Because it stays five digits, string order equals list
	        // order within a queue: "PRT0110000" sorts before "PRT0110003", and all PRT01 keys
	        // sort before any QPRINT key.
	        int j = 10000;
	        String pr;
	        String queue;
	        String key;
	        TreeMap<String, SpooledFile> map = new TreeMap<String, SpooledFile>();
	        while (en.hasMoreElements()) 
	        {
	            SpooledFile sf = (SpooledFile)en.nextElement();
	            // -6: output queue path attribute
	            pr = cvtQueueName(sf.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE));
	            key = (pr != null) ? pr + Integer.toString(j++) : Integer.toString(j++);
	            map.put(key, sf);
	        }
	        // Close list
	        printsList.close();

	        // A value that no converted queue name is expected to match, so the first file always
	        // opens a new group.
	        String actKey = "%%%%"; //$NON-NLS-1$
	        TreeItem topItem = null;
	        // j now counts the rows actually added, and that count becomes the index stored in
	        // column 8 and the position in prints.
	        j = 0;
	        for (SpooledFile sf : map.values()) 
	        {
	            // The map is sorted by the queue-name prefix, so files of the same queue arrive in
	            // a row and share one topItem.
	            queue = cvtQueueName(sf.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE));
	            if (!queue.equals(actKey))
	            {
	               actKey = queue;
	               topItem = new TreeItem(tree1, SWT.NONE);
	               // Group rows leave column 8 empty, and manageSpool skips selected rows whose
	               // column 8 is empty.
	               topItem.setText(new String [] {queue, "", "", "", "", "", "", "", ""}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	            }
	            try
	            {
	                String name = sf.getName();
	                String user = sf.getJobUser();
					String date = sf.getCreateDate();
	                // Rearranges the JTOpen creation date, held as CYYMMDD, into day-month-year:
	                // "1240315" becomes "15-03-24". A shorter string throws here, and the outer
	                // catch then drops the whole row.
	                date = date.substring(5, 7) + "-" + date.substring(3, 5) + "-" + date.substring(1, 3);
	                
					String msg = ""; //$NON-NLS-1$
					String sts = ""; //$NON-NLS-1$
					String pages = ""; //$NON-NLS-1$
					String usrdta = ""; //$NON-NLS-1$
					// If reading any attribute fails, the fields not yet read stay empty and the
					// row is still added.
					try
					{
				        sts = sf.getStringAttribute(PrintObject.ATTR_SPLFSTATUS);
				        pages = Integer.toString(sf.getIntegerAttribute(PrintObject.ATTR_PAGES).intValue()); 
						usrdta = sf.getStringAttribute(PrintObject.ATTR_USERDATA);
						if (sts.equals("*MESSAGE"))  //$NON-NLS-1$
						{
							try
							{
							    // Message text is fetched only for files in *MESSAGE status; if
							    // that fetch fails, the column stays empty.
							    msg = sf.getMessage().getText();
							}
							catch(Exception ex)
							{
							}
						}
                    }
					catch(Exception ex)
					{
					}
	                // The row is created, stored in prints and numbered together, so column 8
	                // always equals the file's position in prints.
	                tr = new TreeItem(topItem, SWT.NONE);
			        tr.setText(new String [] {queue, name, user,sts, pages, date, usrdta, msg, Integer.toString(j)});
			        prints.add(sf);
			        j++;
			        // Held rows are yellow, saved rows green, rows waiting on a message red and
			        // open rows cyan. A *HELD row passes the else branch without matching, so its
			        // yellow stays.
			        if (sts.equals("*HELD")) //$NON-NLS-1$
			        {
			        	tr.setBackground(tree1.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
			        }
			        if (sts.equals("*SAVED")) //$NON-NLS-1$
			        {
			        	tr.setBackground(tree1.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			        }
			        else
			        {
				        if (sts.equals("*MESSAGE")) //$NON-NLS-1$
				        	tr.setBackground(tree1.getDisplay().getSystemColor(SWT.COLOR_RED));
				        else
				        {
					        if (sts.equals("*OPEN")) //$NON-NLS-1$
					        	tr.setBackground(tree1.getDisplay().getSystemColor(SWT.COLOR_CYAN));
				        }
			        }
			        // Runs on every added row and expands all queue groups, so the whole tree ends
			        // up expanded.
			        for (TreeItem tr1 : tree1.getItems())
			        	tr1.setExpanded(true);
	            }
	            catch(Exception e1)
	            {
	            }
	               
	        }
		}
		catch(Exception e)
		{
			// Any failure while listing or closing is reported as one VideoException with the
			// original exception attached.
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.printlist"), e);  //$NON-NLS-1$
		}
	}
   
	/**
	 * Extract the output queue name from its integrated file system path
	 * 
	 * @param queueName
	 * @return
	 */
	private String cvtQueueName(String queueName)
	{
		// Takes an output queue path and returns the name between the last '/' and ".OUTQ". For
		// "/QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ" the scan starts just before ".OUTQ" and walks back to
		// the '/', giving "PRT01". If ".OUTQ" is missing, indexOf returns -1 and substring throws.
		if ( (queueName == null) || (queueName.isEmpty()) )
	  		 return ""; //$NON-NLS-1$
		
	  	int i = queueName.indexOf(".OUTQ"); //$NON-NLS-1$
	  	int j = queueName.length() - 6;
	  	while (j > 0)
	  	{
	  		j--;
	  		if (queueName.charAt(j) == '/')
	  		{
	  			j++;
	 			break;
	  		}
	  	}
	  	return queueName.substring(j, i);
	}
	
	/** (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#openVideoFormat(java.util.Vector)
	 */
	public void openVideoFormat(Vector<VideoField> fields)
			throws IntViewException 
	{
	

	}

	/**
	 * Load toolbar for the extension
	 * 
	 * @param tb
	 */
	private void loadToolBar(ToolBar tb)
	{
		// Each item gets a tooltip and then an image. If loading the image fails, text is shown
		// instead; if no URL is found, the item shows only its tooltip.
		FileSystemFinder fsf = new FileSystemFinder();
		
		// The separator sets these items apart from the host's own toolbar items.
		tiSeparator = new ToolItem(tb, SWT.SEPARATOR);
		tiPreview	= new ToolItem(tb, SWT.PUSH);
		tiPreview.setToolTipText(Messages.getString("tooltip.extensions.printview")); //$NON-NLS-1$
		String imagePath = "resources/printpreview.gif"; //$NON-NLS-1$
		URL url = fsf.getURL(imagePath);
		if (url != null)
		{
		    try 
		    {
		    	tiPreview.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} 
		    catch (Exception e) 
		    {
			    tiPreview.setText(Messages.getString("default.thumbnail")); //$NON-NLS-1$
		   }
		}
		tiRefresh	= new ToolItem(tb, SWT.PUSH);
		tiRefresh.setToolTipText(Messages.getString("tooltip.extensions.printupd")); //$NON-NLS-1$
		imagePath = "resources/refresh.gif"; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null)
		{
		    try 
		    {
		    	tiRefresh.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} 
		    catch (Exception e) 
		    {
		    	tiRefresh.setText(Messages.getString("default.update")); //$NON-NLS-1$
		   }
		}
		tiChange	= new ToolItem(tb, SWT.PUSH);
		tiChange.setToolTipText(Messages.getString("tooltip.extensions.printmod")); //$NON-NLS-1$
		imagePath = "resources/preference.gif"; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null)
		{
		    try 
		    {
		    	tiChange.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} 
		    catch (Exception e) 
		    {
		    	tiChange.setText(Messages.getString("default.modify"));	 //$NON-NLS-1$
		   }
		}
		tiHeld		= new ToolItem(tb, SWT.PUSH);
		tiHeld.setToolTipText(Messages.getString("tooltip.extensions.printhld")); //$NON-NLS-1$
		imagePath = "resources/pause.gif"; //$NON-NLS-1$
		url = fsf.getURL("resources/pause.gif"); //$NON-NLS-1$
		if (url != null)
		{
		    try 
		    {
		    	tiHeld.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} 
		    catch (Exception e) 
		    {
		    	tiHeld.setText(Messages.getString("default.held")); //$NON-NLS-1$
		   }
		}
		tiRelease	= new ToolItem(tb, SWT.PUSH);
		tiRelease.setToolTipText(Messages.getString("tooltip.extensions.printrls")); //$NON-NLS-1$
		imagePath  = "resources/play.gif" ; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null)
		{
		    try 
		    {
		    	tiRelease.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} 
		    catch (Exception e) 
		    {
		    	tiRelease.setText(Messages.getString("default.release")); //$NON-NLS-1$
		   }

		}
		tiClose		= new ToolItem(tb, SWT.PUSH);
		tiClose.setToolTipText(Messages.getString("tooltip.extensions.printdel")); //$NON-NLS-1$
		imagePath  = "resources/remove.gif" ; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null)
		{
		    try 
		    {
		        tiClose.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} 
		    catch (Exception e) 
		    {
		    	tiClose.setText(Messages.getString("default.erase")); //$NON-NLS-1$
		   }  

		}
		tiAnswer	= new ToolItem(tb, SWT.PUSH);
		tiAnswer.setToolTipText(Messages.getString("tooltip.extensions.printmsg")); //$NON-NLS-1$
		imagePath  = "resources/help.gif" ; //$NON-NLS-1$
		url = fsf.getURL(imagePath);
		if (url != null)
		{
		    try 
		    {
		        tiAnswer.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			} 
		    catch (Exception e) 
		    {
		    	tiAnswer.setText(Messages.getString("default.msg"));  //$NON-NLS-1$
		   }  

		}
		
		// Every item sends its selection to handleEvent, which maps the item to a manageSpool
		// action.
		tiPreview.addListener(SWT.Selection, this);
		tiRefresh.addListener(SWT.Selection, this);
		tiHeld.addListener(SWT.Selection, this);
		tiRelease.addListener(SWT.Selection, this);
		tiClose.addListener(SWT.Selection, this);
		tiAnswer.addListener(SWT.Selection, this);
		tiChange.addListener(SWT.Selection, this);
	}
	
	private void unloadToolBar()
	{
		try
		{
		    // Each item is checked on its own, so items never created or already disposed are
		    // skipped; any exception is ignored.
		    if ( (tiSeparator != null) && (!tiSeparator.isDisposed()) )
			   tiSeparator.dispose();
		    
		    if ( (tiPreview != null) && (!tiPreview.isDisposed()) )
			   {
			      tiPreview.removeListener(SWT.Selection, this);
			      tiPreview.dispose();
			   }
		    
		    if ( (tiRefresh != null) && (!tiRefresh.isDisposed()) )
			   {
			      tiRefresh.removeListener(SWT.Selection, this);
			      tiRefresh.dispose();
			   }
		    
		    if ( (tiChange != null) && (!tiChange.isDisposed()) )
			   {
			    tiChange.removeListener(SWT.Selection, this);
			    tiChange.dispose();
			   }
		    
		    if ( (tiHeld != null) && (!tiHeld.isDisposed()) )
			   {
			      tiHeld.removeListener(SWT.Selection, this);
			      tiHeld.dispose();
			   }
		     
		    if ( (tiRelease != null) && (!tiRelease.isDisposed()) )
			   { 
			    tiRelease.removeListener(SWT.Selection, this);
			    tiRelease.dispose();
			   }
		     
		    if ( (tiClose != null) && (!tiClose.isDisposed()) )
			   {
			     tiClose.removeListener(SWT.Selection, this);
			     tiClose.dispose();
			   }
		    
		    if ( (tiAnswer != null) && (!tiAnswer.isDisposed()) )
			   {
			     tiAnswer.removeListener(SWT.Selection, this);
			     tiAnswer.dispose();
			   }
		}
		catch(Exception e)
		{
		}		
	}

	/**
	 * Create menuitems for this extensions
	 * @param menu
	 */
	private void loadMenu(Menu menu)
    {
        // Adds a cascade entry to the host menu, whose drop-down holds one item per action, each
        // with a keyboard accelerator and each calling manageSpool.
        mMenu = VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("text.extensions.print.prints"), null, 0);  //$NON-NLS-1$
        
        Menu jobsMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
        mMenu.setMenu(jobsMenu);

        MenuItem mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.show"), "Ctrl+5", SWT.CTRL+'5'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    mifill.addListener(SWT.Selection, new Listener()
	    {
			 public void handleEvent(Event event) 
			 {
		        manageSpool(SPOOL_PREVIEW);
			 }});
        
        mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.modify"), "Ctrl+2", SWT.CTRL+'2'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    mifill.addListener(SWT.Selection, new Listener()
	    {
			 public void handleEvent(Event event) 
			 {
		        manageSpool(SPOOL_CHANGE);
			 }});
        
        mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.held"), "Ctrl+3", SWT.CTRL+'3'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    mifill.addListener(SWT.Selection, new Listener()
	    {
			 public void handleEvent(Event event) 
			 {
		        manageSpool(SPOOL_HOLD);
			 }});
        
        mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.release"), "Ctrl+6", SWT.CTRL+'6'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    mifill.addListener(SWT.Selection, new Listener()
	    {
			 public void handleEvent(Event event) 
			 {
		        manageSpool(SPOOL_RELEASE);
			 }});
        
        mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.delete"), "Ctrl+4", SWT.CTRL+'4'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    mifill.addListener(SWT.Selection, new Listener()
	    {
			 public void handleEvent(Event event) 
			 {
		        manageSpool(SPOOL_DELETE);
			 }});
	    
        
        mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("default.update"), "Ctrl+5", SWT.CTRL+'5'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    mifill.addListener(SWT.Selection, new Listener()
	    {
			 public void handleEvent(Event event) 
			 {
		        manageSpool(SPOOL_REFRESH);
			 }});

	    mifill = VideoBuilder.buildMItem(jobsMenu, SWT.PUSH, "&"+Messages.getString("text.extensions.print.msgreply"), "Ctrl+7", SWT.CTRL+'7'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    mifill.addListener(SWT.Selection, new Listener()
	    {
			 public void handleEvent(Event event) 
			 {
		        manageSpool(SPOOL_MSGANSWER);
			 }});

     }	
	
	 /**
      * Unload menu extension
      */
    private void unloadMenu()
    {
     	try
     	{
	     	if ( (mMenu != null) && (!mMenu.isDisposed()) )
	     		mMenu.dispose();
	     	// Reset even when disposal throws, so a later unloadMenu does nothing.
	     	mMenu = null;	
     	}
     	catch(Exception e)
     	{
     	}
    }
    
    /**
	 * Show an error message from stack exception
	 * @param exerr
	 */
	private void showErrMsgBox(Exception exerr)
	{
		// Opens the application's error dialog with the tree's shell as parent.
		IntViewErrorMessage ivm = new IntViewErrorMessage(tree1.getShell());
		ivm.open(exerr);
	}

	/**
	 * catche event on spools files
	 * @param type
	 */
	private void manageSpool(int type)
	{
		// Refresh only reloads the list. Every other action needs a selection, asks for
		// confirmation when deleting, applies the action to each selected spooled file and finally
		// reloads the list if autoRefresh is set. Any exception stops the loop and is shown in a
		// dialog.
		MessageBox mb;
		int index;
		
		try
		{
		   // Refresh returns before the selection check, so it works with nothing selected.
		   if (type == SPOOL_REFRESH)
		   {
			   loadTree();
			   return;
		   }
		   if (tree1.getSelectionCount() == 0)
		   {
			   mb = new MessageBox(tree1.getShell(), SWT.ICON_WARNING | SWT.OK);
			   mb.setMessage(Messages.getString("default.message.select")); //$NON-NLS-1$
			   mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
			   mb.open();
			   return;
		   }
		   // A single confirmation covers every selected file.
		   if (type == SPOOL_DELETE)
		   {
		       mb = new MessageBox(tree1.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		       mb.setMessage(Messages.getString("message.extensions.printdel")); //$NON-NLS-1$
		       mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
		       if (mb.open() == SWT.CANCEL)
		    	   return;
		   }
		   TreeItem [] ti = tree1.getSelection();
		   for (int i = 0; i < ti.length; i++)
		   {
			  // Queue rows have an empty column 8 and are skipped. If only queue rows are
			  // selected, no action runs but the auto refresh below still does.
			  String text = ti[i].getText(8);
			  if (text.equals(""))
				  continue;
				   
			  // Turns the stored row number back into a position in prints; this holds only while
			  // the tree comes from the same loadTree call as prints.
			  index = Integer.valueOf(ti[i].getText(8));
			  SpooledFile sf = prints.get(index);
			  switch(type)
			  {
			   case SPOOL_HOLD :
				 // "*IMMED" holds the spooled file immediately rather than at the end of a page.
				 sf.hold("*IMMED");
				 break;
		       case SPOOL_DELETE :
	    	     sf.delete();
				 break;
			   case SPOOL_CHANGE :
				 {
					 // The output queue list is needed only by the property dialog, so it is
					 // loaded on first use and then reused.
					 PrintPropertyViewer ppv = new PrintPropertyViewer(tree1.getShell());
					 if (queueName == null)
						loadQueueName();
					 ppv.open(sf, queueName);
				 }
				 break;
			   case SPOOL_PREVIEW :
				 {
				     // The preview is a Swing component shown in its own JFrame outside the SWT
				     // shell, with one window per selected file.
				     SpooledFileViewer splfv = new SpooledFileViewer(sf, 1);
				     splfv.load();
		             JFrame frame =  new JFrame(Messages.getString("default.thumbnail")); //$NON-NLS-1$
		             frame.getContentPane().add(splfv);
		             frame.pack();
		             frame.setVisible(true); 
				 }
				 break;
			   case SPOOL_MSGANSWER :
				 {
					 PrintMessageViewer pmv = new PrintMessageViewer(tree1.getShell());
					 pmv.open(sf); 
				 }
				 break;
			   case SPOOL_RELEASE :
				 sf.release();
			     break;
			  }
		   }
		   // Reached only if every selected file was handled without an exception; after a failure
		   // the tree is not reloaded.
		   if (autoRefresh) 
			  loadTree();
		}
		catch(Exception ez)
		{
			showErrMsgBox(ez);
		}
	}

	/**
	 * Load OutputQueue
	 * 
	 * @throws Exception 
	 */
	private void loadQueueName() throws Exception
	{
		// Collects the path of every output queue the connection can list, in enumeration order,
		// into the queueName array; the list is closed only after its contents are copied.
		OutputQueueList oql = new OutputQueueList(manager.getAs400());
		oql.openSynchronously();
        Enumeration en = oql.getObjects();
        OutputQueue oq;
        Vector <String> vec = new Vector<String>();
        while (en.hasMoreElements())
        {
           oq = (OutputQueue)en.nextElement();
           vec.add(oq.getPath());
        }
        queueName = new String[vec.size()];
        for (int i = 0; i < queueName.length; i++)
        	queueName[i] = vec.elementAt(i);
        oql.close();
	}
	
	/**
	 * Listener method
	 */
	public void handleEvent(Event evt) 
	{
        // The two checkboxes are tested separately from the toolbar chain. Toggling "all users"
        // reloads at once, while toggling auto refresh only stores the flag for the next action.
        if (evt.widget == bAllUser)
        	manageSpool(SPOOL_REFRESH);
        
        if (evt.widget == bAutoRefresh)
        	autoRefresh = bAutoRefresh.getSelection();
		  
		if (evt.widget == tiRefresh)
			manageSpool(SPOOL_REFRESH);
		else
		    if (evt.widget == tiPreview)
			    manageSpool(SPOOL_PREVIEW);
        	else
        		if (evt.widget == tiClose)
        			manageSpool(SPOOL_DELETE);
 	        	else
 	        		if (evt.widget == tiHeld)
 	        			manageSpool(SPOOL_HOLD);
	 	        	else
	 	        		if (evt.widget == tiRelease)
	 	        			manageSpool(SPOOL_RELEASE);
	 	        		else
	 	        			if (evt.widget == tiAnswer)
	 	        				manageSpool(SPOOL_MSGANSWER);
		 	        		else
		 	        		    if (evt.widget == tiChange)
		 	        		    	manageSpool(SPOOL_CHANGE);
		
	}

	/**
	 * (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#isVideoExtension()
	 */
	public boolean isVideoExtension()
	{
		return true;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.pelladex.intview.extensions.GenericExtension#isEnabled()
	 */
	public boolean isEnabled() 
	{
		return true;
	}
	

	/**
	 * toggle right area used to search (Extension)
	 */
	public void toggleRightArea(boolean enabled, Composite parent) 
	{
	}

}
