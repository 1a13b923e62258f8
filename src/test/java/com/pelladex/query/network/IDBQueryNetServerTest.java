package com.pelladex.query.network;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.query.QueryFixture;
import com.pelladex.query.business.IDBQuery;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The query tool's peer server, asked by its own client for the list and for a query of another PC. */
class IDBQueryNetServerTest {

	@TempDir Path home;

	@Test
	void theListedQueriesAreServedAndThePrivateOnesAreNot() throws Exception {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			int port;
			try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
			int serverPort = port;
			IDBQuery q = new IDBQuery(null, null, null, new QueryFixture.LocalConnection(DriverManager.getConnection("jdbc:hsqldb:mem:net", "SA", "")) {
				@Override public int getPort() { return serverPort; }
			}, IDBQuery.QueryType.NORMAL);
			Path base = Path.of(q.getQueryBasePath());
			Files.writeString(base.resolve("vendite.xmq"), "<query/>");
			Files.createDirectories(base.resolve("private"));
			Files.writeString(base.resolve("private/paghe.xmq"), "<query/>");
			IDBQueryNetServer server = new IDBQueryNetServer(q);
			server.setDaemon(true);
			server.start();
			Thread.sleep(500);

			IDBQueryNetClient client = new IDBQueryNetClient(serverPort);
			Vector<IDBNetQuery> list = client.getQueryList(new InetSocketAddress("127.0.0.1", serverPort));
			assertEquals(1, list.size());
			assertEquals("vendite.xmq", list.get(0).getQueryName());
			client.getQueryContent(list.get(0));
			assertEquals("<query/>\n", list.get(0).getQueryContent().toString());

			IDBNetQuery hidden = new IDBNetQuery();
			hidden.setHostAdr(new InetSocketAddress("127.0.0.1", serverPort));
			hidden.setDirName("/private/");
			hidden.setQueryName("paghe.xmq");
			assertThrows(Exception.class, () -> client.getQueryContent(hidden));
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
