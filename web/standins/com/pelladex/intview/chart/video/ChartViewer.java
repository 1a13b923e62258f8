/*
 * Web build stand-in, not the desktop class: ChartViewer (001) paints and prints host charts with
 * desktop SWT, which RAP lacks. IntViewVideo.showChart reaches it only on the desktop client.
 */
package com.pelladex.intview.chart.video;

import com.pelladex.intview.chart.AS400Chart;

import org.eclipse.swt.widgets.Shell;

public class ChartViewer {

	public ChartViewer(AS400Chart chart, Shell shell) {
		// The constructor always throws, so open() is never reached on the web client.
		throw new UnsupportedOperationException("desktop client only");
	}

	public Shell open() { return null; }
}
