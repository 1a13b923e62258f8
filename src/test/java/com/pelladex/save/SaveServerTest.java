package com.pelladex.save;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.as400.access.AS400;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.save.server.SaveServer;

/**
 * The save server, started as its README command does (its own process, settings in <cwd>/.vela),
 * keeps what is sent to its save port and relays each step to its tray monitor SaveUI.
 */
class SaveServerTest {

	@TempDir
	Path dir;

	@Test
	void saveIsKeptAndItsStepsShowInTheMonitor() throws Exception {
		int savePort;
		try (ServerSocket free = new ServerSocket(0)) {
			savePort = free.getLocalPort();
		}
		Path savePath = dir.resolve("saves");
		Files.createDirectories(savePath);
		Path old = Files.writeString(savePath.resolve("old.sav"), "old");
		old.toFile().setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);

		Process server = start("localhost", savePort, savePath);
		Thread uiThread = new Thread(SaveUI::new);
		uiThread.setDaemon(true);
		Display display = null;
		try {
			waitForPort(InetAddress.getLocalHost(), 21004);
			uiThread.start();
			for (int i = 0; i < 100 && display == null; i++) {
				Thread.sleep(100);
				display = Display.findDisplay(uiThread);
			}
			assertNotNull(display);
			Thread.sleep(1000); // SaveThread connects to the server

			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), savePort)) {
				OutputStream out = s.getOutputStream();
				out.write("SAVLIB DATA".getBytes(StandardCharsets.US_ASCII));
			}

			List<String> rows = rows(display, 4);
			assertTrue(rows.get(0).startsWith("Inizio save da 127.0.0.1"), rows.toString());
			assertTrue(rows.get(1).startsWith("Save conservato in ") && rows.get(1).endsWith("(11 byte)"), rows.toString());
			assertEquals("Eliminato save old.sav", rows.get(2));
			assertEquals("Fine save da 127.0.0.1", rows.get(3));
			File[] kept = savePath.toFile().listFiles();
			assertEquals(1, kept.length);
			assertEquals("SAVLIB DATA", Files.readString(kept[0].toPath()));
		} finally {
			server.destroy();
			server.waitFor(10, TimeUnit.SECONDS);
			if (display != null && !display.isDisposed())
				display.syncExec(() -> Display.getCurrent().getShells()[0].dispose());
			uiThread.join(10000);
		}
	}

	@Test
	void withoutTheSystemNameTheServerStops() throws Exception {
		Process server = start("", 0, dir);
		try {
			assertTrue(server.waitFor(20, TimeUnit.SECONDS), "still serving");
			assertEquals(1, server.exitValue());
		} finally {
			server.destroy();
		}
	}

	/** The server in its own process, with its settings in <dir>/.vela. */
	private Process start(String systemName, int savePort, Path savePath) throws Exception {
		Files.createDirectories(dir.resolve(".vela"));
		Files.writeString(dir.resolve(".vela/save.properties"), String.join("\n",
				"file.description=save", "Iseries.name=" + systemName, "Iseries.user=USER",
				"Iseries.password=" + TextEncoder.encode("PWD"), "Iseries.curlib=QGPL", "serial.number=",
				"serialPrint.number=null", "port.number=21000", "printPort.number=21001", "mail.timeout=0",
				"savePort.number=" + savePort, "saveDays.number=7",
				"savePath.path=" + savePath.toString().replace("\\", "/"),
				"saveStart.command=", "saveEnd.command=", "vela.serverPort=9080",
				"JDBC.connectionString=", "RDBMS.type=0", ""));
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath(SaveServer.class, AS400.class, Display.class), SaveServer.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
	}

	/** The rows of the monitor's event table, read on its UI thread. */
	private static List<String> rows(Display display, int count) throws Exception {
		List<String> rows = new ArrayList<>();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			rows.clear();
			display.syncExec(() -> {
				for (Control c : Display.getCurrent().getShells()[0].getChildren())
					if (c instanceof Table)
						for (TableItem item : ((Table) c).getItems())
							rows.add(item.getText());
			});
			if (rows.size() >= count)
				return rows;
			Thread.sleep(100);
		}
		fail("rows shown: " + rows);
		return rows;
	}

	private static String classPath(Class<?>... classes) throws Exception {
		List<String> cp = new ArrayList<>();
		for (Class<?> c : classes)
			cp.add(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		return String.join(File.pathSeparator, cp);
	}

	private static void waitForPort(InetAddress host, int port) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket s = new Socket(host, port)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}
}
