package com.pelladex.intviewupdater;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.videosrv.SwtProgramRunner;
import com.sun.net.httpserver.HttpServer;

/**
 * The updater window against an update site on this machine: the site's host name is sent to a local
 * HTTP server through the JVM's standard proxy settings (http.proxyHost/http.proxyPort).
 */
class UpdaterUITest {

	@TempDir Path site;
	@TempDir Path out;
	HttpServer http;
	CountDownLatch slow = new CountDownLatch(1);
	Thread uiThread;
	Display d;
	/** where the updater copies: pcdir is taken from the program's working directory */
	static final String PCDIR = "/target/updater-test/lib";

	@BeforeEach
	void site() throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/updates/", ex -> {
			String name = ex.getRequestURI().getPath().substring("/updates/".length());
			Path f = site.resolve(name);
			if (!Files.exists(f)) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
			byte[] b = Files.readAllBytes(f);
			boolean isSlow = name.startsWith("slow");
			ex.sendResponseHeaders(200, isSlow ? 100L * b.length : b.length);
			try (OutputStream os = ex.getResponseBody()) {
				// a slow site: the file comes in pieces until the test ends
				do { os.write(b); os.flush(); } while (isSlow && !slow.await(100, TimeUnit.MILLISECONDS));
			} catch (Exception e) { }
		});
		http.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(http.getAddress().getPort()));
	}

	@AfterEach
	void down() throws Exception {
		slow.countDown();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		http.stop(0);
	}

	void descriptor(String name, String extra) throws Exception {
		Files.writeString(site.resolve("iw_upgrade.xml"), "<intview><version><act>5.0.2</act><min>5.0.0</min></version><files><file>"
				+ "<OS>all</OS><name>" + name + "</name><pcdir>" + PCDIR + "</pcdir><check>false</check>" + extra + "</file></files></intview>");
	}

	<T> T ui(Callable<T> c) {
		AtomicReference<T> r = new AtomicReference<>();
		d.syncExec(() -> { try { r.set(c.call()); } catch (Exception e) { throw new RuntimeException(e); } });
		return r.get();
	}

	Control find(Class<?> type, String text) {
		return ui(() -> {
			for (Shell s : d.getShells()) for (Control c : s.getChildren())
				if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText()))) return c;
			return null;
		});
	}

	List<String> history() { return ui(() -> Arrays.asList(((Combo) find(Combo.class, null)).getItems())); }

	/** opens the window and plays the user */
	void open(SwtProgramRunner.User user) throws Throwable {
		SwtProgramRunner.run(UpdaterUI::new, ui -> {
			d = ui.display;
			uiThread = ui.uiThread;
			for (int i = 0; i < 100 && find(Button.class, "Aggiorna") == null; i++) Thread.sleep(100);
			user.use(ui);
		});
	}

	void click(String text) { Button b = (Button) find(Button.class, text); d.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event())); }

	/** the line of the window's code that has a message box open, or null */
	String boxOpen() {
		StackTraceElement[] st = uiThread.getStackTrace();
		for (int i = 0; i < st.length; i++)
			if (st[i].toString().contains("MessageBox.open"))
				for (int k = i; k < st.length; k++) if (st[k].getClassName().startsWith(UpdaterUI.class.getName())) return st[k].toString();
		return null;
	}

	/** waits for the window's message box and presses Enter on it, as the user does */
	void okBox() throws Exception {
		String box = null;
		for (int i = 0; i < 200 && (box = boxOpen()) == null; i++) Thread.sleep(50);
		assertNotNull(box, () -> "message box shown; history " + history());
		for (int i = 0; i < 40 && box.equals(boxOpen()); i++) {
			if (i % 8 == 0) {
				Event e = new Event(); e.type = SWT.KeyDown; e.character = '\r'; e.keyCode = SWT.CR; d.post(e);
				e = new Event(); e.type = SWT.KeyUp; e.character = '\r'; e.keyCode = SWT.CR; d.post(e);
			}
			Thread.sleep(50);
		}
		assertNotEquals(box, boxOpen());
	}

	@Test
	void aggiornaDownloadsCopiesAndRunsCommands() throws Throwable {
		Files.write(site.resolve("demo.jar"), new byte[] { 'P', 'K', 1, 2, 3 });
		Path pre = out.resolve("pre.txt"), post = out.resolve("post.txt");
		Path copied = Paths.get("").toAbsolutePath().resolve(PCDIR.substring(1)).resolve("demo.jar");
		Files.deleteIfExists(copied);
		// the pre-command ends before the file is replaced
		String preCmd = "sleep 1; test -e " + copied + " || touch " + pre;
		descriptor("demo.jar", "<precmd>" + preCmd + "</precmd><postcmd>touch " + post + "</postcmd>");
		open(ui -> {
			click("Aggiorna");
			okBox();
			assertEquals(List.of("Avvio aggiornamento", "Creazione cartella temporanea", "Reperimento versione da remoto",
					"Ricerca files da aggiornare", "Scaricamento archivio: demo.jar", "Aggiornamento archivio: demo.jar",
					"Esecuzione comando: " + preCmd, "Esecuzione comando: touch " + post, "Fine aggiornamento"), history());
		});
		assertArrayEquals(new byte[] { 'P', 'K', 1, 2, 3 }, Files.readAllBytes(copied));
		for (int i = 0; i < 50 && !(Files.exists(pre) && Files.exists(post)); i++) Thread.sleep(100);
		assertTrue(Files.exists(pre) && Files.exists(post), "pre and post commands ran");
	}

	@Test
	void annullaStopsTheDownload() throws Throwable {
		Files.write(site.resolve("slow.jar"), new byte[512]);
		descriptor("slow.jar", "");
		AtomicReference<List<String>> hist = new AtomicReference<>();
		open(ui -> {
			click("Aggiorna");
			for (int i = 0; i < 100 && !history().contains("Scaricamento archivio: slow.jar"); i++) Thread.sleep(100);
			click("Annulla");
			okBox(); // the broken download
			okBox(); // end
			hist.set(history());
		});
		List<String> h = hist.get();
		assertEquals("Aggiornamento interrotto", h.get(h.size() - 1), h.toString());
		assertFalse(h.contains("Aggiornamento archivio: slow.jar"));
	}

	@Test
	void siteErrorsAreShown() throws Throwable {
		open(ui -> {
			click("Aggiorna");
			okBox(); // error
			okBox(); // end
			assertTrue(history().contains("Errore: com.pelladex.intviewupdater.exceptions.UpdaterException: Errore durante il reperimento del file: /updates/iw_upgrade.xml"),
				history().toString());
		});
	}
}
