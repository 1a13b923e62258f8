/*
 * Carries one SQL statement with its type, fixed values, column name and label pairs, and optional
 * parameter values and names. The constructors chain: the five-argument form passes null names to
 * the six-argument form, which in turn calls the four-argument form. The no-argument form leaves
 * every field null. Arrays and lists are stored by reference, and the two parameter lists have no
 * setters, so they can only be set at construction.
 */
package com.pelladex.intview.sql.views;

import java.util.List;

public class SqlToken {
	private SqlTokenType type = null;
	private String[][] fixedVals = null;
	private String[][] colNameLab = null;
	private String sql = null;
	private List<?> sqlParms = null;
	private List<String> sqlParmsNames = null;
	
	public SqlToken(SqlTokenType type,String[][] fixedVals,String[][] colNameLab,String sql) {
		this.type = type;
		this.fixedVals = fixedVals;
		this.colNameLab = colNameLab;
		this.sql = sql;
	}

	public SqlToken(SqlTokenType type, String[][] fixedVals, String[][] colNameLab, String sql, List<?> sqlParms, List<String> sqlParmsNames) {
		this(type, fixedVals, colNameLab, sql);
		this.sqlParms = sqlParms;
		this.sqlParmsNames = sqlParmsNames;
	}

	/**
	 * Used when there are parameter values but no names; getSqlParmsNames then returns null.
	 */
	public SqlToken(SqlTokenType type, String[][] fixedVals, String[][] colNameLab, String sql, List<?> sqlParms) {
		this(type, fixedVals, colNameLab, sql, sqlParms, null);
	}
	
	public SqlToken() {
		this.type = null;
		this.fixedVals = null;
		this.colNameLab = null;
		this.sql = null;
	}

	public SqlTokenType getType() {
		return type;
	}

	public void setType(SqlTokenType type) {
		this.type = type;
	}

	public String[][] getFixedVals() {
		return fixedVals;
	}

	public void setFixedVals(String[][] fixedVals) {
		this.fixedVals = fixedVals;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String[][] getColNameLab() {
		return colNameLab;
	}

	public void setColNameLab(String[][] colNameLab) {
		this.colNameLab = colNameLab;
	}

	public List<?> getSqlParms() {
		return sqlParms;
	}

	public List<String> getSqlParmsNames() {
		return sqlParmsNames;
	}
}
