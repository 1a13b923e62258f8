/*
 * Reads every .xml file in the directory named on the command line and rebuilds the ivfieldactions
 * table from the field descriptions found in them. The constructor does all the work:
 * connectDatabase picks and opens an SqlAgent, the table is emptied, parseFile runs once per file,
 * and the connection is closed. parseFile walks the FILE, RECORD and FIELD elements, keeping the
 * latest file, record and field names, and hands each TEXT value to createFieldActions. That
 * method inserts rows through an updatable result set, one transaction per field: "Docu:" texts
 * give a document search row plus seven more when they mention CODART, and "CDate:" texts give one
 * date selection row.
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

public class GenerateArtAction {
	/**
	 * Set by connectDatabase and then used by the constructor and createFieldActions, so it must
	 * be assigned before any delete or insert runs.
	 */
	private SqlAgent sqlAgent = null;

	/**
	 * Exactly one argument, the directory to scan, is accepted; any other count prints a usage
	 * message and exits with status 0.
	 */
	public static void main(String[] args) {
		try {
			if (args.length != 1) {
				System.out.println("Indicare il path del repository");
				System.exit(0);
			}

			// The instance is not kept, because the constructor performs the whole run.
			new GenerateArtAction(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public GenerateArtAction(String path) throws SqlException {
		connectDatabase();
		// Runs before any file is parsed and outside any explicit transaction, so each run
		// replaces the whole table instead of adding to it.
		sqlAgent.executeUpdate("delete from ivfieldactions");
		File rep = new File(path);
		// The match ignores case, so both "anag.xml" and "ANAG.XML" are read.
		File[] files = rep.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".xml");
			}
		});
		// Each file has its own try, so an exception in one file is printed and the loop moves on;
		// rows committed for earlier files stay.
		for (File f : files)
			try {
				parseFile(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		sqlAgent.closeConnection();
	}

	/**
	 * Indexed by SqlServerType ordinal and filled lazily by getServerTypeOrdinalMap.
	 */
	private static int[] serverTypeOrdinalMap;

	/**
	 * Reads intview/intviewexts.xml under the user's home directory in the XML properties format
	 * of Properties.loadFromXML.
	 */
	private void connectDatabase() {
		try {
			String path = System.getProperty("user.home") + File.separator
					+ "intview" + File.separator + "intviewexts.xml";
			Properties p = new Properties();
			File f = new File(path);

			// A missing file raises an Exception that the catch below rethrows unchecked.
			if (f.exists() == false)
				throw new Exception("Il file delle proprietà " + path
						+ " non esiste!\n" + "Impossibile continuare");

			p.loadFromXML(new FileInputStream(f));
			String s = p.getProperty("sql.type");

			sqlAgent = null;
			// Compares sql.type with each constant's server name and picks the agent through the
			// ordinal map: MYSQL gives 1, POSTGRESQL 2 and DB2400 3. The loop does not stop at a
			// match, so if several constants share a name, the last one wins.
			for (SqlServerType st : SqlServerType.values()) {
				if (s.equals(st.getServerName())) {
					switch (getServerTypeOrdinalMap()[st.ordinal()]) {
					case 1:
						sqlAgent = new MySqlAgent();
						break;
					case 2:
						sqlAgent = new PostgreSqlAgent();
						break;
					case 3:
						sqlAgent = new DB2400SqlAgent();
						break;
					}
				}
			}
			sqlAgent.loadProperties(p);
			sqlAgent.openConnection(true);

		} catch (Throwable t) {
			// Any Throwable, checked or not, leaves through sneakyThrow unchanged, so the
			// constructor can raise more than the SqlException it declares.
			throw sneakyThrow(t);
		}
	}

	private void parseFile(File filename) throws IOException,
			ParserConfigurationException, SAXException {
		System.out.println("Parsing " + filename.getName());
		String filefl = null, rec = null, fld = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// Do not resolve external entities from the parsed files
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);

		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(filename);

		// These are the document's top-level children, so a FILE element is found only when it is
		// the root element.
		NodeList nodes = doc.getChildNodes();
		Node l, lf, lr, lfl;

		AS400TextConverter at = new AS400TextConverter();
		String text;

		// The names are updated only when their NAME element is reached, so a TEXT takes whichever
		// names came before it in document order. For example, a FIELD whose TEXT comes before its
		// NAME is recorded under the previous field's name.
		for (int j = 0; j < nodes.getLength(); j++) {
			l = nodes.item(j);
			if (l.getNodeName().equals("FILE")) {
				for (int e = 0; e < l.getChildNodes().getLength(); e++) {
					if ((lf = l.getChildNodes().item(e)).getNodeName().equals(
							"RECORD")) {
						for (int f = 0; f < lf.getChildNodes().getLength(); f++) {
							if ((lr = lf.getChildNodes().item(f)).getNodeName()
									.equals("NAME"))
								rec = lr.getFirstChild().getNodeValue();

							// lr was assigned inside the NAME test above, so the same child is
							// checked here.
							if (lr.getNodeName().equals("FIELD")) {
								for (int g = 0; g < lr.getChildNodes()
										.getLength(); g++) {
									if ((lfl = lr.getChildNodes().item(g)) == null)
										continue;

									if (lfl.getNodeName().equals("NAME")) {
										fld = lfl.getFirstChild()
												.getNodeValue();
									} else if (lfl.getNodeName().equals("TEXT")) {
										// The description is the text of the first child of the
										// TEXT element's VALUE child, passed through the
										// converter's removeApex before it is used.
										text = findValueText(lfl
												.getChildNodes());
										text = at.removeApex(text);

										createFieldActions(filefl, rec, fld,
												text);
									}
								}
							}
						}

					} else if (lf.getNodeName().equals("NAME"))
						filefl = lf.getFirstChild().getNodeValue();
				}
			}
		}
	}

	private void createFieldActions(String filefl, String rec, String fld,
			String text) {
		String[] spl;
		if (text.startsWith("Docu:")) {
			// Fewer than four colon-separated parts, or a fourth part equal to "and", adds no
			// actions for the field.
			if ((spl = text.split(":")).length < 4 || spl[3].equals("and"))
				return;

			// Rejoins the parts with ":" but writes "==" in place of the fourth part. For example,
			// "Docu:A:B:X:Y" becomes "Docu:A:B:==:Y".
			String classParms = "";
			for (int i = 0; i < spl.length; i++) {
				if (i != 0)
					classParms += ":";

				if (i == 3)
					classParms += "==";
				else
					classParms += spl[i];
			}
			// Each field gets its own transaction, so a field's rows are committed together,
			// independently of other fields.
			try {
				sqlAgent.openTransaction();

				// moveToInsertRow and insertRow work only on an updatable JDBC result set. Every
				// row takes user "*ALL" and the current field, record and file names.
				ResultSet r = sqlAgent
						.executeSelect("select * from ivfieldactions", false);
				r.moveToInsertRow();
				r.updateString("ivauser", "*ALL");
				r.updateString("ivafield", fld);
				r.updateString("ivarecord", rec);
				r.updateString("ivafile", filefl);
				// ivaprg numbers the actions for the field: 0 for the document search and 1 to 7
				// for the article actions below.
				r.updateInt("ivaprg", 0);
				r.updateString("ivaclass", "ADocu");
				r.updateString("ivadescr", "Ricerca documenti correlati");
				r.updateString("ivaclassparms", classParms);
				r.insertRow();

				// This is a case-sensitive substring test on the rebuilt string. Because the
				// fourth part was replaced by "==", "Docu:x:y:CODART" does not trigger these rows.
				if (classParms.contains("CODART")) {
					r.moveToInsertRow();
					r.updateString("ivauser", "*ALL");
					r.updateString("ivafield", fld);
					r.updateString("ivarecord", rec);
					r.updateString("ivafile", filefl);
					r.updateInt("ivaprg", 1);
					r.updateString("ivaclass", "ASql");
					r.updateString("ivadescr", "Interrogazione articolo");
					// The $LIBFILE$ and $FIELD$ placeholders are stored exactly as written;
					// nothing in this class substitutes them.
					r.updateString(
							"ivaclassparms",
							"select acdart as \"Codice@ACDART\", adescr as \"Descrizione@ADESCR\", afamig as \"Famiglia@AFAMIG\" from $LIBFILE$.artic01f "
									+ "where acdart like '$FIELD$%' and astato=0 order by \"Codice@ACDART\"");
					r.insertRow();

					r.moveToInsertRow();
					r.updateString("ivauser", "*ALL");
					r.updateString("ivafield", fld);
					r.updateString("ivarecord", rec);
					r.updateString("ivafile", filefl);
					r.updateInt("ivaprg", 2);
					r.updateString("ivaclass", "ASql");
					r.updateString("ivadescr", "Giacenze per deposito");
					r.updateString(
							"ivaclassparms",
							"select acdart as \"Articolo@ACDART\", adescr as \"Descrizione@ADESCR\", stddep as \"deposito@STDDEP\", "
									+ "(stdini+stdent-stdusc) as \"Giacenza\" from $LIBFILE$.artic01f as a inner join $LIBFILE$.stode00f as b on "
									+ "a.acdart = b.stdart where a.acdart like '$FIELD$%' and astato=0 order by \"Articolo@ACDART\"");
					r.insertRow();

					r.moveToInsertRow();
					r.updateString("ivauser", "*ALL");
					r.updateString("ivafield", fld);
					r.updateString("ivarecord", rec);
					r.updateString("ivafile", filefl);
					r.updateInt("ivaprg", 3);
					r.updateString("ivaclass", "ASql");
					r.updateString("ivadescr", "Venduto per articolo");
					r.updateString(
							"ivaclassparms",
							"select scodar as \"Articolo@SCODAR\", adescr as \"Descrizione@ADESCR\", (sdatdo+19400000)  as \"Data@SDATDO\","
									+ "snumdo as \"Numero@SNUMDO\", sqtaar as \"Quantità@SQTAAR\", simpcs as \"Importo@SIMPCS\", scodic as \"Cliente@SCODIC\","
									+ " pragso as \"Descrizione cliente@PRAGSO\" "
									+ " from $LIBFILE$.stati00e as a "
									+ " left outer join $LIBFILE$.artic01f  as b on a.scodar = b.acdart "
									+ " left outer join $LIBFILE$.piano01e  as c on a.scodic = c.pcodic "
									+ " where a.sstato=0 and scodar like '$FIELD$%' order by \"Articolo@SCODAR\", \"Data@SDATDO\", \"Numero@SNUMDO\"");
					r.insertRow();

					r.moveToInsertRow();
					r.updateString("ivauser", "*ALL");
					r.updateString("ivafield", fld);
					r.updateString("ivarecord", rec);
					r.updateString("ivafile", filefl);
					r.updateInt("ivaprg", 4);
					r.updateString("ivaclass", "ASql");
					r.updateString("ivadescr", "Acquistato per articolo");
					r.updateString(
							"ivaclassparms",
							"select sfcoda as \"Articolo@SFCODA\", adescr as \"Descrizione@ADESCR\", (sfdtft+19400000)  as \"Data@SFDTFT\","
									+ "sfnuft as \"Numero@SFNUFT\", sfqta as \"Quantità@SFQTA\", sfisco as \"Importo@SFISCO\", sfcodi as \"Fornitore@SFCODI\","
									+ " pragso as \"Descrizione fornitore@PRAGSO\" "
									+ " from $LIBFILE$.stafo00e as a "
									+ " left outer join $LIBFILE$.artic01f  as b on a.sfcoda = b.acdart "
									+ " left outer join $LIBFILE$.piano01e  as c on a.sfcodi = c.pcodic "
									+ " where a.sfstat=0 and sfcoda like '$FIELD$%' order by \"Articolo@SFCODA\", \"Data@SFDTFT\", \"Numero@SFNUFT\"");
					r.insertRow();

					r.moveToInsertRow();
					r.updateString("ivauser", "*ALL");
					r.updateString("ivafield", fld);
					r.updateString("ivarecord", rec);
					r.updateString("ivafile", filefl);
					r.updateInt("ivaprg", 5);
					r.updateString("ivaclass", "ASql");
					r.updateString("ivadescr", "Dettaglio ordini clienti");
					r.updateString(
							"ivaclassparms",
							"select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\","
									+ "otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\","
									+ " ocodcl as \"Cliente@OCODCL\","
									+ " pragso as \"Descrizione cliente@PRAGSO\" "
									+ " from $LIBFILE$.ordin07f as a "
									+ " left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart "
									+ " left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic "
									+ " where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='C' and otprig between 2 and 3 order by \"Articolo@OCDART\", \"Tipo@OTIPOR\",  \"Numero@ONUMOR\"");
					r.insertRow();

					r.moveToInsertRow();
					r.updateString("ivauser", "*ALL");
					r.updateString("ivafield", fld);
					r.updateString("ivarecord", rec);
					r.updateString("ivafile", filefl);
					r.updateInt("ivaprg", 6);
					r.updateString("ivaclass", "ASql");
					r.updateString("ivadescr", "Dettaglio ordini fornitori");
					r.updateString(
							"ivaclassparms",
							"select ocdart as \"Articolo@OCDART\", adescr as \"Descrizione@ADESCR\", (odatcs+19400000)  as \"Data consegna@ODATCS\","
									+ "otipor as \"Tipo@OTIPOR\", onumor as \"Numero@ONUMOR\", oqtord as \"Quantità ordinata@OQTORD\", oqtcon as \"Quantità consegnata@OQTCON\","
									+ " ocodcl as \"Fornitore@OCODCL\","
									+ " pragso as \"Descrizione fornitore@PRAGSO\" "
									+ " from $LIBFILE$.ordin07f as a "
									+ " left outer join $LIBFILE$.artic01f  as b on a.ocdart = b.acdart "
									+ " left outer join $LIBFILE$.piano01e  as c on a.ocodcl = c.pcodic "
									+ " where a.ostato=0 and ocdart like '$FIELD$%' and osalsn='N' and oclifo='F' and otprig between 2 and 3 order by \"Articolo@OCDART\", \"Tipo@OTIPOR\", \"Numero@ONUMOR\"");
					r.insertRow();

					r.moveToInsertRow();
					r.updateString("ivauser", "*ALL");
					r.updateString("ivafield", fld);
					r.updateString("ivarecord", rec);
					r.updateString("ivafile", filefl);
					r.updateInt("ivaprg", 7);
					r.updateString("ivaclass", "AImg");
					r.updateString("ivadescr", "Immagine dell'articolo");
					// Each doubled backslash in the literal stores one backslash. The value is a
					// semicolon-separated list: path, field, "automatica", 0, 0.
					r.updateString("ivaclassparms",
							"$ENV_IMAGES_PATH$\\$LIBFILE$\\articoli;$FIELD$;automatica;0;0");
					r.insertRow();
				}

				// The result set is closed before the commit so the transaction ends with no
				// cursor open.
				r.close();

				sqlAgent.closeTransaction(CloseTransactionType.COMMIT);
			} catch (Exception e1) {
				e1.printStackTrace();
				// the rows written before the failure are not kept
				try { sqlAgent.closeTransaction(CloseTransactionType.ROLLBACK); } catch (Exception ignore) {}
			}
		} else if (text.startsWith("CDate:")) {
			// Only the second part is stored, so "CDate:A:B" stores "A".
			spl = text.split(":");
			try {
				sqlAgent.openTransaction();

				ResultSet r = sqlAgent
						.executeSelect("select * from ivfieldactions", false);
				r.moveToInsertRow();
				r.updateString("ivauser", "*ALL");
				r.updateString("ivafield", fld);
				r.updateString("ivarecord", rec);
				r.updateString("ivafile", filefl);
				r.updateInt("ivaprg", 0);
				r.updateString("ivaclass", "ADate");
				r.updateString("ivadescr", "Selezione data");
				r.updateString("ivaclassparms", spl[1]);
				r.insertRow();
				r.close();

				sqlAgent.closeTransaction(CloseTransactionType.COMMIT);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns the text of the first child of the first VALUE element among the nodes, or null if
	 * none is named VALUE.
	 */
	private static String findValueText(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node l = nodes.item(i);

			if (l.getNodeName().equals("VALUE"))
				return l.getFirstChild().getNodeValue();
		}
		return null;
	}

	/**
	 * The map is built on the first call and cached in the static field. Each assignment has its
	 * own NoSuchFieldError catch, so a constant absent from the enum at runtime leaves its entry
	 * at 0. An entry of 0 matches no case in connectDatabase.
	 */
	static private int[] getServerTypeOrdinalMap() {
		int[] map = serverTypeOrdinalMap;

		if (map == null)
			try {
				map = new int[SqlServerType.values().length];

				try {
					map[SqlServerType.DB2400.ordinal()] = 3;
				} catch (NoSuchFieldError e) {
				}
				try {
					map[SqlServerType.MYSQL.ordinal()] = 1;
				} catch (NoSuchFieldError e) {
				}
				try {
					map[SqlServerType.POSTGRESQL.ordinal()] = 2;
				} catch (NoSuchFieldError e) {
				}
				serverTypeOrdinalMap = map;
			} catch (NoSuchFieldError e) {
			}

		return map;
	}

	// Rethrows any throwable without declaring it as a checked exception
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so the original throwable propagates
		// unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(t)",
		// so the compiler sees the method end there.
		throw (T) thrown;
	}
}
