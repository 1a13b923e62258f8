package com.pelladex.intview.extensions.translator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;

/**
 * The translators, with the server locale (env.locale.server) other than the client's: the
 * screen's constants show their translation from ivconsttrans ("Traduttore"), and the tab
 * "Traduzione videate" ("Traduttore Video") lists the screen's texts with their translations.
 */
class TranslatorTest {

	@TempDir Path dir;

	@Test
	void constantShowsItsTranslationListedInTheTab() throws Throwable {
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		// the client's locale: the language chosen in the logon dialog, English
		String client = "en__";
		execute("delete from ivconsttrans where ivctext='Customer'");
		try (Connection c = HostSession.database(); PreparedStatement p = c.prepareStatement("insert into ivconsttrans (ivclocale, ivctext, ivctrans) values (?, 'Customer', 'Cliente')")) {
			p.setString(1, client);
			p.execute();
		}
		Properties exts = new Properties();
		exts.setProperty("extension.Traduttore", "true");
		exts.setProperty("extension.Traduttore Video", "true");
		exts.setProperty("env.locale.server", "it_IT");
		try {
			HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
				Text custno = s.field("123");
				assertNotNull(s.waitFor(() -> HostSession.all(s.main(), new ArrayList<>()).stream()
						.filter(c -> c instanceof Label && c.isVisible() && ((Label) c).getText().contains("Cliente")).findFirst().orElse(null)), "translated constant");
				// the tab of the screen translator lists Customer -> Cliente
				s.openTab("text.extensions.translator.translatorvideo");
				Table table = s.waitFor(() -> (Table) HostSession.all(s.main(), new ArrayList<>()).stream()
						.filter(c -> c instanceof Table && c.isVisible() && ((Table) c).getItemCount() > 0).findFirst().orElse(null));
				assertNotNull(table, "translations table");
				assertArrayEquals(new String[] { "Customer", "Cliente" }, s.ui.ui(() -> new String[] { table.getItem(0).getText(0), table.getItem(0).getText(1) }));
				s.key(custno, SWT.F3);
				assertTrue(s.waitOutput("screen: sent D"), s.output());
			});
		} finally {
			execute("delete from ivconsttrans where ivctext='Customer'");
		}
	}

	private static void execute(String sql) throws Exception {
		try (Connection c = HostSession.database()) {
			c.createStatement().execute(sql);
		}
	}
}
