/*
 * Reacts to the four buttons of the correlated-query dialog by changing the dialog's vector of
 * correlations and its list widget together, so index i in one always matches index i in the
 * other. The open button only fills the read-only path field from a file dialog, and add and edit
 * then read that field. All state lives in the dialog object passed to the constructor.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQueryCorrelated;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Listens for Button Selection
 *
 */
class ButtonListener implements SelectionListener
{
	private QueryCorrelatedSWTUI swtui;
	
	/**
	 * Primary Constructor
	 * @param swtui
	 */
	ButtonListener(QueryCorrelatedSWTUI swtui)
	{
		this.swtui = swtui;
	}
	
	public void widgetSelected(SelectionEvent e)
	{
		if (e.getSource().equals(swtui.addButton)) this.addQuery();
		if (e.getSource().equals(swtui.editButton)) this.updateSelected();
		if (e.getSource().equals(swtui.deleteButton)) this.removeSelected();
		// The else pairs only with this last check, so pressing add, edit or delete also runs the
		// reset below: the path field is cleared, the selection dropped, and edit and delete stay
		// disabled until a list item is chosen again.
		if (e.getSource().equals(swtui.openButton)) this.browseQueryFile();
		else
		{
			// Reset
			swtui.addButton.setEnabled(true);
			swtui.editButton.setEnabled(false);
			swtui.deleteButton.setEnabled(false);
			swtui.queryPathText.setText("");
			swtui.pathList.deselectAll();
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e){}
	
	/**
	 * Browses For a Query File
	 */
	private void browseQueryFile()
	{
		String qbPath = swtui.query.getQueryBasePath();
		String exts[] = {"*.xmq"};	
		
		File txtFile = null;
		
		FileDialog dialog = new FileDialog(swtui.shell, SWT.OPEN);
		dialog.setText("Apetura Query");
		dialog.setFileName("*");
		dialog.setFilterPath(qbPath);
		dialog.setFilterExtensions(exts);	
		
		String textPath = dialog.open();
		
		if (textPath == null) return;
		
	    txtFile = new File(textPath);
	    
	    if (!txtFile.exists()) return;
	    
	    String selectedPath = txtFile.getAbsolutePath();
	    // Paths under the query base are kept relative to it, e.g. base /q/ and chosen /q/a/b.xmq
	    // give a/b.xmq; other paths stay absolute.
	    if (selectedPath.startsWith(qbPath)) selectedPath = selectedPath.substring(qbPath.length());
	    
	    swtui.queryPathText.setText(selectedPath);
	}
	
	/**
	 * Removes Selected Correlation
	 */
	private void removeSelected()
	{
		// Needs a selection, since index -1 would fail; delete is only enabled while an item is
		// selected.
		int selIndex = swtui.pathList.getSelectionIndex();
		swtui.queryCorrelations.removeElementAt(selIndex);
		swtui.pathList.remove(selIndex);
	}
	
	/**
	 * Updates Selected Correlation
	 *
	 */
	private void updateSelected()
	{
		int selIndex = swtui.pathList.getSelectionIndex();
		IDBQueryCorrelated qc = (IDBQueryCorrelated) swtui.queryCorrelations.elementAt(selIndex);
		qc.setQueryPath(swtui.queryPathText.getText());	
		swtui.pathList.setItem(selIndex, swtui.queryPathText.getText());
	}
	
	/**
	 * Adds a New Query
	 *
	 */
	private void addQuery()
	{
		// An empty path adds nothing.
		if (swtui.queryPathText.getText() == null || swtui.queryPathText.getText().equals("")) return;
		IDBQueryCorrelated qc = new IDBQueryCorrelated();
		qc.setQueryPath(swtui.queryPathText.getText());
		swtui.queryCorrelations.add(qc);
		swtui.pathList.add(swtui.queryPathText.getText());
	}
	
}
