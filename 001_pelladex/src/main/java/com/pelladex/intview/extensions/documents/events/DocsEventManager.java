/*
 * Reads and writes the actions bound to each key and operation type in the events table, one row
 * per action, and caches them per key. getEvent loads a key's rows on first use, grouping them
 * into one event per type. The editor then calls updateEvent or deleteEvent, which change the rows
 * first and the cache after. executeEvents looks up the event for an operation under each
 * authorization in use and runs its actions.
 */
package com.pelladex.intview.extensions.documents.events;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.actions.AbstractDocAction;
import com.pelladex.intview.extensions.documents.auths.UserAuth;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DocsEventManager {
	private SqlAgent agent = null;
	/**
	 * Maps each key to its events by type; a key with a null value was loaded and has no rows,
	 * while a missing key was never loaded.
	 */
	private Map<DocEventKey, HashMap<DocOperationType, DocEvent>> events = null;
	private EnvironmentManager envManager = null;
	
	public DocsEventManager(SqlAgent agent, EnvironmentManager envManager) 
	throws IntViewException {
		this.agent = agent;
		this.envManager = envManager;
		this.events = Collections.synchronizedMap(new HashMap<DocEventKey, HashMap<DocOperationType,DocEvent>>());
	}
	
	protected boolean loadEvents(DocEventKey auth) throws IntViewException {
		boolean found = false;
		try {
			// Dropping the cached entry first lets the rows rebuild the map from scratch.
			this.events.remove(auth);
			// Each key part goes through the agent's fixStringSpecialChars before being placed
			// between quotes in the SQL.
			String n = this.agent.fixStringSpecialChars(auth.getUser());
			String p = this.agent.fixStringSpecialChars(auth.getProp());
			String v = this.agent.fixStringSpecialChars(auth.getValue());
			String sql = "select * from "
				+ "ivdevents"
				+ " where "
				+ "ivdeuser"
				+ "='"
				+ n
				+ "' and "
				+ "ivdeprop"
				+ "='"
				+ p
				+ "' and "
				+ "ivdepropv" 
				+ "='"
				+ v
				+ "'"
				+ " order by ivdetype, ivdeact";
			
			ResultSet rs = this.agent.executeSelect(sql, false);
			DocOperationType dot;
			DocEvent de;
			HashMap<DocOperationType, DocEvent> hm;
			// Rows for one type arrive together. Each row adds its action to that type's event,
			// creating the map and the event on first sight; e.g. rows (T1, a), (T1, b), (T2, c)
			// give two events, with two actions and one action.
			while (rs.next()) {
				dot = DocOperationType.getOperationByName(rs.getString("ivdetype"));
				de = null;
				hm = this.events.get(auth);
				if (hm!=null) {
					de = hm.get(dot);
				} else {
					hm = new HashMap<DocOperationType, DocEvent>();
					this.events.put(auth, hm);
				}
				
				if (de==null) {
					de = new DocEvent();
					de.setEventType(dot);
					de.setUserAuth(auth);
					hm.put(dot, de);
				}
				
				// The action is resolved by its stored name through the actions manager.
				de.addAction(this.envManager.getActionsMgr()
						.getAction(rs.getString("ivdeact")));
				
				if (!found) {
					found = true;
				}
			}
			
			this.agent.closeSelect(rs);
			rs.close();
			
			// a null entry marks a key already looked up without stored events
			if (!found) {
				this.events.put(auth, null);
			}
			
			return found;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, 
					Messages.getString("error.extensions.authrtv"), e);
		}
	}

	public boolean close() {
		return true;
	}
	
	public DocEvent getEvent(DocEventKey auth, DocOperationType dot) 
	throws IntViewException {
		// containsKey tells an unloaded key from one cached as empty, so a key without rows hits
		// the database only once.
		if (!this.events.containsKey(auth)) {
			this.loadEvents(auth);
		}
		
		HashMap<DocOperationType, DocEvent> hm = this.events.get(auth);
		if (hm==null) {
			return null;
		}
		
		return hm.get(dot);
	}

	/**
	 * Removes every row of the event's key and type, whatever actions they hold, then drops the
	 * type from the cached map if one exists.
	 */
	public synchronized void deleteEvent(DocEvent event) throws Exception {
		String sql = "delete from "
			+ "ivdevents"
			+ " where "
			+ "ivdeuser"
			+ "='"
			+ this.agent.fixStringSpecialChars(event.getUserAuth().getUser())
			+ "' and "
			+ "ivdeprop"
			+ "='"
			+ this.agent.fixStringSpecialChars(event.getUserAuth().getProp())
			+ "' and "
			+ "ivdepropv" 
			+ "='"
			+ this.agent.fixStringSpecialChars(event.getUserAuth().getValue())
			+ "' and "
			+ "ivdetype" 
			+ "='"
			+ event.getEventType().getName()
			+ "'";
		
		this.agent.executeUpdate(sql);
		HashMap<DocOperationType, DocEvent> hm = this.events.get(event.getUserAuth());
		if (hm!=null) {
			hm.remove(event.getEventType());
		}
	}

	public synchronized void updateEvent(DocEvent oldEvent, DocEvent newEvent)
			throws Exception {
		// An unchanged event leaves both the rows and the cache as they are.
		if (oldEvent!=null && oldEvent.equals(newEvent)) {
			return;
		}
		
		if (oldEvent!=null) {
			this.deleteEvent(oldEvent);
		}

		String sql = null;
		String n = this.agent.fixStringSpecialChars(newEvent.getUserAuth().getUser());
		String p = this.agent.fixStringSpecialChars(newEvent.getUserAuth().getProp());
		String v = this.agent.fixStringSpecialChars(newEvent.getUserAuth().getValue());
		String t = newEvent.getEventType().getName();
		
		// One insert per action; with an empty action list no rows are written.
		for (AbstractDocAction da : newEvent.getActions()) {
			sql = "insert into "
				+ "ivdevents" 
				+ " ("
				+ "ivdeuser"
				+ ", "
				+ "ivdeprop"  
				+ ", "
				+ "ivdepropv" 
				+ ", "
				+ "ivdetype"
				+ ", "
				+ "ivdeact"
				+ ")"
				+ " values"
				+ "("
				+ "'"
				+ n
				+ "'"
				+ ", "
				+ "'"
				+ p
				+ "'"
				+ ", "
				+ "'"
				+ v
				+ "'"
				+ ", "
				+ "'"
				+ t
				+ "'"
				+ ", "
				+ "'"
				+ this.agent.fixStringSpecialChars(da.getActionName())
				+ "'"
				+ ")";

			this.agent.executeUpdate(sql);
		}
		
		// The cache is touched only for keys already loaded; for other keys the next getEvent
		// reads the new rows. A null empty marker is replaced by a fresh map.
		if (this.events.containsKey(newEvent.getUserAuth())) {
			HashMap<DocOperationType, DocEvent> hm = this.events.get(newEvent.getUserAuth());
			if (hm==null) {
				hm = new HashMap<DocOperationType, DocEvent>();
				this.events.put(newEvent.getUserAuth(), hm);
			}
			hm.put(newEvent.getEventType(), newEvent);
		}
	}

	public SqlAgent getAgent() {
		return agent;
	}

	/**
	 * For each authorization used, runs the actions bound to the operation under that
	 * authorization's key, in list order. A failing action stops the rest, and failures other than
	 * IntViewException come back as an ActionException.
	 */
	public void executeEvents(String user, Document doc, DocOperationType oper,
			Vector<UserAuth> usedAuths) throws IntViewException {
		try {
			DocEventKey dek;
			DocEvent de;
			for (UserAuth ua : usedAuths) {
				dek = new DocEventKey(ua.getAuthUser(), ua.getAuthProp(), ua
						.getAuthPropValue());
				de = this.getEvent(dek, oper);

				if (de == null) {
					continue;
				}

				for (AbstractDocAction ada : de.getActions()) {
					ada.executeAction(user, doc, this.envManager);
				}
			}
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, 
					Messages.getString("error.extensions.authevtcorr"), e);
		}
	}
}
