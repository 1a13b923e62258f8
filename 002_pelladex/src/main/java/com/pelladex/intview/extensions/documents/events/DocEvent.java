/*
 * Holds one event correlation: a key of user, property and value, one operation type, and the list
 * of actions tied to that pair. It also holds the column names of the table that stores it, with
 * one row per action. The manager builds these from table rows, and the editor builds one from
 * checked table rows before handing it to the manager.
 */
package com.pelladex.intview.extensions.documents.events;

import com.pelladex.intview.extensions.documents.actions.AbstractDocAction;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;

import java.util.Vector;

public class DocEvent 
{
    public static final String SQL_TABLE_NAME = "ivdevents";
    public static final String SQL_EVENT_USER = "ivdeuser";
    public static final String SQL_EVENT_PROPERTY = "ivdeprop";
    public static final String SQL_EVENT_PROP_VALUE = "ivdepropv";
    public static final String SQL_EVENT_PROP_TYPE = "ivdetype";
    public static final String SQL_EVENT_PROP_ACTION = "ivdeact";
    
    private DocEventKey docKey = null;
    private DocOperationType eventType = null;
    /**
     * Created in the constructor, so addAction and getActions never see null; getActions hands out
     * this same vector, so callers can change it directly.
     */
    private Vector<AbstractDocAction> actions = null;
    
    public DocEvent() 
    {
        this.actions = new Vector<AbstractDocAction>();
    }
    
    /**
     * Gives a new event with its own vector, but the key, the type and the action objects are the
     * same instances as in this one.
     */
    protected DocEvent clone() throws CloneNotSupportedException
    {
        DocEvent ua = new DocEvent();
        ua.setEventType(this.eventType);
        
        ua.setUserAuth(this.docKey);

        for(AbstractDocAction action : this.actions)
        {
            ua.addAction(action);                    
        }
        
        return ua;
    }
    
    public void addAction(AbstractDocAction act)
    {
        this.actions.add(act);
    }
    
    public void delAction(AbstractDocAction act)
    {
        this.actions.remove(act);
    }
    
    public DocEventKey getUserAuth()
    {
        return this.docKey;
    }
    

    public void setUserAuth(DocEventKey aKey)
    {
        this.docKey = aKey;
    }

    public DocOperationType getEventType()
    {
        return this.eventType;
    }
    
    public void setEventType(DocOperationType aType)
    {
        this.eventType = aType;
    }

    public Vector<AbstractDocAction> getActions()
    {
        return this.actions;
    }

    /**
     * Type and key are compared with !=, so only the same instances match. Actions match when both
     * lists have the same size and every action here is in the other, so [a,b] equals [b,a]. A
     * non-DocEvent falls to Object.equals, which is identity.
     */
    public boolean equals(Object obj) 
    {
        if(obj instanceof DocEvent == false)
            return super.equals(obj);
        
        DocEvent de = (DocEvent)obj;
        
        if(de.getEventType() != this.getEventType())
            return false;
        
        if(de.getUserAuth() != this.getUserAuth())
            return false;
        
        if(de.getActions().size() != this.getActions().size())
            return false;
        
        return de.getActions().containsAll(this.getActions());        
    }
}
