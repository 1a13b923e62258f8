/*
 * Desktop window for the job server: it builds a row of start, stop and edit buttons over a
 * read-only log, creates and starts a ScheduleMgr, and runs the SWT event loop until the process
 * exits. Button presses and the window's Close event all go to one handleEvent, which pauses or
 * resumes the schedules, opens the schedule editor, or closes the manager and ends the JVM. The
 * manager reports back through handleScheduleEvent, which adds a timestamped, coloured line to the
 * log on the UI thread. When a system tray exists, the window starts hidden and the tray menu
 * shows or hides it.
 */
package com.pelladex.intview.schedulesrv;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.events.ScheduleEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.listeners.ScheduleListener;
import com.pelladex.intview.schedulesrv.schedule.editor.ScheduleEditor;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Acts as the listener for both kinds of event: SWT widget events and schedule events from
 * ScheduleMgr.
 */
public class SchedulesrvUI implements ScheduleListener, Listener {
	
	Shell shell = null;
	private Display display = null;
	
	private Button startButton = null;
	private Button stopButton = null;
	private Button editButton = null;
	
	StyledText logText = null;
	
	/**
	 * Created and started inside the constructor; every button action and the exit path call into
	 * it.
	 */
	private ScheduleMgr scheduleMgr = null;

	
	/**
	 * The constructor runs the event loop itself and ends with System.exit, so this call does not
	 * return while the window is open.
	 */
	public static void main(String argv[]) {
		try {
			new SchedulesrvUI();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public SchedulesrvUI() throws IOException {

		FileSystemFinder fsfind = new FileSystemFinder();
		
		// SWT expects the application name to be set before the Display is created.
		Display.setAppName("Intview job server 1.0");
		display = new Display();
		shell = new Shell(display,SWT.CLOSE | SWT.TITLE | SWT.MIN);
		shell.setText("Intview Job Server 1.0");

		URL schedulesrvIconUrl = null;
		// The icon is optional: if the resource is not found, the shell keeps no image, and the
		// tray item later copies that same null image.
		if ((schedulesrvIconUrl=fsfind.getURL("resources/schedulesrv.png"))!= null) {
						
			shell.setImage(new Image(display,new ImageData(schedulesrvIconUrl.openStream() )));			
			
		}
		
		GridLayout layout1 = new GridLayout(1,false);
		shell.setLayout(layout1);
				
		Canvas buttonCanvas = new Canvas(shell,SWT.NONE);
		buttonCanvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three columns, one for each button.
		buttonCanvas.setLayout(new GridLayout(3,false));
		
		startButton = new Button(buttonCanvas, SWT.PUSH);
		startButton.setText("Avvio");
		startButton.setToolTipText("Avvio del server");
		// The manager is started running at the end of the constructor, so start begins disabled
		// and stop enabled.
		startButton.setEnabled(false);
		
		GridData gridData = new GridData();
		gridData.widthHint=100;
		startButton.setLayoutData(gridData);
		
		stopButton = new Button(buttonCanvas,SWT.PUSH);
		stopButton.setText("Arresto");
		stopButton.setToolTipText("Arresto del server");
		stopButton.setEnabled(true);
		
		gridData = new GridData();
		gridData.widthHint=100;
		stopButton.setLayoutData(gridData);
		
		editButton = new Button(buttonCanvas,SWT.PUSH);
		editButton.setText("Modifica");
		editButton.setToolTipText("Modifica un lavoro");
		editButton.setEnabled(true);

		gridData = new GridData();
		gridData.widthHint=100;
		editButton.setLayoutData(gridData);
		// Editing is allowed only while the schedules are paused; pauseSchedules and
		// resumeSchedules keep this toggle.
		editButton.setEnabled(false);

		logText = new StyledText(shell,  SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		logText.setEditable(false);
		
		gridData = new GridData();
		gridData.widthHint=400;
		gridData.heightHint=300;
		logText.setLayoutData(gridData);
		
		// The Close listener goes to handleEvent, which ends the whole process; hiding the window
		// from the tray menu only makes it invisible and does not close it.
		shell.addListener(SWT.Close,this);	
		
		// All three buttons share handleEvent, which tells them apart by event.widget.
		startButton.addListener(SWT.Selection,this);
		stopButton.addListener(SWT.Selection,this);
		editButton.addListener(SWT.Selection,this);
		
		// getSystemTray returns null on platforms without a tray; the later hide step checks the
		// same condition.
		Tray tray = shell.getDisplay().getSystemTray ();
		if (tray == null) {
			System.out.println ("The system tray is not available");
		} else {
			final TrayItem item = new TrayItem (tray, SWT.NONE);
			item.setToolTipText("Intview scheduler");
			final Menu menu = new Menu (SchedulesrvUI.this.shell, SWT.POP_UP);
			
			MenuItem itemOpen = new MenuItem (menu, SWT.PUSH);
			itemOpen.setText ("Mostra");
			itemOpen.addListener (SWT.Selection, new Listener () {
				public void handleEvent (Event event) {
					SchedulesrvUI.this.shell.open();
				}
			});
			
			MenuItem itemClose = new MenuItem (menu, SWT.PUSH);
			itemClose.setText ("Nascondi");
			itemClose.addListener (SWT.Selection, new Listener () {
				public void handleEvent (Event event) {
						SchedulesrvUI.this.shell.setVisible(false);
				}
			});
			// MenuDetect fires on the tray icon's context click and pops up the Mostra/Nascondi
			// menu.
			item.addListener (SWT.MenuDetect, new Listener () {
				public void handleEvent (Event event) {
					menu.setVisible (true);
				}
			});
			item.setImage(shell.getImage());
		}
		
		try {
			
			// If the manager cannot be created or started, the error is shown in a dialog and the
			// process exits before the window is ever opened.
			scheduleMgr = new ScheduleMgr();
			scheduleMgr.addScheduleListener(this);
			scheduleMgr.start();
			
		}catch (Exception e) {
			showError(e);
			System.exit(0);
		}
		
		shell.pack(true);
		
		shell.open();

		// Without a tray nothing could show the window again, so it stays visible.
		if (tray != null) shell.setVisible(false);

		
		// Standard SWT loop: it dispatches pending events and sleeps when none are waiting, until
		// the shell is disposed.
		while (!shell.isDisposed()) {
		if (!display.readAndDispatch())
			display.sleep();
		}
		
		display.dispose();
		
		System.exit(0);
		
	}

	
	public void handleEvent(Event event) {
		
		try {

			// exitApplication ends the JVM, so a Close event never reaches the widget checks
			// below.
			if (event.type == SWT.Close) {

				exitApplication();
				
			}
			
			if (event.widget == startButton){
				
				resumeSchedules();
				
			}
			
			if (event.widget == stopButton){
				
				pauseSchedules();

			}
			
			if (event.widget == editButton ) {
				
				openScheduleEditor();
				
			}
		
		}catch (Exception e) {
			// Setting doit to false vetoes the event, so a Close that fails while shutting down
			// leaves the window open.
			showError(e);
			event.doit = false;
		}
		
	}
	
	private void openScheduleEditor () throws IntViewException {

		ScheduleEditor scheduleEditor = null;
		
		// The editor works on the manager's schedule collection, and the manager saves it once
		// open() has returned.
		scheduleEditor = new ScheduleEditor(this.shell,scheduleMgr.getSchedules());
		scheduleEditor.open();
		
		scheduleMgr.saveSchedule();
	
	}
	
	/**
	 * Holds the schedules, then enables start and edit and disables stop.
	 */
	private void pauseSchedules(){
		
		scheduleMgr.holdSchedules();
		
		startButton.setEnabled(true);
		stopButton.setEnabled(false);
		editButton.setEnabled(true);
		
	}
	
	/**
	 * Mirrors pauseSchedules: it releases the schedules and locks editing again.
	 */
	private void resumeSchedules() {
		
		scheduleMgr.releaseSchedules();
		
		startButton.setEnabled(false);
		stopButton.setEnabled(true);
		editButton.setEnabled(false);
		
	}
	
	private void exitApplication() {
		
		scheduleMgr.close();
		
		System.exit(0);
		
	}
	
	private void showError (Exception e) {
		
		IntViewErrorMessage errorBox = null;
		
		errorBox = new IntViewErrorMessage(shell);
		errorBox.open(e);
		
	}


	@Override
	public void handleScheduleEvent(final ScheduleEvent sevent) {
			
		// syncExec runs the block on the UI thread and blocks the caller until it finishes, so
		// widgets are touched only from the UI thread.
		display.syncExec(
				
			   new Runnable(){
				     
					public void run(){
				    	  
				    	 String msgPrimaStringa = null;
				    	 String msgSecondaStringa = null;
				    	 
				    	 // An event with no type adds nothing to the log.
				    	 String msgType =   sevent.getSType() != null ? sevent.getSType().toString() : null;

				    	 
				    	 // ScheduleMgr invia il titolo (sorgente), il testo e il tipo INFO, WARNING o ERROR.
				    	 if (msgType != null) {

				    		// INFO lines carry no type label; a WARNING from source "Job" yields
				    		// the prefix "WARNING Job: ".
				    		msgPrimaStringa = (msgType.equals("INFO") ? "" : msgType + " ") + sevent.getSource() + ": ";
				    		msgSecondaStringa = sevent.getMessag();
				    		 
				    		 
				    	    // Two styles: the prefix bold blue, the detail red. Offsets are
				    	    // relative to the message (shifted to the text offsets below).
				    	    StyleRange[]   styleRanges = new StyleRange[2];
		
				    	    int styleStart = 0;
				    	    int length = msgPrimaStringa.length();
		
				    	    StyleRange styleRange = new StyleRange(styleStart, length, display.getSystemColor(SWT.COLOR_BLUE),null, SWT.BOLD);
	    	    
				    	    styleRanges[0]= styleRange;
	    	    
				    	    // The detail range starts where the prefix ends, so the two ranges are
				    	    // contiguous.
				    	    styleStart = msgPrimaStringa.length();
				    	    length = msgSecondaStringa.length();

				    	    styleRange = new StyleRange(styleStart, length, display.getSystemColor(SWT.COLOR_RED),null,SWT.NORMAL);
	    	    
				    	    styleRanges[1] = styleRange;
		
				    	    Calendar c = Calendar.getInstance();
				    	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	    	        
				    	    // The ranges start after the time prefix; the message may hold line
				    	    // breaks, so the range replaced runs from the start of the text added to its end.
				    	    String timePrefix = "  "+sdf.format(c.getTime())+" - ";
				    	    int lineStart = logText.getCharCount();
				    	    logText.append(timePrefix+msgPrimaStringa+msgSecondaStringa+"\n");
	    	        
				    	    // Example: with 120 characters already in the log and the 13-character
				    	    // prefix "  12:00:00 - ", a 5-character prefix range moves to start
				    	    // 133 and the detail range to start 138.
				    	    for (StyleRange range : styleRanges) range.start += lineStart + timePrefix.length();
				    	    logText.replaceStyleRanges(lineStart, logText.getCharCount()-lineStart, styleRanges);
				    	}
					    	
				}
					  
		});

		
	}

}
