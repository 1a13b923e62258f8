/*
 * Shows a small modal progress window while query files are fetched from remote hosts and saved
 * under the local query base path. open builds the shell, then calls downloadQueries synchronously
 * before entering the event loop. downloadQueries asks an IDBQueryNetClient for each address's
 * query list and then each query's content, and writes every query to a file. A newer local file
 * is overwritten only after the user confirms. The first exception stops all remaining downloads
 * and is shown in an error box. The shell is then disposed, so the event loop in open ends at
 * once.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.network.IDBNetQuery;
import com.pelladex.query.network.IDBQueryNetClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class UpdateProgressSWTUI extends Dialog {
	
	public static final int WIDTH = 400;
	public static final int HEIGHT = 100;
	
	private IDBQuery dbQuery = null;
	
	private Shell progressShell = null;
	private Composite container = null;
	private Label statusLabel = null;
	private Display display = null;
	
	/**
	 * Elements are cast to InetSocketAddress in downloadQueries, one remote host per element,
	 * processed in index order.
	 */
	private Vector addresses = null;
	
	/**
	 * The dialog is parented to the QuerySWTUI's shell, so the progress window opens modal over
	 * it.
	 */
	public UpdateProgressSWTUI(IDBQuery dbQuery, QuerySWTUI parent, Vector addresses) {
		super(parent.getShell());
		this.dbQuery = dbQuery;
		this.addresses = addresses;
	}
	
	public void open() {
		this.setText("Aggiornamento query in corso");
		Shell parent = this.getParent();
		this.progressShell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE);
		this.progressShell.setText(this.getText());
		this.progressShell.setSize(UpdateProgressSWTUI.WIDTH, UpdateProgressSWTUI.HEIGHT);
		
		this.createLayout();
		
		this.progressShell.open();
		
		// Taken from the parent shell only after the progress shell is open; downloadQueries does
		// not use it.
		this.display = parent.getDisplay();
		
		// Runs to completion before the loop below starts and always disposes progressShell at its
		// end, so the loop usually exits on its first check.
		this.downloadQueries();
		
		while(!this.progressShell.isDisposed()) {
			if (!this.display.readAndDispatch()) {
				this.display.sleep();
			}
		}
	}
	
	private void downloadQueries() {
		try {
			// A single client, built on the same port as the local connection, is reused for every
			// address and query.
			IDBQueryNetClient client = new IDBQueryNetClient(this.dbQuery.getConn().getPort());
			for (int i = 0; i < this.addresses.size(); i++) {
				Vector queryList = client.getQueryList((InetSocketAddress)this.addresses.elementAt(i));
				for (int j = 0; j < queryList.size(); j++) {
					IDBNetQuery query = (IDBNetQuery)queryList.elementAt(j);
					// Fills in the content of the query object itself; it is read later through
					// getQueryContent.
					client.getQueryContent(query);
					this.statusLabel.setText("Aggiornamento: " + query.getQueryName() + "@" + query.getHostAdr().toString());
					
					// Controllo se esiste la cartella per la query
					String path = this.dbQuery.getQueryBasePath() + query.getDirName();
					File destDir = new File(path);
					File destFile = new File(path + query.getQueryName());
					// Both paths are checked on canonical form, so a directory or query name that
					// climbs out of the base path with ".." is rejected as a FileNotFoundException
					// before anything is created.
					if (!this.isInsideBasePath(destDir) || !this.isInsideBasePath(destFile))
						throw new FileNotFoundException("Percorso non valido: " + query.getDirName() + query.getQueryName());
					if (!destDir.exists())
						destDir.mkdirs();
					// The local copy is kept by default only when its modification time is later
					// than the remote getDateMod; equal or older files are overwritten without
					// asking.
					if (destFile.exists() && destFile.lastModified() > query.getDateMod()) {
						// Il file esiste già ed è più recente della versione remota
						MessageBox box = new MessageBox(this.progressShell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
						box.setText("Conferma sostituzione file");
						box.setMessage("L'archivio "+query.getQueryName()+"esiste già localmente\ned è più aggiornato della versione remota.\nSovrascriverlo?");
						// Cancel skips just this query and moves on to the next one in the list.
						if (box.open() != SWT.OK)
							continue;
						else
							destFile.delete();
					}
					// Copio il file contenente la query sul client
					PrintWriter out = null;
					// PrintWriter(File) creates or truncates the file, so the earlier delete is
					// not needed for the overwrite.
					out = new PrintWriter(destFile);
					out.print(query.getQueryContent().toString());
					out.flush();
					out.close();
				}
			}
		} catch (final Exception exc) {
			// A single catch covers every address: one failure abandons all queries not yet
			// written, including those on later hosts.
			MessageBox box = new MessageBox(this.progressShell, SWT.ICON_ERROR | SWT.OK);
			if (exc.getMessage() == null)
				box.setMessage(exc.toString());
			else
				box.setMessage(exc.getMessage());
			box.open();
		}
		// Guards against a second dispose.
		if (!this.progressShell.isDisposed())
			this.progressShell.dispose();
	}
	
	/**
	 * Performs the same per-query steps as the inner loop of downloadQueries, but a declined
	 * overwrite returns instead of continuing.
	 */
	private void downloadQuery(IDBNetQuery query) throws FileNotFoundException {
		this.statusLabel.setText("Aggiornamento: " + query.getQueryName() + "@" + query.getHostAdr().toString());
		
		// Controllo se esiste la cartella per la query
		String path = this.dbQuery.getQueryBasePath() + query.getDirName();
		File destDir = new File(path);
		File destFile = new File(path + query.getQueryName());
		if (!this.isInsideBasePath(destDir) || !this.isInsideBasePath(destFile))
			throw new FileNotFoundException("Percorso non valido: " + query.getDirName() + query.getQueryName());
		if (!destDir.exists())
			destDir.mkdirs();
		if (destFile.exists() && destFile.lastModified() > query.getDateMod()) {
			// Il file esiste già ed è più recente della versione remota
			MessageBox box = new MessageBox(this.progressShell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			box.setText("Conferma sostituzione file");
			box.setMessage("L'archivio "+query.getQueryName()+"esiste già localmente\ned è più aggiornato della versione remota.\nSovrascriverlo?");
			if (box.open() != SWT.OK)
				return;
			else
				destFile.delete();
		}
		// Copio il file contenente la query sul client
		PrintWriter out = null;
		out = new PrintWriter(destFile);
		out.print(query.getQueryContent().toString());
		out.flush();
		out.close();
	}

	/**
	 * Walks up the canonical file's parents, comparing each with the canonical base, so the file
	 * itself, the base, or anything below it returns true. Symbolic links and ".." are resolved
	 * first. For example, base/../other/x becomes other/x, whose parents never equal base. An
	 * IOException during canonicalization returns false, which rejects the path.
	 */
	private boolean isInsideBasePath(File file) {
		try {
			File base = new File(this.dbQuery.getQueryBasePath()).getCanonicalFile();
			for (File f = file.getCanonicalFile(); f != null; f = f.getParentFile()) {
				if (f.equals(base))
					return true;
			}
		} catch (IOException exc) {
		}
		return false;
	}

	/**
	 * Lays out one full-size container holding a single status label that fills the width and is
	 * updated for each query being downloaded.
	 */
	private void createLayout() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		this.progressShell.setLayout(layout);
		
		this.container = new Composite(this.progressShell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		this.container.setLayoutData(gridData);
		layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		this.container.setLayout(layout);
		
		this.statusLabel = new Label(this.container, SWT.NONE);
		this.statusLabel.setText("");
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessVerticalSpace = false;
		this.statusLabel.setLayoutData(gridData);
	}
	
	/**
	 * Disposes the shell if it was created and is still open when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (this.progressShell != null && !this.progressShell.isDisposed())
			this.progressShell.dispose();
		super.finalize();
	}
	
}
