package com.pelladex.email;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** EmailSender against a GreenMail SMTP server on this machine. */
class EmailSenderTest {

	@TempDir
	Path dir;

	private GreenMail greenMail;

	@AfterEach
	void stop() {
		if (greenMail != null)
			greenMail.stop();
	}

	/**
	 * Port 0 lets the OS choose a free port. The socket is closed before returning, so a server
	 * can bind the port, and a test that binds nothing gets a port where no one listens.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void commandLineMailWithZippedAttachmentReachesTwoRecipients() throws Exception {
		int port = freePort();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		Path pdf = Files.writeString(dir.resolve("f.pdf"), "%PDF-1.3 test");
		Path log = dir.resolve("mail.log");

		// what main builds for: -m a@x.test -d b@y.test:c@y.test -s Test -t Riga1&nRiga2 -a f.pdf -c true
		// --smtp 127.0.0.1:port --auth NONE -o false --dsn false -l mail.log
		EmailSender sender = new EmailSender("a@x.test", "b@y.test:c@y.test", "Test", "Riga1&nRiga2", pdf.toString(),
				true, "127.0.0.1:" + port, "NONE", null, null, false, false, log.toString(), null, false);
		List<String> events = new ArrayList<>();
		sender.addMailEventListener(e -> events.add(e.getSource().toString()));
		sender.sendMail();

		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals("Test", received[0].getSubject());
		MimeMultipart mp = (MimeMultipart) received[0].getContent();
		// The "&n" in the text arrives as a line break. GreenMail hands the body back with CRLF,
		// which is folded to "\n" before comparing.
		assertEquals("Riga1\nRiga2", GreenMailUtil.getBody(mp.getBodyPart(0)).replace("\r\n", "\n").strip());
		// With the zip flag true, the attachment goes out as the file name plus ".zip", and that
		// zip is left beside the source file.
		assertEquals("f.pdf.zip", mp.getBodyPart(1).getFileName());
		assertTrue(Files.exists(dir.resolve("f.pdf.zip")));
		String logged = Files.readString(log);
		assertTrue(logged.startsWith("Destinatario:b@y.test:c@y.test;Soggetto:Test;"), logged);
		assertTrue(logged.contains("Stato:Messaggio inviato correttamente"), logged);
		// One event is fired per sendMail, not one per recipient.
		assertEquals(1, events.size());
	}

	@Test
	void authOnPort465IsSentAsSmtps() throws Exception {
		// The server sits on EmailSender.SSL_SMTP itself rather than a free port, because the
		// "465" in the address is what makes the sender use SMTPS.
		greenMail = new GreenMail(new ServerSetup(EmailSender.SSL_SMTP, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		greenMail.start();
		greenMail.setUser("a@x.test", "mario", "segreta");
		// GreenMail's certificate is self-signed: the session (built on the system properties) trusts this host
		System.setProperty("mail.smtps.ssl.trust", "127.0.0.1");

		EmailSender sender = new EmailSender("a@x.test", "b@y.test", "Sicura", "testo", null, false,
				"127.0.0.1:465", "AUTH", "mario", "segreta", false, false, null, null, ":", 0, 0, false);
		List<String> events = new ArrayList<>();
		sender.addMailEventListener(e -> events.add(e.getSource().toString()));
		sender.sendMail();

		assertTrue(events.get(0).endsWith("Stato:Messaggio inviato correttamente"), events.toString());
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		assertEquals("Sicura", greenMail.getReceivedMessages()[0].getSubject());
	}

	@Test
	void sendWithoutAuthAfterOneWithAuth() throws Exception {
		int port = freePort();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		greenMail.setUser("a@x.test", "mario", "segreta");
		List<String> events = new ArrayList<>();

		// Both senders build their sessions from the same JVM system properties. The second one
		// checks that an AUTH send leaves nothing behind that makes a later NONE send fail.
		EmailSender withAuth = new EmailSender("a@x.test", "b@y.test", "Con auth", "testo", null, false,
				"127.0.0.1:" + port, "AUTH", "mario", "segreta", false, false, null, null, ":", 0, 0, false);
		withAuth.addMailEventListener(e -> events.add(e.getSource().toString()));
		withAuth.sendMail();
		EmailSender noAuth = new EmailSender("a@x.test", "b@y.test", "Senza auth", "testo", null, false,
				"127.0.0.1:" + port, "NONE", null, null, false, false, null, null, ":", 0, 0, false);
		noAuth.addMailEventListener(e -> events.add(e.getSource().toString()));
		noAuth.sendMail();

		assertEquals(2, events.size(), events.toString());
		assertTrue(events.get(1).endsWith("Stato:Messaggio inviato correttamente"), events.toString());
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		assertEquals("Senza auth", greenMail.getReceivedMessages()[1].getSubject());
	}

	@Test
	void wrongServerOrRecipientGivesItsErrorInTheLog() throws Exception {
		// Nothing listens on this port, so the first send must fail with the connection error.
		int closedPort = freePort();
		Path log = dir.resolve("mail.log");
		new EmailSender("a@x.test", "b@y.test", "Test", "testo", null, false, "127.0.0.1:" + closedPort, "NONE",
				null, null, false, false, log.toString(), null, ":", 0, 0, false).sendMail();
		// "b@@y.test" is rejected for its address before any connection is tried, so its line
		// shows the address error, not the connection error.
		new EmailSender("a@x.test", "b@@y.test", "Test", "testo", null, false, "127.0.0.1:" + closedPort, "NONE",
				null, null, false, false, log.toString(), null, ":", 0, 0, false).sendMail();

		List<String> lines = Files.readAllLines(log);
		// Every failed send appends exactly one line to the same log.
		assertEquals(2, lines.size(), lines.toString());
		assertTrue(lines.get(0).contains("Stato:Couldn't connect to host"), lines.get(0));
		assertTrue(lines.get(1).startsWith("Destinatario:b@@y.test;"), lines.get(1));
		assertTrue(lines.get(1).contains("Stato:Domain contains illegal character"), lines.get(1));
	}
}
