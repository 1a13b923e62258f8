package com.pelladex.docs.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.docs.client.DocServerClient;
import com.pelladex.docs.common.IDocParms;

/** fs:// document storage: FileServer started by its main, used through DocServerClient as DocsSaveManager does. */
class FileServerTest {

	@TempDir Path root;
	Path base;
	int port;
	DocServerClient client;

	@BeforeEach
	void start() throws Exception {
		base = Files.createDirectory(root.resolve("docs-base"));
		// Port 0 takes a free port, which is released for the server to bind.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Thread t = new Thread(() -> FileServer.main(new String[] { String.valueOf(port), base.toString() }));
		t.setDaemon(true);
		t.start();
		// Waits up to 50 x 100 ms = 5 s until the server accepts; the probe connection closes at
		// once.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) { break; }
			catch (Exception e) { Thread.sleep(100); }
		}
		// Files are expected directly under base, e.g. base/a/b.txt, though the address ends in
		// /archivio.
		client = new DocServerClient("fs://127.0.0.1:" + port + "/archivio");
	}

	@Test
	void writeCheckReadDelete() throws Exception {
		assertTrue(client.write("hello".getBytes(), "a/b.txt"));
		assertEquals("hello", Files.readString(base.resolve("a/b.txt")));
		assertTrue(client.check("a/b.txt"));
		// read returns a local copy, which the test deletes itself.
		Path copy = client.read("a/b.txt");
		assertEquals("hello", Files.readString(copy));
		Files.delete(copy);
		assertTrue(client.delete("a/b.txt"));
		assertFalse(client.check("a/b.txt"));
		assertFalse(Files.exists(base.resolve("a/b.txt")));
	}

	@Test
	void pathOutsideBaseIsRefused() throws Exception {
		// A file one level above base, which "../x.txt" would reach.
		Files.writeString(root.resolve("x.txt"), "fuori");
		RuntimeException e = assertThrows(RuntimeException.class, () -> client.check("../x.txt"));
		assertTrue(e.getMessage().contains("Percorso non valido"), e.getMessage());
		assertThrows(RuntimeException.class, () -> client.delete("../x.txt"));
		// The refused delete left the file in place.
		assertTrue(Files.exists(root.resolve("x.txt")));
	}

	@Test
	void overlongHeaderLineIsRefused() throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			// BUFFER_SIZE characters with no line end, so the header line fills the whole buffer.
			s.getOutputStream().write("x".repeat(IDocParms.BUFFER_SIZE).getBytes(StandardCharsets.UTF_8));
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line = in.readLine();
			// A 400 status line, then the server closes the connection.
			assertTrue(line != null && line.startsWith("400"), line);
			assertNull(in.readLine());
		}
		// The server still serves new connections after the refusal.
		assertTrue(client.write("hello".getBytes(), "a/b.txt"));
		assertEquals("hello", Files.readString(base.resolve("a/b.txt")));
	}
}
