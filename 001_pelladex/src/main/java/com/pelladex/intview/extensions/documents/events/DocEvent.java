/*
 * Holds the actions bound to one key and operation type, with the events table's table and column
 * names as constants. The manager builds one per key and type from stored rows, and the editor
 * builds one from the checked rows to save.
 */
package com.pelladex.intview.extensions.documents.events;

import com.pelladex.intview.extensions.documents.actions.AbstractDocAction;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;

import java.util.Vector;

public class DocEvent {
	public static final String SQL_TABLE_NAME = "ivdevents";
	public static final String SQL_EVENT_USER = "ivdeuser";
	public static final String SQL_EVENT_PROPERTY = "ivdeprop";
	public static final String SQL_EVENT_PROP_VALUE = "ivdepropv";
	public static final String SQL_EVENT_PROP_TYPE = "ivdetype";
	public static final String SQL_EVENT_PROP_ACTION= "ivdeact";
	
	private DocEventKey docKey = null;
	private DocOperationType eventType = null;
	/**
	 * Actions in insertion order; the constructor creates the list empty, so it is never null.
	 */
	private Vector<AbstractDocAction> actions = null;
	
	public DocEvent() {
		this.actions = new Vector<AbstractDocAction>();
	}

	/**
	 * The copy gets its own list holding the same action references, so adding or removing actions
	 * on the copy leaves this event unchanged.
	 */
	protected DocEvent clone() throws CloneNotSupportedException {
		DocEvent ua = new DocEvent();
		ua.setEventType(this.eventType);
		ua.setUserAuth(this.docKey);
		
		for (AbstractDocAction a : this.actions) {
			ua.addAction(a);
		}
		
		return ua;
	}
		
	public void addAction(AbstractDocAction act) {
		this.actions.add(act);
	}
	
	public void delAction(AbstractDocAction act) {
		this.actions.remove(act);
	}
		
	public DocEventKey getUserAuth() {
		return docKey;
	}

	public void setUserAuth(DocEventKey docKey) {
		this.docKey = docKey;
	}

	public DocOperationType getEventType() {
		return eventType;
	}

	public void setEventType(DocOperationType eventType) {
		this.eventType = eventType;
	}

	public Vector<AbstractDocAction> getActions() {
		return actions;
	}
	
	/**
	 * Two events match when type and key are the same objects and the action lists hold the same
	 * members in any order, e.g. [A, B] equals [B, A]; anything not a DocEvent never matches.
	 */
	public boolean equals(Object obj) {
		if ( !(obj instanceof DocEvent) ) {
			return super.equals(obj);
		}
		
		DocEvent de = (DocEvent)obj;
		
		if ( de.getEventType()!=this.getEventType() ) {
			return false;
		}
		
		if ( de.getUserAuth()!=this.getUserAuth() ) {
			return false;
		}
		
		if ( de.getActions().size()!=this.getActions().size() ) {
			return false;
		}
		
		if ( !de.getActions().containsAll(this.getActions()) ) {
			return false;
		}
		else {
			return true;
		}
	}
}
