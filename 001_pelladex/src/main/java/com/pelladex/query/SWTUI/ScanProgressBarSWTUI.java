/*
 * Shows a modal progress dialog while background ping threads probe the local subnet. open()
 * builds the shell and progress bar, starts the threads, then runs the SWT event loop, so it
 * returns only after the shell is disposed. Each thread reports through hostFound: an event whose
 * source text starts with "EOS" lowers the shared pending-thread count, and any other event lowers
 * the remaining count. hostFound then hands updateProgress to the UI thread, which either advances
 * the bar or closes the dialog once no threads are pending. addFound appends to the Vector the
 * caller passed in, so results outlive the dialog.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.events.HostFoundEvent;
import com.pelladex.query.interfaces.IDBHostListener;
import com.pelladex.query.network.IDBQueryNetPing;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ScanProgressBarSWTUI extends Dialog implements IDBHostListener {
	public static final int WIDTH = 400;
	public static final int HEIGHT = 100;
	Shell shell = null;
	
	private Composite progressComposite = null;
	ProgressBar progressBar = null;
	private int port = 0;

	/**
	 * Static, so it is shared by every instance; pingLocalSubnet resets it to zero and adds one
	 * per thread started, and "EOS" events subtract one.
	 */
	static int pendingCount = -1;
	/**
	 * Starts at 254 and drops by one per non-"EOS" event; the bar shows 254 - remaining, so 200
	 * remaining gives a selection of 54.
	 */
	static int remaining = -1;
	private Vector foundAddresses = null;
	private Display display = null;

	/**
	 * The Vector is stored by reference, so addresses added later are visible to the caller.
	 */
	public ScanProgressBarSWTUI(IDBQuery query, QuerySWTUI qSWTUI, Vector foundAddresses) {
		super(qSWTUI.getShell());
		port = query.getConn().getPort();
		this.foundAddresses = foundAddresses;
	}

	public void open() {
		setText("Ricerca host in corso");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE);
		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);
	
		createLayout();
	
		shell.open();

		// Kept in a field because hostFound runs on ping threads and needs the Display to reach
		// the UI thread.
		Display display = parent.getDisplay();
		this.display = display;

		// start the ping threads over the local subnet
		pingLocalSubnet();
		
		// Blocks here until updateProgress disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())	display.sleep();
		}
	}

	private void pingLocalSubnet() {
		InetAddress localJall[] = null;
		try {
			// Counters are reset before any thread starts, so every event of this scan counts from
			// a known start.
			pendingCount = 0;
			remaining = 254;
			InetAddress localAddress = InetAddress.getLocalHost();
			// One batch of threads is started for each address the local host name resolves to.
			localJall = InetAddress.getAllByName( localAddress.getHostName() );
			byte[] subnet;	
			for (int i = 0; i < localJall.length; i++) {
				subnet = localJall[i].getAddress();						
				// j takes 26 values per address (-128, -118, ... 122). The count is raised before
				// start(), so a thread that ends at once cannot bring pendingCount to zero too
				// early.
				for (int j = -128 ; j <= 127 ; j+=10 ) {
					ScanProgressBarSWTUI.adjustPending( 1 );
					IDBQueryNetPing ping = new IDBQueryNetPing(this, subnet, j, port);
					ping.addHostListener(this);
					ping.start();
				}		
			}
		} catch (UnknownHostException e) {
			// Lets UnknownHostException leave open() unchecked.
			throw sneakyThrow(e);
		}
	}

	private void createLayout() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		shell.setLayout(layout);
		progressComposite = new Composite(shell, SWT.NONE);
		GridData gdProgressComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		progressComposite.setLayoutData(gdProgressComposite);
		GridLayout lProgressComposite = new GridLayout(1, false);
		lProgressComposite.marginWidth = 4;
		progressComposite.setLayout(lProgressComposite);

		progressBar = new ProgressBar(progressComposite, SWT.HORIZONTAL);
		progressBar.setMinimum(0);
		progressBar.setMaximum(254);
		progressBar.setSelection(0);
		GridData gdProgressBar = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdProgressBar.grabExcessVerticalSpace = false;
		progressBar.setLayoutData(gdProgressBar);
	}

	// closes the dialog once every ping thread has ended
	private void updateProgress() {
		// A count of zero closes the dialog, which ends the loop in open(); otherwise only the bar
		// moves.
		if (pendingCount == 0
				& !shell.isDisposed()) {
			shell.dispose();
		} else {
			progressBar.setSelection( 254 - remaining );
		}
	}
	
	@Override
	protected void finalize() {
		try {
			if (shell != null && !shell.isDisposed())
				shell.dispose();
			super.finalize();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public synchronized void addFound(SocketAddress socketAddress) {
		foundAddresses.add(socketAddress);
	}

	/**
	 * Locks the class, so increments from the UI thread and decrements from ping threads do not
	 * interleave.
	 */
	private static synchronized void adjustPending( int n ) {
		pendingCount += n;
	}

	@Override
	public synchronized void hostFound(HostFoundEvent event) {
		String URISt = event.getSource().toString();
		if( URISt.startsWith("EOS") ) {
			adjustPending( -1 );
		} else {
			this.remaining -= 1;
		}
		// syncExec makes the calling ping thread wait until updateProgress has run on the UI
		// thread, the only thread allowed to touch the widgets.
		display.syncExec(new Runnable() {
			public void run() {
				updateProgress();
			}
		});
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged; the return type
		// lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
