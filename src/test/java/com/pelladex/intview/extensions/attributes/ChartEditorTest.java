package com.pelladex.intview.extensions.attributes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.HostSession;

/**
 * "Editor Grafici" of the screen customization (extension "Pers.video"), clicked through the
 * display as the user does: its radios and buttons are drawn and take the clicks, a new chart's
 * type is chosen (Torta) and its SQL is tried ("Testa", then, as a bar chart, "Visualizza Grafico")
 * on the IBM i's database: the rows come back as the chart's data, and the chart's page
 * (grafici/barre.html) draws a bar for each; "Esempi" shows the examples page (grafici/info.html).
 */
class ChartEditorTest {

	@TempDir Path dir;

	/** The user's click on the middle of the control. */
	static void click(HostSession s, Control c) throws InterruptedException {
		Thread.sleep(500);
		Point p = s.ui.ui(() -> c.toDisplay(c.getSize().x / 2, c.getSize().y / 2));
		Event move = new Event();
		move.type = SWT.MouseMove;
		move.x = p.x;
		move.y = p.y;
		s.ui.ui(() -> s.ui.display.post(move));
		Thread.sleep(200);
		for (int t : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			Event e = new Event();
			e.type = t;
			e.button = 1;
			s.ui.display.post(e);
		}
	}

	/** What the script gives in the window's browser, once the page has it (null until then). */
	static Object page(HostSession s, Shell sh, String script) throws InterruptedException {
		Browser b = s.ui.ui(() -> (Browser) HostSession.all(sh, new ArrayList<>()).stream().filter(c -> c instanceof Browser).findFirst().get());
		return s.waitFor(() -> {
			try {
				Object o = b.evaluate(script);
				return "".equals(o) ? null : o;
			} catch (org.eclipse.swt.SWTException e) {
				return null;
			}
		});
	}

	/**
	 * The editor removes the second of three charts and saves: the third keeps its own id, so the
	 * screens it is assigned to still show it; a chart removed from a screen's list is deleted.
	 */
	@Test
	void removedChartsAndViewsLeaveTheOthersAsTheyWere() throws Exception {
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		try (java.sql.Connection c = HostSession.database()) {
			c.createStatement().execute("delete from ivchart where chartuser='TCHART'");
			for (String t : new String[] { "A", "B", "C" })
				c.createStatement().execute("insert into ivchart (charttit, chartsql, chartparms, charttime, chartuser, chartinfo, chartprg) values ('" + t
						+ "', 'select 1', '', '', 'TCHART', '', " + (t.charAt(0) - 'A') + ")");
		}
		com.pelladex.intview.sql.MySqlAgent agent = HostSession.agent();
		com.pelladex.intview.extensions.chart.ActionsChartManager charts = new com.pelladex.intview.extensions.chart.ActionsChartManager();
		charts.loadActions(agent, "TCHART", null, null, null);
		int idC = charts.getAction(2).getChartId();
		charts.delAction(charts.getAction(1));
		charts.saveActions(agent, "TCHART", null, null, null);
		agent.closeConnection();
		try (java.sql.Connection c = HostSession.database();
				java.sql.ResultSet r = c.createStatement().executeQuery("select chartid, charttit, chartprg from ivchart where chartuser='TCHART' order by chartprg")) {
			assertTrue(r.next());
			assertEquals("A", r.getString(2));
			assertTrue(r.next());
			assertEquals(idC, r.getInt(1));
			assertEquals("C", r.getString(2));
			assertEquals(1, r.getInt(3));
			assertFalse(r.next());
		}
		// "Associa Grafici": of the two charts of a screen the user removes the second
		try (java.sql.Connection c = HostSession.database()) {
			c.createStatement().execute("delete from ivchartview where chviewvideofile='DSPT'");
			for (int seq = 0; seq < 2; seq++)
				c.createStatement().execute("insert into ivchartview (chartid2, chviewvideofile, chviewvideoformat, chviewuser, chviewseqz) values ("
						+ idC + ", 'DSPT', 'FMT" + seq + "', 'TCHART', " + seq + ")");
		}
		agent = HostSession.agent();
		charts.loadChartViews(agent, "TCHART", null, null, "DSPT");
		charts.delChartView(charts.getChartView(1));
		charts.saveChartView(agent, "TCHART", null, null, "DSPT");
		agent.closeConnection();
		try (java.sql.Connection c = HostSession.database();
				java.sql.ResultSet r = c.createStatement().executeQuery("select chviewvideoformat from ivchartview where chviewvideofile='DSPT'")) {
			assertTrue(r.next());
			assertEquals("FMT0", r.getString(1));
			assertFalse(r.next());
			c.createStatement().execute("delete from ivchartview where chviewvideofile='DSPT'");
			c.createStatement().execute("delete from ivchart where chartuser='TCHART'");
		}
	}

