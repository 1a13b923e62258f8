package com.pelladex.intview.schedulesrv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.SqlAgent;

/**
 * Job server: a due ASDbExport task copies a table into intviewdb on MariaDB (user intview/intview on
 * localhost, as .ci/run sets up).
 */
class ScheduleMgrTest {

	@TempDir Path home;
	String oldHome;

	/** Stands for the IBM i database on jdbc:as400://: the rows come from an H2 database in memory. */
	static class As400OnH2 implements Driver {
		public Connection connect(String url, Properties info) throws SQLException {
			return acceptsURL(url) ? DriverManager.getConnection("jdbc:h2:mem:as400src;DB_CLOSE_DELAY=-1") : null;
		}
		public boolean acceptsURL(String url) { return url.startsWith("jdbc:as400:"); }
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
		public int getMajorVersion() { return 1; }
		public int getMinorVersion() { return 0; }
		public boolean jdbcCompliant() { return false; }
		public Logger getParentLogger() { return Logger.getGlobal(); }
	}

	static Properties mariaDb() {
		Properties p = new Properties();
		p.setProperty("sql.type", "MySQL");
		p.setProperty("sql.server", "localhost");
		p.setProperty("sql.user", "intview");
		p.setProperty("sql.password", "intview");
		return p;
	}

	/** ~/intview/intviewexts.xml for MariaDB, intviewdb created if missing, and a scheduleserver.xml with one ASDbExport job. */
	static void setUpHome(Path home, String taskCommand) throws Exception {
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("intview/server"));
		mariaDb().storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
		SqlAgent agent = new MySqlAgent();
		agent.loadProperties(mariaDb());
		try { agent.openConnection(true); } catch (Exception e) { agent.createDataBase(); }
		agent.closeConnection();
		if (taskCommand == null) return;
		Properties s = new Properties();
		s.setProperty("ScheduleName0", "Export clienti");
		s.setProperty("ScheduleDateDays0", "1111111");
		s.setProperty("ScheduleDateNextOffset0", "1");
		s.setProperty("ScheduleDateNextTime0", "0:0:0");
		s.setProperty("ScheduleDateType0", "Ripetizione ogni n secondi");
		s.setProperty("ScheduleTaskClass0", "com.pelladex.intview.schedulesrv.schedule.customtasks.ASDbExport");
		s.setProperty("ScheduleTaskCommand0", taskCommand);
		s.storeToXML(new FileOutputStream(home.resolve("intview/server/scheduleserver.xml").toFile()), null);
	}

	@BeforeEach
	void saveHome() { oldHome = System.getProperty("user.home"); }

	@AfterEach
	void restoreHome() { System.setProperty("user.home", oldHome); }

	/** runs the manager until the first task ends, returns the messages it sent */
	static List<String> runUntilTaskEnds(ScheduleMgr mgr) throws Exception {
		List<String> msgs = new CopyOnWriteArrayList<>();
		mgr.addScheduleListener(ev -> {
			msgs.add(ev.getSType() + " " + ev.getMessag());
			if (ev.getMessag().startsWith("Fine task") || ev.getMessag().startsWith("Errore")) mgr.close();
		});
		mgr.start();
		mgr.join(60000);
		mgr.close();
		return msgs;
	}

	@Test
	void dueTaskCopiesTheSourceTableIntoIntviewdb() throws Exception {
		try (Connection src = DriverManager.getConnection("jdbc:h2:mem:as400src;DB_CLOSE_DELAY=-1")) {
			src.createStatement().execute("DROP TABLE IF EXISTS customers");
			src.createStatement().execute("CREATE TABLE customers(id INT PRIMARY KEY, name VARCHAR(20))");
			src.createStatement().execute("INSERT INTO customers VALUES (7, 'Rossi   '), (12, 'Bianchi')");
		}
		setUpHome(home, "as400test:QUSER:secret:C:000:ivexport:select id, name from customers:false:");
		List<Driver> as400 = DriverManager.drivers().filter(d -> d.getClass().getName().startsWith("com.ibm.as400")).toList();
		Driver shim = new As400OnH2();
		for (Driver d : as400) DriverManager.deregisterDriver(d);
		DriverManager.registerDriver(shim);
		List<String> msgs;
		try {
			msgs = runUntilTaskEnds(new ScheduleMgr());
		} finally {
			DriverManager.deregisterDriver(shim);
			for (Driver d : as400) DriverManager.registerDriver(d);
		}
		assertTrue(msgs.contains("INFO Fine task Export clienti"), msgs.toString());
		SqlAgent agent = new MySqlAgent();
		agent.loadProperties(mariaDb());
		ResultSet rs = agent.executeSelect("select * from intviewdb.ivexport order by 1", false);
		assertTrue(rs.next());
		assertEquals("C007", rs.getString(1));
		assertEquals("Rossi", rs.getString(2));
		assertTrue(rs.next());
		assertEquals("C012", rs.getString(1));
		assertFalse(rs.next());
		agent.closeSelect(rs);
		agent.closeConnection();
	}

	@Test
	void unreachableAs400SourceIsReportedAsTaskError() throws Exception {
		// no sign-on window from the IBM i driver: the server runs unattended
		System.setProperty("com.ibm.as400.access.AS400.guiAvailable", "false");
		setUpHome(home, "localhost:QUSER:secret:::ivexport2:select * from qsys2.systables:false:");
		List<String> msgs = runUntilTaskEnds(new ScheduleMgr());
		assertTrue(msgs.stream().anyMatch(m -> m.startsWith("ERROR Errore task Export clienti")), msgs.toString());
	}
}
