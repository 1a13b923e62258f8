/*
 * Contract for a task editor: it supplies an editing widget, builds the task, checks it and
 * describes it.
 */
package com.pelladex.intview.schedulesrv.schedule;

import org.eclipse.swt.widgets.Composite;

public interface TaskEditor {

	public Composite getVideo(Composite parent,Task task);
	
	public Task getNewTask();
	
	public boolean checkTask();
	
	public String getDescription();
	
}
