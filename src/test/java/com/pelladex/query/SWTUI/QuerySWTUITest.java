package com.pelladex.query.SWTUI;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.query.QueryFixture;
import com.pelladex.query.business.IDBConnection;
import com.pelladex.query.business.IDBQuery;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A saved query started from the list (double-click in Elenco): the program asks the launch
 * value, runs the query and shows its rows in the result window.
 */
class QuerySWTUITest {

	@TempDir Path home;

	static void all(Control c, List<Control> out) {
		out.add(c);
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) all(k, out);
	}

	static Shell waitShell(Display d, String title) throws InterruptedException {
		AtomicReference<Shell> found = new AtomicReference<>();
		for (int i = 0; i < 100 && found.get() == null; i++) {
			Thread.sleep(100);
			d.syncExec(() -> {
				for (Shell s : d.getShells()) if (s.isVisible() && s.getText().startsWith(title)) found.set(s);
			});
		}
		assertNotNull(found.get(), title);
		return found.get();
	}

	/**
	 * Saves q and starts it from the list; in the parameters window types text in every text field
	 * and confirms. The rows of the result window, "name total".
	 */
	List<String> launch(IDBConnection conn, IDBQuery q, String text) throws Exception {
		return launch(conn, q, text, false);
	}

	/** The same; with sortByName the user first clicks the header of the name column. */
	List<String> launch(IDBConnection conn, IDBQuery q, String text, boolean sortByName) throws Exception {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			q.save(new OutputStreamWriter(new FileOutputStream(q.getQueryBasePath() + "vendite.xmq"), "8859_1"));

			Properties props = new Properties();
			props.setProperty("query.name", "vendite.xmq");
			props.setProperty("qif", "");
			Thread ui = new Thread(() -> {
				Display d = new Display();
				Shell main = new Shell(d);
				new QuerySWTUI(props, conn, main);
				d.dispose();
			});
			ui.setDaemon(true);
			ui.start();
			Display display = null;
			for (int i = 0; i < 100 && (display = Display.findDisplay(ui)) == null; i++) Thread.sleep(100);
			final Display d = display;

			Shell params = waitShell(d, "Parametri Vendite");
			d.syncExec(() -> {
				List<Control> l = new ArrayList<>();
				all(params, l);
				for (Control c : l) if (c instanceof Text) ((Text) c).setText(text);
				for (Control c : l) if (c instanceof Button && "Conferma".equals(((Button) c).getText())) c.notifyListeners(SWT.Selection, new Event());
			});

			Shell result = waitShell(d, "Vendite ");
			List<String> rows = new ArrayList<>();
			d.syncExec(() -> {
				List<Control> l = new ArrayList<>();
				all(result, l);
				for (Control c : l) if (c instanceof Table && sortByName) ((Table) c).getColumn(0).notifyListeners(SWT.Selection, new Event());
				for (Control c : l) if (c instanceof Table)
					for (int i = 0; i < ((Table) c).getItemCount(); i++)
						rows.add(((Table) c).getItem(i).getText(0) + " " + ((Table) c).getItem(i).getText(1));
				result.dispose();
			});
			ui.join(10000);
			assertFalse(ui.isAlive());
			return rows;
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}

	@Test
	void savedQueryAsksTheLaunchValueAndShowsTheRows() throws Exception {
		IDBConnection conn = QueryFixture.localDb("ui");
		List<String> rows = launch(conn, QueryFixture.salesQuery(conn), "10");
		assertEquals(2, rows.size(), rows.toString());
		assertTrue(rows.get(0).startsWith("Bianchi 30"), rows.toString());
		assertTrue(rows.get(1).startsWith("Rossi 150"), rows.toString());
	}

	@Test
	void sortingByAColumnShowsTheRowsNotLoadedYet() throws Exception {
		IDBConnection conn = QueryFixture.localDb("sort");
		try (java.sql.Statement st = conn.getConnection(false).createStatement()) {
			// more clients than the first block of rows the window shows
			for (int i = 10; i < 80; i++) st.execute("INSERT INTO CLIENTI VALUES (" + i + ",'Z" + i + "')");
			st.execute("INSERT INTO ORDINI SELECT CODCLI, 20.00 FROM CLIENTI WHERE CODCLI >= 10");
		}
		List<String> rows = launch(conn, QueryFixture.salesQuery(conn), "10", true);
		assertEquals(72, rows.size());
		assertTrue(rows.get(71).startsWith("Z79 20"), rows.get(71));
	}

	@Test
	void aChoiceConfirmedAsShownIsTheOneUsed() throws Exception {
		IDBConnection conn = QueryFixture.localDb("choice");
		IDBQuery q = QueryFixture.salesQuery(conn);
		// the minimum is one of 10 and 100; the window shows 10 and the user confirms it
		q.getFieldSelection().setValueAt("10;100", 0, 10);
		List<String> rows = launch(conn, q, null);
		assertEquals(2, rows.size(), rows.toString());
		assertTrue(rows.get(0).startsWith("Bianchi 30"), rows.toString());
		assertTrue(rows.get(1).startsWith("Rossi 150"), rows.toString());
	}
}
