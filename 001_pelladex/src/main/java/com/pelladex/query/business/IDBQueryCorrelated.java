package com.pelladex.query.business;

/**
 * Holds only the path of a correlated query. It starts as an empty string, not null.
 */
public class IDBQueryCorrelated {
	private String queryPath = null;
	
	public IDBQueryCorrelated(){
		queryPath = "";
	}
	
	/**
	 * @return the queryPath
	 */
	public String getQueryPath() {
		return queryPath;
	}
	/**
	 * @param queryPath the queryPath to set
	 */
	public void setQueryPath(String queryPath) {
		this.queryPath = queryPath;
	}

}
