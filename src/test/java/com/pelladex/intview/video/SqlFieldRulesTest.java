package com.pelladex.intview.video;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.extensions.attributes.AttributeExtensionTest;
import com.pelladex.intview.manager.HostSession;

/**
 * The field rules and actions that run SQL on the IBM i's database (the stand-in's database
 * server, MYLIB.CLIENTI): a CComboSql rule fills its combo from a select, the ASql action picks a
 * value from a select's rows, the AEdit action changes a row in the custom editor.
 */
class SqlFieldRulesTest {

	@TempDir Path dir;

	/**
	 * The tests find CUSTNO by its value 123 and press F3 on it, then wait for "screen: sent D".
	 */
	static final String SCREEN = "S\nI DSPF1 1:MYLIB MYLIB\n:show\nW DSPF1 FMT1 lib=MYLIB CUSTNO=123\nIF CF=CF03 GOTO end\nGOTO show\n:end\nC DSPF1\nD\n";

	@Test
	void comboSqlRuleFillsItsComboFromASelect() throws Throwable {
		// The combo shows clnom in clcod order, and the field receives clcod: the third item,
		// Verdi Snc, puts '789' in CUSTNO.
		String output = AttributeExtensionTest.widgetRule(dir, "CComboSql", "select clcod, clnom from $LIBFILE$.CLIENTI order by clcod", Files.readString(Path.of("stubs/ibmi/screen1.txt")), s -> {
			org.eclipse.swt.custom.CCombo combo = AttributeExtensionTest.visible(s, org.eclipse.swt.custom.CCombo.class);
			assertNotNull(combo, "combo");
			assertEquals("Rossi Mario Srl|Bianchi Spa|Verdi Snc", s.ui.ui(() -> String.join("|", combo.getItems())));
			// select() alone sends no event, so Selection is notified by hand after it.
			s.ui.ui(() -> { combo.setFocus(); combo.select(2); combo.notifyListeners(SWT.Selection, new Event()); return null; });
			s.key(combo, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
		assertTrue(output.contains("fields: CUSTNO='789'"), output);
	}

	/** A field action of CUSTNO for every user (ivfieldactions); the user acts on the screen. */
	static String action(Path dir, String type, String parms, String descr, HostSession.User user) throws Throwable {
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		try (Connection c = HostSession.database();
				PreparedStatement p = c.prepareStatement("insert into ivfieldactions (ivauser, ivafield, ivarecord, ivafile, ivaprg, ivaclass, ivaclassparms, ivadescr)"
						+ " values ('*ALL', 'CUSTNO', 'FMT1', 'DSPF1', 0, ?, ?, ?)")) {
			// Only this test's action may exist for DSPF1. The row is removed again in finally so
			// other tests do not see it.
			c.createStatement().execute("delete from ivfieldactions where ivafile='DSPF1'");
			p.setString(1, type);
			p.setString(2, parms);
			p.setString(3, descr);
			p.execute();
		}
		Properties exts = new Properties();
		// The actions reach the field's menu through this extension, enabled here.
		exts.setProperty("extension.Gestione attributi estesi", "true");
		try {
			return HostSession.run(dir, SCREEN, exts, s -> {
				Text custno = s.field("123");
				// A right click is sent as MouseDown with button 3. waitFor then polls until the
				// menu holds an item whose text is descr.
				s.ui.display.asyncExec(() -> {
					Event e = new Event();
					e.button = 3;
					custno.notifyListeners(SWT.MouseDown, e);
				});
				MenuItem item = s.waitFor(() -> Arrays.stream(custno.getMenu().getItems()).filter(i -> descr.equals(i.getText())).findFirst().orElse(null));
				assertNotNull(item, "action in the field's menu");
				// Sent asynchronously because the action opens a dialog that the user step then
				// works in.
				s.ui.display.asyncExec(() -> { custno.getMenu().setVisible(false); item.notifyListeners(SWT.Selection, new Event()); });
				user.use(s);
			}).output();
		} finally {
			try (Connection c = HostSession.database()) {
				c.createStatement().execute("delete from ivfieldactions where ivafile='DSPF1'");
			}
		}
	}

	@Test
	void sqlActionPicksAValueFromTheRowsOfASelect() throws Throwable {
		String output = action(dir, "ASql", "select clcod, clnom from $LIBFILE$.CLIENTI where clcit = 'Torino'", "Clienti di Torino", s -> {
			Table table = s.inDialog(Table.class);
			assertNotNull(table, "rows of the select");
			// Only the Torino row, 456 Bianchi Spa, is expected first; cells are trimmed before
			// comparing.
			assertEquals("456=Bianchi Spa", s.ui.ui(() -> table.getItem(0).getText(0).trim() + "=" + table.getItem(0).getText(1).trim()));
			// DefaultSelection picks the row, and its first column, 456, goes into CUSTNO.
			s.ui.display.asyncExec(() -> { table.setSelection(0); table.notifyListeners(SWT.DefaultSelection, new Event()); });
			Text custno = s.field("456");
			assertNotNull(custno, "the value in the field");
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
		assertTrue(output.contains("CUSTNO='456'"), output);
	}

	@Test
	void editActionChangesARow() throws Throwable {
		action(dir, "AEdit", "select * from $LIBFILE$.CLIENTI;Clienti;CLCOD;CLNOM", "Modifica clienti", s -> {
			Table table = s.inDialog(Table.class);
			assertNotNull(table, "custom editor");
			assertNotNull(s.waitFor(() -> table.getItemCount() == 3 ? true : null), "rows listed");
			Shell editor = s.ui.ui(() -> table.getShell());
			s.ui.ui(() -> {
				// The event carries the item, so the editor fills its form from row 1 (456). The
				// second Text of the editor is its value field.
				table.setSelection(1);
				Event e = new Event();
				e.item = table.getItem(1);
				table.notifyListeners(SWT.Selection, e);
				((Text) HostSession.all(editor, new ArrayList<>()).stream().filter(c -> c instanceof Text).skip(1).findFirst().get()).setText("Bianchi e Figli Spa");
				return null;
			});
			Button modify = s.ui.ui(() -> (Button) HostSession.all(editor, new ArrayList<>()).stream()
					.filter(c -> c instanceof Button && ((Button) c).getText().equals(Messages.getString("default.modify"))).findFirst().get());
			// Sent asynchronously; the table is then polled until it shows the new name, and its
			// rows are listed if it never does.
			s.ui.display.asyncExec(() -> modify.notifyListeners(SWT.Selection, new Event()));
			assertNotNull(s.waitFor(() -> Arrays.stream(table.getItems()).anyMatch(i -> i.getText(1).trim().equals("Bianchi e Figli Spa")) ? true : null),
					s.ui.ui(() -> Arrays.stream(table.getItems()).map(i -> i.getText(0).trim() + "=" + i.getText(1).trim()).toList().toString()));
			// Only row 456 changes; the other rows keep their values and their order.
			assertEquals("123=Rossi Mario Srl|456=Bianchi e Figli Spa|789=Verdi Snc|", s.ui.ui(() -> {
				StringBuilder sb = new StringBuilder();
				for (TableItem i : table.getItems()) sb.append(i.getText(0).trim()).append('=').append(i.getText(1).trim()).append('|');
				return sb.toString();
			}));
			// The editor is closed before F3 is pressed on the screen.
			s.ui.ui(() -> { editor.close(); return null; });
			s.key(s.field("123"), SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
