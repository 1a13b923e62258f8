/*
 * Holds one query step for the SQL views: a type tag, SQL text, bind parameter values with their
 * names, fixed rows and a column name/label table. It only stores and returns these references,
 * with no copying or checks.
 */
package com.pelladex.intview.sql.views;

import java.util.List;

public class SqlToken {
	
	//Private variables
	private SqlTokenType type = null;
	/**
	 * Rows shown as they are for a FIXED_BRANCH token in the tree view, where only the first entry
	 * of each row becomes item text.
	 */
	private String[][] fixedVals = null;
	/**
	 * Pairs of column name at index 0 and label at index 1; the tree view appends those of every
	 * SQL_LEAF token to build its columns.
	 */
	private String[][] colNameLab = null;
	private String sql = null;
	private List<?> sqlParms = null;
	private List<String> sqlParmsNames = null;

	
	//Constructors
	public SqlToken(SqlTokenType type, String[][] fixedVals, String[][] colNameLab, String sql, List<?> sqlParms, List<String> sqlParmsNames) {
		super();
		this.type = type;
		this.fixedVals = fixedVals;
		this.colNameLab = colNameLab;
		this.sql = sql;
		setSqlParmsNames(sqlParmsNames);
		setSqlParms(sqlParms);
	}
	public SqlToken() {
		super();
		this.type = null;
		this.fixedVals = null;
		this.colNameLab = null;
		this.sql = null;
		this.setSqlParms(null);
		this.sqlParmsNames = null;
	}
	
	//Getters and Setters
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
	public void setSqlParms(List<?> sqlParms) {
		this.sqlParms = sqlParms;
	}
	public List<String> getSqlParmsNames() {
		return sqlParmsNames;
	}
	public void setSqlParmsNames(List<String> sqlParmsNames) {
		this.sqlParmsNames = sqlParmsNames;
	}

}
