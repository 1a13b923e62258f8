/*
 * Holds one document attribute as a row of the ivdocprops table. The string constants name that
 * table and its columns, and DocsAttributeManager uses them to read and write rows, while
 * AttributeChecker uses the SQL table, field and extra fields to build its lookup queries.
 * Instances sort by attribute name, and clone makes an independent copy of the two array fields.
 */
package com.pelladex.intview.extensions.documents.attributes;

public class DocsAttribute implements Comparable<DocsAttribute> {

	/**
	 * Table holding the attribute definitions; the other constants are its column names.
	 */
	public final static String SQL_TABLE_NAME = "ivdocprops";
	public final static String SQL_ATTR_NAME = "ivdname";
	public final static String SQL_ATTR_DESCRIPTION = "ivddes";
	public final static String SQL_ATTR_TYPE = "ivdtyp";
	public final static String SQL_ATTR_MANDATORY = "ivdmandatory";
	public final static String SQL_ATTR_EVERVISIBLE = "ivdevervisible";
	public final static String SQL_ATTR_FIXEDVALS = "ivdfixedvals";
	public final static String SQL_ATTR_SQL = "ivdsql";
	public final static String SQL_ATTR_TABLE_FIELD = "ivdsqlfld";
	public final static String SQL_ATTR_TABLE_NAME = "ivdsqltbl";
	/**
	 * The column stores the extra fields, and ivdfixedvals the fixed values, as one
	 * colon-separated string.
	 */
	public final static String SQL_ATTR_TABLE_ADD_FIELDS = "ivdsqloflds";

	private String attributeName = null;
	private String attributeDescr = null;
	private AttributeType attributeType = null;
	private boolean attributeMandatory = false;
	private boolean attributeEverVisible = false;
	/**
	 * Column looked up and matched against the user's text in lookup queries.
	 */
	private String attributeSqlFiled = null;
	private String attributeSqlTable = null;
	/**
	 * Extra columns shown beside the lookup field in the popup; null means none.
	 */
	private String[] attributeSqlAddFields = null;
	/**
	 * Allowed values split from the stored colon list; null when the column is empty or null.
	 */
	private String[] attributeFixedVals = null;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeDescr() {
		return attributeDescr;
	}

	public void setAttributeDescr(String attributeDescr) {
		this.attributeDescr = attributeDescr;
	}

	public AttributeType getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(AttributeType attributeType) {
		this.attributeType = attributeType;
	}

	public boolean isAttributeMandatory() {
		return attributeMandatory;
	}

	public void setAttributeMandatory(boolean attributeMandatory) {
		this.attributeMandatory = attributeMandatory;
	}

	public boolean isAttributeEverVisible() {
		return attributeEverVisible;
	}

	public void setAttributeEverVisible(boolean attributeEverVisible) {
		this.attributeEverVisible = attributeEverVisible;
	}

	public String getAttributeSqlField() {
		return attributeSqlFiled;
	}

	public void setAttributeSqlFiled(String attributeSqlFiled) {
		this.attributeSqlFiled = attributeSqlFiled;
	}

	public String getAttributeSqlTable() {
		return attributeSqlTable;
	}

	public void setAttributeSqlTable(String attributeSqlTable) {
		this.attributeSqlTable = attributeSqlTable;
	}

	public String[] getAttributeSqlAddFields() {
		return attributeSqlAddFields;
	}

	public void setAttributeSqlAddFields(
			String[] attributeSqlAddFields) {
		this.attributeSqlAddFields = attributeSqlAddFields;
	}

	public String[] getAttributeFixedVals() {
		return attributeFixedVals;
	}

	public void setAttributeFixedVals(String[] attributeFixedVals) {
		this.attributeFixedVals = attributeFixedVals;
	}

	/**
	 * Uses String.compareTo, so ordering is case-sensitive and both names must be non-null.
	 */
	@Override
	public int compareTo(DocsAttribute cmpAtt) {
		return getAttributeName().compareTo(cmpAtt.getAttributeName());
	}
	
	/**
	 * Builds the copy directly rather than through Object.clone, so it never throws despite the
	 * declaration. The arrays are copied so changes to the copy's entries do not touch this one;
	 * strings and the enum are shared because they are immutable.
	 */
	@Override
	protected DocsAttribute clone() throws CloneNotSupportedException
	{
	    DocsAttribute da = new DocsAttribute() ;
	    da.attributeDescr = this.attributeDescr ;
	    da.attributeEverVisible = this.attributeEverVisible ;
	    da.attributeFixedVals = this.attributeFixedVals == null ? null : this.attributeFixedVals.clone() ;
	    da.attributeMandatory = this.attributeMandatory ;
	    da.attributeName = this.attributeName ;
	    da.attributeSqlAddFields = this.attributeSqlAddFields == null ? null : this.attributeSqlAddFields.clone()  ;
	    da.attributeSqlFiled = this.attributeSqlFiled ;
	    da.attributeSqlTable = this.attributeSqlTable ;
	    da.attributeType = this.attributeType ;
	    
	    return da ;
	    
	}
}
