package com.pelladex.intview.sql.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.pelladex.intview.manager.HostSession;
import com.pelladex.intview.sql.MySqlAgent;

/**
 * The custom editor's rows (action AEdit): a new row takes its key from the counter and the
 * additional fields' values, a value is modified and a row deleted through the select.
 */
class SqlEditorMgrTest {

	@Test
	void rowsAreAddedModifiedAndDeletedThroughTheSelect() throws Exception {
		// The table is dropped and created again, so each run starts with exactly rows 1 (A) and 7
		// (B).
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		try (Connection c = HostSession.database()) {
			c.createStatement().execute("drop table if exists ivtestcodes");
			c.createStatement().execute("create table ivtestcodes (code int primary key, descr varchar(30), kind char(1))");
			c.createStatement().execute("insert into ivtestcodes values (1, 'Uno', 'A'), (7, 'Sette', 'B')");
		}
		MySqlAgent agent = HostSession.agent();
		Map<String, String> addFields = new LinkedHashMap<>();
		addFields.put("kind", "A");
		// The select lists only kind A, but the counter takes max(code)+1 over the whole table: 7
		// + 1 = 8. The additional field kind=A puts the new row in the list. The current key "1 "
		// is read back trimmed as "1".
		SqlEditorMgr mgr = new SqlEditorMgr(agent, "select * from ivtestcodes where kind='A'", "code", "descr", true,
				"select max(code)+1 from ivtestcodes", addFields, "1 ");
		assertEquals("1", mgr.getCurrent());
		assertEquals("8", mgr.insert("", "Otto"));
		mgr.update("1", "Primo");
		assertEquals("1=Primo|8=Otto|", rows(mgr));
		mgr.delete("8");
		assertEquals("1=Primo|", rows(mgr));
		agent.closeConnection();
	}

	private static String rows(SqlEditorMgr mgr) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each row is written as key=value followed by '|'.
		for (String[] r : mgr.getRows()) sb.append(r[0]).append('=').append(r[1]).append('|');
		return sb.toString();
	}
}
