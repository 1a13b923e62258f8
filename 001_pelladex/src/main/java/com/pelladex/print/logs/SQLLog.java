/*
 * Stores print events as rows of PRINTLOG and reads them back for the log viewer. The constructor
 * connects with the database type from PropertyManager, creates the table when metadata does not
 * list it, and prepares the insert. printNetEvent classifies each relevant event by its text,
 * reconnects periodically, and retries a failed insert once after reconnecting. getEvents filters
 * rows by a LogType mask and a date range and returns code:text strings, the format LogUIThread
 * parses. closeDB releases the statement and connection, shutting down file databases first.
 */
package com.pelladex.print.logs;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.interfaces.PrintEventListener;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class SQLLog implements PrintEventListener {

	private PropertyManager propMgr = null;
	
	private Connection connection = null;
	
	private PreparedStatement insertStatement = null;
	
	private String jdbcUrl = null;
	
	private String dataDir = null;
	
	/**
	 * Static, so it is shared by every instance: once any instance has loaded a driver, later
	 * connections skip Class.forName whatever their dbType.
	 */
	private static boolean driverLoaded = false;
	
	/**
	 * Counts events since the last openConnection, which resets it to 0.
	 */
	private int eventCount = 0;
	
	public static final String LOGTABLE = "PRINTLOG";
	
	// 0 = HSQLDB, 1 = H2, 2 = iSeries (AS400)
	private int dbType = 0;
	
	public SQLLog(final PropertyManager propMgr, final String dataDir) throws ClassNotFoundException, SQLException {
	
		this.propMgr = propMgr;
		
		this.dataDir = dataDir;
		
		openConnection();
		
		ResultSet rset = null;
		
		if(!(rset = connection.getMetaData().getTables(null, null, LOGTABLE, new String[] {"TABLE"})).next()) {
			
			try { rset.close(); } catch(final Exception exc1) { }
			
			final Statement stmt = connection.createStatement();
			
			final StringBuffer buf = new StringBuffer();
			
			if(dbType == 0 || dbType == 1) {
				
				buf.append("CREATE CACHED TABLE " + LOGTABLE + " (");
				buf.append("id INTEGER IDENTITY, ");
				buf.append("data DATE, ");
				buf.append("ora TIME, ");
				buf.append("tipo CHARACTER, ");
				buf.append("testo VARCHAR)");
				
			} else if(dbType == 2) {
				
				// On iSeries the table lives in library QGPL, has no id column, gives every column
				// a default, and limits text to 1024 characters.
				buf.append("CREATE TABLE QGPL.");
				buf.append(LOGTABLE);
				buf.append(" (");
				buf.append("data DATE not null with default, ");
				buf.append("ora TIME not null with default, ");
				buf.append("tipo CHARACTER not null with default, ");
				buf.append("testo VARCHAR (1024) not null with default)");
				
			}
			
			stmt.executeUpdate(buf.toString());
			
			stmt.close();
			
		} else {
			
			try { rset.close(); } catch(final Exception exc) { }
			
		}
		
		prepareInsertStatement();
		
	}
	
	/**
	 * Repeats the constructor's existence check and CREATE statement on the current connection.
	 */
	private void createTableIfMissing() throws SQLException {
		
		ResultSet rset = null;
		
		if(!(rset = connection.getMetaData().getTables(null, null, LOGTABLE, new String[] {"TABLE"})).next()) {
			
			try { rset.close(); } catch(final Exception exc1) { }
			
			final Statement stmt = connection.createStatement();
			
			final StringBuffer buf = new StringBuffer();
			
			if(dbType == 0 || dbType == 1) {
				
				buf.append("CREATE CACHED TABLE " + LOGTABLE + " (");
				buf.append("id INTEGER IDENTITY, ");
				buf.append("data DATE, ");
				buf.append("ora TIME, ");
				buf.append("tipo CHARACTER, ");
				buf.append("testo VARCHAR)");
				
			} else if(dbType == 2) {
				
				buf.append("CREATE TABLE QGPL.");
				buf.append(LOGTABLE);
				buf.append(" (");
				buf.append("data DATE not null with default, ");
				buf.append("ora TIME not null with default, ");
				buf.append("tipo CHARACTER not null with default, ");
				buf.append("testo VARCHAR (1024) not null with default)");
				
			}
			
			stmt.executeUpdate(buf.toString());
			
			stmt.close();
			
		} else
			
			try { rset.close(); } catch(final Exception exc) { }
		
	}
	
	/**
	 * Serves both the first connect and each reconnect. It resets the counter, rereads the
	 * database type, and closes any open connection before opening a new one. An absent or empty
	 * configured URL falls back to a file database under dataDir/.vela, or for iSeries to a URL
	 * built from the system name and credentials.
	 */
	private void openConnection() throws ClassNotFoundException, SQLException {
		
		eventCount = 0;
		
		dbType = propMgr.getRDBMSType();
		
		if(connection != null && !connection.isClosed())
			
			try { connection.close(); } catch(final Exception exc) { }
		
		connection = null;
		
		jdbcUrl = propMgr.getJDBCConnectionString();
		
		if(dbType == 0) {
			
			if(!driverLoaded) {
				
				Class.forName("org.hsqldb.jdbcDriver");
				
				driverLoaded = true;
				
			}

			if(jdbcUrl == null || jdbcUrl.equals(""))
				
				jdbcUrl = "jdbc:hsqldb:file:" + dataDir + File.separator + ".vela" + File.separator + "localdb;user=sa;password=";
			
		} else if(dbType == 1) {
			
			if(!driverLoaded) {
				
				Class.forName("org.h2.Driver");
				
				driverLoaded = true;
				
			}

			if(jdbcUrl == null || jdbcUrl.equals(""))
				
				// MODE=LEGACY: H2 2.x accepts "INTEGER IDENTITY" of the CREATE TABLE only in legacy mode
				jdbcUrl = "jdbc:h2:file:" + dataDir + File.separator + ".vela" + File.separator + "localdbh2;MODE=LEGACY;user=sa;password=";
			
		} else if(dbType == 2) {
			
			if(!driverLoaded) {
				
				Class.forName("com.ibm.as400.access.AS400JDBCDriver");
				
				driverLoaded = true;
				
			}
		
			if(jdbcUrl == null || jdbcUrl.equals(""))
				
				jdbcUrl = "jdbc:as400://" + propMgr.getSysname() + ";user=" + propMgr.getUser() + ";password=" + propMgr.getPassword();
			
		}
			
		connection = DriverManager.getConnection(jdbcUrl);
		
	}
	
	private void prepareInsertStatement() throws SQLException {
		
		final StringBuffer buf = new StringBuffer();
		
		// The table is qualified with QGPL only on iSeries, matching where the constructor creates
		// it.
		if(dbType == 2)
			
			buf.append("INSERT INTO QGPL.");
		
		else
			
			buf.append("INSERT INTO ");
			
		buf.append(LOGTABLE);
		buf.append(" (data, ora, tipo, testo)");
		buf.append(" VALUES(?, ?, ?, ?)");
		
		insertStatement = connection.prepareStatement(buf.toString());
		
	}
	
	/* (non-Javadoc)
	 * @see PrintEventListener#printNetEvent(PrintNetEvent)
	 */
	public synchronized void printNetEvent(final PrintNetEvent pnevt) {
	
		if(!pnevt.isRelevant())
			
			return;
		
		final Date dataLog = new Date(new java.util.Date().getTime());

		final Time oraLog = new Time(new java.util.Date().getTime());

		final String testo = pnevt.getSource().toString();
		
		String tipo = LogType.INFO.getCode();
		
		// Order matters here. Recipient and SMS lines are errors unless they contain the success
		// phrase; for example "SMS: ok ... Messaggio inviato correttamente" becomes S and "SMS:
		// timeout" becomes T. Any MERR line becomes O, text ending "- 500" becomes E, and
		// everything else stays I.
		if((testo.startsWith("Destinatario:") && !testo.contains("Messaggio inviato correttamente")) || testo.startsWith("MERR"))
			
			tipo = LogType.MAIL_ERROR.getCode();
		
		else if(testo.startsWith("Destinatario:"))
			
			tipo = LogType.MAIL_INFO.getCode();

		else if(testo.startsWith("SMS:") && !testo.contains("Messaggio inviato correttamente"))
			
			tipo = LogType.SMS_ERROR.getCode();

		else if(testo.startsWith("SMS:"))
			
			tipo = LogType.SMS_INFO.getCode();
		
		else if(testo.endsWith("- 500"))
			
			tipo = LogType.ERROR.getCode();
		
		// Because of the post-increment, the test first succeeds when the count is already 51,
		// which is the 52nd event since the last connect; openConnection then resets the count to
		// 0. A failed reconnect is ignored, and the insert below still runs.
		if(eventCount++ > 50) {
			
			try {

				try {

					insertStatement.close();

				} catch(final Exception exc) {
					
					// tutto ok
				
				}
				
				openConnection();

				prepareInsertStatement();

			} catch(final Exception exc) {

				// non so cosa fare piu`...

			}
			
		}
		
		// Makes two attempts. If the first insert throws, the code reconnects, prepares the
		// statement again and retries once; if that attempt also fails, the event is dropped
		// without notice.
		for(int i = 0; i < 2; i++)

			try {

				insertStatement.clearParameters();

				insertStatement.setDate(1, dataLog);

				// The time is bound as its hh:mm:ss string through setObject, leaving the
				// conversion to the driver.
				insertStatement.setObject(2, oraLog.toString());

				insertStatement.setObject(3, tipo);

				insertStatement.setObject(4, testo);

				insertStatement.executeUpdate();

				return;

			} catch(final Exception exc01) {

				try {
					
					openConnection();

					prepareInsertStatement();

				} catch(final Exception exc02) {

					// non so cosa fare piu`...

				}

			}			
		
	}
	
	public void closeDB() {
	
		try {
			
			if(insertStatement != null)
				
				insertStatement.close();
			
		} catch(final Exception exc) { 
			
			// tutto ok si chiude
		
		}
		
		try {
			
			if(connection != null && !connection.isClosed()) {
				
				// Only file-based HSQLDB and H2 URLs get a SHUTDOWN before closing, which closes
				// the embedded database itself; an iSeries connection is simply closed.
				if(jdbcUrl.startsWith("jdbc:hsqldb:file") || jdbcUrl.startsWith("jdbc:h2:file")) {
					
					final Statement stmt = connection.createStatement();

					stmt.execute("SHUTDOWN");

				}

				connection.close();
				
			}
			
		} catch(final Exception exc) { 
			
			// tutto ok si chiude
		
		}
		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
	
		closeDB();
		
		super.finalize();
	
	}

	@SneakyThrows
	public List getEvents(final Date dataIni, final Date dataFin, final long logMask) {
		
		final List ret = new ArrayList();

		boolean first = true;
		
		final StringBuffer buf = new StringBuffer();
		
		buf.append("select tipo, testo from ");
		
		if(propMgr.getRDBMSType() == 2)
			
			buf.append("QGPL.");
		
		buf.append(LOGTABLE);
		
		buf.append(" where tipo in(");
		
		// Each LogType whose bit is set in logMask adds its quoted code; for example, mask 0x03
		// produces tipo in('I' ,'E').
		for(final LogType ltype : LogType.values()) {
			
			if((logMask & ltype.getFlag()) != 0) {
				
				if(first)
					
					first = false;
				
				else 
					
					buf.append(" ,");
				
				buf.append("'" + ltype.getCode() + "'");
				
			}
			
		}
		
		buf.append(") ");
		
		// The dates are inlined as yyyy-mm-dd literals taken from java.sql.Date.toString, and
		// BETWEEN includes both end days.
		buf.append("AND data between '" + dataIni.toString() + "' and '" + dataFin.toString() + "'");
		
		buf.append(" order by data, ora");
		
		Statement stmt = null;
		
		ResultSet rset = null;
		
		try {
		
			stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			
			rset = stmt.executeQuery(buf.toString());
			
			while(rset.next()) {
				
				final String tipo = rset.getString(1);
				
				final String desc = rset.getString(2);
				
				// Rows are joined as code:text, which LogUIThread splits at the first colon.
				ret.add(tipo + ":" + desc);
					
			}
		
		} finally {
			
			try {

				if(rset != null)

					rset.close();

				if(stmt != null)

					stmt.close();

			} catch(final Exception exc1) {
			}
			
		}
		
		return ret;
		
	}
	
}
