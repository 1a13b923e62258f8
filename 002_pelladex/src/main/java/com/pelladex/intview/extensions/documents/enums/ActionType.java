/*
 * Lists the kinds of document action, each pairing a display name with the AbstractDocAction
 * subclass that implements it. getActionByName does a linear, case-sensitive search on the display
 * name and returns null when nothing matches.
 */
package com.pelladex.intview.extensions.documents.enums;

import com.pelladex.intview.extensions.documents.actions.AbstractDocAction;
import com.pelladex.intview.extensions.documents.actions.EmailDocAction;
import com.pelladex.intview.extensions.documents.actions.LogDocAction;

public enum ActionType {

    EMAIL("E-Mail", EmailDocAction.class),
    LOG("Log", LogDocAction.class);

    private String name = null;
    private Class<? extends AbstractDocAction> action;

    private ActionType(String name, Class<? extends AbstractDocAction> action) {
	this.name = name;
	this.action = action;
    }

    public String getName() {
	return name;
    }

    public static ActionType getActionByName(String name) {
	for (ActionType at : ActionType.values())
	    if (at.getName().equals(name))
		return at;
	return null;
    }

    public Class<? extends AbstractDocAction> getAction() {
	return action;
    }
}
