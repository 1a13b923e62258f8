package com.pelladex.print;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.videosrv.SwtProgramRunner;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * The print manager on the IBM i stand-in (stubs/ibmi/standin.properties, its spooled files copied to
 * a folder of the test) without a print key: it signs on, lists the user's spooled files, reads the
 * serial number, and its licence check refuses.
 */
public class SpoolUITest {

	@TempDir
	Path dir;

	/** The stand-in with the example settings, the spooled files of stubs/ibmi/spool copied into dir; what it prints is kept in out. */
	public static IbmiStandIn standIn(Path dir, StringBuffer out) throws Exception {
		Path spool = Files.createDirectories(dir.resolve("spool"));
		try (var files = Files.list(Path.of("stubs/ibmi/spool"))) {
			// Copied without REPLACE_EXISTING, so this runs once per folder.
			for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, spool.resolve(f.getFileName()));
		}
		Properties st = new Properties();
		try (var in = Files.newInputStream(Path.of("stubs/ibmi/standin.properties"))) { st.load(in); }
		st.setProperty("spool.dir", spool.toString());
		st.setProperty("qsys.dir", Files.createDirectories(dir.resolve("qsys")).toString());
		try (OutputStream o = new FileOutputStream(dir.resolve("standin.properties").toFile())) { st.store(o, null); }
		// With out given, System.out becomes a tee that also writes the old stream. The caller
		// must restore System.out.
		if (out != null) {
			PrintStream old = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				// Each byte is appended as one char, so only single-byte text reads back
				// correctly.
				@Override public void write(int b) { out.append((char) b); old.write(b); }
			}, true));
		}
		IbmiStandIn standIn = new IbmiStandIn(dir.resolve("standin.properties").toFile());
		// Up to 31 tries, 1 s apart, while ports are still bound. After that the BindException is
		// thrown.
		for (int i = 0;; i++) {
			try {
				standIn.start();
				return standIn;
			} catch (java.net.BindException e) { // the ports of an earlier test may still be held for a moment
				// Stopped before the next try, to release whatever the failed start had bound.
				standIn.stop();
				if (i == 30) throw e;
				Thread.sleep(1000);
			}
		}
	}

	/** The print settings (.vela/print.properties) of user IVUSER on the stand-in, with no print key: every line the program writes (PropertyManager's defaults). */
	public static void settings(Path vela) throws Exception {
		Files.createDirectories(vela);
		// The password is stored through TextEncoder, the form the program reads. The trailing ""
		// ends the file with a newline.
		Files.writeString(vela.resolve("print.properties"), String.join("\n",
				"file.description=print", "Iseries.name=localhost", "Iseries.user=IVUSER",
				"Iseries.password=" + TextEncoder.encode("secret1"), "Iseries.curlib=QGPL", "serial.number=", "mail.timeout=0",
				"serialPrint.number=null", "printPort.number=21001", "port.number=21000", "server.share=false",
				"savePort.number=21003", "saveDays.number=7", "savePath.path=", "saveStart.command=", "saveEnd.command=",
				"JDBC.connectionString=", "RDBMS.type=0", "vela.server=127.0.0.1", "vela.serverPort=9080", "print.retryNbr=3",
				"print.retryTime=30", "print.signature=", "print.psname=", "print.printAsImage=false", "print.honorDsn=false", ""));
	}

	/** The line of SpoolUI.java that opens the message box following the message text. */
	static int boxLine(String message) throws Exception {
		// Relative to the working directory, so tests must run from the folder holding
		// 001_pelladex.
		List<String> lines = Files.readAllLines(Path.of("001_pelladex/src/main/java/com/pelladex/print/SpoolUI.java"));
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).contains(message))
				for (int k = i; k < lines.size(); k++)
					if (lines.get(k).contains("msg.open()")) return k + 1;
		throw new AssertionError(message);
	}

	/** Waits for a message box of SpoolUI.connect and gives its line, then presses Enter on it. */
	static int answerBox(SwtProgramRunner ui) throws Exception {
		String line = null;
		// Up to 400 × 50 ms = 20 s for a box to appear.
		for (int i = 0; i < 400 && line == null; i++) {
			StackTraceElement[] st = ui.uiThread.getStackTrace();
			if (Arrays.toString(st).contains("MessageBox.open"))
				for (StackTraceElement e : st)
					if (e.getClassName().equals(SpoolUI.class.getName()) && line == null) line = e.toString();
			if (line == null) Thread.sleep(50);
		}
		assertNotNull(line, "message box of the print manager");
		for (int i = 0; i < 40 && Arrays.toString(ui.uiThread.getStackTrace()).contains("MessageBox.open"); i++) {
			if (i % 8 == 0)
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event e = new Event(); e.type = type; e.character = '\r'; e.keyCode = SWT.CR; ui.display.post(e);
				}
			Thread.sleep(100);
		}
		// "…(SpoolUI.java:123)" gives 123.
		return Integer.parseInt(line.replaceAll(".*:(\\d+)\\)$", "$1"));
	}

	@Test
	void withoutAKeyTheCheckRefuses() throws Throwable {
		StringBuffer out = new StringBuffer();
		PrintStream oldOut = System.out;
		IbmiStandIn standIn = standIn(dir, out);
		settings(dir.resolve("home/.vela"));
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.resolve("home").toString());
		try {
			SwtProgramRunner.run(() -> new SpoolUI(true), ui -> {
				// signed on, the user's spooled files listed, the serial number read: then the check
				assertEquals(boxLine("Chiave scaduta o non valida! cliccare"), answerBox(ui));
				assertTrue(out.toString().contains("netprt: 2 spooled files listed (user IVUSER"), out.toString());
				assertTrue(out.toString().contains("rmtcmd: system values retrieved"), out.toString());
				// the properties open once more; closed with the same key, the check refuses for good
				Shell props = null;
				// The properties dialog is a child of a top-level shell, so both levels are
				// searched, for up to 10 s.
				for (int i = 0; i < 100 && props == null; i++) {
					props = ui.ui(() -> Arrays.stream(ui.display.getShells()).flatMap(s -> Arrays.stream(s.getShells()))
							.filter(s -> "Proprietà".equals(s.getText())).findFirst().orElse(null));
					Thread.sleep(100);
				}
				assertNotNull(props, "properties dialog");
				Shell p = props;
				// asyncExec: closing the dialog leads to the next message box, which would block a
				// syncExec.
				ui.display.asyncExec(p::close);
				assertEquals(boxLine("Chiave scaduta o non valida! Impossibile continuare"), answerBox(ui));
			});
		} finally {
			System.setProperty("user.home", oldHome);
			System.setOut(oldOut);
			standIn.stop();
		}
	}
}
