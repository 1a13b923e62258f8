package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The README example: stand-in, repository server and client; the one-screen script shows the
 * screen, the user types a customer number and presses F3, the stand-in prints the posted record.
 */
class HostScreenExampleTest {

	@TempDir Path dir;

	@Test
	void screenTakesTypedValueAndF3() throws Throwable {
		String script = Files.readString(Path.of("stubs/ibmi/screen1.txt"));
		HostSession s = HostSession.run(dir, script, session -> {
			Text custno = session.field("123");
			assertNotNull(custno, "CUSTNO field on the screen");
			// a number with trailing junk is refused by the field's check (error box, field cleared), not sent
			session.ui.ui(() -> { custno.setFocus(); custno.setText("45x"); return null; });
			session.key(custno, SWT.F3);
			String st = ClientToolsTest.waitDialog(session, "MessageBox.open");
			// checkWidgetValue on the stack shows the box comes from the field's check, not from
			// the host.
			assertTrue(st.contains("checkWidgetValue"), st);
			ClientToolsTest.type(session, '\r', SWT.CR);
			// Waits up to 5 s for the box to close before the field is read.
			for (int i = 0; i < 100 && Arrays.toString(session.ui.uiThread.getStackTrace()).contains("MessageBox.open"); i++) Thread.sleep(50);
			assertEquals("", session.ui.ui(() -> custno.getText()));
			session.ui.ui(() -> { custno.setFocus(); custno.setText("456"); return null; });
			session.key(custno, SWT.F3);
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		// Read after run returns, from the output the session kept.
		assertTrue(s.output().contains("reply to W DSPF1/FMT1: key CF03, indicators on: 03"), s.output());
		assertTrue(s.output().contains("fields: CUSTNO='456'"), s.output());
		// The refused value never reached the host.
		assertFalse(s.output().contains("CUSTNO='45'"), s.output());
		// the display file came from the repository server
		assertTrue(Files.exists(s.home.toPath().resolve("intview/repository/DSPF1.xml")));
	}
}
