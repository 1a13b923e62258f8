package com.pelladex.intview.schedulesrv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.SqlAgent;

/**
 * Job server: a due ASDbExport task copies the rows of a DB2 select on the IBM i into intviewdb on MariaDB (user intview/intview on
 * localhost, as .ci/run sets up).
 */
class ScheduleMgrTest {

	@TempDir Path home;
	String oldHome;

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
		// user.home is process-wide; callers restore it after each test.
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("intview/server"));
		mariaDb().storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
		SqlAgent agent = new MySqlAgent();
		agent.loadProperties(mariaDb());
		// Opening fails while intviewdb is missing, and it is created then.
		try { agent.openConnection(true); } catch (Exception e) { agent.createDataBase(); }
		agent.closeConnection();
		// With a null command, only the settings and the database are prepared.
		if (taskCommand == null) return;
		Properties s = new Properties();
		// Every key ends in 0, so the file describes a single job.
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
		// Listener events may come from the manager's thread, so the list is thread-safe for the
		// reading test thread.
		List<String> msgs = new CopyOnWriteArrayList<>();
		mgr.addScheduleListener(ev -> {
			msgs.add(ev.getSType() + " " + ev.getMessag());
			// The first end or error message stops the manager, so the join below returns early.
			if (ev.getMessag().startsWith("Fine task") || ev.getMessag().startsWith("Errore")) mgr.close();
		});
		mgr.start();
		// The join waits at most 60 s. close() follows in case no end message came, which means
		// close can run twice.
		mgr.join(60000);
		mgr.close();
		return msgs;
	}

	@Test
	void dueTaskCopiesTheSourceTableIntoIntviewdb() throws Exception {
		// the rows of a DB2 select on the IBM i stand-in's database (MYLIB.CLIENTI)
		com.pelladex.stubs.ibmi.IbmiStandIn standIn = com.pelladex.intview.manager.HostSession.standIn(Files.createDirectories(home.resolve("ibmi")));
		setUpHome(home, "localhost:IVUSER:secret1:C:000:ivexport:select clcod, clnom from mylib.clienti where clcit = 'Milano':false:");
		List<String> msgs;
		try {
			msgs = runUntilTaskEnds(new ScheduleMgr());
		} finally {
			standIn.stop();
		}
		assertTrue(msgs.contains("INFO Fine task Export clienti"), msgs.toString());
		SqlAgent agent = new MySqlAgent();
		agent.loadProperties(mariaDb());
		ResultSet rs = agent.executeSelect("select * from intviewdb.ivexport order by 1", false);
		assertTrue(rs.next());
		assertEquals("C123", rs.getString(1));
		assertEquals("Rossi Mario Srl", rs.getString(2));
		assertTrue(rs.next());
		assertEquals("C789", rs.getString(1));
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
