package com.pelladex.intview.enums;

/**
 * In all samples (PIE, BAR...) are first objects the labels. Then numeric rows are the series. The number
 * of rows is depending from datatype. For non numeric first column is the serie X-Values
 * 
 */
public enum ChartType
{
	/**
	 * First column is the label, the others one or more series
	 */
	BAR,
	/**
	 * Circle pie. First col is label. Only as the first series
	 */
	PIE,
	/**
	 * Line samples.
	 */
	LINE,
	/**
	 * Scatter samples
	 */
	SCATTER, 
	/**
	 * Area samples
	 */
	AREA, 
	/**
	 * Differences samples
	 */
	DIFFERENCE, 
	/**
	 * Bubble samples
	 */
	BUBBLE; 


	/**
	 * Returns the ChartType enum by a code given
	 * @param code
	 * @return ChartType
	 */
	public synchronized static ChartType getChartTypeByString(String code)
	{
		// Codes are the digits "1" to "7" in declaration order. Any other code gives null, and a
		// null code throws.
		if( code.equals("1") ) { return BAR; }
		if( code.equals("2") ) { return PIE; }
		if( code.equals("3") ) { return LINE; }
		if( code.equals("4") ) { return SCATTER; }
		if( code.equals("5") ) { return AREA; }
		if( code.equals("6") ) { return DIFFERENCE; }
		if( code.equals("7") ) { return BUBBLE; }
		return null;
	}
	/**
	 * Returns an translated description for a ChartType
	 * @return description
	 */
	public String getDescription()
	{
		// Descriptions come from the current message bundle, so they change when the locale
		// changes.
		switch( this )
		{
		case BAR:
			return com.pelladex.intview.commons.Messages.getString("text.graph.bar");
		case PIE:
			return com.pelladex.intview.commons.Messages.getString("text.graph.pie");
		case LINE:
			return com.pelladex.intview.commons.Messages.getString("text.graph.line");
		case SCATTER:
			return com.pelladex.intview.commons.Messages.getString("text.graph.scatter");
		case AREA:
			return com.pelladex.intview.commons.Messages.getString("text.graph.area");
		case DIFFERENCE:
			return com.pelladex.intview.commons.Messages.getString("text.graph.diff");
		case BUBBLE:
			return com.pelladex.intview.commons.Messages.getString("text.graph.bubble");
		default:
			return( "" );
		}
	}
	/**
	 * Returns a ChartType enum by description given
	 * @param t
	 * @return ChartType
	 */
	public synchronized static ChartType getChartTypeByDescription(String t)
	{
		for( ChartType ct : ChartType.values() )
		{
			// This matches the translated text, so a description saved under another locale will
			// not resolve. If the message keys are missing, the comparison runs against "!key!".
			if( ct.getDescription().equals(t) )
				return ct;
		}
		return null;
	}
}
