/*
 * Stores print-server events in a PRINTLOG table on an embedded HSQLDB or H2 file database or on
 * an AS400, and reads them back filtered. Setup and every reconnect run loadDB, creaTab and
 * prepareStatement in that order: connect, create the table if absent, then prepare the insert
 * that printNetEvent reuses. printNetEvent classifies and inserts events, and getEvents queries
 * the same connection.
 */
package com.pelladex.print.logs;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.interfaces.PrintEventListener;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe di gestione log sul database
 */
public class SQLLog implements PrintEventListener {
	
	private PropertyManager props = null;

	private Connection connection = null;
	
	private PreparedStatement pst = null;
	
	private String connString = null;
	
	private String path = null;
	
	private static boolean load = false;
	
	/**
	 * Events since the last connect; loadDB resets it, and printNetEvent reconnects once it passes
	 * 50.
	 */
	private int numOfUpdate = 0;
	
	public static final String LOGTABLE = "PRINTLOG";
	
	// 0 = HSQLDB, 1 = H2, 2 = AS400
	private int tipoConn = 0;
	
	/**
	 * An SQLException during setup is only printed. numOfUpdate is then set to Integer.MAX_VALUE,
	 * so the first event passes the > 50 check and tries to connect again, and loadDB puts the
	 * counter back to 0. Other exceptions propagate to the caller.
	 */
	public SQLLog(PropertyManager props, String path) throws Exception {
		this.props = props;
		this.path = path;
		try {
			this.loadDB();
			this.creaTab();
			this.prepareStatement();
		} catch (SQLException e) {
			e.printStackTrace();
			//ritenta sempre
			numOfUpdate = Integer.MAX_VALUE;
		}
	}

	/**
	 * Crea le tabelle necessarie al funzionamento.
	 */
	private void creaTab() throws Exception{
		// Nothing is created when metadata already lists a PRINTLOG table. Otherwise the DDL
		// depends on tipoConn: embedded databases get a cached table with an identity id, and the
		// AS400 gets a table in library QGPL with defaulted columns and no id.
		DatabaseMetaData md = connection.getMetaData();
		String[] type = { "TABLE" };
		ResultSet rs = null;
		rs = md.getTables(null, null, SQLLog.LOGTABLE, type);
		if (rs.next()) {
			rs.close();
			return;
		}
		try {
			rs.close();
		} catch (Exception e) {
		}
		String sql = null;
		Statement st = null;
		st = connection.createStatement();
		StringBuffer sb = new StringBuffer();
		if (tipoConn == 0 || tipoConn == 1) {
			sb.append("CREATE CACHED TABLE ");
			sb.append(SQLLog.LOGTABLE);
			sb.append(" (");
			sb.append("id INTEGER IDENTITY, ");
			sb.append("data DATE, ");
			sb.append("ora TIME, ");
			sb.append("tipo CHARACTER, ");
			sb.append("testo VARCHAR(1024))");
			
		}
		else if (tipoConn == 2) {
			sb.append("CREATE TABLE QGPL.");
			sb.append(SQLLog.LOGTABLE);
			sb.append(" (");
			sb.append("data DATE not null with default, ");
			sb.append("ora TIME not null with default, ");
			sb.append("tipo CHARACTER not null with default, ");
			sb.append("testo VARCHAR (1024) not null with default)");
		}
		sql = sb.toString();
		st.executeUpdate(sql);
		st.close();
	}

	/**
	 * Carica il database tramite jdbc.
	 */
	private void loadDB() throws Exception {
		// Resets the reconnect counter and closes any open connection first. An empty or missing
		// connection string becomes a default built from path for HSQLDB or H2, or from the system
		// name, user, password and secured flag for the AS400.
		numOfUpdate = 0;
		tipoConn = this.props.getRDBMSType();
		if (this.connection != null && !this.connection.isClosed()) {
			try {
				this.connection.close();
			} catch (Exception e) {

			}
		}
		connection = null;
		connString = this.props.getJDBCConnectionString();
		if (tipoConn == 0) {
			if (!load) {
				Class.forName("org.hsqldb.jdbcDriver");
				load = true;
			}
			if (connString == null || connString.equals("")) {
				connString = "jdbc:hsqldb:file:" + path + File.separator + ".vela" +
					File.separator + "localdb" + ";user=sa;password=";
			}
		}
		else if (tipoConn == 1) {
			if (!load) {
				Class.forName("org.h2.Driver");
				load = true;
			}
			if (connString == null || connString.equals("")) {
				connString = "jdbc:h2:file:" + path + File.separator + ".vela" + 
					File.separator + "localdbh2" + ";user=sa;password=";

			}
		}
		else if (tipoConn == 2) {
			if (!load) {
				Class.forName("com.ibm.as400.access.AS400JDBCDriver");
				load = true;
			}
			if (connString == null || connString.equals("")) {
				connString = "jdbc:as400://" + this.props.getSysname() + 
				";user=" + this.props.getUser() + ";password=" + 
				this.props.getPassword() + (this.props.isSecured() ? ";secure=true" :  "");
			}
		}
		connection = DriverManager.getConnection(connString);
	}
	
