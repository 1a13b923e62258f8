/*
 * Assembles a chart from a sequence of raw byte streams, each tagged with a buffer type that the
 * generic buffer reads first. An INIT stream starts a new chart, and a HEADER stream supplies
 * counts that size the series, x-value and serie-data buffers. The data streams that follow fill
 * the chart, and SHOW hands the finished chart to every registered listener. Callers must
 * therefore send INIT, then HEADER, before any data stream.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.chart.AS400Chart;
import com.pelladex.intview.commons.AS400GenericChartBuffer;
import com.pelladex.intview.commons.AS400HeaderChartBuffer;
import com.pelladex.intview.commons.AS400SerieDataChartBuffer;
import com.pelladex.intview.commons.AS400SeriesChartBuffer;
import com.pelladex.intview.commons.AS400XValuesChartBuffer;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ChartBufferType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.events.ChartEvent;
import com.pelladex.intview.exceptions.ChartException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.listeners.ChartListener;

import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Builds AS/400 charts from chart buffer streams and notifies the chart listeners
 * when a chart is ready to be shown.
 */
@SuppressWarnings("unchecked")
public class ChartManager {

	/**
	 * The chart being built; null before INIT and again after SHOW, when the listeners take over
	 * the chart.
	 */
	private AS400Chart chart = null;
	private AS400GenericChartBuffer genericBuffer = null;
	private AS400HeaderChartBuffer headerBuffer = null;
	/**
	 * Created only on HEADER and sized from its counts; until then it is null, so a data stream
	 * that arrives first fails on a null dereference, which is reported as a load error.
	 */
	private AS400SeriesChartBuffer seriesBuffer = null;
	private AS400XValuesChartBuffer xValuesBuffer = null;
	private AS400SerieDataChartBuffer serieDataBuffer = null;
	
	private Vector listeners = null;

	/**
	 * Instantiates a new instance.
	 * 
	 */
	public ChartManager() {
		reset();
	}

	/**
	 * Resets all fields.
	 * 
	 */
	private void reset() {
		chart = null;
		genericBuffer = new AS400GenericChartBuffer();
		headerBuffer = new AS400HeaderChartBuffer();
		seriesBuffer = null;
		xValuesBuffer = null;
		serieDataBuffer = null;
		listeners = new Vector();
	}
	
	/**
	 * Loads a new AS400 stream-chart.
	 *
	 * @param rawStream The source chart data.
	 */
	@SneakyThrows
	public void loadChartData(final byte[] rawStream) {
		try {
			genericBuffer.loadData(rawStream);
			// Only the type tag is read here; the same bytes are parsed again by the buffer that
			// matches that type.
			final ChartBufferType bType = genericBuffer.getBType();
			if(bType == null)
				throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.deferr"), null); //$NON-NLS-1$
			switch (bType) {
			case INIT:
				// A chart left unfinished by an earlier INIT is closed before it is replaced.
				if(chart != null)
					chart.close();
				this.chart = new AS400Chart();
				seriesBuffer = null;
				xValuesBuffer = null;
				serieDataBuffer = null;
				break;
			case HEADER:
				headerBuffer.loadData(rawStream);
				chart.loadHeader(headerBuffer);
				// Example: a header with 3 series and 12 elements gives a series buffer sized 3,
				// and x-value and data buffers sized 12.
				seriesBuffer = new AS400SeriesChartBuffer(headerBuffer.getNumOfSeries());
				xValuesBuffer = new AS400XValuesChartBuffer(headerBuffer.getNumOfElements());
				serieDataBuffer = new AS400SerieDataChartBuffer(headerBuffer.getNumOfElements());
				break;
			case SERIES:
				seriesBuffer.loadData(rawStream);
				chart.loadSeries(seriesBuffer);
				break;
			case XVALUES:
				xValuesBuffer.loadData(rawStream);
				chart.loadXValues(xValuesBuffer);
				break;
			case SERIEVALUES:
				serieDataBuffer.loadData(rawStream);
				chart.loadDataValues(serieDataBuffer);
				break;
			case SHOW:
				fireChartEvent(new ChartEvent(chart));
				// Cleared so that close() does not close a chart the listeners now hold; another
				// INIT is needed before any further streams.
				chart = null;
				break;
			default:
				break;
			}
		} catch (IntViewException ive) {
			// Already an IntView exception, so it is passed on without wrapping.
			throw ive;
		} catch (Exception e) {
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.loaderr"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Closes this instance (if still open).
	 *
	 */
	public void close() {
		// Only a chart that has not yet reached SHOW is closed here.
		if(chart != null)
			chart.close();
	}
	
	/**
	 * Adds a chart listener.
	 * 
	 * @param l The listener.
	 */
	public synchronized void addChartListener(ChartListener l) {
		listeners.add(l);
	}
	
	/**
	 * Remove a manager listener.
	 * 
	 * @param l The listener.
	 */
	public synchronized void removeManagerListener(ChartListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Fires a chart event. 
	 * 
	 * @param event The chart event.
	 */
	protected void fireChartEvent(ChartEvent event) {
		// Listeners are called in the order they were added.
		for(final ChartListener l : (Vector<ChartListener>) listeners) {
			l.showChart(event);
		}
	}

}
