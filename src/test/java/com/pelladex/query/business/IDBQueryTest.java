package com.pelladex.query.business;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.query.QueryFixture;
import com.pelladex.query.exceptions.FileException;
import com.pelladex.query.exceptions.LibraryException;
import com.pelladex.query.utils.DateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Building, saving, reloading and running a query on a local database. */
class IDBQueryTest {

	@TempDir Path home;
	String oldHome;

	/**
	 * Each test runs with user.home on its own temp folder, so whatever the query code puts there
	 * stays apart from other tests. The old value comes back after the test.
	 */
	@BeforeEach void setHome() { oldHome = System.getProperty("user.home"); System.setProperty("user.home", home.toString()); }
	@AfterEach void resetHome() { System.setProperty("user.home", oldHome); }

	/**
	 * Each row becomes "name=total", with column 1 cast to BigDecimal and its fraction dropped, as
	 * in "Bianchi=30 Rossi=150". An empty result gives "".
	 */
	static String rows(IDBVideoQueryResult r) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r.getRowCount(); i++)
			sb.append(r.getOriginalValueAt(i, 0, true)).append('=').append(((BigDecimal) r.getOriginalValueAt(i, 1, true)).intValue()).append(' ');
		return sb.toString().trim();
	}

	/**
	 * The reload is a fresh IDBQuery on the same connection, so it holds only what save wrote. The
	 * file is written as ISO-8859-1 ("8859_1").
	 */
	static IDBQuery saveAndReload(IDBQuery q) throws Exception {
		File file = new File(q.getQueryBasePath() + "vendite.xmq");
		q.save(new OutputStreamWriter(new FileOutputStream(file), "8859_1"));
		IDBQuery q2 = new IDBQuery(null, null, null, q.getConn(), IDBQuery.QueryType.NORMAL);
		q2.load(file);
		return q2;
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
		// At 40 every order of Bianchi is below the minimum, since they add up to only 30, so only
		// Rossi is left.
		q2.getFieldSelection().setLaunchParms(new String[] { "40" });
		r = q2.executeQuery();
		r.loadMore();
		assertEquals("Rossi=150", rows(r));
	}

	@Test
	void correlatedParametersReplaceTheLaunchValue() throws Exception {
		IDBQuery q = QueryFixture.salesQuery(QueryFixture.localDb("corr"));
		// IMPMIN is entered in the parameter map and on selection row 0. reExecuteQuery takes its
		// value from the property "qifIMPMIN", and 60 leaves only Rossi's orders of 60 or more,
		// 100 in all.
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
		// With no file at all, confirmFiles throws.
		assertThrows(FileException.class, () -> q.confirmFiles(false));
		q.getFiles().add(new IDBLib(conn).getNewFile("LOCALE", ""));
		// A file with an empty name still fails.
		assertThrows(FileException.class, () -> q.confirmFiles(false));
		Vector files = new Vector();
		// A file of a library other than the local one fails too.
		files.add(new IDBLib(conn).getNewFile("MYLIB", "CLIENTI"));
		q.setFiles(files);
		assertThrows(FileException.class, () -> q.confirmFiles(false));
	}

	@Test
	void textsWithAmpersandAndLessThanSurviveSaveAndReload() throws Exception {
		IDBQuery q = QueryFixture.salesQuery(QueryFixture.localDb("escape"));
		// Each text set below holds "&" or "<", and each must come back unchanged after the
		// reload.
		String formula = "CASE WHEN B.IMPORTO < 50 THEN 1 ELSE 2 END";
		IDBFormulaField fascia = new IDBFormulaField();
		fascia.setFName("FASCIA");
		fascia.setFDes("Fascia");
		fascia.setFType("NUMERIC");
		fascia.setFFormula(formula);
		Vector formulas = new Vector();
		formulas.add(fascia);
		q.setFormulaFields(formulas);
		QueryFixture.field(q, "B.IMPORTO").setFDes("Importo & IVA");
		q.getQueryOptions().setTitle("Vendite <Rossi & Bianchi>");
		q.getQueryOutput().setOutName("vendite & resi.xlsx");
		IDBSelection s = q.getFieldSelection();
		s.setValueAt("Importo >= & IVA", 0, 9);
		// The formula in parentheses is used as the field of selection row 1 and, below, of join
		// row 1.
		s.setValueAt("(" + formula + ")", 1, 1);
		s.setValueAt("uguale", 1, 2);
		s.setValueAt("1", 1, 4);
		q.getFileJoin().setValueAt("(" + formula + ")", 1, 0);
		q.getFileJoin().setValueAt("uguale", 1, 1);
		q.getFileJoin().setValueAt("B.CODCLI", 1, 2);

		IDBQuery q2 = saveAndReload(q);
		assertEquals("Importo & IVA", QueryFixture.field(q2, "B.IMPORTO").getFDes());
		assertEquals("Vendite <Rossi & Bianchi>", q2.getQueryOptions().getTitle());
		assertEquals("vendite & resi.xlsx", q2.getQueryOutput().getOutName());
		assertEquals(formula, ((IDBFormulaField) q2.getFormulaFields().elementAt(0)).getFFormula());
		assertEquals("Importo >= & IVA", q2.getFieldSelection().getValueAt(0, 9));
		assertEquals("(" + formula + ")", q2.getFieldSelection().getValueAt(1, 1));
		assertEquals("(" + formula + ")", q2.getFileJoin().getValueAt(1, 0));
	}

	@Test
	void aJoinRowWithOnlyItsFirstFieldIsSavedAndReloaded() throws Exception {
		IDBQuery q = QueryFixture.salesQuery(QueryFixture.localDb("halfjoin"));
		// the user has chosen the first field of a new join row and nothing else yet
		q.getFileJoin().setValueAt("A.NOME", 1, 0);
		q.getFieldSelection().setLaunchParms(new String[] { "10" });
		IDBVideoQueryResult r = q.executeQuery();
		r.loadMore();
		// The half-filled join row changes nothing in the result.
		assertEquals("Bianchi=30 Rossi=150", rows(r));

		IDBQuery q2 = saveAndReload(q);
		assertEquals("A.NOME", q2.getFileJoin().getValueAt(1, 0));
		// The empty second field comes back as "", not null.
		assertEquals("", q2.getFileJoin().getValueAt(1, 2));
		q2.getFieldSelection().setLaunchParms(new String[] { "10" });
		r = q2.executeQuery();
		r.loadMore();
		assertEquals("Bianchi=30 Rossi=150", rows(r));
	}

	@Test
	void aDateSelectionWithAOneDigitDayFindsItsRow() throws Exception {
		IDBConnection conn = QueryFixture.localDb("dates");
		try (Statement st = conn.getConnection(false).createStatement()) {
			// dates are kept in the internal form: 2024 is year 84
			st.execute("CREATE TABLE SCADENZE (NUM INTEGER, DATA DECIMAL(6,0))");
			st.execute("INSERT INTO SCADENZE VALUES (1,840101),(2,840110)");
		}
		IDBQuery q = new IDBQuery(null, null, null, conn, IDBQuery.QueryType.NORMAL);
		q.getFiles().add(new IDBLib(conn).getNewFile("LOCALE", "SCADENZE"));
		q.confirmFiles(false);
		IDBField data = QueryFixture.field(q, "A.DATA");
		data.setDataType(true);
		IDBSelection s = q.getFieldSelection();
		s.setValueAt("A.DATA", 0, 1);
		s.setValueAt("uguale", 0, 2);
		// "10124" is day 1, month 01, year 24, with a one-digit day. It matches 840101 only, so
		// exactly one row comes back.
		s.setValueAt("10124", 0, 4);
		s.setValueAt(Boolean.TRUE, 0, 7);
		IDBVideoQueryResult r = q.executeQuery();
		r.loadMore();
		assertEquals(1, r.getRowCount());
		// GregorianCalendar counts months from 0, so (2024, 0, 1) is 1 January 2024.
		assertEquals(new GregorianCalendar(2024, 0, 1).getTime(), r.getOriginalValueAt(0, 1, false));
		// 1940 has internal year 0, which the program never reads back from a number
		assertEquals(new GregorianCalendar(1940, 0, 15).getTime(), DateManager.getDateObject(DateManager.getInternalDateFormat("150140")));
	}

	@Test
	void anEmptyLibraryIsListedAgainOnceItHasFiles() throws Exception {
		// An in-memory database of its own with no tables, so the library starts empty.
		IDBConnection conn = new QueryFixture.LocalConnection(DriverManager.getConnection("jdbc:hsqldb:mem:empty", "SA", ""));
		IDBLib lib = new IDBLib(conn);
		lib.setLibName("LOCALE");
		// An empty library throws. Once a table exists, the next call lists it after a leading "",
		// so the first failure does not stick.
		assertThrows(LibraryException.class, lib::getFilesNames);
		try (Statement st = conn.getConnection(false).createStatement()) {
			st.execute("CREATE TABLE CLIENTI (CODCLI INTEGER)");
		}
		assertArrayEquals(new String[] { "", "CLIENTI" }, lib.getFilesNames());
	}
}