	@Test
	void chartSqlTriedOnTheIbmiDatabase() throws Throwable {
		ScreenCustomizationTest.run(dir, s -> {
			ScreenCustomizationTest.fields(s);
			ScreenCustomizationTest.press(s, ScreenCustomizationTest.widget(s, s.main(), Button.class, "Editor Grafici"));
			Shell editor = s.dialog("text.chart.actions.modactfld");
			assertNotNull(editor, "chart editor");
			Button all = ScreenCustomizationTest.widget(s, editor, Button.class, "Tutti");
			click(s, all);
			assertNotNull(s.waitFor(() -> all.getSelection() ? true : null), "the radio takes the click");
			click(s, ScreenCustomizationTest.widget(s, editor, Button.class, Messages.getString("default.add")));
			Button test = s.waitFor(() -> ScreenCustomizationTest.widget(s, editor, Button.class, "Testa"));
			assertNotNull(test, "chart's SQL editor");
			// the chart's type: the SQL editor's own Torta, after the editor's filter of the same name
			Button pie = s.ui.ui(() -> (Button) HostSession.all(editor, new ArrayList<>()).stream()
					.filter(c -> c instanceof Button && "Torta".equals(((Button) c).getText())).reduce((a, b) -> b).get());
			click(s, pie);
			assertNotNull(s.waitFor(() -> pie.getSelection() ? true : null), "pie chart chosen");
			s.ui.ui(() -> {
				((Text) HostSession.all(editor, new ArrayList<>()).stream().filter(c -> c instanceof Text && (c.getStyle() & SWT.MULTI) != 0).findFirst().get())
						.setText("select '\"' || trim(clcit) || '\"' as citta, sum(clfat) as fatturato from mylib.clienti group by clcit order by clcit");
				return null;
			});
			click(s, test);
			Shell chart = s.waitFor(() -> Arrays.stream(editor.getShells()).filter(sh -> sh.isVisible() && "Testa Query".equals(sh.getText())).findFirst().orElse(null));
			assertNotNull(chart, "chart test");
			// in the dialog the user makes it a bar chart
			Button bars = ScreenCustomizationTest.widget(s, chart, Button.class, "Barre");
			click(s, bars);
			assertNotNull(s.waitFor(() -> bars.getSelection() ? true : null), "bar chart chosen");
			click(s, ScreenCustomizationTest.widget(s, chart, Button.class, "Visualizza Grafico"));
			Text json = s.ui.ui(() -> (Text) HostSession.all(chart, new ArrayList<>()).stream().filter(c -> c instanceof Text && (c.getStyle() & SWT.WRAP) != 0).reduce((a, b) -> b).get());
			String data = s.waitFor(() -> json.getText().isEmpty() ? null : json.getText());
			assertNotNull(data, "chart data");
			assertEquals("[{\"CITTA\" :\"Milano\",\"FATTURATO\" :1800.75},{\"CITTA\" :\"Torino\",\"FATTURATO\" :820.00}]", data);
			// the page draws a bar for each row of the stand-in's database, under the row's label
			assertEquals("Milano - FATTURATO: 1800.75|Torino - FATTURATO: 820", page(s, chart,
					"return Array.from(document.querySelectorAll('rect.barra')).map(function(b) { return b.textContent; }).join('|')"));
			// the examples of chart SQL
			click(s, ScreenCustomizationTest.widget(s, chart, Button.class, "Esempi"));
			Shell examples = s.waitFor(() -> Arrays.stream(chart.getShells()).filter(sh -> sh.isVisible() && "Esempi di Query".equals(sh.getText())).findFirst().orElse(null));
			assertNotNull(examples, "examples");
			assertEquals("Torta|Barre|Linea|Tempo|Gauge|Giacenza", page(s, examples,
					"return Array.from(document.querySelectorAll('h3')).map(function(h) { return h.textContent; }).join('|')"));
			s.ui.ui(() -> { examples.close(); return null; });
			s.ui.ui(() -> { chart.close(); editor.close(); return null; });
			ScreenCustomizationTest.end(s);
		});
	}
}
