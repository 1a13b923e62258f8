package com.pelladex.query;

import com.pelladex.query.business.IDBConnection;
import com.pelladex.query.business.IDBField;
import com.pelladex.query.business.IDBLib;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBSelection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A local HSQLDB with clients and orders, and the sales query a user builds on it. Tests start
 * behind the licence check: the connection is one the check would have opened (DB locale).
 */
public class QueryFixture {

	/** "DB locale" connection, already open (what getConnection returns after kCheck). */
	public static class LocalConnection extends IDBConnection {
		private final Connection jdbc;

		public LocalConnection(Connection jdbc) {
			super(null, null, null, false, null);
			this.jdbc = jdbc;
		}

		@Override
		public Connection getConnection(boolean forceReload) {
			return jdbc;
		}
	}

	public static LocalConnection localDb(String name) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "");
		try (Statement s = c.createStatement()) {
			s.execute("CREATE TABLE CLIENTI (CODCLI INTEGER, NOME VARCHAR(30))");
			s.execute("CREATE TABLE ORDINI (CODCLI INTEGER, IMPORTO DECIMAL(9,2))");
			s.execute("INSERT INTO CLIENTI VALUES (1,'Rossi'),(2,'Bianchi'),(3,'Verdi')");
			s.execute("INSERT INTO ORDINI VALUES (1,100.00),(1,50.00),(2,30.00),(3,5.00)");
		}
		return new LocalConnection(c);
	}

	public static IDBField field(IDBQuery q, String complexName) {
		for (Object o : q.getFileFields())
			if (((IDBField) o).getComplexName().equals(complexName)) return (IDBField) o;
		throw new AssertionError(complexName);
	}

	/**
	 * Gestione: LOCALE/CLIENTI and LOCALE/ORDINI, Conferma; Unione A.CODCLI = B.CODCLI; Colonne
	 * NOME, IMPORTO; Scelta B.IMPORTO magg/uguale asked at launch; Ordin by NOME; Totali: sum of
	 * IMPORTO; Opzioni title.
	 */
	public static IDBQuery salesQuery(IDBConnection conn) throws Exception {
		IDBQuery q = new IDBQuery(null, null, null, conn, IDBQuery.QueryType.NORMAL);
		IDBLib lib = new IDBLib(conn);
		q.getFiles().add(lib.getNewFile("LOCALE", "CLIENTI"));
		q.getFiles().add(lib.getNewFile("LOCALE", "ORDINI"));
		q.confirmFiles(false);

		q.getFileJoin().setValueAt("A.CODCLI", 0, 0);
		q.getFileJoin().setValueAt("uguale", 0, 1);
		q.getFileJoin().setValueAt("B.CODCLI", 0, 2);

		IDBField nome = field(q, "A.NOME"), importo = field(q, "B.IMPORTO");
		nome.setFIsSelected(true);
		nome.setSelectionOrder(1);
		nome.setSortOrder(1);
		importo.setFIsSelected(true);
		importo.setSelectionOrder(2);
		importo.setSum(true);

		IDBSelection s = q.getFieldSelection();
		s.setValueAt("B.IMPORTO", 0, 1);
		s.setValueAt("magg/uguale", 0, 2);
		s.setValueAt("0", 0, 4);
		s.setValueAt(Boolean.TRUE, 0, 8);
		s.setValueAt("Importo minimo", 0, 9);

		q.getQueryOptions().setTitle("Vendite $DATE$");
		return q;
	}
}
