package com.pelladex.query.business;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.query.QueryFixture;
import com.pelladex.query.exceptions.FileException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Building, saving, reloading and running a query on a local database. */
class IDBQueryTest {

	@TempDir Path home;
	String oldHome;

	@BeforeEach void setHome() { oldHome = System.getProperty("user.home"); System.setProperty("user.home", home.toString()); }
	@AfterEach void resetHome() { System.setProperty("user.home", oldHome); }

	static String rows(IDBVideoQueryResult r) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r.getRowCount(); i++)
			sb.append(r.getOriginalValueAt(i, 0, true)).append('=').append(((BigDecimal) r.getOriginalValueAt(i, 1, true)).intValue()).append(' ');
		return sb.toString().trim();
	}

	@Test
	void buildSaveReloadAndExecute() throws Exception {
		IDBConnection conn = QueryFixture.localDb("build");
		IDBQuery q = QueryFixture.salesQuery(conn);

		// the selection asks its value at launch; the user types 10
		assertEquals(1, q.getFieldSelection().getLaunchRequest().length);
		q.getFieldSelection().setLaunchParms(new String[] { "10" });
		IDBVideoQueryResult r = q.executeQuery();
		r.loadMore();
		// Verdi has only an order of 5, below the minimum; totals per client, ordered by name
		assertEquals("Bianchi=30 Rossi=150", rows(r));
		assertEquals("Tot ", r.getColumnName(1).substring(0, 4));

		File file = new File(q.getQueryBasePath() + "vendite.xmq");
		q.save(new OutputStreamWriter(new FileOutputStream(file), "8859_1"));

		IDBQuery q2 = new IDBQuery(null, null, null, conn, IDBQuery.QueryType.NORMAL);
		q2.load(file);
		assertEquals("vendite.xmq", q2.getQueryName());
		assertEquals(2, q2.getFiles().size());
		assertTrue(q2.getQueryOptions().getPrintTitle().startsWith("Vendite "));
		assertEquals(1, q2.getFieldSelection().getLaunchRequest().length);
		q2.getFieldSelection().setLaunchParms(new String[] { "40" });
		r = q2.executeQuery();
		r.loadMore();
		assertEquals("Rossi=150", rows(r));
	}

	@Test
	void correlatedParametersReplaceTheLaunchValue() throws Exception {
		IDBQuery q = QueryFixture.salesQuery(QueryFixture.localDb("corr"));
		q.getParNumMap().setValueAt("IMPMIN", 0, 0);
		q.getFieldSelection().setValueAt("IMPMIN", 0, 11);
		java.util.Properties p = new java.util.Properties();
		p.setProperty("qifIMPMIN", "60");
		IDBVideoQueryResult r = q.reExecuteQuery(p);
		r.loadMore();
		assertEquals("Rossi=100", rows(r));
	}

	@Test
	void confirmWithoutArchiveOrWithAnotherLibraryFails() throws Exception {
		IDBConnection conn = QueryFixture.localDb("confirm");
		IDBQuery q = new IDBQuery(null, null, null, conn, IDBQuery.QueryType.NORMAL);
		assertThrows(FileException.class, () -> q.confirmFiles(false));
		q.getFiles().add(new IDBLib(conn).getNewFile("LOCALE", ""));
		assertThrows(FileException.class, () -> q.confirmFiles(false));
		Vector files = new Vector();
		files.add(new IDBLib(conn).getNewFile("MYLIB", "CLIENTI"));
		q.setFiles(files);
		assertThrows(FileException.class, () -> q.confirmFiles(false));
	}
}
