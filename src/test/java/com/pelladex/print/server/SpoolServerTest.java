package com.pelladex.print.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.print.logs.LogUI;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelladex.stubs.sms.SmsGatewayStandIn;

import jakarta.mail.internet.MimeMessage;

/**
 * The print job server started as its README command does (own process, settings in <cwd>/.vela):
 * jobs sent with the line protocol on printPort, the event log in PRINTLOG (H2) read back with LOG
 * on port 21005, the events relayed to the monitor, the log viewer. SMTP = GreenMail, SMS gateway =
 * its stand-in on this machine.
 */
public class SpoolServerTest {

	@TempDir
	static Path dir;

	static GreenMail greenMail;
	static SmsGatewayStandIn smsGateway;
	static Process server;
	static int printPort;
	static String jdbcUrl;

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static String classPath(Class<?>... classes) throws Exception {
		List<String> cp = new ArrayList<>();
		for (Class<?> c : classes)
			cp.add(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		return String.join(File.pathSeparator, cp);
	}

	/** starts the window program on its own thread and returns its display once it has one */
	static Display startWindow(Thread uiThread) throws Exception {
		uiThread.setDaemon(true);
		uiThread.start();
		Display display = null;
		for (int i = 0; i < 100 && display == null; i++) {
			Thread.sleep(100);
			display = Display.findDisplay(uiThread);
		}
		assertNotNull(display);
		return display;
	}

	static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("port " + port + " not open; server log: " + Files.readString(dir.resolve("server.log")));
	}

	@BeforeAll
	static void startServers() throws Exception {
		greenMail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();

		smsGateway = new SmsGatewayStandIn("key1", "secret1");
		smsGateway.start(0);

		printPort = freePort();
		jdbcUrl = "jdbc:h2:file:" + dir.resolve("printlog").toString().replace("\\", "/")
				+ ";MODE=LEGACY;AUTO_SERVER=TRUE;user=sa;password=";
		Files.createDirectories(dir.resolve(".vela"));
		Files.writeString(dir.resolve(".vela/print.properties"), String.join("\n",
				"file.description=print", "Iseries.name=localhost", "Iseries.user=USER", "Iseries.password=",
				"Iseries.curlib=QGPL", "serial.number=", "serialPrint.number=null", "port.number=21000",
				"printPort.number=" + printPort, "mail.timeout=0", "savePort.number=21003", "saveDays.number=7",
				"savePath.path=", "saveStart.command=", "saveEnd.command=", "vela.serverPort=9080",
				"JDBC.connectionString=" + jdbcUrl.replace(":", "\\:").replace("=", "\\="), "RDBMS.type=1",
				"print.retryNbr=0", "print.retryTime=0", ""));

		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dnexmo.baseurl=http://127.0.0.1:" + smsGateway.getPort(),
				"-cp", classPath(SpoolServer.class, com.ibm.as400.access.AS400.class, javax.mail.Session.class,
						javax.activation.DataHandler.class, org.apache.commons.net.ftp.FTPClient.class, org.h2.Driver.class,
						com.google.gson.Gson.class, org.eclipse.swt.widgets.Display.class),
				SpoolServer.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
		waitForPort(SpoolServer.LOG_PORT);
		waitForPort(printPort);
	}

