/*
 * Rebuilds the contents of the ivfieldactions table from a folder of XML repository files. The
 * constructor connects through an SqlAgent built from a properties file in the user's home
 * directory, deletes every existing row, then passes each .xml file to importFieldActions and
 * finally closes the connection. importFieldActions walks the FILE, RECORD, FIELD, TEXT and VALUE
 * elements, tracking the current file, record and field names, and hands each TEXT value to
 * insertFieldActions. That method inserts rows only for values starting with "Docu:" or "CDate:",
 * each batch in its own committed transaction. The agent field is shared state, so connectDatabase
 * must run before any other method touches the database.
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

public class GenerateArtActionMiroglio
{
	/**
	 * Assigned only in connectDatabase; executeUpdate, executeSelect and the transaction calls all
	 * rely on it being set first.
	 */
	private SqlAgent agent = null;
	
	// Nomi utente IBM i: al massimo 10 caratteri, come la colonna ivauser
	private static final String[] userNames = new String[] { "OPERATOR01", "OPERATOR02", "OPERATOR03", "OPERATOR04", "OPERATOR05", "OPERATOR06", "OPERATOR07", "OPERATOR08", "OPERATOR09", "OPERATOR10", "OPERATOR11", "OPERATOR12" };
	
	/**
	 * Expects exactly one argument, the folder holding the XML files; any other count prints a
	 * message and exits with status 0. Exceptions from the constructor are printed here rather
	 * than propagated.
	 */
	public static void main(String[] args)
	{
		try
		{
			if( args.length != 1 )
			{
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}
			new GenerateArtActionMiroglio(args[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The whole import runs inside the constructor, so creating the object is the same as
	 * performing one complete run.
	 */
	public GenerateArtActionMiroglio(String xmlPath) throws SqlException
	{
		connectDatabase();
		
		// Runs before any file is read, so after a run the table holds only rows produced from
		// this folder's files.
		agent.executeUpdate("delete from ivfieldactions");
		
		File sourceFolder = new File(xmlPath);
		// The filter ignores case, so "a.XML" and "b.xml" are both imported; files without that
		// ending are skipped.
		File[] filesToImport = sourceFolder.listFiles( 
				new FilenameFilter()
				{ 
					public boolean accept(File dir, String name)
					{ 
						return name.toLowerCase().endsWith(".xml");
					} 
				} 
			);
		
		// A failure in one file is printed and the loop moves on to the next. Rows already
		// committed for earlier fields of the failing file stay, because each insertFieldActions
		// call commits its own transaction.
		for( File xmlFile : filesToImport )
		{
			try
			{
				importFieldActions(xmlFile);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		agent.closeConnection();
	}
	
	/**
	 * The three current* names hold the last NAME text seen at each level in document order and
	 * are never reset, so a NAME element must come before the RECORD or FIELD elements it should
	 * label.
	 */
	private void importFieldActions(File file) throws IOException, ParserConfigurationException, SAXException
	{
		String currentFile = null;
		String currentRecord = null;
		String currentField = null;
		
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // DTD validation is off, so element order and content are not checked against any schema;
	    // the loops below simply skip elements with unexpected names.
	    dbf.setValidating(false);
	    // no external entities are resolved from the repository files
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document doc = db.parse(file);
	    // These are the document's top-level nodes, so FILE is found only when it is the root
	    // element.
	    NodeList nodeLst = doc.getChildNodes();
	    
	    AS400TextConverter a400converter = new AS400TextConverter();
	    
	    for( int i = 0; i < nodeLst.getLength(); i++ )
	    {
	    	Node parentNode = nodeLst.item(i);
	        if( parentNode.getNodeName().equals("FILE") )
	        {
	        	NodeList fileChilds = parentNode.getChildNodes();
	        	for( int j = 0; j < fileChilds.getLength(); j++ )
	        	{
	        		Node recordNode = fileChilds.item(j);
			        if( recordNode.getNodeName().equals("RECORD") )
			        {
			        	NodeList recordChilds = recordNode.getChildNodes();
			        	for( int k = 0; k < recordChilds.getLength(); k++ )
			        	{
			        		// The same child is tested as NAME and as FIELD; a NAME updates the
			        		// record name used by every later FIELD in this RECORD.
			        		Node fnameNode = recordChilds.item(k);
					        if( fnameNode.getNodeName().equals("NAME") )
					        {
					        	currentRecord = fnameNode.getFirstChild().getNodeValue();
					        }
			        		Node fieldNode = recordChilds.item(k);
					        if( fieldNode.getNodeName().equals("FIELD") )
					        {
					        	NodeList fieldChilds = fieldNode.getChildNodes();
					        	for( int l = 0; l < fieldChilds.getLength(); l++ )
					        	{
					        		Node fieldChild = fieldChilds.item(l);

					        		// Guards against a missing item before getNodeName is called
					        		// on it.
					        		if( fieldChild == null )
					        			continue;
					        		
					        		if( fieldChild.getNodeName().equals("NAME") )
					        		{
					        			currentField = fieldChild.getFirstChild().getNodeValue();
					        		}
					        		else if( fieldChild.getNodeName().equals("TEXT") )
					        		{
					        			NodeList textChilds = fieldChild.getChildNodes();
					        			String valText = null;
					        			// Only the first VALUE inside a TEXT element is used; the
					        			// break stops at it, and later VALUE siblings are ignored.
					        			for( int m = 0; m < textChilds.getLength(); m++ )
					        			{
					        				Node valChild = textChilds.item(m);
					        				if( valChild.getNodeName().equals("VALUE") )
					        				{
					        					valText = valChild.getFirstChild().getNodeValue();
					        					break;
					        				}
					        			}
					        			
					        			// The converted text, not the raw node value, is what
					        			// insertFieldActions tests for the "Docu:" and "CDate:"
					        			// prefixes.
					        			valText = a400converter.removeApex(valText);
					        			
										// Called once per TEXT element, so a field with several
										// TEXT children may produce several independent batches of
										// rows.
										insertFieldActions(currentFile, currentRecord, currentField, valText);
					        		}
					        	}
					        }
			        	}
			        }
			        else if( recordNode.getNodeName().equals("NAME") )
			        {
			        	// A NAME child of FILE sets the file name for the RECORD elements that
			        	// follow it.
			        	currentFile = recordNode.getFirstChild().getNodeValue();
			        }
	        	}
	        }
	    }           
	}
	
	/**
	 * Element name matched by findValueText.
	 */
	private static final String NODE_VALUE = "VALUE";
	
	
	/**
	 * Values with neither prefix are ignored, and nothing is written for them.
	 */
	private void insertFieldActions(String currentFile, String currentRecord, String currentField, String valText)
	{
		if( valText.startsWith("Docu:") )
		{
			// String.split drops trailing empty parts and keeps inner ones: "Docu:a::b:c" gives
			// five parts with an empty third, while "Docu:a:b:c:" gives only four.
			String[] actionParams = valText.split(":");
			// Fewer than four colon-separated parts, or a fourth part equal to "and", means the
			// value is skipped entirely, with no transaction opened.
			if( actionParams.length < 4 || actionParams[3].equals("and") )
				return;
			
			
			// Rejoins the parts with colons, putting "==" in place of the fourth part. For example
			// "Docu:CODART:x:eq:y" becomes "Docu:CODART:x:==:y".
			String newParm = "";
			for( int j = 0; j < actionParams.length; j++ )
			{
				if( j != 0 )
					newParm += ":";

				if( j == 3 )
					newParm += "==";
				else
					newParm += actionParams[j];
			}
			
			try
			{
				agent.openTransaction();

				// The result set serves only as an insert cursor through moveToInsertRow and
				// insertRow, which JDBC allows only on an updatable result set; no rows are read
				// from it.
				ResultSet rs = agent.executeSelect("select * from ivfieldactions", false);
				
				// Since "CODART" contains no colon, it can match only inside a single part, and
				// the fourth part is now "==". So this is true only when a part other than the
				// fourth contains CODART. When false, the transaction still opens and commits but
				// writes nothing.
				if( newParm.contains("CODART") )
				{
					// Every row carries the field, record and file names gathered by
					// importFieldActions; ivauser "*ALL" marks rows shared by all users. The
					// $LIBFILE$ and $FIELD$ markers in ivaclassparms are stored as literal text,
					// and this class never replaces them.
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", currentField);
					rs.updateString("ivarecord", currentRecord);
					rs.updateString("ivafile", currentFile);
					rs.updateInt("ivaprg", 1);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Interrogazione articolo");
					rs.updateString("ivaclassparms", "select acdart as \"Codice@ACDART\", adescr as \"Descrizione@ADESCR\", afamig as \"Famiglia@AFAMIG\" from $LIBFILE$.artic01f where acdart like '$FIELD$%' and astato=0 order by acdart");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", currentField);
					rs.updateString("ivarecord", currentRecord);
					rs.updateString("ivafile", currentFile);
					rs.updateInt("ivaprg", 2);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Giacenze per deposito");
					rs.updateString("ivaclassparms", "select acdart as \"Articolo@ACDART\", adescr as \"Descrizione@ADESCR\", stddep as \"deposito@STDDEP\", (stdini+stdent-stdusc) as \"Giacenza\" from $LIBFILE$.artic01f as a inner join $LIBFILE$.stode00f as b on a.acdart = b.stdart where a.acdart like '$FIELD$%' and astato=0 order by acdart");
					rs.insertRow();

					// Each of the 12 user names gets its own copy of six rows (ivaprg 3, 4, 9, 10,
					// 11 and 12), 72 rows in all. Together with ivaprg 1 and 2 before the loop and
					// six "*ALL" rows after it, one matching value inserts 80 rows.
					for( String userName : userNames )
					{
						rs.moveToInsertRow();
						rs.updateString("ivauser", userName);
						rs.updateString("ivafield", currentField);
						rs.updateString("ivarecord", currentRecord);
						rs.updateString("ivafile", currentFile);
						rs.updateInt("ivaprg", 3);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Venduto per articolo");
						rs.updateString("ivaclassparms", "select scodar as \"Articolo@SCODAR\", adescr as \"Descrizione@ADESCR\", (sdatdo+19400000)  as \"Data@SDATDO\",snumdo as \"Numero@SNUMDO\", sqtaar as \"Quantità@SQTAAR\", round(simpcs/sqtaar, 3) as \"Prezzo@SIMPCS/SQTAAR\", simpcs as \"Importo@SIMPCS\", scodic as \"Cliente@SCODIC\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.stati00e as a  left outer join $LIBFILE$.artic01f  as b on a.scodar = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.scodic = c.pcodic  where a.sstato=0 and scodar like '$FIELD$%' order by scodar, sdatdo, snumdo");
						rs.insertRow();

						rs.moveToInsertRow();
						rs.updateString("ivauser", userName);
						rs.updateString("ivafield", currentField);
						rs.updateString("ivarecord", currentRecord);
						rs.updateString("ivafile", currentFile);
						rs.updateInt("ivaprg", 4);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Acquistato per articolo");
						rs.updateString("ivaclassparms", "select sfcoda as \"Articolo@SFCODA\", adescr as \"Descrizione@ADESCR\", (sfdtft+19400000)  as \"Data@SFDTFT\",sfnuft as \"Numero@SFNUFT\", sfqta as \"Quantità@SFQTA\", round(sfisco/sfqta, 3) as \"Prezzo@SFISCO/SFQTA\", sfisco as \"Importo@SFISCO\", sfcodi as \"Fornitore@SFCODI\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.stafo00e as a  left outer join $LIBFILE$.artic01f  as b on a.sfcoda = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.sfcodi = c.pcodic  where a.sfstat=0 and sfcoda like '$FIELD$%' order by sfcoda, sfdtft, sfnuft");
						rs.insertRow();
						
						rs.moveToInsertRow();
						rs.updateString("ivauser", userName);
						rs.updateString("ivafield", currentField);
						rs.updateString("ivarecord", currentRecord);
						rs.updateString("ivafile", currentFile);
						rs.updateInt("ivaprg", 9);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Lista ultima data ricezione ordini");
						rs.updateString("ivaclassparms", "select odrcli as \"Cliente@ODRCLI\", pragso as \"Descrizione@PRAGSO\", odrind as \"Ind.Sped.@ODRIND\", odrart as \"Articolo@ODRART\", adescr as \"Descrizione@ADESCR\", odrdat as \"Ult.Ric.@ODRDAT\" from $LIBFILE$.odric00f as a left outer join $LIBFILE$.piano01e as b on a.odrcli=b.pcodic left outer join $LIBFILE$.artic01f as c on a.odrart=c.acdart where odrart like '$FIELD$%' order by odrcli, odrind");
						rs.insertRow();

						rs.moveToInsertRow();
						rs.updateString("ivauser", userName);
						rs.updateString("ivafield", currentField);
						rs.updateString("ivarecord", currentRecord);
						rs.updateString("ivafile", currentFile);
						rs.updateInt("ivaprg", 10);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Dettaglio ordini clienti");
						rs.updateString("ivaclassparms", "select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Cliente@OCODCL\", pragso as \"Descrizione cliente@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='C' and otprig between 2 and 3 order by ocdart, otipor, oanno , onumor");
						rs.insertRow();

						rs.moveToInsertRow();
						rs.updateString("ivauser", userName);
						rs.updateString("ivafield", currentField);
						rs.updateString("ivarecord", currentRecord);
						rs.updateString("ivafile", currentFile);
						rs.updateInt("ivaprg", 11);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Dettaglio ordini fornitori");
						rs.updateString("ivaclassparms", "select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\", otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\", ocodcl as \"Fornitore@OCODCL\", pragso as \"Descrizione fornitore@PRAGSO\"  from $LIBFILE$.ordin07f as a  left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic  where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='F' and otprig between 2 and 3 order by ocdart, otipor, oanno , onumor");
						rs.insertRow();
						
						rs.moveToInsertRow();
						rs.updateString("ivauser", userName);
						rs.updateString("ivafield", currentField);
						rs.updateString("ivarecord", currentRecord);
						rs.updateString("ivafile", currentFile);
						rs.updateInt("ivaprg", 12);
						rs.updateString("ivaclass", "ASql");
						rs.updateString("ivadescr", "Visualizzi cicli MRP");
						rs.updateString("ivaclassparms", "select a.acdart as \"Articolo@A.ACDART\", adescr as \"Descrizione@ADESCR\", diprog as \"Progressivo@DIPROG\",  dicdco as \"Lavorazione@DICDCO\", tlvdes as \"Descrizione Lav@TLVDES\", diqta as \"Tempo@DIQTA\", dtimes as \"SetUp@DTIMES\", ditium as \"Tipo Tempo@DITIUM\", dfornl as \"Fornitore@DFORNL\", pragso as \"Descr.For.@PRAGSO\", aordpr as \"T.O.@AORDPR\"  from $LIBFILE$.artic02e as a inner join $LIBFILE$.artic01f as b on a.acdart=b.acdart inner join $LIBFILE$.disti04f on a.acdart=dicdar and ditdis='0' and distat=0 and dialte<>'2' left outer join $LIBFILE$.tablv00f on dicdco=tlvlav left outer join $LIBFILE$.piano01e on dfornl=pcodic where a.astato=0  and a.acdart like '$FIELD$%' and aordpr<>''order by a.acdart, diprog");
						rs.insertRow();
					}
					
					// The ivaprg numbers are not written in ascending order: 5 to 8 and 13 to 14
					// come after the per-user rows that use 9 to 12.
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", currentField);
					rs.updateString("ivarecord", currentRecord);
					rs.updateString("ivafile", currentFile);
					rs.updateInt("ivaprg", 5);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Visualizza ciclo");
					rs.updateString("ivaclassparms", "select a.acdart as \"Articolo@A.ACDART\", adescr as \"Descrizione@ADESCR\", diprog as \"Progressivo@DIPROG\",  dicdco as \"Lavorazione@DICDCO\", tlvdes as \"Descrizione Lav@TLVDES\", diqta as \"Tempo@DIQTA\", dtimes as \"SetUp@DTIMES\", ditium as \"Tipo Tempo@DITIUM\", dfornl as \"Fornitore@DFORNL\", pragso as \"Descr.For.@PRAGSO\", aordpr as \"T.O.@AORDPR\"  from $LIBFILE$.artic02e as a inner join $LIBFILE$.artic01f as b on a.acdart=b.acdart inner join $LIBFILE$.disti04f on a.acdart=dicdar and ditdis='0' and distat=0 and dialte<>'2' left outer join $LIBFILE$.tablv00f on dicdco=tlvlav left outer join $LIBFILE$.piano01e on dfornl=pcodic where a.astato=0  and a.acdart like '$FIELD$%' order by a.acdart, diprog");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", currentField);
					rs.updateString("ivarecord", currentRecord);
					rs.updateString("ivafile", currentFile);
					rs.updateInt("ivaprg", 6);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Saldo c/lavoro");
					rs.updateString("ivaclassparms", "select a.mpcont as \"Fornitore@A.MPCONT\", pragso as \"Descrizione@PRAGSO\", mpcoda as \"Articolo@MPPART\", adescr as \"Descrizione@ADESCR\", sum(mpqta*smolti) as \"Saldo\" from $LIBFILE$.magpa00f as a inner join $LIBFILE$.piano01e as b on a.mpcont=b.pcodic inner join $LIBFILE$.artic01f as c on a.mpcoda=c.acdart inner join  sagagen.segmag as d on a.mptpop=stipo1 and a.mpsegn=stipo2 where mpcoda like '$FIELD$%' and mpstat=0 and mptpmv<>1 and mflag1<>'1' group by a.mpcont , pragso , mpcoda , adescr order by a.mpcont , pragso , mpcoda , adescr");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", currentField);
					rs.updateString("ivarecord", currentRecord);
					rs.updateString("ivafile", currentFile);
					rs.updateInt("ivaprg", 7);
					// Rows of class AImg carry a semicolon-separated parameter string instead of
					// an SQL statement.
					rs.updateString("ivaclass", "AImg");
					rs.updateString("ivadescr", "Immagine dell'articolo");
					rs.updateString("ivaclassparms", "$ENV_IMAGES_PATH$\\$LIBFILE$\\articoli;$FIELD$;automatica;1;0");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", currentField);
					rs.updateString("ivarecord", currentRecord);
					rs.updateString("ivafile", currentFile);
					rs.updateInt("ivaprg", 8);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Situazione generale avanzamento");
					rs.updateString("ivaclassparms", "select staart as \"Articolo@STAART\", stades as \"Descrizione@STADES\", tiprie as \"Deposito@TIPRIE\", statip as \"T.O.@STATIP\", staann as \"A.O.@STAANN\", stanum as \"Num.O.@STANUM\", staprg as \"Prog.O.@STAPRG\", staprc as \"Prog.Ciclo@STAPRC\", stalav as \"Cod.Lav.@STALAV\", tlvdes \"Descrizione@TLVDES\", staDAT1 as \"Data Ult.Lv.@STADAT1\", staqta as \"Quantità@STAQTA\", stabrc \"Nr.Bolla Lav.@STABRC\" , stalav1 \"Lav.Succ.@STALAV1\" , stalav2 \"Lav.Succ.@STALAV2\" from $LIBFILE$.ap08900f as a left outer join $LIBFILE$.tablv00f as b on a.stalav=b.tlvlav where staart like '$FIELD$%' order by staart, statip, staann, stanum, staprg, staprc, tiprie");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", currentField);
					rs.updateString("ivarecord", currentRecord);
					rs.updateString("ivafile", currentFile);
					rs.updateInt("ivaprg", 13);
					rs.updateString("ivaclass", "ASql");
					rs.updateString("ivadescr", "Lista DDT per aticolo");
					rs.updateString("ivaclassparms", "select bccont as \"Articolo@BCCONT\", adescr as \"Descrizione@ADESCR\", (bodata+19400000)  as \"Data@BODATA\", btpbol as \"Tipo@BTPBOL\", bnubol as \"Numero@BNUBOL\", bquant as \"Quantità@BQUANT\", bcodcl as \"Cliente/For@BCODCL\", pragso as \"Descrizione@PRAGSO\", ddtsdas as \"Data Sped@DDTSDAS\", ddtsmat as \"Matr Wrk@DDTSMAT\"   from $LIBFILE$.bolle07f as a  left outer join $LIBFILE$.artic01f  as b on a.bccont = b.acdart  left outer join $LIBFILE$.piano01e  as c on a.bcodcl = c.pcodic  left outer join $LIBFILE$.ddtsp00f  as d on a.bodata = d.ddtsdat and a.btpbol = d.ddtstip and  a.bnubol = d.ddtsnum where a.bstato=0 and bccont like '$FIELD$%' and btriga between '2' and '4' order by bccont, bodata, bnumbo");
					rs.insertRow();
					
					rs.moveToInsertRow();
					rs.updateString("ivauser", "*ALL");
					rs.updateString("ivafield", currentField);
					rs.updateString("ivarecord", currentRecord);
					rs.updateString("ivafile", currentFile);
					rs.updateInt("ivaprg", 14);
					// The second AImg row has the same five semicolon-separated parts as ivaprg 7,
					// with a fixed network share in place of the $ENV_IMAGES_PATH$ marker.
					rs.updateString("ivaclass", "AImg");
					rs.updateString("ivadescr", "Schede imballo");
					rs.updateString("ivaclassparms", "\\\\backupserver.example\\schedeimballo;$FIELD$;automatica;1;0");
					rs.insertRow();
				}
				// The cursor is closed before the commit, so every row is already inserted when
				// the transaction ends.
				rs.close();
				
				agent.closeTransaction(CloseTransactionType.COMMIT);
			}
			catch(Exception e)
			{
				// Rollback errors are swallowed so that importFieldActions can go on with the next
				// field.
				e.printStackTrace();
				// the rows written before the failure are not kept
				try { agent.closeTransaction(CloseTransactionType.ROLLBACK); } catch (Exception ignore) {}
			}
		}	
		else if( valText.startsWith("CDate:") )
		{
			// Only the text between the first and second colon is kept: "CDate:x:y" stores "x",
			// and anything after the second colon is dropped.
			String[] actionParams = valText.split(":");
			try
			{
				agent.openTransaction();

				ResultSet rs = agent.executeSelect("select * from ivfieldactions", false);
				// Exactly one row is written, with ivaprg 0 and class ADate, for all users.
				rs.moveToInsertRow();
				rs.updateString("ivauser", "*ALL");
				rs.updateString("ivafield", currentField);
				rs.updateString("ivarecord", currentRecord);
				rs.updateString("ivafile", currentFile);
				rs.updateInt("ivaprg", 0);
				rs.updateString("ivaclass", "ADate");
				rs.updateString("ivadescr", "Selezione data");
				rs.updateString("ivaclassparms", actionParams[1]);
				rs.insertRow();
				rs.close();
				
				agent.closeTransaction(CloseTransactionType.COMMIT);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
		
	}
	
	/**
	 * Any failure here, checked exceptions included, is passed back to the constructor through
	 * rethrow, so the run stops before the table is cleared.
	 */
	private void connectDatabase()
    {
    	try
    	{
	    	// For a home directory of /home/u the file read is /home/u/intview/intviewexts.xml.
	    	String appdataPath = System.getProperty("user.home")+File.separator+"intview"+File.separator+"intviewexts.xml";
	    	Properties props = new Properties();
	    	File propsFile = new File(appdataPath);
	    	if(!propsFile.exists())
	    		throw new Exception("Il file delle proprietà "+appdataPath+" non esiste!\nImpossibile continuare");
	    	// loadFromXML accepts only the Java properties XML format, so a plain key=value file
	    	// is rejected with an exception.
	    	props.loadFromXML(new FileInputStream(propsFile));
	    	
	    	String sqlType = props.getProperty("sql.type");
	    	agent = null;
	    	// Compares sql.type with each server type's getServerName. The loop does not break, so
	    	// the last matching constant wins. If nothing matches, agent stays null and the
	    	// loadProperties call below throws.
	    	for( SqlServerType servType : SqlServerType.values() )
	    	{
	    		if( sqlType.equals(servType.getServerName()) )
	    			switch(servType)
	    			{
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
	    	// The agent gets the whole properties set and opens its connection only after being
	    	// chosen; the boolean passed to openConnection comes from the SqlAgent API.
	    	agent.loadProperties(props);
	    	agent.openConnection(true);
    	}
    	catch(Throwable e)
    	{
    		throw rethrow(e);
    	}
    }
	
	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original throwable is thrown unchanged. The
		// RuntimeException return type is never produced; it only lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}
	
	
	/**
	 * Returns the text of the first child of the first VALUE element in the list, or null when
	 * there is none. This matches the inline search used for TEXT elements in importFieldActions.
	 */
	private static String findValueText(NodeList valChilds)
	{
		for( int m = 0; m < valChilds.getLength(); m++ )
		{
			Node valChild = valChilds.item(m);
			if( valChild.getNodeName().equals(NODE_VALUE) )
			{
				return valChild.getFirstChild().getNodeValue();
			}
		}
		return null;
	}
	
	
	
}
