package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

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
			session.ui.ui(() -> { custno.setFocus(); custno.setText("456"); return null; });
			session.key(custno, SWT.F3);
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		assertTrue(s.output().contains("reply to W DSPF1/FMT1: key CF03, indicators on: 03"), s.output());
		assertTrue(s.output().contains("fields: CUSTNO='456'"), s.output());
		// the display file came from the repository server
		assertTrue(Files.exists(s.home.toPath().resolve("intview/repository/DSPF1.xml")));
	}
}
