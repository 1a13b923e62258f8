package com.pelladex.intview.videosrv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The video server window: the user types the repository path and port, presses Avvio, then Arresto. */
class VideosrvUITest {

	@TempDir Path home;
	@TempDir Path repo;

	/**
	 * Depth-first list of a control and all its descendants, each parent before its children, so
	 * the shell itself comes first.
	 */
	static List<Control> all(Control c, List<Control> out) {
		out.add(c);
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) all(k, out);
		return out;
	}

	/**
	 * True when something accepts a TCP connection on the port. Any failure, whether refused or
	 * another error, counts as not listening.
	 */
	static boolean listening(int port) {
		try (Socket s = new Socket("localhost", port)) { return true; } catch (Exception e) { return false; }
	}

	/**
	 * The first button whose label is exactly text, or null. It reads widget text, so callers run
	 * it on the UI thread.
	 */
	static Button button(List<Control> l, String text) {
		for (Control c : l) if (c instanceof Button && text.equals(((Button) c).getText())) return (Button) c;
		return null;
	}

	@Test
	void startAndStopFromTheWindow() throws Throwable {
		// Kept so the finally block can restore it. Meanwhile the settings file lands in the temp
		// home and not the real one.
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		int port;
		// Port 0 lets the system pick a free port, which is released at once for the server to
		// bind.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		try {
			SwtProgramRunner.run(VideosrvUI::new, ui -> {
				List<Control> l = null;
				// Polls up to 100 times, 100 ms apart (about 10 s), for a visible shell. The
				// widget walk runs on the UI thread through ui.ui.
				for (int i = 0; i < 100 && (l = ui.ui(() -> {
					for (Shell sh : ui.display.getShells()) if (sh.isVisible()) return all(sh, new ArrayList<>());
					return null;
				})) == null; i++) Thread.sleep(100);
				assertNotNull(l, "window shown");
				final List<Control> w = l;
				ui.ui(() -> {
					for (Control c : w) if (c instanceof Text) { ((Text) c).setText(repo.toString()); break; }
					// Every spinner in the window gets the port, not just the first.
					for (Control c : w) if (c instanceof Spinner) ((Spinner) c).setSelection(port);
					button(w, "Avvio").notifyListeners(SWT.Selection, new Event());
					return null;
				});
				boolean up = false;
				for (int i = 0; i < 50 && !(up = listening(port)); i++) Thread.sleep(100);
				assertTrue(up, "server listening after Avvio");
				Properties saved = new Properties();
				saved.loadFromXML(new FileInputStream(home.resolve("intview/server/videoserver.xml").toFile()));
				assertEquals(repo.toString(), saved.getProperty("repository.path"));
				assertEquals(Integer.toString(port), saved.getProperty("server.port"));
				assertFalse(ui.ui(() -> button(w, "Avvio").isEnabled()));
				ui.ui(() -> { button(w, "Arresto").notifyListeners(SWT.Selection, new Event()); return null; });
				assertTrue(ui.ui(() -> button(w, "Avvio").isEnabled()));
				// Gives the server time to close its socket before the probe.
				Thread.sleep(300);
				assertFalse(listening(port), "server closed after Arresto");
			});
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
