package com.pelladex.query.business;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.query.QueryFixture;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;
import com.pelladex.query.SWTexports.ExcelGeneratorSWT;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * The query tool on its iSeries connection (the stand-in's database server), behind the licence
 * check: the connection is the one the check would have opened. The files of a library and their
 * fields come from the database's metadata; a query with a selection and a sort runs on them and
 * is exported to Excel.
 */
class IseriesQueryTest {

	@TempDir Path dir;
	@TempDir Path ibmi;

	/** iSeries connection, already open as connectAs400 opens it (what getConnection returns after kCheck). */
	static class IseriesConnection extends IDBConnection {
		private final Connection jdbc;

		IseriesConnection(Connection jdbc) {
			super(null, null, null, false, null);
			setConnType(ISERIES_CONNECTION);
			this.jdbc = jdbc;
		}

		@Override
		public Connection getConnection(boolean forceReload) {
			return jdbc;
		}
	}

	@Test
	void filesAndFieldsListedAndAQueryRunAndExported() throws Exception {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		IbmiStandIn standIn = HostSession.standIn(ibmi);
		try {
			Class.forName("com.ibm.as400.access.AS400JDBCDriver");
			Properties p = new Properties();
			p.setProperty("user", "IVUSER");
			p.setProperty("password", "secret1");
			p.setProperty("translate binary", "true");
			IDBConnection conn = new IseriesConnection(DriverManager.getConnection("jdbc:as400://localhost", p));
			IDBLib lib = new IDBLib(conn);
			lib.setLibName("MYLIB");
			List<String> files = new ArrayList<>(Arrays.asList(lib.getFilesComplexNames()));
			assertTrue(files.stream().anyMatch(f -> f.startsWith("CLIENTI - ")) && files.stream().anyMatch(f -> f.startsWith("PIANO02F - ")), files.toString());
			IDBFile clienti = lib.getNewFile("MYLIB", "CLIENTI");
			List<String> fields = new ArrayList<>();
			for (Object f : Collections.list(clienti.getVFields())) fields.add(((IDBFileField) f).getFName() + " " + ((IDBFileField) f).getFType() + " " + ((IDBFileField) f).getFLen());
			assertEquals("[CLCOD DECIMAL 6, CLNOM CHAR 30, CLCIT CHAR 20, CLFAT DECIMAL 11]", fields.toString());

			IDBQuery q = new IDBQuery(null, null, null, conn, IDBQuery.QueryType.NORMAL);
			q.getFiles().add(clienti);
			q.confirmFiles(false);
			IDBField nome = QueryFixture.field(q, "A.CLNOM"), fatturato = QueryFixture.field(q, "A.CLFAT");
			nome.setFIsSelected(true);
			nome.setSelectionOrder(1);
			fatturato.setFIsSelected(true);
			fatturato.setSelectionOrder(2);
			fatturato.setSortOrder(1);
			IDBSelection s = q.getFieldSelection();
			s.setValueAt("A.CLCIT", 0, 1);
			s.setValueAt("uguale", 0, 2);
			s.setValueAt("Milano", 0, 4);
			IDBVideoQueryResult r = q.executeQuery();
			r.loadMore();
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < r.getRowCount(); i++)
				rows.append(r.getOriginalValueAt(i, 0, true).toString().trim()).append('=').append(((BigDecimal) r.getOriginalValueAt(i, 1, true)).toPlainString()).append(' ');
			assertEquals("Verdi Snc=300.25 Rossi Mario Srl=1500.50", rows.toString().trim());

			File xlsx = dir.resolve("clienti.xlsx").toFile();
			q.getQueryOutput().setOutName(xlsx.getPath());
			IDBVideoQueryResult result = r;
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				Display d = new Display();
				try {
					new ExcelGeneratorSWT(new String[] { "*.xlsx", "*.xls" }, "Cartella di excel", q, result, new Shell(d), false);
				} finally {
					d.dispose();
				}
			});
			try (Workbook wb = WorkbookFactory.create(xlsx)) {
				Sheet sh = wb.getSheet("Dati");
				StringBuilder all = new StringBuilder();
				sh.forEach(row -> row.forEach(c -> all.append(c.toString()).append('|')));
				assertTrue(all.indexOf("Verdi Snc") >= 0 && all.indexOf("Rossi Mario Srl") >= 0 && all.indexOf("Bianchi") < 0, all.toString());
			}

			// the city asked at launch: a name with a quote is one value, and the quoted value shown is the same city
			s.setValueAt(Boolean.TRUE, 0, 8);
			s.setLaunchParms(new String[] { "Sant'Angelo" });
			r = q.executeQuery();
			r.loadMore();
			assertEquals(0, r.getRowCount());
			s.setLaunchParms(new String[] { "'Milano'" });
			r = q.executeQuery();
			r.loadMore();
			assertEquals(2, r.getRowCount());
		} finally {
			standIn.stop();
			System.setProperty("user.home", oldHome);
		}
	}
}
