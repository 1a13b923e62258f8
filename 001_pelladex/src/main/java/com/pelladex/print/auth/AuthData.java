/*
 * Holds the saved list of sending accounts and looks one up by sender. On first use it builds a
 * lookup map keyed by the lowercased sender. Any sender with no match, and a null sender, gets the
 * entry whose sender is the "*" wildcard.
 */
package com.pelladex.print.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class AuthData {

	private List<AuthUser> authUsers;
	private transient AuthUser defaultUser;
	private transient Map<String, AuthUser> tmpUsers;

	public AuthData() {
		authUsers = new ArrayList<AuthUser>();
	}

	public AuthUser getAuthUser(String sender) {
		if (authUsers == null) {
			return null;
		}
		if (tmpUsers == null) {
			synchronized (this) {
				// Built only once per instance, so later changes to authUsers never reach the map.
				// Collectors.toMap throws IllegalStateException when two entries share a sender
				// ignoring case, and NullPointerException when a sender or value is null.
				tmpUsers = authUsers.stream().collect(Collectors.toMap(k -> k.getSender().toLowerCase(), k -> k));
				defaultUser = tmpUsers.get(AuthUser.DEFAULT_SENDER);
			}
		}
		if (sender == null) {
			sender = AuthUser.DEFAULT_SENDER;
		}
		return tmpUsers.getOrDefault(sender.toLowerCase(), defaultUser);
	}

	public List<AuthUser> getAuthUsers() {
		return this.authUsers;
	}

	public void setAuthUsers(List<AuthUser> authUsers) {
		this.authUsers = authUsers;
	}

}