	private void prepareStatement() throws Exception {
		StringBuffer sb = new StringBuffer();
		if (tipoConn == 2) {
			sb.append("INSERT INTO QGPL." + SQLLog.LOGTABLE + " (data, ora, tipo, testo)");
		}
		else {
			sb.append("INSERT INTO " + SQLLog.LOGTABLE + " (data, ora, tipo, testo)");
		}
		sb.append(" VALUES(?, ?, ?, ?)");
		pst = connection.prepareStatement(sb.toString());
	}

	/**
	 * Gestisce l'evento pervenuto
	 */
	public synchronized void printNetEvent(PrintNetEvent pne) {
		if (!pne.isRelevant()) {
			return;
		}
		Date datasql = new Date(new java.util.Date().getTime());
		Time timesql = new Time(new java.util.Date().getTime());
		String logT = pne.getSource().toString();
		String tipo = LogType.INFO.getCode();
		// && binds before ||. A "Destinatario:" text without "Messaggio inviato correttamente", or
		// any text starting "MERR", is MAIL_ERROR; with the phrase it is MAIL_INFO. "SMS:" texts
		// split the same way into SMS_ERROR and SMS_INFO. A text ending "- 500" is ERROR, and
		// everything else stays INFO.
		if ((logT.startsWith("Destinatario:")) && (!logT.contains("Messaggio inviato correttamente")) || 
				logT.startsWith("MERR")) {
			tipo = LogType.MAIL_ERROR.getCode();
		}
		else if (logT.startsWith("Destinatario:")) {
			tipo = LogType.MAIL_INFO.getCode();
		}
		else if ((logT.startsWith("SMS:")) && (!logT.contains("Messaggio inviato correttamente"))) {
			tipo = LogType.SMS_ERROR.getCode();
		}
		else if (logT.startsWith("SMS:")) {
			tipo = LogType.SMS_INFO.getCode();
		}
		else if (logT.endsWith("- 500")) {//recuper gestione output spool errata.
			tipo = LogType.ERROR.getCode();
		}

		// The counter is tested before it is incremented, so after a connect the statement is
		// rebuilt on the 52nd event, when the old value is 51. A failed rebuild is only printed,
		// and the insert below still runs.
		if (numOfUpdate++ > 50) {
			try {
				try {
					this.pst.close();
				} catch (Exception e) {
				}
				this.loadDB();
				this.creaTab();
				this.prepareStatement();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// At most two attempts: a failed insert reconnects and retries once, and a second failure
		// drops the event after printing it.
		for (int i = 0; i < 2; i++) {
			try {
				this.pst.clearParameters();
				this.pst.setDate(1, datasql);
				this.pst.setObject(2, timesql.toString());
				this.pst.setObject(3, tipo);
				this.pst.setObject(4, logT);
				this.pst.executeUpdate();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					this.loadDB();
					this.creaTab();
					this.prepareStatement();
				} catch (Exception e2) {
				}
			}
		}
	}
	
	public void closeDB() {
		try {
			if (pst != null) {
				this.pst.close();
			}
		} catch (Exception e) {
		}
		try {
			if (connection != null && !this.connection.isClosed()) {
				// Embedded file databases get a SHUTDOWN before closing so the engine closes their
				// files; the AS400 connection is just closed. All errors are ignored.
				if (connString.startsWith("jdbc:hsqldb:file") || 
						connString.startsWith("jdbc:h2:file")) {
					Statement stm = this.connection.createStatement();
					stm.execute("SHUTDOWN");
				}
				this.connection.close();
			}
		} catch (Exception e) {

		}
	}
	
	protected void finalize() throws Throwable {
		this.closeDB();
		super.finalize();
	}
	
	/**
	 * Builds an IN list of the codes whose flags are set and a BETWEEN on the dates in yyyy-mm-dd
	 * form, both ends included. Returns one "tipo:testo" string per row, ordered by date and time.
	 * The QGPL prefix follows the current property value, not the open connection's type.
	 */
	public List<String> getEvents(Date start, Date due, long flags) throws Exception{
		boolean first = true;
		List<String> elements = new ArrayList<String>();
		StringBuffer sql = new StringBuffer();
		sql.append("select tipo, testo from ");
		if (props.getRDBMSType() == 2) {
			sql.append("QGPL.");
		}
		sql.append(SQLLog.LOGTABLE);
		sql.append(" where tipo in(");
		for (LogType type: LogType.values()){
			if ((flags & type.getFlag()) != 0){
				if (!first){
					sql.append(" ,");
				}
				else{
					first = false;
				}
				sql.append("'" + type.getCode() + "'");
			}
		}
		sql.append(") ");
		sql.append("AND data between '" + start.toString() + "' and '" + due.toString() + "'");
		sql.append(" order by data, ora");
		Statement statem = null;
		ResultSet rs = null;
		try{
			statem = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,  ResultSet.CONCUR_READ_ONLY);
			rs = statem.executeQuery(sql.toString());
			while(rs.next()){
				String type = rs.getString(1);
				String line = rs.getString(2);
				elements.add(type + ":" + line);
			}
			return elements;
		}
		catch(Exception e){
			throw e;
		}
		finally{
			try{
				if (rs != null){
					rs.close();
				}
				if (statem != null){
					statem.close();
				}
			}
			catch(Exception e){
			}
		}
		
	}

}
