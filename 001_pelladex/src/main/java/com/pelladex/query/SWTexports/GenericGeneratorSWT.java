/*
 * Base class for exports: the constructor stores the query, its result and the shell, then runs
 * generateExport. generateExport picks the output path from the query's configured name, or asks
 * with a save dialog when video is set or no name is configured. It confirms overwriting when the
 * output is not set to override, then calls the subclass's generateSpecificOutput. Errors there
 * are shown in a message box.
 */
package com.pelladex.query.SWTexports;

import com.pelladex.query.business.IDBFieldFormatter;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBVideoQueryResult;
import com.pelladex.query.exceptions.ExportException;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public abstract class GenericGeneratorSWT {

	protected IDBQuery query = null;
	protected IDBVideoQueryResult queryRes = null;
	protected Shell shell = null;
	private String[] filterExtensions = null;
	private String dialogName = null;
	protected boolean video = false;

	public GenericGeneratorSWT(String[] filterExtensions, String dialogName, IDBQuery query, IDBVideoQueryResult queryRes, Shell shell, boolean video) {		
		this.query = query;
		this.queryRes = queryRes;
		this.shell = shell;
		this.filterExtensions = filterExtensions;
		this.dialogName = dialogName;
		this.video = video;

		// The export runs inside the constructor, before any subclass constructor body executes.
		generateExport();
	}

	protected void generateExport() 
	{
		String outPath = query.getQueryOutput().getOutName();
		if (video || (outPath == null || outPath.equals(""))) 
		{
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			dialog.setText("Salvataggio File " + dialogName);
			try {
				// A failure reading the property is ignored and the dialog keeps its default
				// folder.
				dialog.setFilterPath(System.getProperty("user.home"));
			} 
			catch (Exception exc) 
			{
			}
			dialog.setFilterExtensions(filterExtensions);
			outPath = dialog.open();
			if (outPath == null)
				throw sneakyThrow(new ExportException("Esportazione annullata"));
		}

		try 
		{
			File expFile = new File(outPath);
			if (expFile.exists() && !query.getQueryOutput().isOutOverride()) 
			{
				// Dialogo di conferma sovrascrittura del file
				MessageBox confBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
				confBox.setMessage("Il file esiste già, sovrascriverlo?");
				confBox.setText("Conferma sostituzione file");
				if (confBox.open() != SWT.OK)
					throw new ExportException("Esportazione annullata");
			}

			generateSpecificOutput(expFile, queryRes.getFFormatt());
		} 
		catch (Exception exec) 
		{
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(exec.getMessage() != null ? exec.getMessage() : exec.toString());
			box.setText("Errore!");
			box.open();
		}
	}

	abstract protected void generateSpecificOutput(File expFile, IDBFieldFormatter[] fform) throws IOException;

	@SneakyThrows
	protected void loadResultSet() 
	{
		// inizializzo la query, precaricando tutte le righe
		int rCount = 0;
		do 
		{
			rCount = queryRes.getRowCount();
			queryRes.loadMore();
		} while (queryRes.getRowCount() > rCount);
	}

	// Rilancia l'eccezione senza doverla dichiarare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
