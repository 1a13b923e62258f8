package com.pelladex.intview.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * A batch loader on intviewdb kept on the IBM i (sql.type DB2400): GenerateHelp links the help page
 * of a display file of the repository folder, adding its row to ivfieldhelp through the result set.
 */
class Db2400LoaderTest {

	@TempDir Path home;
	@TempDir Path repo;
	@TempDir Path help;
	@TempDir Path ibmi;

	@Test
	void generateHelpWritesItsRowOnTheIbmi() throws Exception {
		String oldHome = System.getProperty("user.home");
		// Started before the try and stopped in finally, even when the test fails.
		IbmiStandIn standIn = HostSession.standIn(ibmi);
		try {
			System.setProperty("user.home", home.toString());
			Properties p = new Properties();
			p.setProperty("sql.type", "DB2400");
			p.setProperty("sql.server", "localhost");
			p.setProperty("sql.user", "IVUSER");
			p.setProperty("sql.password", "secret1");
			p.setProperty("env.help.file.path", help.toString());
			Files.createDirectories(home.resolve("intview"));
			// GenerateHelp is given only the repository folder, so its database settings come from
			// this file under the temporary home.
			p.storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
			DB2400SqlAgent agent = new DB2400SqlAgent();
			agent.loadProperties(p);
			agent.createDataBase();
			agent.closeConnection();
			Files.writeString(repo.resolve("ORDINI1.xml"), "<FILE><NAME>ORDINI1</NAME><VERSION>1</VERSION><RECORD><NAME>FMT1</NAME>"
					+ "<FIELD><NAME>DESCR</NAME><TEXT><VALUE>'Descrizione'</VALUE></TEXT></FIELD></RECORD></FILE>");
			Files.writeString(help.resolve("ordini.htm"), "<html/>");
			new GenerateHelp(repo.toString());
			// Read back through a plain jdbc:as400 connection with the same user, so the table has
			// to be qualified with intviewdb.
			try (Connection c = DriverManager.getConnection("jdbc:as400://localhost", "IVUSER", "secret1");
					ResultSet r = c.createStatement().executeQuery("select ivhfile, ivhhelpfile from intviewdb.ivfieldhelp")) {
				assertTrue(r.next(), "help row");
				// ORDINI1 is paired with ordini.htm. The path is stored with the placeholder and a
				// backslash, not with the temporary help folder.
				assertEquals("ORDINI1|$ENV_HELP_FILES_PATH$\\ordini.htm", r.getString(1) + "|" + r.getString(2));
				assertFalse(r.next());
			}
		} finally {
			standIn.stop();
			System.setProperty("user.home", oldHome);
		}
	}
}
