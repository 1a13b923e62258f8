/*
 * Base class for SQL views that hold an SqlAgent, a view manager and a fixed filter, and that pass
 * default-selection, selection and update events to registered SqlSelectionListener objects.
 * Subclasses build their SWT content in startSql and move the current row with rowDown and rowUp.
 * The three fire methods notify listeners in the order they were registered. close empties the
 * listener list, so later events reach no one.
 */
package com.pelladex.intview.sql.views;

import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.listeners.SqlSelectionListener;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

public abstract class AbstractSqlView implements Listener {
	
	public SqlAgent agent = null;
	protected SqlToken[] sqlToken = null;
	/**
	 * Set once in the constructor and reachable only by subclasses, through getFilter.
	 */
	private final AbstractSqlFilter filter;
	public static final int MAX_ROWS_PER_SELECT = 64;
	private Vector listeners = null;
	public ISqlViewManager viewManager = null; 
	
	protected String name = null;
	
	public AbstractSqlView(SqlAgent agent,ISqlViewManager viewManager,AbstractSqlFilter filter) {
		this.agent=agent;
		this.viewManager = viewManager;
		this.filter = filter;
		listeners = new Vector();
		sqlToken = null;
	}
	
	public abstract Composite startSql(Composite composite);
	
	public abstract void rowDown();
	
	public abstract void rowUp();
	
	/**
	 * The Vector accepts duplicates, so a listener added twice is notified twice per event.
	 */
	public synchronized void addSqlSelectionListener(SqlSelectionListener sqlListener){
		listeners.add(sqlListener);
	}
	
	/**
	 * Removes only the first matching entry, so a listener added twice stays registered once.
	 */
	public synchronized void removeSqlSelectionListener(SqlSelectionListener sqlListener){
		listeners.remove(sqlListener);
	}
	
	protected void fireSqlDefaultSelectionEvent(SqlSelectionEvent event){
		// The fail-fast iterator runs without the view's lock, so a listener that adds or removes
		// listeners inside its callback makes this loop throw ConcurrentModificationException.
		Iterator it = listeners.iterator();
		while (it.hasNext()){
			SqlSelectionListener sqlListener = (SqlSelectionListener) it.next();
			sqlListener.rowDefaultSelected(event);
		}
	}
	
	protected void fireSqlSelectionEvent(SqlSelectionEvent event){
		Iterator it = listeners.iterator();
		while (it.hasNext()){
			SqlSelectionListener sqlListener = (SqlSelectionListener) it.next();
			sqlListener.rowSelected(event);
		}
	}
	
	protected void fireSqlUpdateEvent(SqlUpdateEvent event){
		Iterator it = listeners.iterator();
		while (it.hasNext()){
			SqlSelectionListener sqlListener = (SqlSelectionListener) it.next();
			sqlListener.updateExecuted(event);
		}
	}

	public SqlToken[] getSqlToken() {
		return sqlToken;
	}

	public void setSqlToken(SqlToken[] sqlToken) {
		this.sqlToken = sqlToken;
	}
	
	/**
	 * Exceptions while clearing are ignored and the result is always true; the view can still take
	 * new listeners afterwards.
	 */
	public boolean close(){
		try{
			listeners.removeAllElements();
		}catch (Exception e) {
		}
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setViewManager(ISqlViewManager viewManager) {
		this.viewManager = viewManager;
	}

	protected AbstractSqlFilter getFilter() {
		return filter;
	}
	
}
