/*
 * Links HTML help pages to repository XML files by inserting one file-level row into ivfieldhelp
 * for each help page whose name matches a repository file. connectAndGetHelpPath opens the shared
 * agent and returns the help folder taken from env.help.file.path. The constructor then matches
 * each .htm or .html page against the .xml files and closes the connection at the end.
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
import java.io.FilenameFilter;
import java.sql.ResultSet;
import java.util.Properties;

import lombok.Lombok;

public class GenerateHelp {

	private SqlAgent agent = null;
	
	public static void main(String[] args) {
		try {
			if(args.length != 1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			new GenerateHelp(args[0]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public GenerateHelp(String repositoryPath) throws SqlException {
		String helpPath = connectAndGetHelpPath();
		File folder = new File(repositoryPath);
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File arg0, String arg1) {
				return arg1.toLowerCase().endsWith(".xml");
			}
		});
		
		folder = new File(helpPath);
		// Both extension checks are case-insensitive.
		File[] help = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File arg0, String arg1) {
				if(arg1.toLowerCase().endsWith(".htm") || arg1.toLowerCase().endsWith(".html")) return true;
				return false;
			}
		});
		
		for(File h:help) {
			try {
				// lastIndexOf always finds a dot here, because both filters require an extension;
				// e.g. cli.htm gives the prefix CLI.
				String filter = h.getName().substring(0, h.getName().lastIndexOf(".")).toUpperCase();

				for(File f:files) {
					String fl = f.getName().substring(0, f.getName().lastIndexOf(".")).toUpperCase();
					// This is a case-insensitive prefix match: CLIENTI.xml gives CLIENTI, which
					// starts with CLI, so the pair is stored. break limits it to one row per help
					// page, for whichever matching file listFiles returns first.
					if(fl.startsWith(filter)) {
						insertHelpEntry(fl, h.getName());
						break;
					}
				}
				
			} catch(Exception e) {
				// A failing page is printed and skipped, and the loop continues with the next help
				// page.
				e.printStackTrace();
			}
		}
		
		agent.closeConnection();		
	}

	private void insertHelpEntry(String fileName, String helpName) {
		try {
			agent.openTransaction();
			ResultSet rs = agent.executeSelect("select * from ivfieldhelp", false);
			rs.moveToInsertRow();
			// Field, record and text are left empty; only the file and the help path are filled.
			rs.updateString("ivhfield", "");
			rs.updateString("ivhrecord", "");
			rs.updateString("ivhtext", "");
			rs.updateString("ivhfile", fileName);
			// The help path is stored as the literal token $ENV_HELP_FILES_PATH$ joined to the
			// page name with a backslash, not as the folder that was scanned.
			rs.updateString("ivhhelpfile", "$ENV_HELP_FILES_PATH$\\" + helpName);
			rs.insertRow();
			rs.close();
			agent.closeTransaction(CloseTransactionType.COMMIT);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connessione al server SQL. Parametri di connessione letti da file XML.
	 * 
	 * @throws Exception
	 */
	private String connectAndGetHelpPath() {
		try {
			String filePath = System.getProperty("user.home") + File.separator + "intview" + File.separator + "intviewexts.xml";
			Properties properties = new Properties();
			File f = new File(filePath);
			
			if(!f.exists()) throw new Exception("Il file delle propriet\u00e0 " + filePath + " non esiste!\nImpossibile continuare");
			
			properties.loadFromXML(new FileInputStream(f));
			String serverTypeString = properties.getProperty("sql.type");
			// Read from the same properties; it names the folder scanned for help pages.
			String helpFilePath = properties.getProperty("env.help.file.path");
			
			agent = null;
			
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
			return helpFilePath;
		} catch (Throwable t) {
			// Checked exceptions are rethrown undeclared, so a failure here ends the constructor
			// before any folder is listed.
			throw Lombok.sneakyThrow(t);
		}
	}
}
