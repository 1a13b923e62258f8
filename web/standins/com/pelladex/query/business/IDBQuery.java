/*
 * Web build stand-in, not the query model: IDBQuery (001) belongs to the desktop query tool, which
 * is not in the web artifact. Only the query type that IntViewVideo$9 names is here.
 */
package com.pelladex.query.business;

public class IDBQuery {

	/**
	 * These constants are kept so that code naming IDBQuery.QueryType compiles in the web build.
	 */
	public enum QueryType {
		NORMAL, ONLY_SHOW, CALLED
	}
}
