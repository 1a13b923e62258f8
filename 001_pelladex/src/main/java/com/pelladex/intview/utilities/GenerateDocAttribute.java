/*
 * Adds to ivdjoinda one DATDOC attribute for each row of ivddocs, holding that document's dcrtdate
 * as yyyyMMdd text. The constructor connects using intviewexts.xml in the user's home, runs
 * insertDocDates over the shared agent, then closes the connection.
 */
package com.pelladex.intview.utilities;

import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlAgent.CloseTransactionType;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Properties;

import lombok.Lombok;

public class GenerateDocAttribute {

	private SqlAgent agent = null;
	
	public static void main(String[] args) {
		try {
			new GenerateDocAttribute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public GenerateDocAttribute() throws SqlException {
		connect();
		insertDocDates();
		agent.closeConnection();
		
	}

	/**
	 * Crea per ogni documento l'attributo con la data di creazione
	 */
	private void insertDocDates() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			// Reads every document with no filter and runs one insert transaction per row while
			// this result set stays open.
			ResultSet rs = agent.executeSelect("select * from ivddocs", false);
			while(rs.next()) {
				agent.openTransaction();
				// The date becomes eight digits: four for the year, then two each for month and
				// day.
				String dt = sdf.format(rs.getDate("dcrtdate"));
				long did = rs.getLong("did");
				// The ddocid=-1 filter serves to get an updatable result set with the table's
				// columns for insertRow, selecting only rows with that id.
				ResultSet srs = agent.executeSelect("select * from ivdjoinda where ddocid=-1", false);
				srs.moveToInsertRow();
				srs.updateLong("ddocid", did);
				srs.updateString("dattrid", "DATDOC");
				srs.updateString("DATTRVAL", dt);
				srs.insertRow();
				srs.close();
				// Each document commits on its own, so if a later row fails the earlier attributes
				// remain and the exception reaches main, skipping closeConnection.
				agent.closeTransaction(CloseTransactionType.COMMIT);
			}
			rs.close();
			
		} catch(Exception e) {
			// errori propagati al chiamante
			throw Lombok.sneakyThrow(e);
		}
	}
	
	/**
	 * Connessione al server SQL. Parametri di connessione letti da file XML.
	 * 
	 * @throws Exception
	 */
	private void connect() {
		try {
			String filePath = System.getProperty("user.home") + File.separator + "intview" + File.separator + "intviewexts.xml";
			Properties properties = new Properties();
			File f = new File(filePath);
			
			if(!f.exists()) throw new Exception("Il file delle propriet\u00e0 " + filePath + " non esiste!\nImpossibile continuare");
			
			properties.loadFromXML(new FileInputStream(f));
			String serverTypeString = properties.getProperty("sql.type");
			
			agent = null;
			
			// Picks the agent class whose SqlServerType server name equals the sql.type property.
			for(SqlServerType sstype:SqlServerType.values()) if(serverTypeString.equals(sstype.getServerName())) {
				switch(sstype) {
				case MYSQL:
					agent = new MySqlAgent();
					break;
				case POSTGRESQL:
					agent = new PostgreSqlAgent();
					break;
				case DB2400:
					agent = new DB2400SqlAgent();
					break;
				}
			}
			
			agent.loadProperties(properties);
			agent.openConnection(true);
		} catch (Throwable t) {
			// Checked exceptions are rethrown undeclared, so a connection failure stops the
			// constructor before any insert.
			throw Lombok.sneakyThrow(t);
		}
	}
}
