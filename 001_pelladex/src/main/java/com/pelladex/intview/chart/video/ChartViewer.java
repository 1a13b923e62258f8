/*
 * Shows an AS400Chart in its own top-level SWT window, with a toolbar for printing, switching the
 * chart type and toggling 3D, and draws it through the BIRT SWT device renderer. The constructor
 * builds the window, then the toolbar, then the canvas. paintControl builds the chart model and
 * its generated state only when needsRebuild is set, and otherwise reuses the cached state.
 * Toolbar changes update the chart and call refresh, which drops the cached model. Resizing or
 * moving the canvas only sets the flag, so the model is kept but laid out again.
 */
package com.pelladex.intview.chart.video;

import com.pelladex.intview.chart.AS400Chart;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ChartType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ChartException;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import lombok.SneakyThrows;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.factory.GeneratedChartState;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ChartViewer implements PaintListener
{

	AS400Chart chart = null;
	private Shell shell = null;
	/**
	 * The viewer's own shell; the shell passed to the constructor only supplies the display and
	 * the window icon.
	 */
	Shell window = null;
	private Display display = null;
	private ToolBar toolBar = null;
	/**
	 * Initial window size in pixels.
	 */
	public static final int WIDTH = 750;
	public static final int HEIGHT = 550;
	private IDeviceRenderer renderer = null;
	private Composite canvas = null;
	/**
	 * Set by resize, move, refresh and canvas setup; paintControl reads and clears it.
	 */
	boolean needsRebuild = false;
	/**
	 * Cached result of Generator.build, reused on every paint until a rebuild; while it is null,
	 * paints draw nothing.
	 */
	private GeneratedChartState chartState = null;
	/**
	 * Cached model from chart.buildChart; a rebuild after a resize reuses it, and only refresh
	 * clears it.
	 */
	private Chart chartModel = null;

	/**
	 * The window must exist before createToolBar and initCanvas, because both parent their widgets
	 * to it; the toolbar comes first so it takes the upper cell of the one-column GridLayout.
	 */
	public ChartViewer(final AS400Chart chart, Shell shell)
	{
		this.chart = chart;
		this.shell = shell;
		display = this.shell.getDisplay();
		window = new Shell(display);
		window.setSize(WIDTH, HEIGHT);
		window.setText(Messages.getString("text.graph.graph")); //$NON-NLS-1$
		window.setLayout(new GridLayout(1, false));
		window.setImage(this.shell.getShell().getImage());
		// Lets the chart release its own resources when the user closes the viewer window.
		window.addListener(SWT.Close, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				if (chart != null)
				{
					chart.close();
				}
			}
		});
		createToolBar();
		initCanvas();
	}

	@SneakyThrows
	private void initView()
	{
		display = shell.getDisplay();
		window = new Shell(display);
		window.setSize(WIDTH, HEIGHT);
		window.setText(Messages.getString("text.graph.graph")); //$NON-NLS-1$
		window.setLayout(new GridLayout(1, false));
		window.setImage(shell.getShell().getImage());
		window.addListener(SWT.Close, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				if (chart != null)
				{
					chart.close();
				}
			}
		});
		createToolBar();
		try
		{
			final PlatformConfig config = new PlatformConfig();
			config.setProperty("STANDALONE", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			renderer = ChartEngine.instance(config).getRenderer("dv.SWT"); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.video"), e); //$NON-NLS-1$
		}

		// Create the new chart renderending area
		canvas = new Composite(window, SWT.NO_BACKGROUND);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		canvas.setLayoutData(gd);
		canvas.addControlListener(new ControlListener()
		{
			@Override
			public void controlMoved(ControlEvent e)
			{
				needsRebuild = true;
			}

			@Override
			public void controlResized(ControlEvent e)
			{
				needsRebuild = true;
			}
		});

		needsRebuild = true;
		canvas.addPaintListener(this);
	}

	@SneakyThrows
	private void initCanvas()
	{
		try
		{
			final PlatformConfig config = new PlatformConfig();
			config.setProperty("STANDALONE", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			renderer = ChartEngine.instance(config).getRenderer("dv.SWT"); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.video"), e); //$NON-NLS-1$
		}

		// Create the new chart renderending area
		canvas = new Composite(window, SWT.NO_BACKGROUND);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		canvas.setLayoutData(gd);
		// Moves and resizes only mark the state as stale; the build happens at the next paint, so
		// a burst of resize events costs one build.
		canvas.addControlListener(new ControlListener()
		{
			@Override
			public void controlMoved(ControlEvent e)
			{
				needsRebuild = true;
			}

			@Override
			public void controlResized(ControlEvent e)
			{
				needsRebuild = true;
			}
		});

		// Makes the first paint build the chart state.
		needsRebuild = true;
		canvas.addPaintListener(this);
	}

	/**
	 * Each embedded control (the combo and the checkbox) is hosted in a SEPARATOR ToolItem whose
	 * width is set to the control's packed width.
	 */
	private void createToolBar()
	{
		final FileSystemFinder finder = new FileSystemFinder();
		toolBar = new ToolBar(window, SWT.BORDER);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ToolItem printTool = new ToolItem(toolBar, SWT.PUSH);
		printTool.setToolTipText(Messages.getString("tooltip.chart.print")); //$NON-NLS-1$
		URL printIcon = finder.getURL("resources/print.png"); //$NON-NLS-1$
		// When the icon URL is not found, the print item gets no image, text or listener; when the
		// icon exists but fails to load, the item falls back to a text label.
		if (printIcon != null)
		{
			try
			{
				printTool.setImage(new Image(window.getDisplay(), new ImageData(printIcon.openStream())));
			}
			catch (IOException e1)
			{
				printTool.setText(Messages.getString("default.print")); //$NON-NLS-1$
			}
			printTool.addListener(SWT.Selection, new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					printChart();
				}
			});
		}

		ToolItem separator = new ToolItem(toolBar, SWT.SEPARATOR);
		final Combo combo = new Combo(toolBar, SWT.READ_ONLY);
		combo.setToolTipText(Messages.getString("tooltip.chart.type")); //$NON-NLS-1$
		// A pie chart lists only the pie type, while any other chart lists every type except pie,
		// so the combo never switches between pie and non-pie.
		if (chart.getType() != ChartType.PIE)
		{
			for (ChartType type : ChartType.values())
			{
				if (type != ChartType.PIE)
				{
					combo.add(type.getDescription());
				}
			}
		}
		else
		{
			combo.add(ChartType.PIE.getDescription());
		}
		combo.setText(chart.getType().getDescription());
		combo.pack();
		separator.setWidth(combo.getSize().x);
		separator.setControl(combo);
		combo.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// A description with no matching type gives null, and the selection is then
				// ignored.
				ChartType type = ChartType.getChartTypeByDescription(combo.getText());
				if (type == null)
				{
					return;
				}
				chart.setType(type);
				refresh();
			}
		});

		// A 5-pixel spacer between the combo and the checkbox.
		separator = new ToolItem(toolBar, SWT.SEPARATOR);
		separator.setWidth(5);

		separator = new ToolItem(toolBar, SWT.SEPARATOR);
		// Create a checkbox
		final Button button = new Button(toolBar, SWT.CHECK);
		button.setText(Messages.getString("text.graph.3d")); //$NON-NLS-1$
		button.setToolTipText(Messages.getString("tooltip.chart.3D")); //$NON-NLS-1$
		button.setSelection(chart.get3d());
		button.pack();
		separator.setWidth(button.getSize().x);
		separator.setControl(button);
		button.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				chart.set3d(button.getSelection());
				refresh();
			}
		});
	}

	/**
	 * Render the chart generated state onto an SWT GC.
	 */
	@Override
	public void paintControl(PaintEvent pe)
	{
		// Double buffering: the renderer draws into an offscreen image the size of the client
		// area, and the image is then copied to the paint GC.
		final Rectangle rect = canvas.getClientArea();
		final Image image = new Image(canvas.getDisplay(), rect);
		final GC gc = new GC(image);

		// Double buffering. Create an offscreen image to draw on, and
		// blit it back to the screen when done. This avoids flashing.

		renderer.setProperty("device.output.context", gc); //$NON-NLS-1$

		// Converts pixels to points: for example, 750 pixels at 96 dpi scale by 72/96 to 562.5
		// points.
		final Bounds bo = BoundsImpl.create(0.0, 0.0, rect.width, rect.height);
		bo.scale(72d / renderer.getDisplayServer().getDpiResolution());

		final Generator gr = Generator.instance();

		// Rebuild chart if required
		if (needsRebuild)
		{
			// The flag is cleared before building, so a failed build is not retried on every
			// paint, only after the next resize, move or refresh.
			needsRebuild = false;
			try
			{
				// The model is built only when absent, so a resize rebuilds the layout alone.
				if (chartModel == null)
				{
					chartModel = chart.buildChart(display.getDPI().x);
				}
			}
			catch (Exception ex)
			{
				showError(ex);
			}

			try
			{
				chartState = gr.build(renderer.getDisplayServer(), chartModel, bo, null, null, null);
			}
			catch (final Exception e)
			{
				showError(e);
			}
		}

		try
		{
			// Returning here still runs the finally block, so the offscreen image and its GC are
			// freed.
			if (chartState == null)
			{
				return;
			}
			// Rendering the chart
			gr.render(renderer, chartState);

			// Drawing the chart to a specified composite.
			GC content = pe.gc;
			content.drawImage(image, rect.x, rect.y);
			return;
		}
		catch (final Exception ex)
		{
			showError(ex);
		}
		finally
		{
			// Runs on every path, including the early return and render failures.
			gc.dispose();
			image.dispose();
		}
	}

	/**
	 * Shows the exception in the application's error dialog, parented to the viewer window.
	 */
	final void showError(Exception ex)
	{
		final IntViewErrorMessage exceptionMessage = new IntViewErrorMessage(window);
		exceptionMessage.open(ex);
	}

	/**
	 * Asks for a printer and returns quietly if the dialog is cancelled. When printing to a file,
	 * it also asks for a file name and confirmation before replacing an existing file, then hands
	 * the chart to ChartPrinter.
	 */
	private void printChart()
	{
		try
		{

			PrintDialog dialog = new PrintDialog(window, SWT.NULL);
			PrinterData printerData = dialog.open();
			if (printerData == null)
			{
				return;
			}
			if (printerData.printToFile)
			{
				// Specify the name of the output file...
				FileDialog dialog2 = new FileDialog(window, SWT.SAVE);
				dialog2.setFilterExtensions(new String[] { "*.*" }); //$NON-NLS-1$
				String filename = dialog2.open();
				if (filename == null)
				{
					return;
				}
				File file = new File(filename);
				if (file.exists())
				{
					MessageBox mb = new MessageBox(window, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
					mb.setText(Messages.getString("text.graph.filenotfound")); //$NON-NLS-1$
					mb.setMessage(Messages.getString("message.manager.fileoverride")); //$NON-NLS-1$
					if (mb.open() != SWT.OK)
					{
						return;
					}
					// The existing file is removed only after the user confirms with OK.
					file.delete();
				}
				printerData.fileName = filename;
			}
			ChartPrinter printer = new ChartPrinter();
			// Print failures come back as an ExportException and are shown through showError.
			printer.print(chart, printerData);
		}

		catch (Exception e)
		{
			showError(e);
		}
	}

	/**
	 * Clearing the model makes the next paint call chart.buildChart again, so a new type or 3D
	 * setting takes effect; redraw schedules that paint.
	 */
	public void refresh()
	{
		needsRebuild = true;
		chartModel = null;
		canvas.redraw();
	}

	/**
	 * Shows the window and returns it at once; the caller's event loop keeps it alive.
	 */
	public Shell open()
	{
		window.open();
		return window;
	}
}
