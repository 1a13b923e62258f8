package com.pelladex.intview.chart.video;

import com.pelladex.intview.chart.AS400Chart;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;

import lombok.SneakyThrows;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.factory.GeneratedChartState;
import org.eclipse.birt.chart.factory.IGenerator;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * Prints an AS400Chart on an SWT printer through the BIRT chart engine.
 */

public class ChartPrinter
{
	private Printer printer = null;
	private GC gc = null;

	/**
	 * Renders the chart onto the printer described by the given printer data.
	 * 
	 * @param chart
	 *        the chart to print
	 * @param printerData
	 *        the printer to use
	 * @throws ExportException
	 *         if the chart can not be printed
	 */
	@SneakyThrows
	public boolean print(AS400Chart chart, PrinterData printerData)
	{
		try
		{
			printer = new Printer(printerData);
			// The job is started before the GC is made: on GTK a printer GC needs the job's surface
			// The job name is the fixed prefix followed by the chart title.
			printer.startJob("Intview_" + chart.getTitle()); //$NON-NLS-1$

			gc = new GC(printer);
			Rectangle clientArea = printer.getClientArea();
			Rectangle trim = printer.getBounds();
			final IDeviceRenderer r = ChartEngine.instance().getRenderer("dv.SWT"); //$NON-NLS-1$

			r.setProperty("device.output.context", gc); //$NON-NLS-1$

			// The box starts at the printer's trim offset and spans the client width less that
			// offset and half the client height, so the chart fills the upper half of the page.
			Bounds bo = BoundsImpl.create(trim.x, trim.y, clientArea.width - trim.x, clientArea.height / 2);
			// BIRT bounds are in points; 72 divided by the renderer's DPI converts the pixel box,
			// e.g. 600 pixels at 96 DPI become 450 points.
			bo.scale(72d / r.getDisplayServer().getDpiResolution());

			final IGenerator gr = ChartEngine.instance().getGenerator();
			// The model is built for the printer's horizontal DPI rather than the screen's, so
			// sizes derived from DPI match the page.
			final GeneratedChartState gcs = gr.build(r.getDisplayServer(), chart.buildChart(printer.getDPI().x),
					bo, null, null, null);

			printer.startPage();
			gr.render(r, gcs);
			printer.endPage();
			printer.endJob();
			// Both handles are disposed only on success; when a step throws, control goes straight
			// to the wrapper below.
			gc.dispose();
			printer.dispose();
			return true;
		}
		catch (Exception e3)
		{
			// Every failure, including one from building or rendering, leaves as an
			// ExportException carrying the original cause.
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.chart.print"), e3); //$NON-NLS-1$
		}
	}
}
