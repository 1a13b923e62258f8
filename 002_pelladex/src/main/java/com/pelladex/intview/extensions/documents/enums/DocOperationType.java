/*
 * Lists the four document operations used by the authorization checks, each with a fixed name and
 * a description read from Messages when the enum is initialized. getOperationByName matches the
 * name exactly and returns null for unknown names.
 */
package com.pelladex.intview.extensions.documents.enums;

import com.pelladex.intview.commons.Messages;

public enum DocOperationType {
    READ("READ", Messages.getString("default.show")),
    INSERT("INSERT", Messages.getString("default.insert")),
    MODIFY("MODIFY", Messages.getString("default.modify")),
    DELETE("DELETE", Messages.getString("default.delete"));

    private String name = null;
    private String descr = null;

    private DocOperationType(String name, String descr) {
	this.name = name;
	this.descr = descr;
    }

    public String getName() {
	return name;
    }

    public String getDescr() {
	return descr;
    }

    public static DocOperationType getOperationByName(String name) {
	for (DocOperationType dot : DocOperationType.values())
	    if (dot.getName().equals(name))
		return dot;
	return null;
    }

}
