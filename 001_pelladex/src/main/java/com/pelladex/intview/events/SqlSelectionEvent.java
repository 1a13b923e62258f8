/*
 * Event carrying a two-dimensional string value grid and a string array of roots, kept by
 * reference, so later changes to either array show through the getters.
 */
package com.pelladex.intview.events;

import java.util.EventObject;

public class SqlSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private String[][] values = null;
	private String[] roots = null;

	public SqlSelectionEvent(Object data, String[][] vArray, String[] rArray)
	{
		super(data);
		this.values = vArray;
		this.roots = rArray;
	}
	
	public String[][] getValues()
	{
		return values;
	}
	
	public String[] getRoots()
	{
		return roots;
	}
}
