package com.pelladex.intview.commons;

/**
 * A user account of a system (AS400User) or of a database (SqlUser).
 */
public class GenericUser {

	private final String account;

	/**
	 * The account is fixed at construction; there is no setter.
	 */
	public GenericUser(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}
}
