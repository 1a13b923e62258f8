/*
 * Reads XML descriptions of files, records and fields from one directory and, for each field whose
 * converted TEXT value starts with "Docu:", inserts action rows into the ivfieldactions table. All
 * work runs from the constructor. It connects through an SqlAgent chosen from a properties file in
 * the user's home, walks every .xml file, then closes the connection. Each document is walked
 * FILE, RECORD, FIELD, TEXT, VALUE, and the names collected on the way go to insertFieldActions.
 * That method writes one document-search row and, when the parameters mention CODART, seven
 * item-lookup rows, all in one transaction.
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

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateArtActionAstelav {
	
	/**
	 * Set by connectDatabase before any file is read; insertFieldActions uses it for each
	 * transaction and the constructor closes it once all files are done.
	 */
	private SqlAgent agent = null;
	
	public static void main(String[] args) {
		try {
			
			// Exactly one argument, the directory holding the XML files, is required; otherwise
			// the usage message is printed and the program exits with status 0.
			if(args.length != 1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			
			// The constructor does all the work, so the instance is not used afterwards;
			// exceptions raised while connecting reach the catch below and are printed.
			GenerateArtActionAstelav app = new GenerateArtActionAstelav(args[0]);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public GenerateArtActionAstelav(String repositoryPath) throws SqlException {
		
		// The connection must be open before the loop, since any processed field may write to the
		// database.
		connectDatabase();
		
		File srcDir = new File(repositoryPath);
		
		// Only direct children whose name ends in ".xml", in any letter case, are taken;
		// subdirectories are not searched.
		File[] xmlFiles = srcDir.listFiles(new FilenameFilter() {								
			@Override
			public boolean accept(File path, String file) {
				return file.toLowerCase().endsWith(".xml");
			}			
		});
		
		// A failure in one file, such as malformed XML, is printed and the remaining files are
		// still processed.
		for(File xmlFile : xmlFiles) {
			try {
				this.processXmlFile(xmlFile);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		
		this.agent.closeConnection();
	}
	
	/**
	 * Calls insertFieldActions once per TEXT element inside a FIELD. The name variables are not
	 * reset between records or files, so each NAME must come before the elements that use it; a
	 * TEXT met before its FIELD's NAME gets the previous field's name, or null if none was seen
	 * yet.
	 */
	private void processXmlFile(File xmlFile) throws IOException, ParserConfigurationException, SAXException {
		
		String valueText = null;
		String fieldName = null;
		String recordName = null;
		String fileName = null;
		
		DocumentBuilder builder;
	    Document document;
	    NodeList fileList;

	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // Validation is off and DTD loading and external entities are disabled, so parsing reads
	    // only the file itself.
	    factory.setValidating(false);
	    // nessuna risoluzione di entità o DTD esterni
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    factory.setExpandEntityReferences(false);

	    builder = factory.newDocumentBuilder();

	    document = builder.parse(xmlFile);

	    // Only the document's top-level children are scanned, so FILE must be the root element for
	    // anything to be found.
	    fileList = document.getChildNodes();
	    
	    AS400TextConverter converter = new AS400TextConverter();
	    
		for(int f=0; f<fileList.getLength(); f++) {
			Node fileNode = fileList.item(f);
			if (fileNode.getNodeName().equals("FILE")) {
				for (int r = 0; r < fileNode.getChildNodes().getLength(); r++) {
					Node recordNode = fileNode.getChildNodes().item(r);
					if (recordNode.getNodeName().equals("RECORD")) {
						for (int n = 0; n < recordNode.getChildNodes().getLength(); n++) {
							Node recordPropertyNode = recordNode.getChildNodes().item(n);
							if (recordPropertyNode.getNodeName().equals("NAME")) {
								recordName = recordPropertyNode.getFirstChild().getNodeValue();
							}
							if (recordPropertyNode.getNodeName().equals("FIELD")) {
								for (int i = 0; i < recordPropertyNode.getChildNodes().getLength(); i++) {
									
									Node fieldNode = recordPropertyNode.getChildNodes().item(i);
									
									if(fieldNode==null)
										continue;
									
									if (fieldNode.getNodeName().equals("NAME")) {
										fieldName = fieldNode.getFirstChild().getNodeValue();
									} else if (fieldNode.getNodeName().equals("TEXT")) {
										// Reset so that a TEXT without a VALUE child does not
										// reuse the previous field's text; only the first VALUE is
										// read, the same logic as getValueText.
										valueText = null;
										NodeList valueList = fieldNode.getChildNodes();
										for (int k = 0; k < valueList.getLength(); k++) {
											Node valueNode = valueList.item(k);
											if (valueNode.getNodeName().equals("VALUE")) {
												valueText = valueNode.getFirstChild().getNodeValue();
												break;
											}
										}
										
										// The converted text, not the raw value, is what
										// insertFieldActions tests for the "Docu:" prefix.
										String encodedText = converter.removeApex(valueText);
										
										this.insertFieldActions(fileName, recordName, fieldName, encodedText); 
										}
									}
								}
							}
						} else if (recordNode.getNodeName().equals("NAME")) {
							fileName = recordNode.getFirstChild().getNodeValue();
						}
					}		
				}
		}
	}
	
	/**
	 * Rebuilds the colon-separated text with its fourth part replaced by "==" and stores it as the
	 * parameters of the ADocu row, adding seven fixed query and image rows when CODART appears in
	 * it.
	 */
	private void insertFieldActions(String file, String record, String field, String textvalue) {
				
		// The prefix check is case-sensitive; other texts are skipped without touching the
		// database.
		if(!textvalue.startsWith("Docu:"))
			return;
		
		// split drops trailing empty parts, so "Docu:A:B:" gives three parts and is rejected by
		// the length test below.
		String[] classParts = textvalue.split(":");
		
		if(classParts.length < 4 || classParts[3].equals("and"))
			return;
		
		String classParmsRaw = "";
		
		// ricompongo i parametri sostituendo il quarto elemento con "=="
		for(int i=0; i<classParts.length; i++) {
			// Worked example: "Docu:A:B:C:D" splits into five parts, and rejoining them with ":"
			// while swapping index 3 gives "Docu:A:B:==:D".
			if(i!=0) {
				classParmsRaw += ":";
			}
			
			if(i == 3) {
				classParmsRaw += "==";
			}else {			
				classParmsRaw += classParts[i];
			}
		}
		
		
		try {
			// One transaction per field, so a failure loses only this field's rows while fields
			// handled earlier stay committed.
			this.agent.openTransaction();
			
			// The result set serves only as an insert cursor, which JDBC allows only when it is
			// updatable. Nothing checks for existing rows, so a second run writes the rows again
			// unless the table rejects duplicates, in which case this field's transaction is
			// rolled back.
			ResultSet rs = this.agent.executeSelect(
					"select * from ivfieldactions", false);

			// Scrivo l'avviatore di documenti
			rs.moveToInsertRow();
			rs.updateString("ivauser", "*ALL");
			rs.updateString("ivafield", field);
			rs.updateString("ivarecord", record);
			rs.updateString("ivafile", file);
			// ivaprg numbers the actions of one field: 0 for the document search, 1 to 7 for the
			// CODART rows below.
			rs.updateInt("ivaprg", 0);
			rs.updateString("ivaclass", "ADocu");
			rs.updateString("ivadescr", "Ricerca documenti correlati");
			rs.updateString("ivaclassparms", classParmsRaw);
			rs.insertRow();
			
			// A case-sensitive substring match over the whole rebuilt string, including the prefix
			// and the "==" slot.
			if(classParmsRaw.contains("CODART")) {
				//Scrivo query articolo
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 1);
				rs.updateString("ivaclass", "ASql");
				rs.updateString("ivadescr", "Interrogazione articolo");
				// The $LIBFILE$ and $FIELD$ markers are stored literally; most column aliases pair
				// a heading with a column name after "@".
				rs.updateString("ivaclassparms", "select acdart as \"Codice@ACDART\", adescr as \"Descrizione@ADESCR\", afamig as \"Famiglia@AFAMIG\" from $LIBFILE$.artic01f where acdart like '$FIELD$%' and astato=0 order by acdart");
				rs.insertRow();
				
				//stock giacenze (1 riga per deposito)
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 2);
				rs.updateString("ivaclass", "ASql");
				rs.updateString("ivadescr", "Giacenze per deposito");
				rs.updateString("ivaclassparms", "select acdart as \"Articolo@ACDART\", adescr as \"Descrizione@ADESCR\", stddep as \"deposito@STDDEP\", (stdini+stdent-stdusc) as \"Giacenza\" from $LIBFILE$.artic01f as a inner join $LIBFILE$.stode00f as b on a.acdart = b.stdart where a.acdart like '$FIELD$%' and astato=0 order by acdart");
				rs.insertRow();
				
				//stock venduto per articolo
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 3);
				rs.updateString("ivaclass", "ASql");
				rs.updateString("ivadescr", "Venduto per articolo");
				rs.updateString("ivaclassparms", "select scodar as \"Articolo@SCODAR\", adescr as \"Descrizione@ADESCR\", (sdatdo+19400000)  as \"Data@SDATDO\",snumdo as \"Numero@SNUMDO\", sqtaar as \"Quantità@SQTAAR\", simpcs as \"Importo@SIMPCS\", scodic as \"Cliente@SCODIC\", pragso as \"Descrizione cliente@PRAGSO\"  from SAMPLEDAT.stati00e as a  left outer join $LIBFILE$.artic01f  as b on a.scodar = b.acdart  left outer join SAMPLEDAT.piano01e  as c on a.scodic = c.pcodic  where a.sstato=0 and scodar like '$FIELD$%' order by scodar, sdatdo, snumdo");
				rs.insertRow();
				
				//stock acquistato per articolo
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 4);
				rs.updateString("ivaclass", "ASql");
				rs.updateString("ivadescr", "Acquistato per articolo");
				rs.updateString("ivaclassparms", "select sfcoda as \"Articolo@SFCODA\", adescr as \"Descrizione@ADESCR\", (sfdtft+19400000)  as \"Data@SFDTFT\",sfnuft as \"Numero@SFNUFT\", sfqta as \"Quantità@SFQTA\", sfisco as \"Importo@SFISCO\", sfcodi as \"Fornitore@SFCODI\", pragso as \"Descrizione fornitore@PRAGSO\"  from SAMPLEDAT.stafo00e as a  left outer join $LIBFILE$.artic01f  as b on a.sfcoda = b.acdart  left outer join SAMPLEDAT.piano01e  as c on a.sfcodi = c.pcodic  where a.sfstat=0 and sfcoda like '$FIELD$%' order by sfcoda, sfdtft, sfnuft");
				rs.insertRow();
				
				//dettaglio ordini clienti per articolo
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 5);
				rs.updateString("ivaclass", "ASql");
				rs.updateString("ivadescr", "Dettaglio ordini clienti");
				rs.updateString("ivaclassparms", "select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Cliente@OCODCL\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join SAMPLEDAT.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='C' and otprig between 2 and 3 order by ocdart, otipor, oanno , onumor");
				rs.insertRow();
				
				//dettaglio ordini fornitori per articolo
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 6);
				rs.updateString("ivaclass", "ASql");
				rs.updateString("ivadescr", "Dettaglio ordini fornitori");
				rs.updateString("ivaclassparms", "select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Fornitore@OCODCL\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join SAMPLEDAT.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='F' and otprig between 2 and 3 order by ocdart, otipor, oanno , onumor");
				rs.insertRow();
				
				//immagine articolo
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", 7);
				rs.updateString("ivaclass", "AImg");
				rs.updateString("ivadescr", "Immagine dell'articolo");
				// Unlike the ASql rows, this parameter is a semicolon-separated list of a path,
				// the field marker and a mode word; each doubled backslash in the literal stores
				// one backslash.
				rs.updateString("ivaclassparms", "$ENV_IMAGES_PATH$\\$LIBFILE$\\articoli;$FIELD$;automatica");
				rs.insertRow();
			}
			
			// Closed before the commit so the cursor does not outlive the transaction.
			rs.close();
					
			this.agent.closeTransaction(CloseTransactionType.COMMIT);
		}catch(Exception ex) {
			// The original error is printed first, and any failure of the rollback itself is
			// ignored.
			ex.printStackTrace();
			// the rows written before the failure are not kept
			try { this.agent.closeTransaction(CloseTransactionType.ROLLBACK); } catch (Exception ignore) {}
		}
	}
	
	/**
	 * Loads intview/intviewexts.xml under the user's home in the java.util.Properties XML format
	 * and creates the agent whose server name equals the sql.type property.
	 */
	private void connectDatabase() {
		try {
			String configPathName = System.getProperty("user.home")+File.separator+"intview"+File.separator+"intviewexts.xml";
													
			Properties props = new Properties();
			File configFile;
			
			if(!(configFile = new File(configPathName)).exists()) {
				
				// Thrown inside the try, so it passes through sneakyThrow like any other failure
				// and aborts the constructor before any file is read.
				throw new Exception("Il file delle proprietà "+configPathName+" non esiste!\nImpossibile continuare");				
				
			}
			
			props.loadFromXML(new FileInputStream(configFile));
			
			String sqltype = props.getProperty("sql.type");
			
			this.agent = null;
			
			for (SqlServerType sqlType : SqlServerType.values()) {
				// The match is exact and case-sensitive against each enum constant's server name.
				if(sqltype.equals(sqlType.getServerName())) {
					
					switch(sqlType) {
					case MYSQL:
						this.agent = new MySqlAgent();
						break;
					case POSTGRESQL:
						this.agent = new PostgreSqlAgent();
					break;
					case DB2400:
						this.agent = new DB2400SqlAgent();
					break;
					default:
					break;
					}
				}
			}
			
			// The agent receives the whole property set, not only sql.type.
			this.agent.loadProperties(props);
			
			this.agent.openConnection(true);
			
		}catch(Throwable t) {
			// Any Throwable, checked or not, leaves this method unchanged, so the constructor only
			// has to declare SqlException.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Returns the text of the first VALUE child in the list, or null if there is none;
	 * processXmlFile repeats this loop inline.
	 */
	private static String getValueText(NodeList valueList) {
		String valueText = null;
		
		for(int k=0; k<valueList.getLength(); k++) {
			Node valueNode = valueList.item(k);
			
			if(valueNode.getNodeName().equals("VALUE")) {
				valueText = valueNode.getFirstChild().getNodeValue();
				break;
			}
		}
		
		return valueText;
	}
	
	// rilancia l'eccezione senza doverla dichiarare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// original Throwable is thrown unchanged; the RuntimeException return type only lets
		// callers write throw, and no value is ever returned.
		throw (T) thrown;
	}
	
}
