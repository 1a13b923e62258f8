package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Contextual help from the client window (table ivfieldhelp, shown in an SWT Browser: WebKitGTK).
 * A class of its own: WebKit's helper processes outlive the test JVM's sockets for a while.
 */
class ContextualHelpTest {

	@TempDir Path dir;

	@Test
	void contextualHelpOfTheClickedField() throws Throwable {
		try (Connection c = HostSession.database()) {
			// Cleared first, so the only DSPF1 row is this run's.
			c.createStatement().execute("delete from ivfieldhelp where ivhfile='DSPF1'");
			c.createStatement().execute("insert into ivfieldhelp (ivhfield, ivhrecord, ivhfile, ivhhelpfile, ivhtext) values ('CUSTNO', 'FMT1', 'DSPF1', '', 'Number of the customer')");
		}
		HostSession.run(dir, ClientToolsTest.script(), s -> {
			Text custno = s.field("123");
			s.click("tooltip.manager.conthelp");
			// Lets help mode turn on before the field is clicked.
			Thread.sleep(300);
			// asyncExec: the click opens the help window.
			s.ui.display.asyncExec(() -> custno.notifyListeners(SWT.MouseDown, new Event())); // the click on the field
			org.eclipse.swt.widgets.Shell help = ClientToolsTest.window(s, com.pelladex.intview.commons.Messages.getString("text.help.helptext"));
			assertNotNull(help, "help viewer");
			org.eclipse.swt.browser.Browser browser = ClientToolsTest.widgets(s, help, org.eclipse.swt.browser.Browser.class).get(0);
			// The Browser loads its text later, so its content is polled until the help text is in
			// it.
			String html = s.waitFor(() -> browser.getText().contains("Number of the customer") ? browser.getText() : null);
			assertNotNull(html, "help text shown");
			// Closed before F3, so the key reaches the screen.
			s.ui.ui(() -> { help.close(); return null; });
			ClientToolsTest.end(s, custno);
		});
	}

}
