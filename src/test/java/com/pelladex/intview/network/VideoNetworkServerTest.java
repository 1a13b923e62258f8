package com.pelladex.intview.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.exceptions.NetworkException;

/** Repository server: serves file[:lib[:version]] to the client worker, as the IntView client asks it. */
class VideoNetworkServerTest {

	@TempDir Path repo;
	@TempDir Path local;
	@TempDir Path upstreamRepo;

	/**
	 * The port is free only when checked. The probe socket closes at once, and nothing reserves
	 * the port until the server binds it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	VideoNetworkServer start(VideoNetworkServer srv, Path repository, boolean zip, String recursive) throws Exception {
		int port = freePort();
		srv.startServer(port, repository.toString(), zip, recursive);
		// Waits up to 50 × 100 ms = 5 s for the port to accept. It returns the server even if it
		// never does.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("localhost", port)) { return srv; }
			catch (Exception e) { Thread.sleep(100); }
		}
		return srv;
	}

	String fetch(VideoNetworkServer srv, String file, String lib, String version) throws Exception {
		new VideoNetworkClientWrk().getVideo(file, lib, version, "localhost", srv.getPort(), local.toUri().toURL());
		return Files.readString(local.resolve(file));
	}

	@Test
	void servesFlatAndGzipWithLibAndVersion() throws Exception {
		Files.createDirectories(repo.resolve("MYLIB"));
		Files.writeString(repo.resolve("MYLIB/DSPF1.xml"), "<FILE>v1</FILE>");
		Files.writeString(repo.resolve("MYLIB/DSPF1.xml.2"), "<FILE>v2</FILE>");
		Files.writeString(repo.resolve("intviewexts.xml"), "<props/>");
		VideoNetworkServer flat = start(new VideoNetworkServer(), repo, false, null);
		VideoNetworkServer gzip = start(new VideoNetworkServer(), repo, true, null);
		try {
			assertEquals("<props/>", fetch(flat, "intviewexts.xml", null, null));
			assertEquals("<FILE>v1</FILE>", fetch(flat, "DSPF1.xml", "MYLIB", null));
			// Version "2" selects DSPF1.xml.2 instead of DSPF1.xml.
			assertEquals("<FILE>v2</FILE>", fetch(gzip, "DSPF1.xml", "MYLIB", "2"));
		} finally {
			flat.closeServer();
			gzip.closeServer();
		}
	}

	@Test
	void missingFileAndPathOutsideRepositoryAnswer500() throws Exception {
		// secret.txt sits beside the repository, so it can be reached only through lib "..".
		Files.writeString(repo.getParent().resolve("secret.txt"), "no");
		VideoNetworkServer srv = start(new VideoNetworkServer(), repo, false, null);
		try {
			assertThrows(NetworkException.class, () -> fetch(srv, "NOFILE.xml", "MYLIB", null));
			try (Socket s = new Socket("localhost", srv.getPort())) {
				// The raw protocol is one request line of file:lib, answered by one status line.
				new PrintWriter(s.getOutputStream(), true).println("secret.txt:..");
				assertEquals("500 File inesistente", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			}
		} finally {
			srv.closeServer();
			// The parent of the temp directory is shared, so the file is deleted here.
			Files.deleteIfExists(repo.getParent().resolve("secret.txt"));
		}
	}

	@Test
	void fetchesOnceFromRecursiveServer() throws Exception {
		Files.createDirectories(upstreamRepo.resolve("MYLIB"));
		Files.writeString(upstreamRepo.resolve("MYLIB/DSPF9.xml"), "<FILE>up</FILE>");
		VideoNetworkServer upstream = start(new VideoNetworkServer(), upstreamRepo, true, null);
		// The recursive server listens on the same port on another host: here it is the upstream's port on localhost.
		VideoNetworkServer srv = start(new VideoNetworkServer() {
			@Override
			public int getPort() { return upstream.getPort(); }
		}, repo, false, "localhost");
		try {
			new VideoNetworkClientWrk().getVideo("DSPF9.xml", "MYLIB", null, "localhost", listenPort(srv), local.toUri().toURL());
			assertEquals("<FILE>up</FILE>", Files.readString(local.resolve("DSPF9.xml")));
			// A file fetched from upstream is also written into this server's own repository.
			assertTrue(new File(repo.toFile(), "MYLIB/DSPF9.xml").exists(), "kept in the local repository");
		} finally {
			srv.closeServer();
			upstream.closeServer();
		}
	}

	@Test
	void cutTransferFailsAndLeavesNoFile() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			// 2000 rows make a gzip body large enough that half of it is a truncated stream.
			for (int i = 0; i < 2000; i++) {
				gz.write(("<ROW>" + i + "</ROW>\n").getBytes());
			}
		}
		byte[] body = bos.toByteArray();
		try (ServerSocket ss = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept()) {
					// Reads the request line, answers GZIP, sends half the body, and closes the
					// socket.
					new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					s.getOutputStream().write("GZIP\n".getBytes());
					s.getOutputStream().write(body, 0, body.length / 2);
				} catch (Exception e) { }
			});
			t.start();
			assertThrows(NetworkException.class, () -> new VideoNetworkClientWrk().getVideo("DSPF1.xml", "MYLIB", null,
					"localhost", ss.getLocalPort(), local.toUri().toURL()));
			// A bounded join, so a stuck fake server cannot hang the test.
			t.join(5000);
		}
		assertFalse(Files.exists(local.resolve("DSPF1.xml")), "partial file left in the local repository");
	}

	/** the port the server listens on (its getPort is redirected to the upstream above) */
	static int listenPort(VideoNetworkServer srv) throws Exception {
		// Reads the private field "port" by reflection; renaming that field breaks this helper.
		java.lang.reflect.Field f = VideoNetworkServer.class.getDeclaredField("port");
		f.setAccessible(true);
		return f.getInt(srv);
	}
}
