/*
 * Gives SqlAgent.getSqlUsers a user type that adds nothing to GenericUser.
 */
package com.pelladex.intview.sql;

import com.pelladex.intview.commons.GenericUser;

public class SqlUser extends GenericUser{


	public SqlUser(String user) {
		super(user);
	}

}
