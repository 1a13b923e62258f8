/*
 * Scans a folder of XML descriptions of files, records and fields. For each field TEXT value that
 * is a simple document request on CODART, it inserts a fixed field action row into ivfieldactions.
 * The constructor opens one connection through connect, runs processFile on every .xml file in the
 * folder, then closes the connection. The agent field is shared by all methods, so connect must
 * run first. processFile walks the FILE, RECORD and FIELD nodes, keeps the latest file, record and
 * field names in locals, and passes them with the cleaned text to insertFieldAction, which commits
 * each row in its own transaction.
 */
package com.pelladex.intview.utilities;

import com.pelladex.intview.commons.as400.AS400TextConverter;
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
import java.io.IOException;
import java.sql.ResultSet;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Lombok;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateArtTmp {

	/**
	 * Set by connect and used by every insert; it is null until connect has run.
	 */
	private SqlAgent agent = null;
	
	public static void main(String[] args) {
		try {
			// Any argument count other than one prints the usage text and exits with status 0
			// before connecting.
			if(args.length != 1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			new GenerateArtTmp(args[0]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public GenerateArtTmp(String repositoryPath) throws SqlException {
		connect();
		File folder = new File(repositoryPath);
		File[] files = folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File arg0, String arg1) {
				return arg1.toLowerCase().endsWith(".xml");
			}
		});
		
		// A failure in one file is printed and the loop moves on to the next file, so rows already
		// committed for earlier files stay.
		for(File f:files) {
			try {
				processFile(f);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		agent.closeConnection();
		
	}

	private void processFile(File f) throws IOException,
			ParserConfigurationException, SAXException {
		String d = null;
		String r = null;
		String fl = null;
		Document document = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Validation is off and external entities and external DTD loading are disabled, so
		// parsing reads only the given file.
		dbFactory.setValidating(false);
		// niente entità esterne né DTD esterni
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = null;
	
	
		documentBuilder = dbFactory.newDocumentBuilder();
		document = documentBuilder.parse(f);

		// Only top-level children are examined, so FILE must be the document element to be found.
		NodeList xmlTree = document.getChildNodes();

		
		AS400TextConverter convertText = new AS400TextConverter();
		
		for (int i = 0; i < xmlTree.getLength(); i++) {
			Node node = xmlTree.item(i);

			if(node.getNodeName().equals("FILE")) {
				for (int a = 0; a < node.getChildNodes().getLength(); a++) {
					Node nd = node.getChildNodes().item(a);
					if(nd.getNodeName().equals("RECORD")) {
						for(int rc = 0;rc < nd.getChildNodes().getLength(); rc++) {
							Node q = nd.getChildNodes().item(rc);
							
							// r and fl are not reset per record or field, so a RECORD or FIELD
							// without its own NAME reuses the last one seen, and a NAME applies
							// only to TEXT nodes that come after it.
							if(q.getNodeName().equals("NAME")) r = q.getFirstChild().getNodeValue();
							if(q.getNodeName().equals("FIELD")) {
								for(int field = 0;field < q.getChildNodes().getLength();field++) {
									Node fld = q.getChildNodes().item(field);
									if(fld!=null) {
										if(fld.getNodeName().equals("NAME")) fl = fld.getFirstChild().getNodeValue();
										else {
											if(fld.getNodeName().equals("TEXT")) {
												// findValueText gives the text of the first VALUE
												// child, or null when there is none.
												String txt = findValueText(fld.getChildNodes());
												String action = convertText.removeApex(txt);
												// d is set only by a NAME child of FILE, so records
												// that come before that NAME pass the previous
												// value, null at first, as the file name.
												insertFieldAction(d,r,fl,action);
											}
										}
										
									}
								}
							}
							
						}
					}
					else if(nd.getNodeName().equals("NAME")) d = nd.getFirstChild().getNodeValue();
				}
				
				
			}
		}
	}

	/**
	 * Keeps only actions that start with Docu: and whose rebuilt filter contains CODART. Every
	 * kept action gets the same user, program number, class, description and query text; only the
	 * field, record and file differ.
	 */
	private void insertFieldAction(String ndd, String rcd, String fln, String action) {
		String[] articles;

		// se inizia con Docu: sono una semplice richiesta documentale
		if(action.startsWith("Docu:")) {
			// split drops trailing empty parts, and an action with fewer than four parts throws at
			// articles[3] before the try, which ends processing of the current file in the
			// constructor loop.
			articles = action.split(":");
			// se il quarto elemento è uguale a "and" è una richiesta doc.composta
			// ignoro
			if(articles[3].equals("and")) return;
			//composizione del filtro richiesta
				String request = "";
				// Joins the parts with colons and puts == in place of the fourth part, e.g.
				// Docu:X:CODART:eq:V becomes Docu:X:CODART:==:V. The result is only tested for
				// CODART, so CODART in the fourth part alone does not count.
				for(int i=0;i<articles.length;i++) {
					if(i!=0) request+=":";
					if(i==3) request+="==";
					else request+=articles[i];
				}
				
			try {
				//non è il codice articolo, scarto tutto
				if(!request.contains("CODART")) return;
				agent.openTransaction();
				// Relies on the agent returning an updatable result set, which moveToInsertRow
				// needs.
				ResultSet rs = agent.executeSelect("select * from ivfieldactions", false);
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", fln);
				rs.updateString("ivarecord", rcd);
				rs.updateString("ivafile", ndd);
				rs.updateInt("ivaprg", 12);
				rs.updateString("ivaclass", "ASql");
				rs.updateString("ivadescr","Lista ultima ricezione ordini");
				// The $LIBFILE$ and $FIELD$ tokens are stored literally inside the query text.
				rs.updateString("ivaclassparms","select odrcli as \"Cliente@ODRCLI\", pragso as \"Descrizione@PRAGSO\", odrind as \"Ind.Sped.@ODRIND\", odrart as \"Articolo@ODRART\", adescr as \"Descrizione@ADESCR\", odrdat as \"Ult.Ric.@ODRDAT\" from $LIBFILE$.odric00f as a left outer join $LIBFILE$.piano01e as b on a.odrcli=b.pcodic left outer join $LIBFILE$.artic01f as c on a.odrart=c.acdart where odrart like '$FIELD$%' order by odrcli, odrind");
				rs.insertRow();
				rs.close();
				agent.closeTransaction(CloseTransactionType.COMMIT);
			}
			catch(Exception e) {
				// Insert failures are printed and swallowed, so processing goes on with the next
				// TEXT node.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connessione al server SQL. Parametri di connessione letti da file XML.
	 * 
	 * @throws Exception
	 */
	private void connect() {
		try {
			// Connection settings come from intview/intviewexts.xml under the user's home, in the
			// XML properties format loadFromXML expects.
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
			// sneakyThrow rethrows checked exceptions without declaring them, so a failure here
			// ends the constructor before any file is read.
			throw Lombok.sneakyThrow(t);
		}
	}
	
	private static String findValueText(NodeList list) {
		for(int i=0;i<list.getLength();i++) {
			Node n = list.item(i);
			// Only the first child of the first VALUE node is read.
			if(n.getNodeName().equals("VALUE")) return n.getFirstChild().getNodeValue();
		}
		return null;
	}
	
}
