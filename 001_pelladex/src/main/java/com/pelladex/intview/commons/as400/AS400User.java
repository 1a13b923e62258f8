/*
 * Represents an AS400 user by passing its name to GenericUser.
 */
package com.pelladex.intview.commons.as400;

import com.pelladex.intview.commons.GenericUser;

/**
 * Holds an AS400 user
 * 
 *
 */
public class AS400User extends GenericUser {

	public AS400User(String name) {
		super(name);
	}
}
