/*
 * Identifies a stored event group by user, property and property value, and serves as the key of
 * the manager's event cache.
 */
package com.pelladex.intview.extensions.documents.events;

import java.util.Objects;

public class DocEventKey {
	private String user = null;
	private String prop = null;
	private String value = null;
	
	public DocEventKey(String user, String prop, String value) {
		this.user = user;
		this.prop = prop;
		this.value = value;
	}

	public String getUser() {
		return user;
	}

	public String getProp() {
		return prop;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * A key matches another only when user, property and value all match.
	 */
	public boolean equals(Object obj) {
		if ( !(obj instanceof DocEventKey) ) {
			return false;
		}
		
		DocEventKey h = (DocEventKey)obj;
		
		return this.user.equals(h.getUser()) 
		& this.prop.equals(h.getProp())
		& this.value.equals(h.getValue());
	}

	// Keys are used in hash maps, so equal keys must share a hash code
	public int hashCode() {
		return Objects.hash(this.user, this.prop, this.value);
	}
}
