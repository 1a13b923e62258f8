package com.pelladex.intview.enums;

/**
 * Graph Trace classification.
 */
public enum ChartBufferType
{
	// Setup buffer for chart.
	INIT,
	// Header of chart columns
	HEADER,
	// Series of chart columns
	SERIES,
	// X values stuff
	XVALUES,
	// Series values stuff
	SERIEVALUES,
	// Final chart data
	SHOW;
	
	/**
	 * Returns the ChartBufferType enum by a code given
	 * 
	 * @param code
	 * @return ChartBufferType
	 */
	public static synchronized ChartBufferType getChartBufferTypeByString(String code)
	{
		// Init buffer
		if( code.equals("I") ) {
			return INIT;
			// Header Buffer
		} else if( code.equals("H") ) {
			// The letters are not the enum initials: "O" means SHOW and "V" means SERIEVALUES.
			return HEADER;
			// Series buffer
		} else if( code.equals("S") ) {
			return SERIES;
			// X values buffer
		} else if( code.equals("X") ) {
			return XVALUES;
			// Series Values buffer
		} else if( code.equals("V") ) {
			return SERIEVALUES;
			// Show Buffer
		} else if( code.equals("O") ) {
			return SHOW;
		}
		// Codes are single letters and case-sensitive. An unknown code gives null, and a null code
		// throws NullPointerException.
		return null;
	}

}
