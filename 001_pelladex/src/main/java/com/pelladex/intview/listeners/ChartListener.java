/*
 * Listener contract through which a ChartEvent is delivered to showChart.
 */
package com.pelladex.intview.listeners;

import com.pelladex.intview.events.ChartEvent;

import java.util.EventListener;

public interface ChartListener extends EventListener {
	
	public void showChart(ChartEvent event);

}
