package com.pelladex.print.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.print.exceptions.FtpSpoolException;

/**
 * Upload of a job's files ("dir ftp://user:pwd@host/dir") to an FTP server on this machine (Apache
 * FtpServer on port 21, the port PrintFtpServer connects to).
 */
class PrintFtpServerTest {

	@TempDir
	Path dir;

	@Test
	void filesAreUploadedIntoNewRemoteDirectories() throws Exception {
		Path home = Files.createDirectories(dir.resolve("ftphome"));
		FtpServer ftp = startFtp(home, List.<Authority>of(new WritePermission()));
		try {
			File pdf = Files.writeString(dir.resolve("FATTURA.pdf"), "%PDF-1.3 fattura").toFile();
			File zip = Files.write(dir.resolve("FATTURA.zip"), new byte[] { 'P', 'K', 3, 4, 0, (byte) 0xff }).toFile();

			new PrintFtpServer("ftp://stampe:segreta@127.0.0.1/clienti/2024/").sendFiles(new File[] { pdf, zip });

			assertEquals("%PDF-1.3 fattura", Files.readString(home.resolve("clienti/2024/FATTURA.pdf")));
			assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(home.resolve("clienti/2024/FATTURA.zip")));
		} finally {
			ftp.stop();
		}
	}

	@Test
	void aRefusedUploadIsAnError() throws Exception {
		Path home = Files.createDirectories(dir.resolve("ftphome"));
		FtpServer ftp = startFtp(home, List.of()); // read only
		try {
			File pdf = Files.writeString(dir.resolve("FATTURA.pdf"), "%PDF-1.3 fattura").toFile();

			assertThrows(FtpSpoolException.class,
					() -> new PrintFtpServer("ftp://stampe:segreta@127.0.0.1").sendFiles(new File[] { pdf }));
		} finally {
			ftp.stop();
		}
	}

	@Test
	void aDestinationThatIsNotFtpIsRefused() {
		assertThrows(FtpSpoolException.class, () -> new PrintFtpServer("http://127.0.0.1/x"));
	}

	/** Apache FtpServer on 127.0.0.1:21 with user stampe/segreta in home. */
	private static FtpServer startFtp(Path home, List<Authority> authorities) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("stampe");
		user.setPassword("segreta");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(authorities);
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		return ftp;
	}
}
