/*
 * Stores and caches which actions run for each key of user, property and value and for each
 * operation type. On the first getEvent for a key, its rows are read from the table, grouped into
 * one event per operation type, and kept in a synchronized map. deleteEvent and updateEvent write
 * to the table first and then adjust the cache. executeEvents looks up each authorization's event
 * for an operation and runs its actions in order.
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

public class DocsEventManager 
{
    private SqlAgent agent = null;
    /**
     * Maps a key to a map of operation type to event. A key present with a null value was loaded
     * and has no events, so getEvent does not query again; a missing key was never loaded.
     */
    private Map<DocEventKey, HashMap<DocOperationType, DocEvent>> events = null;
    private EnvironmentManager envManager = null;
    
    public DocsEventManager(SqlAgent agent, EnvironmentManager envManager) throws IntViewException
    {
        this.agent = agent;
        this.envManager = envManager;
        
        this.events = Collections.synchronizedMap(new HashMap<DocEventKey, HashMap<DocOperationType, DocEvent>>());        
    }
    
    protected boolean loadEvents(DocEventKey auth) throws IntViewException
    {
        boolean found = false;
        
        try
        {
            // Drops any cached entry so that the rows read below rebuild it from scratch.
            this.events.remove(auth);
            
            // Each value goes through the agent's fixStringSpecialChars before it is placed inside
            // quotes in the statement.
            String n = this.agent.fixStringSpecialChars(auth.getUser());
            String p = this.agent.fixStringSpecialChars(auth.getProp());
            String v = this.agent.fixStringSpecialChars(auth.getValue());
            
            // Ordering by type and then by action makes each event's actions arrive in action
            // order.
            ResultSet rs = this.agent.executeSelect(
                    "select * from " + DocEvent.SQL_TABLE_NAME 
                    + " where " + DocEvent.SQL_EVENT_USER + "='" + n 
                    + "' and " + DocEvent.SQL_EVENT_PROPERTY  + "='" + p
                    + "' and " + DocEvent.SQL_EVENT_PROP_VALUE + "='" + v
                    + "' order by " + DocEvent.SQL_EVENT_PROP_TYPE
                    + ", " + DocEvent.SQL_EVENT_PROP_ACTION, false);
            
            while(rs.next())
            {
                DocOperationType dot = 
                    DocOperationType.getOperationByName(rs.getString(DocEvent.SQL_EVENT_PROP_TYPE));

                DocEvent de = null;

                // Rows are grouped by operation type: for example, two rows of type A and one of
                // type B give two events, A with two actions and B with one.
                HashMap<DocOperationType, DocEvent> hm = this.events.get(auth);
                if(hm != null)
                    de = hm.get(dot);
                else
                {
                    hm = new HashMap<DocOperationType, DocEvent>();
                    this.events.put(auth, hm);
                }

                if(de == null)
                {
                    de = new DocEvent();
                    de.setEventType(dot);
                    de.setUserAuth(auth);
                    
                    hm.put(dot, de);
                }
                
                // The stored action name is resolved through the actions manager to the action
                // object that is added to the event.
                de.addAction(this.envManager.getActionsMgr().getAction(rs.getString(DocEvent.SQL_EVENT_PROP_ACTION)));

                if(!found)
                    found = true;
            }
            
            this.agent.closeSelect(rs);
            rs.close();

            // remember that this key has no events, so it is not reloaded
            if(!found)
                this.events.put(auth, null);
            
            // True when at least one row was read for the key.
            return found;
        }
        catch (IntViewException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Failures other than application exceptions are wrapped as an SqlException.
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.authrtv"), e);
        }
    }
    
    public boolean close()
    {
        return true;
    }
    
    public DocEvent getEvent(DocEventKey auth, DocOperationType dot) throws IntViewException
    {
        // containsKey is used instead of get, so a key cached with a null value counts as loaded
        // and is not queried again.
        if(!this.events.containsKey(auth))
        {
            loadEvents(auth);
        }
        
        HashMap<DocOperationType, DocEvent> hm = this.events.get(auth);
        if(hm == null)
            return null;
        
        return hm.get(dot);
    }

    public synchronized void deleteEvent(DocEvent event) throws Exception
    {
        // Removes every row for the event's key and operation type, whatever actions those rows
        // hold, and then drops that type from the cached map if the key is loaded.
        String sql = "delete from " + DocEvent.SQL_TABLE_NAME
                    + " where " + DocEvent.SQL_EVENT_USER + "='" + this.agent.fixStringSpecialChars(event.getUserAuth().getUser()) + "' and "
                    + DocEvent.SQL_EVENT_PROPERTY + "='" + this.agent.fixStringSpecialChars(event.getUserAuth().getProp()) + "' and "
                    + DocEvent.SQL_EVENT_PROP_VALUE + "='" + this.agent.fixStringSpecialChars(event.getUserAuth().getValue()) + "' and "
                    + DocEvent.SQL_EVENT_PROP_TYPE + "='" + event.getEventType().getName() + "'";
            

        this.agent.executeUpdate(sql);
        
        HashMap<DocOperationType, DocEvent> hm = this.events.get(event.getUserAuth());
        if(hm != null)
            hm.remove(event.getEventType());
    }

    public synchronized void updateEvent(DocEvent oldEvent, DocEvent newEvent) throws Exception
    {
        // An unchanged event, as judged by DocEvent.equals, causes no database work.
        if(oldEvent != null && oldEvent.equals(newEvent))
            return;
        
        // Old rows are removed first, then one row is inserted for each action of the new event;
        // an event with no actions inserts nothing.
        if(oldEvent != null)
            deleteEvent(oldEvent);
        
        String sql = null;
        
        String n = this.agent.fixStringSpecialChars(newEvent.getUserAuth().getUser());
        String p = this.agent.fixStringSpecialChars(newEvent.getUserAuth().getProp());
        String v = this.agent.fixStringSpecialChars(newEvent.getUserAuth().getValue());
        String t = newEvent.getEventType().getName();

        for(AbstractDocAction da : newEvent.getActions())
        {
            sql = "insert into " + DocEvent.SQL_TABLE_NAME 
                    + " (" + DocEvent.SQL_EVENT_USER + ", "
                    + DocEvent.SQL_EVENT_PROPERTY + ", "
                    + DocEvent.SQL_EVENT_PROP_VALUE + ", "
                    + DocEvent.SQL_EVENT_PROP_TYPE + ", "
                    + DocEvent.SQL_EVENT_PROP_ACTION + ") "
                    + "values("
                    + "'" + n + "', "
                    + "'" + p + "', "
                    + "'" + v + "', "
                    + "'" + t + "', "
                    + "'" + da.getActionName() + "')";
            
            this.agent.executeUpdate(sql);
        }
        
        // only refresh the cache for keys that were already loaded
        if(this.events.containsKey(newEvent.getUserAuth()))
        {
            HashMap<DocOperationType, DocEvent> hm = this.events.get(newEvent.getUserAuth());
            // A key cached as having no events gets a fresh map, so the new event is visible
            // without a reload.
            if(hm == null)
            {
                hm = new HashMap<DocOperationType, DocEvent>();
                this.events.put(newEvent.getUserAuth(), hm);
            }
            hm.put(newEvent.getEventType(), newEvent);
        }
        
    }


    public SqlAgent getAgent()
    {
        return this.agent;
    }
    
    
    public void executeEvents(String user, Document doc, DocOperationType oper, 
                              Vector<UserAuth> usedAuths) throws IntViewException
    {
        try
        {
            for(UserAuth ua : usedAuths)
            {
                // Each authorization's user, property and value form a key, so one document
                // operation can run actions from several keys.
                DocEventKey dek = new DocEventKey(ua.getAuthUser(), ua.getAuthProp(), ua.getAuthPropValue());
                DocEvent de = this.getEvent(dek, oper);
                if(de != null)
                {
                    for(AbstractDocAction ada : de.getActions())
                    {
                        // Actions run in stored order; the first failure stops the rest and,
                        // unless it is an application exception, is wrapped as an ActionException.
                        ada.executeAction(user, doc, this.envManager);
                    }
                }
            }
        }
        catch (IntViewException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ActionException(ExceptionType.ERROR, Messages.getString("error.extensions.authevtcorr"), e);
        }
    }
}
