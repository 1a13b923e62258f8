package com.pelladex.intview.extensions.stockquotes;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;
import com.sun.net.httpserver.HttpServer;

/**
 * Stock quotes (extension "Stocks"): the symbols of ~/intview/extensions/stockconfig.xml are
 * fetched from the quote service (-Dstockquotes.url, here a CSV service on this machine) and shown
 * in the tab's table, with their chart.
 */
class StockQuotesTest {

	/**
	 * A fresh folder for each test; HostSession points the client's home at dir/home, so the file
	 * written below is the client's ~/intview/extensions/stockconfig.xml.
	 */
	@TempDir Path dir;

	@Test
	void configuredSymbolIsFetchedIntoTheTable() throws Throwable {
		// Port 0 lets the system choose a free port, which the URL below reads back with
		// getAddress().getPort().
		HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		StringBuilder asked = new StringBuilder();
		// The reply is chosen by the first query parameter, so each symbol is expected in a
		// request of its own; any symbol other than AI and ZZZ gets the ACME line.
		service.createContext("/quotes.csv", x -> {
			String q = x.getRequestURI().getQuery();
			asked.append(q);
			// a company name with a comma, and a symbol the service doesn't know
			String line = q.startsWith("s=AI&") ? "\"AI\",\"Acme, Inc.\",7.25,\"12/12/2026\",\"4:00pm\",-0.1,7.3,7.4,7.2,500\n"
					: q.startsWith("s=ZZZ&") ? "\"ZZZ\",\"ZZZ\",N/A,\"N/A\",\"N/A\",N/A,N/A,N/A,N/A,N/A\n"
					: "\"ACME\",\"Acme Corp\",12.5,\"12/12/2026\",\"4:00pm\",+0.5,12.0,12.9,11.8,1000\n";
			byte[] b = line.getBytes(StandardCharsets.US_ASCII);
			// The body length is declared exactly, so the whole array must be written before the
			// stream closes.
			x.sendResponseHeaders(200, b.length);
			try (OutputStream o = x.getResponseBody()) { o.write(b); }
		});
		service.start();
		// Set before the session starts, so the client finds the service's address when it loads
		// the extension.
		System.setProperty("stockquotes.url", "http://localhost:" + service.getAddress().getPort() + "/quotes.csv");
		Properties config = new Properties();
		config.setProperty("stocks.code", "ACME,ZZZ,AI");
		config.setProperty("update.time", "1");
		Path extensions = Files.createDirectories(dir.resolve("home/intview/extensions"));
		try (OutputStream o = Files.newOutputStream(extensions.resolve("stockconfig.xml"))) { config.storeToXML(o, null); }
		Properties exts = new Properties();
		exts.setProperty("extension.Stocks", "true");
		try {
			HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
				Text custno = s.field("123");
				// Waits for a table that has rows, that is, for the first fetch to have been
				// shown.
				Table table = s.waitFor(() -> (Table) HostSession.all(s.main(), new ArrayList<>()).stream()
						.filter(c -> c instanceof Table && ((Table) c).getItemCount() > 0).findFirst().orElse(null));
				assertNotNull(table, "quotes table");
				assertArrayEquals(new String[] { "ACME", "Acme Corp", "12.5" },
						s.ui.ui(() -> new String[] { table.getItem(0).getText(0), table.getItem(0).getText(1), table.getItem(0).getText(2) }));
				// the unknown symbol has no row, the name with a comma its price
				assertArrayEquals(new String[] { "AI", "Acme, Inc.", "7.25" },
						s.ui.ui(() -> table.getItemCount() < 2 ? null : new String[] { table.getItem(1).getText(0), table.getItem(1).getText(1), table.getItem(1).getText(2) }), "row of AI");
				s.key(custno, SWT.F3);
				assertTrue(s.waitOutput("screen: sent D"), s.output());
			});
		} finally {
			// Stopped in finally, so a failing session still frees the port.
			service.stop(0);
		}
		// The queries are appended in order, so the start shows that the first symbol of
		// stocks.code was asked first, with its f= field list.
		assertTrue(asked.toString().startsWith("s=ACME&f="), asked.toString());
	}
}
