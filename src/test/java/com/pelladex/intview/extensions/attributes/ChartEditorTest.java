package com.pelladex.intview.extensions.attributes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.HostSession;

/**
 * "Editor Grafici" of the screen customization (extension "Pers.video"): a new chart's SQL is
 * tried ("Testa", then "Visualizza Grafico") on the IBM i's database, and the rows come back as
 * the chart's data.
 */
class ChartEditorTest {

	@TempDir Path dir;

	@Test
	void chartSqlTriedOnTheIbmiDatabase() throws Throwable {
		ScreenCustomizationTest.run(dir, s -> {
			ScreenCustomizationTest.fields(s);
			ScreenCustomizationTest.press(s, ScreenCustomizationTest.widget(s, s.main(), Button.class, "Editor Grafici"));
			Shell editor = s.dialog("text.chart.actions.modactfld");
			assertNotNull(editor, "chart editor");
			ScreenCustomizationTest.press(s, ScreenCustomizationTest.widget(s, editor, Button.class, Messages.getString("default.add")));
			Button test = s.waitFor(() -> ScreenCustomizationTest.widget(s, editor, Button.class, "Testa"));
			assertNotNull(test, "chart's SQL editor");
			s.ui.ui(() -> {
				((Text) HostSession.all(editor, new ArrayList<>()).stream().filter(c -> c instanceof Text && (c.getStyle() & SWT.MULTI) != 0).findFirst().get())
						.setText("select clcit, sum(clfat) as fatturato from mylib.clienti group by clcit order by clcit");
				return null;
			});
			ScreenCustomizationTest.press(s, test);
			Shell chart = s.waitFor(() -> Arrays.stream(editor.getShells()).filter(sh -> sh.isVisible() && "Testa Query".equals(sh.getText())).findFirst().orElse(null));
			assertNotNull(chart, "chart test");
			ScreenCustomizationTest.press(s, ScreenCustomizationTest.widget(s, chart, Button.class, "Visualizza Grafico"));
			Text json = s.ui.ui(() -> (Text) HostSession.all(chart, new ArrayList<>()).stream().filter(c -> c instanceof Text && (c.getStyle() & SWT.WRAP) != 0).reduce((a, b) -> b).get());
			String data = s.waitFor(() -> json.getText().isEmpty() ? null : json.getText());
			assertNotNull(data, "chart data");
			assertTrue(data.matches("\\[\\{\"CLCIT\" :Milano *,\"FATTURATO\" :1800.75\\},\\{\"CLCIT\" :Torino *,\"FATTURATO\" :820.00\\}\\]"), data);
			s.ui.ui(() -> { chart.close(); editor.close(); return null; });
			ScreenCustomizationTest.end(s);
		});
	}
}
