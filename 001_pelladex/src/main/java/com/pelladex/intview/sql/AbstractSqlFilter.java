/*
 * Base for row-level filters over a ResultSet that keeps the user it was built for.
 */
package com.pelladex.intview.sql;

import java.sql.ResultSet;

public abstract class AbstractSqlFilter {

	private final String user;
	
	public AbstractSqlFilter(String user) {
		this.user = user;
	}

	public abstract boolean checkRow(ResultSet rs);

	protected String getUser() {
		return user;
	}	

}
