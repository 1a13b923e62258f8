package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * stubs/ibmi/screen2.txt through the client: a subfile page under its control format, the roll key
 * posted to the host for the next page, READC of the changed record and CHAIN, a window, then READ.
 */
class SubfileScreenTest {

	/**
	 * A fresh directory per test; dspf3 writes its DSPF3.xml under repo/MYLIB here.
	 */
	@TempDir Path dir;

	@Test
	void subfileRollReadcChainAndWindow() throws Throwable {
		String script = Files.readString(Path.of("stubs/ibmi/screen2.txt"));
		HostSession s = HostSession.run(dir, script, session -> {
			assertNotNull(label(session, "A0003"), "first page");
			// PgDn past the loaded records goes to the host (ROLLUP, IN25), which writes the next page
			session.key(option(session), SWT.PAGE_DOWN);
			assertNotNull(label(session, "A0004"), "second page from the host: " + session.output());
			// Checked once, with no waiting: by the time A0004 shows, the first page must already
			// be gone.
			assertNull(session.ui.ui(() -> shown(session, "A0001")));
			Text optFourth = option(session);
			// Focus goes first so the cursor is on the option field when Enter is sent; the reply
			// shows it as cursor 7/3.
			session.ui.ui(() -> { optFourth.setFocus(); optFourth.setText("2"); return null; });
			session.key(optFourth, SWT.CR);
			assertTrue(session.waitOutput("reply to H DSPF2/SFL1"), session.output());
			// The window is any other visible shell with a visible, editable Text.
			Text answer = session.waitFor(() -> {
				for (Shell sh : session.ui.display.getShells())
					if (sh != session.main() && sh.isVisible())
						for (Control c : HostSession.all(sh, new ArrayList<>()))
							if (c instanceof Text && c.isVisible() && ((Text) c).getEditable()) return (Text) c;
				return null;
			});
			assertNotNull(answer, "window");
			session.ui.ui(() -> { answer.setFocus(); answer.setText("Y"); return null; });
			session.key(answer, SWT.CR);
			assertTrue(session.waitOutput("reply to W DSPF2/WIN1"), session.output());
			ClientToolsTest.end(session, option(session));
		});
		assertTrue(s.output().contains("key ENTER, indicators on: 25, record CTL1"), s.output());
		// READC: the changed record, then end of file; CHAIN: record 1
		assertTrue(s.output().contains("reply to R DSPF2/SFL1: key ENTER, indicators on: none, record SFL1, eof 0, recmod 0, cursor 7/3, rrn 4, rrnl 0, file DSPF2, fields: OPT='2' CODE='A0004'"), s.output());
		// A READC after the only changed record returns no record name and eof 1.
		assertTrue(s.output().contains("record , eof 1"), s.output());
		assertTrue(s.output().contains("reply to H DSPF2/SFL1: key ENTER, indicators on: none, record SFL1, eof 0, recmod 0, cursor 7/3, rrn 1, rrnl 0, file DSPF2, fields: OPT='' CODE='A0001'"), s.output());
		assertTrue(s.output().contains("record WIN1, eof 0, recmod 1") && s.output().contains("fields: ANSWER='Y'"), s.output());
		// READ of the control format after the window: F3 answers it
		assertTrue(s.output().contains("reply to K DSPF2/CTL1: key CF03, indicators on: 03"), s.output());
	}

	/** Three rows (the second with IN40 on) under the control format of DSPF3; F3 ends. */
	private static final String DSPF3_SCRIPT = "S\nI DSPF3 1:MYLIB\nO DSPF3 SFL1 rrn=1 CODE=A0001 DESCR=First\n"
			+ "O DSPF3 SFL1 rrn=2 in=40 CODE=A0002 DESCR=Second\nO DSPF3 SFL1 rrn=3 CODE=A0003 DESCR=Third\n"
			+ "W DSPF3 CTL1 RCDNBR=1\nC DSPF3\nD\n";

	/**
	 * An ERRMSG of a subfile field, its indicator on for row 2: its text goes to the message line as
	 * the page is loaded (drawing the screen then clears the line), and the page shows.
	 */
	@Test
	void subfileRowErrorMessageLoadsThePage() throws Throwable {
		// Adds an ERRMSG conditioned on indicator 40 to the first field definition that matches;
		// only row 2 has IN40 on.
		dspf3("<COLUMN>3</COLUMN><LEN>1</LEN></FIELD>",
				"<COLUMN>3</COLUMN><LEN>1</LEN><ERRMSG><VALUE>Option not valid</VALUE><INDI> 40</INDI></ERRMSG></FIELD>");
		HostSession s = HostSession.run(dir, DSPF3_SCRIPT, session -> {
			assertNotNull(label(session, "A0002"), "the page with row 2");
			ClientToolsTest.end(session, option(session));
		});
		assertTrue(s.output().contains("reply to W DSPF3/CTL1: key CF03"), s.output());
	}

	@Test
	void pageDownWithoutRollupStaysOnThePage() throws Throwable {
		// Removes the ROLLUP key, so PgDn past the loaded rows has nothing to send to the host.
		dspf3("<KEY><VALUE>ROLLUP</VALUE><INDRESP>25</INDRESP></KEY>", "");
		HostSession s = HostSession.run(dir, DSPF3_SCRIPT, session -> {
			assertNotNull(label(session, "A0003"), "first page");
			session.key(option(session), SWT.PAGE_DOWN);
			// run after the key's handler, or inside the error box it opened
			String st = session.ui.ui(() -> Arrays.toString(Thread.currentThread().getStackTrace()));
			assertFalse(st.contains("MessageBox.open"), st);
			assertNotNull(session.ui.ui(() -> shown(session, "A0001")), "still the first page");
			ClientToolsTest.end(session, option(session));
		});
		// the one reply to the control format is F3's
		assertTrue(s.output().contains("reply to W DSPF3/CTL1: key CF03"), s.output());
	}

	/** DSPF2 as DSPF3 in the session's repository, with each pair of texts replaced. */
	private void dspf3(String... edits) throws Exception {
		String xml = Files.readString(Path.of("stubs/ibmi/repository/MYLIB/DSPF2.xml")).replace("<NAME>DSPF2</NAME>", "<NAME>DSPF3</NAME>");
		// Edits come in pairs of original and replacement. An odd count fails at edits[i + 1].
		for (int i = 0; i < edits.length; i += 2) {
			// Each original must be present, or the replace would pass without changing anything.
			assertTrue(xml.contains(edits[i]), edits[i]);
			xml = xml.replace(edits[i], edits[i + 1]);
		}
		Files.writeString(Files.createDirectories(dir.resolve("repo/MYLIB")).resolve("DSPF3.xml"), xml);
	}

	/** The option field of the first row on the page. */
	private static Text option(HostSession s) throws InterruptedException {
		// The first visible, editable Text of the main shell in widget order, which is the first
		// row's option field.
		return s.waitFor(() -> (Text) HostSession.all(s.main(), new ArrayList<>()).stream()
				.filter(c -> c instanceof Text && c.isVisible() && ((Text) c).getEditable()).findFirst().orElse(null));
	}

	private static Label label(HostSession s, String text) throws InterruptedException {
		return s.waitFor(() -> shown(s, text));
	}

	/**
	 * Searches every shell, not only the main one. It does not wait and must run on the UI thread.
	 */
	private static Label shown(HostSession s, String text) {
		for (Shell sh : s.ui.display.getShells())
			for (Control c : HostSession.all(sh, new ArrayList<>()))
				if (c instanceof Label && c.isVisible() && ((Label) c).getText().contains(text)) return (Label) c;
		return null;
	}
}
