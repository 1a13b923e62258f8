/*
 * Lists the three kinds of document attribute: free text, a joined SQL table and a fixed value
 * list. Each carries a one-letter code stored in the database and a localized description for
 * display, and the two static lookups map either form back to a constant, returning null when
 * nothing matches.
 */
package com.pelladex.intview.extensions.documents.attributes;

import com.pelladex.intview.commons.Messages;

public enum AttributeType {
	TEXT("T", Messages.getString("default.text")), SQL("S", Messages
			.getString("text.extensions.documents.joinedtable")), FIXED(
			"F", Messages
					.getString("text.extensions.documents.fixedvalues"));
	
	
	private String attrName = null;
	private String attrDes = null;
	
	private AttributeType(String attrName, String attrDes) {
		this.attrName = attrName ;
		this.attrDes = attrDes ;
	}

	public String getAttrName() {
		return attrName;
	}
	

	public String getAttrDes() {
		return attrDes;
	}
	
	/**
	 * Matches the localized text exactly, so the result depends on the locale Messages is using.
	 */
	public static synchronized AttributeType getAttributeByDescr(String descr) {
		for(AttributeType a : AttributeType.values()) {
			if (a.getAttrDes().equals(descr)) {
				return a ;
			}
		}
		return null ;
	}
	
	/**
	 * Used when loading the stored type code; an unknown code gives null.
	 */
	public static synchronized AttributeType getAttributeByName(String name) {
		for(AttributeType a : AttributeType.values()) {
			if (a.getAttrName().equals(name)) {
				return a ;
			}
		}
		return null ;
	}
}