	@AfterAll
	static void stopServers() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor(10, TimeUnit.SECONDS);
		}
		if (greenMail != null)
			greenMail.stop();
		if (smsGateway != null)
			smsGateway.stop();
	}

	/** Sends the job's lines one by one, as the IBM i program does, and returns the server's answers. */
	static List<String> sendJob(String... lines) throws Exception {
		List<String> answers = new ArrayList<>();
		try (Socket s = new Socket("127.0.0.1", printPort)) {
			Writer out = new OutputStreamWriter(s.getOutputStream(), "IBM850");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			for (String line : lines) {
				out.write(line + "\n");
				out.flush();
				answers.add(in.readLine());
			}
		}
		return answers;
	}

	/** The LOG service of port 21005, for today and the given LogType mask. */
	static List<String> log(long mask) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Socket s = new Socket("127.0.0.1", SpoolServer.LOG_PORT)) {
			Writer out = new OutputStreamWriter(s.getOutputStream());
			long now = System.currentTimeMillis();
			out.write("LOG\n" + now + "\n" + now + "\n" + mask + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()) != null && !line.equals("EOF"))
				rows.add(line);
		}
		return rows;
	}

	@Test
	void mailJobReachesSmtpAndIsLogged() throws Exception {
		Socket client = new Socket("127.0.0.1", SpoolServer.LOG_PORT);
		client.getOutputStream().write("CLIENT\n".getBytes());
		client.getOutputStream().flush();
		Thread.sleep(300);

		List<String> answers = sendJob("mitt ufficio@pelladex.test", "dest mario@cliente.test", "sogg Fattura 12",
				"text Buongiorno,&nin allegato la fattura.", "smtp 127.0.0.1:" + greenMail.getSmtp().getPort(),
				"tipa NONE", "go", "quit");
		assertEquals(List.of("200 OK", "200 OK", "200 OK", "200 OK", "200 OK", "200 OK", "200 OK", "200 See you"), answers);

		MimeMessage mail = null;
		for (int i = 0; i < 100 && mail == null; i++) {
			for (MimeMessage m : greenMail.getReceivedMessages())
				if ("Fattura 12".equals(m.getSubject()))
					mail = m;
			Thread.sleep(100);
		}
		assertNotNull(mail);
		assertEquals("mario@cliente.test", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("in allegato la fattura."));

		// PRINTLOG row and the LOG service (mask M = mail info)
		try (Connection c = DriverManager.getConnection(jdbcUrl);
				ResultSet rs = c.createStatement().executeQuery("select tipo, testo from PRINTLOG where tipo='M'")) {
			assertTrue(rs.next());
			assertTrue(rs.getString(2).startsWith("Destinatario:mario@cliente.test;Soggetto:Fattura 12;"), rs.getString(2));
		}
		List<String> rows = log(4);
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("M:Destinatario:mario@cliente.test;Soggetto:Fattura 12;")
				&& r.endsWith("Messaggio inviato correttamente")), rows.toString());
		assertTrue(rows.stream().allMatch(r -> r.startsWith("M:")), rows.toString());

		// the monitor's CLIENT connection got the session's events
		client.setSoTimeout(5000);
		BufferedReader events = new BufferedReader(new InputStreamReader(client.getInputStream()));
		assertTrue(events.readLine().matches("true\\$.* Apertura connessione con host 127\\.0\\.0\\.1"));
		client.close();
	}

	@Test
	void smsJobReachesGatewayAndIsLogged() throws Exception {
		List<String> answers = sendJob("§smsf PELLADEX§smsn 393330000000§smst Stampa pronta§smsu key1§smsp secret1", "go", "quit");
		assertEquals(List.of("200 OK", "200 OK", "200 See you"), answers);
		assertEquals(List.of(Map.of("from", "PELLADEX", "to", "393330000000", "text", "Stampa pronta")), smsGateway.getMessages());
		List<String> rows = log(16);
		assertEquals(1, rows.size(), rows.toString());
		assertTrue(rows.get(0).startsWith("S:SMS: invio messaggio a: 393330000000 con testo Stampa pronta"), rows.get(0));
		assertTrue(rows.get(0).contains("Messaggio inviato correttamente"), rows.get(0));
	}

	@Test
	void unknownCommandIsRefusedAndLoggedAsError() throws Exception {
		try (Socket s = new Socket("127.0.0.1", printPort)) {
			s.getOutputStream().write("xyz 1\n".getBytes());
			s.getOutputStream().flush();
			s.setSoTimeout(5000);
			byte[] buf = new byte[100];
			int n = s.getInputStream().read(buf);
			assertEquals("500 BAD REQUEST\n", new String(buf, 0, n));
		}
		Thread.sleep(500);
		assertTrue(log(2).stream().anyMatch(r -> r.startsWith("E:") && r.endsWith("- 500")));
	}

	@Test
	void monitorShowsRelevantEventsAndAFailedMailInRed() throws Exception {
		Thread uiThread = new Thread(() -> new SpoolServerUI("127.0.0.1"));
		Display display = startWindow(uiThread);
		try {
			Thread.sleep(1500); // SpoolServerThread connects as CLIENT
			int closedPort = freePort();
			sendJob("mitt ufficio@pelladex.test", "dest anna@cliente.test", "sogg Sollecito", "text x",
					"smtp 127.0.0.1:" + closedPort, "tipa NONE", "go", "quit");
			Thread.sleep(1000);
			List<String> rows = new ArrayList<>();
			List<Boolean> red = new ArrayList<>();
			display.syncExec(() -> {
				for (Control c : Display.getCurrent().getShells()[0].getChildren())
					if (c instanceof Table)
						for (TableItem item : ((Table) c).getItems()) {
							rows.add(item.getText());
							red.add(item.getBackground().equals(Display.getCurrent().getSystemColor(SWT.COLOR_RED)));
						}
			});
			// not verbose: only the relevant events (session start, mail result, session end)
			assertEquals(3, rows.size(), rows.toString());
			assertTrue(rows.get(0).endsWith("Apertura connessione con host 127.0.0.1"), rows.get(0));
			assertTrue(rows.get(1).startsWith("Destinatario:anna@cliente.test;Soggetto:Sollecito;"), rows.get(1));
			assertEquals(List.of(false, true, false), red);
			assertTrue(rows.get(2).endsWith("Fine connessione con host 127.0.0.1"), rows.get(2));
		} finally {
			display.syncExec(() -> Display.getCurrent().getShells()[0].dispose());
			uiThread.join(10000);
		}
	}

	@Test
	void logViewerFindsTodaysMail() throws Exception {
		sendJob("mitt ufficio@pelladex.test", "dest luca@cliente.test", "sogg Estratto conto", "text x",
				"smtp 127.0.0.1:" + greenMail.getSmtp().getPort(), "tipa NONE", "go", "quit");

		Thread uiThread = new Thread(() -> new LogUI("127.0.0.1"));
		Display display = startWindow(uiThread);
		try {
			Thread.sleep(500);
			// dates default to today: tick "Posta" and press "Ricerca"
			display.syncExec(() -> {
				for (Control c : Display.getCurrent().getShells()[0].getChildren())
					if (c instanceof ToolBar)
						for (ToolItem item : ((ToolBar) c).getItems()) {
							if ("Posta".equals(item.getText()))
								item.setSelection(true);
							if ("Ricerca".equals(item.getText()))
								item.notifyListeners(SWT.Selection, new Event());
						}
			});
			Thread.sleep(1500);
			List<String> rows = new ArrayList<>();
			display.syncExec(() -> {
				for (Control c : Display.getCurrent().getShells()[0].getChildren())
					if (c instanceof Table)
						for (TableItem item : ((Table) c).getItems())
							rows.add(item.getText());
			});
			assertTrue(rows.stream().anyMatch(r -> r.startsWith("Destinatario:luca@cliente.test;Soggetto:Estratto conto;")
					&& r.endsWith("Messaggio inviato correttamente")), rows.toString());
		} finally {
			display.syncExec(() -> Display.getCurrent().getShells()[0].dispose());
			uiThread.join(10000);
		}
	}
}
