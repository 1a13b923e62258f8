package com.pelladex.print.network;

import static org.junit.jupiter.api.Assertions.*;
import static com.pelladex.print.server.SpoolServerTest.freePort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pelladex.print.SpoolUITest;
import com.pelladex.stubs.ibmi.IbmiStandIn;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * The print job server (its own process, settings in <cwd>/.vela) sent a job that names a spooled
 * file of the IBM i stand-in by name, job and number: it converts it to PDF (CPYSPLF and the FTP
 * download from the stand-in) and mails it to GreenMail.
 */
class PrintJobTest {

	@TempDir
	Path dir;

	@Test
	void spooledFileConvertedAndMailed() throws Exception {
		StringBuffer out = new StringBuffer();
		java.io.PrintStream oldOut = System.out;
		IbmiStandIn standIn = SpoolUITest.standIn(dir, out);
		GreenMail greenMail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		int printPort = freePort();
		Process server = DataQueueModeTest.startServer(dir, "IVUSER", "secret1", printPort);
		try {
			Socket s = null;
			for (int i = 0; i < 300 && s == null; i++) {
				try {
					s = new Socket("127.0.0.1", printPort);
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			assertNotNull(s, Files.readString(dir.resolve("server.log")));
			// the monitor's connection, which gets the session's events
			Socket monitor = new Socket("127.0.0.1", com.pelladex.print.server.SpoolServer.LOG_PORT);
			monitor.getOutputStream().write("CLIENT\n".getBytes());
			monitor.getOutputStream().flush();
			Thread.sleep(300);
			List<String> answers = new ArrayList<>();
			try (Socket c = s) {
				Writer w = new OutputStreamWriter(c.getOutputStream(), "IBM850");
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
				for (String line : new String[] { "prtf QSYSPRT", "usr IVUSER", "job QPADEV0001", "jobn 123456", "prtn 1", "len 66",
						"width 132", "nomf fattura.pdf", "mitt ufficio@pelladex.test", "dest mario@cliente.test", "sogg Fattura 12",
						"text In allegato la fattura.", "smtp 127.0.0.1:" + greenMail.getSmtp().getPort(), "tipa NONE", "go", "go", "quit" }) {
					w.write(line + "\n");
					w.flush();
					answers.add(in.readLine());
				}
			}
			assertEquals("200 OK", answers.get(answers.size() - 2), answers + "\n" + Files.readString(dir.resolve("server.log")) + out);
			assertTrue(out.toString().contains("rmtcmd: CPYSPLF FILE(QSYSPRT)"), out.toString());
			// the job sent again in the same session: each step of its conversion is shown once
			monitor.setSoTimeout(10000);
			BufferedReader events = new BufferedReader(new InputStreamReader(monitor.getInputStream()));
			List<String> shown = new ArrayList<>();
			for (String e; (e = events.readLine()) != null && !e.contains("Fine connessione"); ) shown.add(e);
			monitor.close();
			assertEquals(2, shown.stream().filter(e -> e.contains("DETT Conversione archivio in formato PC")).count(), shown.toString());
			assertTrue(greenMail.waitForIncomingEmail(10000, 1));
			MimeMessage mail = greenMail.getReceivedMessages()[0];
			assertEquals("Fattura 12", mail.getSubject());
			MimeMultipart parts = (MimeMultipart) mail.getContent();
			BodyPart pdf = null;
			for (int i = 0; i < parts.getCount(); i++)
				if ("fattura.pdf".equals(parts.getBodyPart(i).getFileName())) pdf = parts.getBodyPart(i);
			assertNotNull(pdf, "the PDF attached");
			PdfReader reader = new PdfReader(pdf.getInputStream().readAllBytes());
			assertEquals(2, reader.getNumberOfPages());
			assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Bulloni M6"));
			reader.close();
		} finally {
			server.destroy();
			server.waitFor(10, TimeUnit.SECONDS);
			greenMail.stop();
			standIn.stop();
			System.setOut(oldOut);
		}
	}
}
