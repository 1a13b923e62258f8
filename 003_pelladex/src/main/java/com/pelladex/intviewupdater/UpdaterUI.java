/*
 * Builds an SWT window with update, exit and abort buttons, an advice label and a read-only combo
 * used as a log, then runs the SWT event loop until the window is disposed. Clicking update
 * creates an UpdateManager, registers this window as its listener and starts it. The manager
 * reports progress through manageEvt, which switches button states, shows dialogs and appends each
 * event's text to the combo. Closing the window or pressing exit both go through exit, which
 * closes the manager, disposes the widgets and ends the process.
 */
package com.pelladex.intviewupdater;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intviewupdater.events.UpdaterEvent;
import com.pelladex.intviewupdater.interfaces.UpdaterListener;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class UpdaterUI implements UpdaterListener {

	public static final String VERSION="1.0";
	
	private Shell shell = null;
	private Display dsp = null;
	private Combo cMsg = null;
	private Button bOk = null;
	private Button bCancel = null;
	private Button bAbort = null;
	private UpdateManager manager = null;
	
	public static void main(String[] args) {
		new UpdaterUI();
	}
	
	/**
	 * The constructor does not return until the window is disposed, because openVideo runs the
	 * event loop itself.
	 */
	public UpdaterUI() {
		localInit();
		openVideo();
	}
	
	/**
	 * The thread sleeps whenever no event is pending, so it waits instead of spinning.
	 */
	private void openVideo() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!dsp.readAndDispatch())
				dsp.sleep();
		}
	}
	
	/**
	 * Any failure while building the window is shown in an error dialog, and the process then ends
	 * with status 1.
	 */
	private void localInit() {
		try {
			videoInit();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
			mb.setText("Errore!");
			mb.setMessage(e.toString());
			mb.open();
			System.exit(1);
		}
	}

	private void videoInit() throws Exception {
		loadShell();
		loadVideoContent();
	}

	/**
	 * With the three-column grid from loadShell, the three 150-pixel buttons fill the first row,
	 * and the label and the combo each span a full row. Abort stays disabled until a START event
	 * arrives.
	 */
	private void loadVideoContent() throws IntViewException {
		GridData gd;
		bOk = new Button(shell,SWT.PUSH);
		bOk.setText("Aggiorna");
		bOk.setToolTipText("Aggiornamento programma da web");
		gd = new GridData();
		gd.widthHint = 150;
		bOk.setLayoutData(gd);
		bCancel = new Button(shell,SWT.PUSH);
		bCancel.setText("Esci");
		bCancel.setToolTipText("Esci dal software di aggiornamento");
		gd = new GridData();
		gd.widthHint = 150;
		bCancel.setLayoutData(gd);
		bAbort = new Button(shell,SWT.PUSH);
		bAbort.setText("Annulla");
		bAbort.setToolTipText("Annulla l'aggiornamento in corso");
		gd = new GridData();
		gd.widthHint = 150;
		bAbort.setLayoutData(gd);
		Label l = new Label(shell,SWT.BORDER);
		l.setText("Prima di procedere chiudere tutte le sessioni di IntView client");
		gd = new GridData();
		gd.horizontalSpan=3;
		l.setLayoutData(gd);
		cMsg = new Combo(shell,SWT.READ_ONLY|SWT.DROP_DOWN);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan=3;
		cMsg.setLayoutData(gd);
		bAbort.setEnabled(false);
		bOk.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				startUpdate();
			}
		});
		bCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				exit();
			}
		});
		bAbort.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				stopUpdate();
			}
		});
		shell.pack();
	}

	/**
	 * Must run before loadVideoContent, which adds its widgets to the shell created here. If the
	 * icon resource is not found, the window simply has no icon.
	 */
	private void loadShell() throws Exception {
		Display.setAppName("IntView Updater");
		dsp = new Display();
		shell = new Shell(dsp, SWT.SHELL_TRIM);
		shell.setText("IntView Updater "+VERSION);
		FileSystemFinder fsf = new FileSystemFinder();
		URL url=fsf.getURL("resources/icon.png");
		if (url!=null)
			shell.setImage(new Image(dsp, new ImageData(url.openStream())));
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 1;
		shell.setLayout(layout);
		shell.addShellListener(new ShellHandler());
	}

	/**
	 * A new manager is made on each click; the update button is disabled by the START event, not
	 * here.
	 */
	private void startUpdate() {
		manager=new UpdateManager();
		manager.addUpdaterListener(this);
		manager.start();
	}

	private void stopUpdate() {
		if (manager!=null)
			try {
				manager.stopUpdate();
			} catch (Exception e) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
				mb.setText("Errore!");
				mb.setMessage(e.toString());
				mb.open();
			}
	}
	
	/**
	 * Errors during cleanup are swallowed so that they do not stop the call to System.exit(0).
	 */
	private void exit() {
		try {
			if (manager!=null)
				manager.close();
			if (!shell.isDisposed())
				shell.dispose();
			if (!dsp.isDisposed())
				dsp.dispose();
		} catch (Exception e) {
		}
		System.exit(0);
	}
	
	class ShellHandler implements ShellListener {

		/**
		 * Sends a window close through the same cleanup as the exit button.
		 */
		public void shellClosed(ShellEvent event) {
			exit();
		}

		public void shellActivated(ShellEvent event) {
		}

		public void shellDeactivated(ShellEvent e) {
		}

		public void shellDeiconified(ShellEvent e) {
		}

		public void shellIconified(ShellEvent e) {
		}
	}

	@Override
	public void manageEvt(UpdaterEvent ue) {
		final UpdaterEvent updaterEvent=ue;
		 // syncExec runs the body on the UI thread, the only thread allowed to touch the widgets,
		 // and blocks the reporting thread until it finishes.
		 shell.getDisplay().syncExec(new Runnable()
	        {
	            public void run()
	            {
	    			try {
	    				switch (updaterEvent.getEvtType()) {
	    				case WARNING:
	    					MessageBox mb1 = new MessageBox(shell, SWT.ICON_WARNING|SWT.OK);
	    					mb1.setText("Attenzione");
	    					mb1.setMessage(updaterEvent.getValueStr());
	    					mb1.open();
	    					break;
	    				case ERROR:
	    					MessageBox mb2 = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
	    					mb2.setText("Errore");
	    					mb2.setMessage(updaterEvent.getValueStr());
	    					mb2.open();
	    					break;
	    				// The log is cleared before this event's own text is appended below, so
	    				// each run's log starts with it.
	    				case START:
	    					bOk.setEnabled(false);
	    					bCancel.setEnabled(false);
	    					bAbort.setEnabled(true);
	    					cMsg.removeAll();
	    					break;
	    				// After a completed run only exit stays enabled.
	    				case STOP:
	    					bOk.setEnabled(false);
	    					bCancel.setEnabled(true);
	    					bAbort.setEnabled(false);
	    					MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.OK);
	    					mb.setText("Messaggio");
	    					mb.setMessage("Aggiornamento completato correttamente");
	    					mb.open();
	    					break;
	    				default:
	    					break;
	    				}
	    				// Every event type is logged, WARNING and ERROR once their dialogs are
	    				// closed, and the newest entry is selected.
	    				cMsg.add(updaterEvent.getValueStr());
	    				cMsg.select(cMsg.getItemCount()-1);
	    			} catch (Exception e) {
	    				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
	    				mb.setText("Errore!");
	    				mb.setMessage(e.toString());
	    				mb.open();
	    			}
	            }
	    });
	}
}
