/*
 * Holds one document view: a name, a description and an ordered array of attributes, plus the
 * table and column names under which views are stored. Views sort by name, copy themselves for
 * editing, and turn a positional array of values into an attribute-to-value map.
 */
package com.pelladex.intview.extensions.documents.views;

import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;

import java.util.HashMap;

public class DocsView implements Comparable<DocsView> {

	public static final String SQL_TABLE_NAME = "ivdocviews";

	public static final String SQL_VIEW_NAME = "ivdvname";
	public static final String SQL_VIEW_DESCRIPTION = "ivdvdes";
	public static final String SQL_VIEW_ATTRIBUTES = "ivdvcprops";

	private String viewName = null;
	private String viewDescr = null;

	/**
	 * The order matters, because getAttributesMap pairs the value at index i with the attribute at
	 * index i.
	 */
	private DocsAttribute[] viewAttributes = null;

	public int compareTo(DocsView cmpAtt) {
		return getViewName().compareTo(cmpAtt.getViewName());
	}

	@Override
	protected DocsView clone() throws CloneNotSupportedException {
		DocsView dv = new DocsView();
		dv.viewName = this.viewName;
		dv.viewDescr = this.viewDescr;
		// The array is copied but its attribute objects are shared, so replacing entries in the
		// copy's array leaves the original's array unchanged.
		dv.viewAttributes = this.viewAttributes != null ? this.viewAttributes.clone() : null;
		return dv;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getViewDescr() {
		return viewDescr;
	}

	public void setViewDescr(String viewDescr) {
		this.viewDescr = viewDescr;
	}

	public DocsAttribute[] getViewAttributes() {
		return viewAttributes;
	}

	public void setViewAttributes(DocsAttribute[] viewAttributes) {
		this.viewAttributes = viewAttributes;
	}

	// gets attributes map, given attribute values
	public HashMap<DocsAttribute, String> getAttributesMap(String[] rootVals) {
		// Pairs values with attributes by position, stops at the shorter array and skips null
		// values. For example, attributes [A, B, C] with values ["x", null] give {A=x}. It returns
		// null rather than an empty map when there are no attributes or no values.
		if (viewAttributes == null || rootVals == null || rootVals.length == 0)
			return null;
		HashMap<DocsAttribute, String> tmp = new HashMap<DocsAttribute, String>();
		for (int i = 0; i < rootVals.length && i < viewAttributes.length; i++)
			if (rootVals[i] != null)
				tmp.put(viewAttributes[i], rootVals[i]);
		return tmp;
	}
}
