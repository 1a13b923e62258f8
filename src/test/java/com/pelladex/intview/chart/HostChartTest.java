package com.pelladex.intview.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import com.pelladex.intview.commons.Messages;
import org.junit.jupiter.api.Test;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.pelladex.intview.chart.video.ChartViewer;
import com.pelladex.intview.manager.ChartManager;
import com.pelladex.intview.manager.ClientToolsTest;

/**
 * A host chart: the chart buffers of the host (operation 1) given to the ChartManager, shown by the
 * ChartViewer as IntViewVideo.showChart does, drawn by BIRT through the "dv.SWT" device.
 */
class HostChartTest {

	static byte[] text(String s, int len) {
		return new AS400Text(len).toBytes(s);
	}

	static byte[] packed(int digits, int dec, double v) {
		return new AS400PackedDecimal(digits, dec).toBytes(BigDecimal.valueOf(v).setScale(dec));
	}

	static byte[] buffer(Object... parts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object p : parts) b.write(p instanceof String ? text((String) p, 1) : (byte[]) p);
		return b.toByteArray();
	}

	/** The host's chart buffers (one series, three months) through ChartManager into a ChartViewer window. */
	static Shell openChart(Shell shell) throws Exception {
		AtomicReference<Shell> viewer = new AtomicReference<>();
		ChartManager charts = new ChartManager();
		charts.addChartListener(e -> {
			try {
				viewer.set(new ChartViewer(e.getChart(), shell).open());
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		charts.loadChartData(buffer("I"));
		charts.loadChartData(buffer("H", "1", text("Sales", 50), text("Month", 50), text("Euro", 50), packed(5, 0, 1), packed(5, 0, 3)));
		charts.loadChartData(buffer("S", text("2026", 50)));
		charts.loadChartData(buffer("X", text("Jan", 50), text("Feb", 50), text("Mar", 50)));
		charts.loadChartData(buffer("V", packed(5, 0, 1), packed(16, 5, 10), packed(16, 5, 30), packed(16, 5, 20)));
		charts.loadChartData(buffer("O"));
		assertNotNull(viewer.get(), "chart window");
		return viewer.get();
	}

	/** The viewer's printer button: the print dialog (Enter: the default printer, cups-pdf), then a completed job. */
	@Test
	void printerButtonPrintsTheChart() throws Exception {
		Display display = new Display();
		try {
			Shell viewer = openChart(new Shell(display));
			ToolItem print = null;
			for (Control c : viewer.getChildren())
				if (c instanceof ToolBar)
					for (ToolItem i : ((ToolBar) c).getItems())
						if (Messages.getString("tooltip.chart.print").equals(i.getToolTipText())) print = i;
			assertNotNull(print, "printer button");
			int before = ClientToolsTest.completedJobs();
			Thread enter = new Thread(() -> {
				try {
					Thread.sleep(2000);
					for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
						Event e = new Event();
						e.type = t;
						e.character = '\r';
						e.keyCode = SWT.CR;
						display.post(e);
					}
				} catch (InterruptedException e) {
				}
			});
			enter.start();
			print.notifyListeners(SWT.Selection, new Event());
			for (int i = 0; i < 60 && ClientToolsTest.completedJobs() == before; i++) {
				long end = System.currentTimeMillis() + 500;
				while (System.currentTimeMillis() < end) if (!display.readAndDispatch()) Thread.sleep(20);
			}
			assertTrue(ClientToolsTest.completedJobs() > before, "a print job was completed");
		} finally {
			display.dispose();
		}
	}

	@Test
	void barChartFromTheHostIsDrawn() throws Exception {
		Display display = new Display();
		try {
			AtomicReference<Shell> viewer = new AtomicReference<>(openChart(new Shell(display)));
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end) if (!display.readAndDispatch()) Thread.sleep(20);
			// the chart area: the composite the viewer paints on
			Control area = null;
			for (Control c : viewer.get().getChildren()) if (c.getClass() == Composite.class) area = c;
			assertNotNull(area);
			org.eclipse.swt.graphics.Point size = area.getSize();
			Image shot = new Image(display, size.x, size.y);
			GC gc = new GC(area);
			gc.copyArea(shot, 0, 0);
			gc.dispose();
			ImageData data = shot.getImageData();
			shot.dispose();
			java.util.Set<Integer> colours = new java.util.HashSet<>();
			for (int y = 0; y < data.height; y += 4) for (int x = 0; x < data.width; x += 4) colours.add(data.getPixel(x, y));
			assertTrue(colours.size() > 3, "chart drawn, colours: " + colours.size());
		} finally {
			display.dispose();
		}
	}
}
