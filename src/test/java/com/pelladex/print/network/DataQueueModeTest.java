package com.pelladex.print.network;

import static org.junit.jupiter.api.Assertions.*;
import static com.pelladex.print.server.SpoolServerTest.classPath;
import static com.pelladex.print.server.SpoolServerTest.freePort;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.KeyedDataQueueEntry;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.print.server.SpoolServer;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * The print job server in data-queue mode (print.psname set): a host program announces a session on
 * SAGAGEN/UT298INZ, sends the job's commands on UT298DTA and reads the answers on UT298ANS (IBM i
 * stand-in on this machine); the mail job ends in GreenMail.
 */
class DataQueueModeTest {

	@TempDir
	Path dir;

	/** The print job server as its own program in dir/server (log dir/server.log), signing on to the stand-in as the user. */
	static Process startServer(Path dir, String user, String password, int printPort, String... settings) throws Exception {
		Path work = Files.createDirectories(dir.resolve("server/.vela")).getParent();
		List<String> lines = new ArrayList<>(List.of(
				"file.description=print", "Iseries.name=localhost", "Iseries.user=" + user,
				"Iseries.password=" + TextEncoder.encode(password), "Iseries.curlib=QGPL", "serial.number=",
				"serialPrint.number=null", "port.number=21000", "printPort.number=" + printPort, "mail.timeout=0",
				"savePort.number=21003", "saveDays.number=7", "savePath.path=", "saveStart.command=",
				"saveEnd.command=", "vela.serverPort=9080", "JDBC.connectionString=", "RDBMS.type=0"));
		lines.addAll(List.of(settings));
		lines.add("");
		Files.writeString(work.resolve(".vela/print.properties"), String.join("\n", lines));
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath(SpoolServer.class, AS400.class, javax.mail.Session.class, javax.activation.DataHandler.class,
						org.apache.commons.net.ftp.FTPClient.class, org.hsqldb.jdbcDriver.class, com.google.gson.Gson.class,
						org.eclipse.swt.widgets.Display.class),
				SpoolServer.class.getName())
				.directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
	}

	@Test
	void mailJobSentThroughDataQueues() throws Exception {
		Path standInSettings = Files.writeString(dir.resolve("standin.properties"), String.join("\n",
				"user.PRTUSER=segreta1", "port.mapper=449", "port.signon=8476", "port.dtaq=8472", "port.logon=2200",
				"dtaq.queues=SAGAGEN/UT298INZ:60:18,SAGAGEN/UT298DTA:18:10240,SAGAGEN/UT298ANS:18:10240", ""));
		IbmiStandIn standIn = new IbmiStandIn(standInSettings.toFile());
		standIn.start();
		GreenMail greenMail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();

		Process server = startServer(dir, "PRTUSER", "segreta1", freePort(), "print.psname=PS1");
		AS400 host = new AS400("localhost", "PRTUSER", "segreta1");
		try {
			for (int i = 0; i < 200; i++) {
				try (Socket s = new Socket("127.0.0.1", SpoolServer.LOG_PORT)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			// the host program: open a session, send the job, read the answers
			standIn.command("dtaq SAGAGEN/UT298INZ PS1 SESS000001");
			String[] commands = { "mitt ufficio@pelladex.test", "dest paolo@cliente.test", "sogg Bolla 7", "text x",
					"smtp 127.0.0.1:" + greenMail.getSmtp().getPort(), "tipa NONE", "go", "quit" };
			for (String c : commands)
				standIn.command("dtaq SAGAGEN/UT298DTA SESS000001 " + c);

			host.setGuiAvailable(false);
			KeyedDataQueue answers = new KeyedDataQueue(host, "/QSYS.LIB/SAGAGEN.LIB/UT298ANS.DTAQ");
			List<String> got = new ArrayList<>();
			for (int i = 0; i < commands.length; i++) {
				KeyedDataQueueEntry e = answers.read("SESS000001        ", 30, "EQ");
				assertNotNull(e, "answers so far: " + got + "; server log: " + Files.readString(dir.resolve("server.log")));
				got.add(e.getString().trim());
			}
			assertEquals(List.of("200 OK", "200 OK", "200 OK", "200 OK", "200 OK", "200 OK", "200 OK", "200 See you"), got);
			assertTrue(greenMail.waitForIncomingEmail(10000, 1));
			assertEquals("Bolla 7", greenMail.getReceivedMessages()[0].getSubject());
		} finally {
			host.disconnectAllServices();
			server.destroy();
			server.waitFor(10, TimeUnit.SECONDS);
			greenMail.stop();
			standIn.stop();
		}
	}
}
