package com.pelladex.intview.extensions.translator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.extensions.attributes.AttributeExtensionTest;
import com.pelladex.intview.manager.HostSession;

/**
 * The translators, with the server locale (env.locale.server) other than the client's: the
 * screen's constants and combo values show their translation from ivconsttrans ("Traduttore"), and
 * the tab "Traduzione videate" ("Traduttore Video") lists the screen's texts with their translations.
 */
class TranslatorTest {

	@TempDir Path dir;

	/** A constant and the values of a combo rule (CCombo on CUSTNO) are shown translated; the tab lists them, and a translation typed there is stored. */
	@Test
	void constantAndComboShowTheirTranslationsListedInTheTab() throws Throwable {
		// Made before the inserts below, which need its tables; run would make it only later.
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		// the client's locale: the language chosen in the logon dialog, English
		String client = "en__";
		// Also run first: rows left by an earlier run would change the listing asserted below.
		cleanUp();
		try (Connection c = HostSession.database(); PreparedStatement p = c.prepareStatement("insert into ivconsttrans (ivclocale, ivctext, ivctrans) values (?, ?, ?)")) {
			for (String[] t : new String[][] { { "Customer", "Cliente" }, { "Uno", "One" } }) {
				p.setString(1, client);
				p.setString(2, t[0]);
				p.setString(3, t[1]);
				p.execute();
			}
			// ivvclassparms holds value;text pairs joined by ":": '000123;Uno:000456;Due' gives
			// the items Uno and Due, shown as "One|Due" because only Uno has a translation.
			c.createStatement().execute("insert into ivfieldrules (ivuser, ivfield, ivrecord, ivfile, ivhidden, ivprotected, ivsetdft, ivonlydft, ivcclass, ivvclassparms)"
					+ " values ('*ALL', 'CUSTNO', 'FMT1', 'DSPF1', false, false, false, false, 'CCombo', '000123;Uno:000456;Due')");
		}
		Properties exts = new Properties();
		exts.setProperty("extension.Traduttore", "true");
		exts.setProperty("extension.Traduttore Video", "true");
		exts.setProperty("extension.Gestione attributi estesi", "true");
		// A server locale other than the client's English is what the test relies on to have texts
		// translated.
		exts.setProperty("env.locale.server", "it_IT");
		try {
			HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
				assertNotNull(s.waitFor(() -> HostSession.all(s.main(), new ArrayList<>()).stream()
						.filter(c -> c instanceof Label && c.isVisible() && ((Label) c).getText().contains("Cliente")).findFirst().orElse(null)), "translated constant");
				CCombo combo = AttributeExtensionTest.visible(s, CCombo.class);
				assertNotNull(combo, "combo");
				assertEquals("One|Due", s.ui.ui(() -> String.join("|", combo.getItems())));
				// the tab of the screen translator lists the texts with their translations
				s.openTab("text.extensions.translator.translatorvideo");
				Table table = s.waitFor(() -> (Table) HostSession.all(s.main(), new ArrayList<>()).stream()
						.filter(c -> c instanceof Table && c.isVisible() && ((Table) c).getItemCount() > 0).findFirst().orElse(null));
				assertNotNull(table, "translations table");
				// Rows are compared in table order; Due has no translation, so its second column
				// is empty.
				assertEquals("Customer=Cliente|Due=|Uno=One", s.ui.ui(() -> java.util.Arrays.stream(table.getItems())
						.map(i -> i.getText(0) + "=" + i.getText(1)).collect(java.util.stream.Collectors.joining("|"))));
				// a click on the translation of Due, Two typed and Enter; the user first enlarges the window, which lays the tab's table out again
				s.ui.ui(() -> { Shell sh = table.getShell(); sh.setSize(sh.getSize().x, sh.getSize().y + 100); return null; });
				// Before the relayout the cell's bounds can be empty or outside the client area,
				// and a click there would open no editor.
				Rectangle cell = s.waitFor(() -> {
					Rectangle r = table.getItem(1).getBounds(1);
					return r.width > 4 && r.height > 4 && table.getClientArea().contains(r.x + 2, r.y + 2) ? r : null;
				});
				assertNotNull(cell, "the translation's cell");
				s.ui.ui(() -> {
					Event down = new Event();
					down.x = cell.x + 2;
					down.y = cell.y + 2;
					// The MouseDown is expected to create an editor Text as a child of the table;
					// get() below throws if none was made.
					table.notifyListeners(SWT.MouseDown, down);
					Text text = (Text) java.util.Arrays.stream(table.getChildren()).filter(c -> c instanceof Text).findFirst().get();
					text.setText("Two");
					Event enter = new Event();
					// TRAVERSE_RETURN is the Enter that commits the edited translation.
					enter.detail = SWT.TRAVERSE_RETURN;
					text.notifyListeners(SWT.Traverse, enter);
					return null;
				});
				s.key(combo, SWT.F3);
				assertTrue(s.waitOutput("screen: sent D"), s.output());
			});
			// Read after the session has ended: Due's new translation is stored under the client's
			// locale.
			try (Connection c = HostSession.database(); ResultSet r = c.createStatement().executeQuery("select ivclocale, ivctrans from ivconsttrans where ivctext='Due'")) {
				assertTrue(r.next(), "translation stored");
				assertEquals(client, r.getString(1));
				assertEquals("Two", r.getString(2));
			}
		} finally {
			// In finally, so rows stay out of other tests sharing intviewdb even when this one
			// fails.
			cleanUp();
		}
	}

	private static void cleanUp() throws Exception {
		// Deletes only by these texts and this file, so rows of other tests stay.
		execute("delete from ivconsttrans where ivctext in ('Customer', 'Uno', 'Due')");
		execute("delete from ivfieldrules where ivfile='DSPF1'");
	}

	private static void execute(String sql) throws Exception {
		try (Connection c = HostSession.database()) {
			c.createStatement().execute(sql);
		}
	}
}
