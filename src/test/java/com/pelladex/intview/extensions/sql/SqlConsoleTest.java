package com.pelladex.intview.extensions.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.HostSession;

/**
 * The SQL console ("Console Sql"): a select typed in its tab runs on the IBM i's database (the
 * stand-in's database server) and its rows show in a table; a wrong statement shows the driver's
 * message in the error box's details.
 */
class SqlConsoleTest {

	@TempDir Path dir;

	/** Types the statement in the console and runs it. */
	static void run(HostSession s, Text console, String sql) {
		// The statement is set on the UI thread before the run button is clicked.
		s.ui.ui(() -> { console.setText(sql); return null; });
		s.click("tooltip.extensions.sqlexec");
	}

	@Test
	void selectShowsItsRowsAndAWrongStatementTheDriversMessage() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Console Sql", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			s.openTab("text.extensions.sql.sqlconsole");
			// Only the visible multi-line Text is taken, so texts of hidden tabs are skipped.
			Text console = s.waitFor(() -> (Text) HostSession.all(s.main(), new ArrayList<>()).stream()
					.filter(c -> c instanceof Text && (c.getStyle() & SWT.MULTI) != 0 && c.isVisible()).findFirst().orElse(null));
			assertNotNull(console, "console");
			run(s, console, "select clcod, clnom from mylib.clienti where clcit = 'Milano' order by clcod");
			// The result rows open in a dialog, not in the tab.
			Table table = s.inDialog(Table.class);
			assertNotNull(table, "result table");
			String rows = s.ui.ui(() -> {
				StringBuilder sb = new StringBuilder();
				// Cells are trimmed because fixed-length CHAR columns come padded with blanks.
				for (TableItem i : table.getItems()) sb.append(i.getText(0).trim()).append('=').append(i.getText(1).trim()).append('|');
				return sb.toString();
			});
			assertEquals("123=Rossi Mario Srl|789=Verdi Snc|", rows);
			// The result dialog is closed so the error box that follows is the one found.
			s.ui.ui(() -> { table.getShell().close(); return null; });
			run(s, console, "select * from mylib.nessuna");
			Shell error = s.dialog("default.error");
			assertNotNull(error, "error box");
			Button details = s.ui.ui(() -> (Button) HostSession.all(error, new ArrayList<>()).stream()
					.filter(c -> c instanceof Button && ((Button) c).getText().equals(Messages.getString("text.exceptions.details"))).findFirst().get());
			// The details text exists only once the button has been handled, hence the wait below.
			s.ui.display.asyncExec(() -> details.notifyListeners(SWT.Selection, new Event()));
			Text trace = s.waitFor(() -> (Text) HostSession.all(error, new ArrayList<>()).stream().filter(c -> c instanceof Text).findFirst().orElse(null));
			assertNotNull(trace, "details");
			String text = s.ui.ui(() -> trace.getText());
			// Only the message id and the table name are checked, not the full driver text.
			assertTrue(text.contains("[SQL5501]") && text.contains("NESSUNA"), text);
			s.ui.ui(() -> { error.close(); return null; });
			// Any other visible shell left open is closed so that F3 reaches the screen.
			s.ui.ui(() -> { for (Shell sh : s.main().getShells()) if (sh.isVisible()) sh.close(); return null; });
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
