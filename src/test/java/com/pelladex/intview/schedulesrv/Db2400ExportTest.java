package com.pelladex.intview.schedulesrv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * Job server on intviewdb kept on the IBM i (sql.type DB2400): a due ASDbExport task copies the rows
 * of a DB2 select (MYLIB.CLIENTI on the stand-in's database) into its output table of intviewdb.
 */
class Db2400ExportTest {

	@TempDir Path home;
	@TempDir Path ibmi;
	String oldHome;

	@BeforeEach
	void saveHome() { oldHome = System.getProperty("user.home"); }

	@AfterEach
	void restoreHome() { System.setProperty("user.home", oldHome); }

	@Test
	void dueTaskCopiesTheRowsOfADb2SelectIntoIntviewdbOnTheIbmi() throws Exception {
		IbmiStandIn standIn = HostSession.standIn(ibmi);
		try {
			Properties p = new Properties();
			p.setProperty("sql.type", "DB2400");
			p.setProperty("sql.server", "localhost");
			p.setProperty("sql.user", "IVUSER");
			p.setProperty("sql.password", "secret1");
			DB2400SqlAgent agent = new DB2400SqlAgent();
			agent.loadProperties(p);
			// intviewdb is created on the IBM i before the job server starts.
			agent.createDataBase();
			agent.closeConnection();
			// setUpHome writes the MariaDB settings to intviewexts.xml. The next line overwrites
			// them with the DB2400 ones, so this order is needed for the job server to use the IBM
			// i.
			ScheduleMgrTest.setUpHome(home, "localhost:IVUSER:secret1:C:000:ivexport:select clcod, clnom from mylib.clienti where clcit = 'Milano':false:");
			p.storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
			List<String> msgs = ScheduleMgrTest.runUntilTaskEnds(new ScheduleMgr());
			assertTrue(msgs.contains("INFO Fine task Export clienti"), msgs.toString());
			try (Connection c = DriverManager.getConnection("jdbc:as400://localhost", "IVUSER", "secret1");
					ResultSet r = c.createStatement().executeQuery("select * from intviewdb.ivexport order by 1")) {
				assertTrue(r.next());
				// Only the Milano rows are copied, ordered by the first column.
				assertEquals("C123|Rossi Mario Srl", r.getString(1) + "|" + r.getString(2));
				assertTrue(r.next());
				assertEquals("C789|Verdi Snc", r.getString(1) + "|" + r.getString(2));
				assertFalse(r.next());
			}
		} finally {
			standIn.stop();
		}
	}
}
