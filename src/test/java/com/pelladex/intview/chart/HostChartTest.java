package com.pelladex.intview.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.ClientToolsTest;
import com.pelladex.intview.manager.HostSession;

/**
 * A host chart: the stand-in plays stubs/ibmi/chart1.txt, whose G line sends the chart buffers
 * (operation 1); the client's ChartManager builds the chart and the ChartViewer window shows it, drawn
 * by BIRT through the "dv.SWT" device.
 */
class HostChartTest {

	@TempDir Path dir;

	/** Runs the example script through the client; the user acts on the chart window, then ends with F3. */
	void withChart(HostSession.User user) throws Throwable {
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/chart1.txt")), s -> {
			// The window is found by its title from Messages, so the check follows whatever text
			// that key holds.
			Shell viewer = s.waitFor(() -> {
				for (Shell sh : s.ui.display.getShells())
					if (sh.isVisible() && Messages.getString("text.graph.graph").equals(sh.getText())) return sh;
				return null;
			});
			assertNotNull(viewer, "chart window");
			// This confirms the script's G line reached the client with 2 series of 3 values.
			assertTrue(s.output().contains("screen: sent G Sales 000123, 2 series of 3"), s.output());
			user.use(s);
			// F3 goes to the host screen's field showing 123. The script then ends and sends D.
			s.key(s.field("123"), SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}

	/**
	 * get() throws if no chart window exists, so call this only after withChart has found it.
	 */
	static Shell viewer(HostSession s) {
		return s.ui.ui(() -> java.util.Arrays.stream(s.ui.display.getShells())
				.filter(sh -> Messages.getString("text.graph.graph").equals(sh.getText())).findFirst().get());
	}

	/** The viewer's printer button: the print dialog (Enter: the default printer, cups-pdf), then a completed job. */
	@Test
	void printerButtonPrintsTheChart() throws Throwable {
		withChart(s -> {
			Shell viewer = viewer(s);
			ToolItem print = s.ui.ui(() -> {
				for (Control c : viewer.getChildren())
					if (c instanceof ToolBar)
						for (ToolItem i : ((ToolBar) c).getItems())
							if (Messages.getString("tooltip.chart.print").equals(i.getToolTipText())) return i;
				return null;
			});
			assertNotNull(print, "printer button");
			int before = ClientToolsTest.completedJobs();
			// The print dialog is modal and would block the UI thread, so the selection is fired
			// asynchronously. The 2 s pause lets it open before Enter is posted.
			s.ui.display.asyncExec(() -> print.notifyListeners(SWT.Selection, new Event()));
			Thread.sleep(2000);
			for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) { // Enter: the default printer (cups-pdf)
				Event e = new Event();
				e.type = t;
				e.character = '\r';
				e.keyCode = SWT.CR;
				s.ui.display.post(e);
			}
			// Polls for up to 60 × 500 ms = 30 s until the completed-job count grows.
			for (int i = 0; i < 60 && ClientToolsTest.completedJobs() == before; i++) Thread.sleep(500);
			assertTrue(ClientToolsTest.completedJobs() > before, "a print job was completed");
			s.ui.ui(() -> { viewer.close(); return null; });
		});
	}

	@Test
	void barChartFromTheHostIsDrawn() throws Throwable {
		withChart(s -> {
			Shell viewer = viewer(s);
			// Gives BIRT time to paint before the area is copied.
			Thread.sleep(3000);
			java.util.Set<Integer> colours = s.ui.ui(() -> {
				// the chart area: the composite the viewer paints on
				Control area = null;
				// Only the exact Composite class matches, which skips the toolbar and other
				// subclasses. The last match wins.
				for (Control c : viewer.getChildren()) if (c.getClass() == Composite.class) area = c;
				assertNotNull(area);
				org.eclipse.swt.graphics.Point size = area.getSize();
				Image shot = new Image(s.ui.display, size.x, size.y);
				GC gc = new GC(area);
				gc.copyArea(shot, 0, 0);
				gc.dispose();
				ImageData data = shot.getImageData();
				shot.dispose();
				java.util.Set<Integer> found = new java.util.HashSet<>();
				// Sampling every 4th pixel each way reads 1 pixel in 16.
				for (int y = 0; y < data.height; y += 4) for (int x = 0; x < data.width; x += 4) found.add(data.getPixel(x, y));
				return found;
			});
			// An unpainted or background-only area gives 3 colours or fewer.
			assertTrue(colours.size() > 3, "chart drawn, colours: " + colours.size());
			s.ui.ui(() -> { viewer.close(); return null; });
		});
	}
}
