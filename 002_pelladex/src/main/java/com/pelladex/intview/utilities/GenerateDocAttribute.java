/*
 * Adds a date attribute to every document row. The constructor runs three steps in a fixed order.
 * loadBusiness reads the XML properties file from the user's home folder, picks a SqlAgent from
 * the sql.type property and opens its connection. createAttribute then reads every row of ivddocs
 * and inserts one ivdjoinda row per document, with attribute DATDOC holding the creation date.
 * Last, the connection is closed; createAttribute cannot run first because agent is only set by
 * loadBusiness.
 */
package com.pelladex.intview.utilities;

import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlServerAgent;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * Generazione delle date dei documenti nella tabella degli attributi.
 */
public class GenerateDocAttribute 
{
	private SqlAgent agent=null;

	public static void main(String[] args) 
	{
		try
		{
			new GenerateDocAttribute();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Costruttore principale
	 */
	public GenerateDocAttribute() throws Exception
	{
		//
		// Caricamento file delle property
		//
		loadBusiness();
		//
		// Generazione degli attributi
		//
		createAttribute();
		//
		// Chiusura connessione
		//
		agent.closeConnection();
	}
	
	/**
	 * Iterazione sui singoli documenti
	 */
	private void createAttribute()
	{
		// Turns a date into an eight-digit year, month, day string, which becomes the DATTRVAL
		// text.
		SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
		
		ResultSet rs=null;
		
		try
		{
			rs=agent.executeSelect("select * from ivddocs",false);
			while(rs.next())
			{
				// Each document is committed in its own transaction, so if a later document fails,
				// the inserts already made stay in the table.
				agent.openTransaction();
				String date=df.format(rs.getDate("dcrtdate"));
				long id=rs.getLong("did");
				// The filter on ddocid -1 only serves to obtain a result set over ivdjoinda that
				// can take moveToInsertRow; each new row is built on that set's insert row.
				ResultSet rs1=agent.executeSelect("select * from ivdjoinda where ddocid=-1",false);
				rs1.moveToInsertRow();
				rs1.updateLong("ddocid", id);
				rs1.updateString("dattrid", "DATDOC");
				// The sequence is always 0, so running the program twice gives each document a
				// second DATDOC row with the same key values.
				rs1.updateInt("dattseq", 0);
				rs1.updateString("DATTRVAL", date);
				rs1.insertRow();
				rs1.close();
				agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
				
			}
			rs.close();
		}
		catch(Exception e)
		{
			// Any SQL or formatting error stops the loop and reaches main wrapped in an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Carimento della base dati a partire dal file delle property
	 * @throws Exception
	 */
	private void loadBusiness() throws Exception
	{
		String fProps=System.getProperty("user.home")+File.separator+"intview"+File.separator+"intviewexts.xml";
		Properties props=new Properties();
		File propsFile=new File(fProps);
		if(!propsFile.exists())throw new Exception("Il file delle proprietà "+fProps+" non esiste!\nImpossibile continuare");
		props.loadFromXML(new FileInputStream(propsFile));
		// Determinazione dello SqlServerType
		String sqlType=props.getProperty("sql.type");
		// If sql.type is missing, equals throws NullPointerException; if it matches no server
		// name, agent stays null and loadProperties throws NullPointerException.
		agent=null;
		for(SqlServerType st:SqlServerType.values())
		{
			if(sqlType.equals(st.getServerName()))
			{
				switch(st)
				{
				case MYSQL:
					agent=new MySqlAgent();
					break;
				case POSTGRESQL:
					agent=new PostgreSqlAgent();
					break;
				case DB2400:
					agent=new DB2400SqlAgent();
					break;
				case SQLSERVER:
					agent=new SqlServerAgent();
					break;
				default:
					break;
				}
			}
		}		
		// The agent gets the whole property set, so connection settings are read from the same
		// file as sql.type.
		agent.loadProperties(props);
		agent.openConnection(true);	
	}

}
