/*
 * Event carrying an AS400Chart as both its source and, typed, through getChart; EventObject
 * rejects a null chart.
 */
package com.pelladex.intview.events;

import com.pelladex.intview.chart.AS400Chart;

import java.util.EventObject;

public class ChartEvent extends EventObject {
	
	private AS400Chart chart = null;

	private static final long serialVersionUID = 1L;
	
	public ChartEvent(AS400Chart ch)
	{
		super(ch);
		chart = ch;
	}
	
	public AS400Chart getChart()
	{
		return chart;
	}

}
