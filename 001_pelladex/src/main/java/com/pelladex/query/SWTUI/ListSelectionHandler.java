/*
 * Keeps the buttons and path field in line with the list selection: with nothing selected only add
 * is enabled, otherwise add is disabled, edit and delete are enabled, and the field shows the path
 * of the correlation at the same index in the vector.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQueryCorrelated;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Handles List Selections
 *
 */
class ListSelectionHandler implements SelectionListener
{
	private QueryCorrelatedSWTUI swtui;
	
	ListSelectionHandler(QueryCorrelatedSWTUI swtui)
	{
		this.swtui = swtui;
	}
	
	public void widgetSelected(SelectionEvent arg0)
	{
		if (swtui.pathList.getSelectionIndex() == -1)
		{
			swtui.addButton.setEnabled(true);
			swtui.editButton.setEnabled(false);
			swtui.deleteButton.setEnabled(false);
			return;
		}
		
		swtui.addButton.setEnabled(false);
		swtui.editButton.setEnabled(true);
		swtui.deleteButton.setEnabled(true);
		IDBQueryCorrelated selQCorr = (IDBQueryCorrelated) swtui.queryCorrelations.elementAt(swtui.pathList.getSelectionIndex());
		swtui.queryPathText.setText(selQCorr.getQueryPath());
	
	}
	
	public void widgetDefaultSelected(SelectionEvent arg0){}

}
