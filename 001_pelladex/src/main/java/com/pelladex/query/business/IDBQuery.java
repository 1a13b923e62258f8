package com.pelladex.query.business;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.query.exceptions.FileException;
import com.pelladex.query.exceptions.QueryException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Modello del query: archivi (con marcatore A, B...), campi, formule, unioni, selezioni,
 * ordinamento, totali, opzioni ed emissione. Si salva e si rilegge come XML (.xmq) fatto dei
 * getXML() delle sue parti, e costruisce la SELECT da eseguire sulla connessione.
 */
public class IDBQuery {

	/** NORMAL: programma completo; ONLY_SHOW: solo elenco; CALLED: richiamato da un altro programma */
	public enum QueryType {
		NORMAL, ONLY_SHOW, CALLED
	}

	/** Elemento radice del file .xmq */
	public static final String XML_ROOT = "IDBQuery";

	private IDBConnection conn = null;
	private QueryType queryType = null;
	private Properties propQry = null;

	/**
	 * Raw Vectors. Elements are cast to IDBFile or IDBField where they are read.
	 */
	private Vector files = null;
	private Vector fileFields = null;
	private Vector formulaFields = null;
	/** campi per nome complesso (A.CAMPO, (formula)); le formule anche per nome */
	private Map fieldsMap = null;

	private IDBSelection fieldSelection = null;
	private IDBJoin fileJoin = null;
	private IDBOptions queryOptions = null;
	private IDBTypeOutput queryOutput = null;
	private IDBParNumMap parNumMap = null;

	private String queryName = "";
	private String queryPath = "";

	private PropertyChangeSupport changes = new PropertyChangeSupport(this);

	/**
	 * Query richiamato (correlato o da elenco): usa la connessione del chiamante e i parametri
	 * query.name e qif<N>.
	 */
	public IDBQuery(URL bundleURL, Shell shell, Properties propQry, IDBConnection conn, QueryType queryType) {
		this.conn = conn;
		this.propQry = propQry;
		this.queryType = queryType;
		init();
	}

	/**
	 * Query con una connessione propria; solo il tipo NORMAL può avviare il server di rete.
	 */
	public IDBQuery(URL bundleURL, Shell shell, QueryType queryType, PropertyManager propertyManager) {
		this.queryType = queryType;
		// Passes this query to its connection. Only NORMAL may start the network server.
		this.conn = new IDBConnection(bundleURL, shell, this, queryType == QueryType.NORMAL, propertyManager);
		init();
	}

	private void init() {
		files = new Vector();
		fileFields = new Vector();
		formulaFields = new Vector();
		fieldsMap = new HashMap();
		fieldSelection = new IDBSelection(this, fieldsMap);
		fileJoin = new IDBJoin(this, fieldsMap);
		queryOptions = new IDBOptions();
		queryOutput = new IDBTypeOutput();
		parNumMap = new IDBParNumMap(this);
	}

	public IDBConnection getConn() {
		return conn;
	}

	public QueryType getQueryType() {
		return queryType;
	}

	public Properties getPropQry() {
		return propQry;
	}

	/**
	 * Cartella dei query (~/.vela/query/), terminata dal separatore.
	 */
	public String getQueryBasePath() {
		// The folder is created on every call. The returned path ends with a separator, so a file
		// name can be appended directly.
		String base = System.getProperty("user.home") + File.separator + ".vela" + File.separator + "query" + File.separator;
		new File(base).mkdirs();
		return base;
	}

	/** Nome del file del query caricato, "" se nessuno */
	public String getQueryName() {
		return queryName;
	}

	/** Cartella del query caricato, "" se nessuno */
	public String getQueryPath() {
		return queryPath;
	}

	public Vector getFiles() {
		return files;
	}

	public void setFiles(Vector files) {
		Vector old = this.files;
		this.files = files;
		// Fires with the old value. PropertyChangeSupport sends nothing if the old and new Vectors
		// are equal and not null.
		changes.firePropertyChange("files", old, files);
	}

	public Vector getFileFields() {
		return fileFields;
	}

	public Vector getFormulaFields() {
		return formulaFields;
	}

	public void setFormulaFields(Vector formulaFields) {
		this.formulaFields = formulaFields;
		buildFieldsMap();
		// A null old value forces the event even when the list is unchanged.
		changes.firePropertyChange("formulaFields", null, formulaFields);
	}

	public Vector getSelectedFileFields() {
		return getSelected(fileFields);
	}

	public Vector getSelectedFormulaFields() {
		return getSelected(formulaFields);
	}

	/** campi selezionati nell'ordine della colonna "Ordin." */
	private static Vector getSelected(Vector fields) {
		Vector v = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			if (((IDBField) fields.elementAt(i)).isFIsSelected()) {
				v.add(fields.elementAt(i));
			}
		}
		// Collections.sort is stable, so fields with the same order keep their Vector order.
		Collections.sort(v, SELECTION_ORDER);
		return v;
	}

	private static final Comparator SELECTION_ORDER = new Comparator() {
		public int compare(Object o1, Object o2) {
			return Integer.compare(((IDBField) o1).getSelectionOrder(), ((IDBField) o2).getSelectionOrder());
		}
	};

	public IDBSelection getFieldSelection() {
		return fieldSelection;
	}

	public IDBJoin getFileJoin() {
		return fileJoin;
	}

	public IDBOptions getQueryOptions() {
		return queryOptions;
	}

	public IDBTypeOutput getQueryOutput() {
		return queryOutput;
	}

	public IDBParNumMap getParNumMap() {
		return parNumMap;
	}

	/**
	 * Controlla gli archivi, assegna i marcatori A, B... nell'ordine della tavola, legge i loro
	 * campi e ricostruisce la mappa dei campi per nome complesso.
	 */
	public void confirmFiles(boolean panel) throws QueryException {
		// Every file is checked before anything changes. A nameless file aborts with markers and
		// fields untouched.
		Vector confirmed = new Vector();
		for (int i = 0; i < files.size(); i++) {
			IDBFile file = (IDBFile) files.elementAt(i);
			if (file.getFileName() == null || file.getFileName().equals("")) {
				throw new FileException("Indicare l'archivio della libreria " + file.getLibName());
			}
			confirmed.add(file);
		}
		if (confirmed.size() == 0) {
			throw new FileException("Indicare almeno un archivio");
		}
		Vector newFields = new Vector();
		for (int i = 0; i < confirmed.size(); i++) {
			IDBFile file = (IDBFile) confirmed.elementAt(i);
			// Markers follow the Vector order, so reordering the files renames every complex name
			// (A.X becomes B.X).
			file.setFileMarker((char) ('A' + i));
			Enumeration en = file.getVFields();
			while (en.hasMoreElements()) {
				newFields.add(en.nextElement());
			}
		}
		fileFields = newFields;
		buildFieldsMap();
		fieldSelection.updateFilesRef(fieldsMap);
		fileJoin.updateFilesRef(fieldsMap);
		// A null old value always fires, because the Vector instance is the same.
		changes.firePropertyChange("files", null, files);
	}

	/** la stessa mappa è condivisa con selezione e unione */
	private void buildFieldsMap() {
		// clear() instead of a new map keeps the references held by selection and join valid.
		fieldsMap.clear();
		for (int i = 0; i < fileFields.size(); i++) {
			IDBField f = (IDBField) fileFields.elementAt(i);
			fieldsMap.put(f.getComplexName(), f);
		}
		// Formulas go in after file fields, so a formula with the same complex name replaces the
		// file field.
		for (int i = 0; i < formulaFields.size(); i++) {
			IDBField f = (IDBField) formulaFields.elementAt(i);
			fieldsMap.put(f.getComplexName(), f);
			// selezione e unione controllano per nome se la formula esiste ancora
			if (f.getFName() != null && !f.getFName().equals("")) {
				fieldsMap.put(f.getFName(), f);
			}
		}
	}

	/**
	 * Scrive il query in XML e chiude lo stream.
	 */
	public void save(OutputStreamWriter out) throws IOException {
		// The declared encoding must match the charset of the writer, which the caller chooses.
		out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
		out.write("<" + XML_ROOT + ">\r\n");
		out.write(conn.getXML());
		out.write(queryOptions.getXML());
		out.write(queryOutput.getXML());
		for (int i = 0; i < files.size(); i++) {
			out.write("    <IDBFile index=\"" + i + "\">\r\n");
			out.write(((IDBFile) files.elementAt(i)).getXML());
			out.write("    </IDBFile>\r\n");
		}
		for (int i = 0; i < formulaFields.size(); i++) {
			out.write("    <IDBFormulaField index=\"" + i + "\">\r\n");
			out.write(((IDBFormulaField) formulaFields.elementAt(i)).getXML());
			out.write("    </IDBFormulaField>\r\n");
		}
		for (int i = 0; i < fileFields.size(); i++) {
			out.write("    <IDBFileField index=\"" + i + "\">\r\n");
			out.write(((IDBFileField) fileFields.elementAt(i)).getXML());
			out.write("    </IDBFileField>\r\n");
		}
		out.write(fieldSelection.getXML());
		out.write(fileJoin.getXML());
		out.write("</" + XML_ROOT + ">\r\n");
		out.flush();
		// The stream is closed here; the caller must not write to it afterwards.
		out.close();
	}

	/**
	 * Rilegge un query salvato: connessione, archivi (confermati), formule, campi, selezioni,
	 * unioni, opzioni ed emissione.
	 */
	public void load(File file) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities are disabled, so a query file cannot make the parser read other files
		// or URLs.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docB = factory.newDocumentBuilder();
		Document doc = docB.parse(file);
		NodeList root = doc.getElementsByTagName(XML_ROOT);

		conn.propertyFromXML(root);

		Vector newFiles = new Vector();
		NodeList nodes = doc.getElementsByTagName("IDBFile");
		for (int i = 0; i < nodes.getLength(); i++) {
			IDBFile f = new IDBFile(conn);
			f.propertyFromXML(nodes.item(i));
			newFiles.add(f);
		}
		setFiles(newFiles);
		// Emptied before confirmFiles rebuilds the map, so formulas of the previous query are not
		// mapped.
		formulaFields = new Vector();
		try {
			confirmFiles(false);
		} catch (QueryException e) {
			// QueryException is wrapped so that load keeps its IOException signature. The message
			// is kept and the cause is attached.
			throw new IOException(e.getMessage(), e);
		}

		Vector newFormulas = new Vector();
		nodes = doc.getElementsByTagName("IDBFormulaField");
		for (int i = 0; i < nodes.getLength(); i++) {
			IDBFormulaField f = new IDBFormulaField();
			f.propertyFromXML(nodes.item(i));
			newFormulas.add(f);
		}
		// Loaded after files because setFormulaFields rebuilds the map from both lists.
		setFormulaFields(newFormulas);

		// le impostazioni dei campi vanno sui campi letti dal DB con lo stesso nome complesso
		nodes = doc.getElementsByTagName("IDBFileField");
		for (int i = 0; i < nodes.getLength(); i++) {
			// The key has the form "A.FIELD". Saved fields with no match among the confirmed files
			// are ignored.
			String key = childText(nodes.item(i), "fileMarker") + "." + childText(nodes.item(i), "fName");
			Object f = fieldsMap.get(key);
			if (f instanceof IDBFileField) {
				((IDBFileField) f).propertyFromXML(nodes.item(i));
			}
		}

		// The replaced selection and join must stop receiving this query's change events.
		removePropertyChangeListener(fieldSelection);
		removePropertyChangeListener(fileJoin);
		fieldSelection = new IDBSelection(this, fieldsMap);
		fieldSelection.propertyFromXML(doc.getElementsByTagName("IDBSelection"));
		fileJoin = new IDBJoin(this, fieldsMap);
		fileJoin.propertyFromXML(doc.getElementsByTagName("IDBJoin"));

		queryOptions = new IDBOptions();
		queryOptions.propertyFromXML(root);
		queryOutput = new IDBTypeOutput();
		queryOutput.propertyFromXML(root);

		queryName = file.getName();
		// getParent() is null for a bare file name.
		queryPath = file.getParent() == null ? "" : file.getParent();
	}

	/** Text of an element of the saved query, with '&', '<' and '>' as entities; null stays null. */
	static String escapeXml(String s) {
		// Quotes are not escaped, so the result is only for element text, not attribute values.
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns the first child node of the first matching element, or "" if the element is missing
	 * or empty.
	 */
	private static String childText(Node node, String name) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeName().equals(name) && list.item(i).getFirstChild() != null) {
				return list.item(i).getFirstChild().getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Riesegue il query con i parametri (qif<N>) passati da un'altra finestra.
	 */
	public IDBVideoQueryResult reExecuteQuery(Properties prop) throws SQLException, QueryException {
		// The new parameters stay in place for later executions too.
		propQry = prop;
		return executeQuery();
	}

	/**
	 * Costruisce la SELECT dalle parti del query e la esegue sulla connessione.
	 */
	public IDBVideoQueryResult executeQuery() throws SQLException, QueryException {
		Vector columns = new Vector();
		IDBFieldFormatter[] formatters = null;
		String sql = buildSQL(columns);
		formatters = new IDBFieldFormatter[columns.size()];
		columns.copyInto(formatters);
		// The statement is not closed here; it stays open for the returned result set.
		Statement stmt = conn.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery(sql);
		return new IDBVideoQueryResult(rs, conn.getConnection(), formatters);
	}

	/**
	 * Testo della SELECT; in formatters un IDBFieldFormatter per ogni colonna.
	 */
	String buildSQL(Vector formatters) throws QueryException {
		// Without confirmed files there are no fields to select.
		if (fileFields.size() == 0) {
			throw new FileException("Confermare gli archivi del query");
		}
		Vector selected = getSelectedFormulaFields();
		// Formulas come first, so after the stable sort they precede file fields that have the
		// same order.
		selected.addAll(getSelectedFileFields());
		// senza colonne scelte si prendono tutti i campi degli archivi
		if (selected.size() == 0) {
			selected.addAll(fileFields);
		}
		Collections.sort(selected, SELECTION_ORDER);

		boolean totals = false;
		for (int i = 0; i < selected.size(); i++) {
			IDBField f = (IDBField) selected.elementAt(i);
			if (f.isSum() || f.isMin() || f.isMax() || f.isAvg() || f.isCount()) {
				totals = true;
			}
		}

		StringBuffer cols = new StringBuffer();
		StringBuffer groupBy = new StringBuffer();
		Vector orderBy = new Vector();
		for (int i = 0; i < selected.size(); i++) {
			IDBField f = (IDBField) selected.elementAt(i);
			String name = f.getComplexName();
			String first = null;
			// If any column has a total, every plain column goes into GROUP BY. A field with
			// several totals gives one column for each: A.CLI plain with A.QTY Sum gives "SELECT
			// A.CLI, SUM(A.QTY) ... GROUP BY A.CLI".
			if (totals && (f.isSum() || f.isMin() || f.isMax() || f.isAvg() || f.isCount())) {
				if (f.isSum()) first = addColumn(cols, formatters, f, "SUM(" + name + ")", "Tot ", first);
				if (f.isMin()) first = addColumn(cols, formatters, f, "MIN(" + name + ")", "Min ", first);
				if (f.isMax()) first = addColumn(cols, formatters, f, "MAX(" + name + ")", "Max ", first);
				if (f.isAvg()) first = addColumn(cols, formatters, f, "AVG(" + name + ")", "Media ", first);
				if (f.isCount()) first = addColumn(cols, formatters, f, "COUNT(" + name + ")", "Conta ", first);
			} else {
				first = addColumn(cols, formatters, f, name, "", first);
				if (totals) {
					if (groupBy.length() > 0) groupBy.append(", ");
					groupBy.append(name);
				}
			}
			// ORDER BY uses the field's first expression, for example SUM(A.QTY) when both Sum and
			// Max are set.
			if (f.getSortOrder() > 0) {
				IDBOrderByField o = new IDBOrderByField();
				o.setName(first);
				o.setSortOrder(f.getSortOrder());
				orderBy.add(o);
			}
		}

		StringBuffer sql = new StringBuffer("SELECT ");
		sql.append(cols);
		sql.append(" FROM ");
		for (int i = 0; i < files.size(); i++) {
			IDBFile file = (IDBFile) files.elementAt(i);
			String table = file.getFileName();
			// Only non-local connections qualify the table with its library, as LIB.FILE. The
			// marker is the alias.
			if (conn.getConnType() != IDBConnection.LOCAL_CONNECTION) {
				table = file.getLibName() + "." + table;
			}
			if (i > 0) {
				String join = fileJoin.getJoin(file.getFileMarker());
				// With no join condition the file is cross joined. Otherwise the join is LEFT
				// OUTER or INNER, following the query options.
				if (join.equals("")) {
					sql.append(" CROSS JOIN ");
				} else if (queryOptions.isLeftJoin()) {
					sql.append(" LEFT OUTER JOIN ");
				} else {
					sql.append(" INNER JOIN ");
				}
				sql.append(table).append(" ").append(file.getFileMarker());
				if (!join.equals("")) {
					sql.append(" ON ").append(join);
				}
			} else {
				sql.append(table).append(" ").append(file.getFileMarker());
			}
		}
		String where = fieldSelection.getWhere(propQry);
		if (where != null && where.trim().length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (groupBy.length() > 0) {
			sql.append(" GROUP BY ").append(groupBy);
		}
		if (orderBy.size() > 0) {
			// Sorted by IDBOrderByField's own ordering.
			Collections.sort(orderBy);
			sql.append(" ORDER BY ");
			for (int i = 0; i < orderBy.size(); i++) {
				if (i > 0) sql.append(", ");
				sql.append(((IDBOrderByField) orderBy.elementAt(i)).getName());
			}
		}
		return sql.toString();
	}

	private static String addColumn(StringBuffer cols, Vector formatters, IDBField f, String expr, String prefix, String first) {
		if (cols.length() > 0) cols.append(", ");
		cols.append(expr);
		IDBFieldFormatter ff = new IDBFieldFormatter();
		ff.setName(f.getComplexName());
		ff.setDes(prefix + f.getFDes());
		ff.setType(f.getFType());
		ff.setLen(f.getMaxLen());
		ff.setDec(f.getMaxDec());
		// A count is not of the field's type, so the column is formatted as NUMERIC 9,0.
		if (prefix.startsWith("Conta")) {
			ff.setType("NUMERIC");
			ff.setLen(9);
			ff.setDec(0);
		}
		ff.setIsDate(f.isDataType());
		ff.setNumExport(f.getExportOrder());
		ff.setQueryCorr(f.getQueryCorr());
		ff.setIsGraphLabel(f.isGraphLabel());
		ff.setIsGraphSerie(f.isGraphSerie());
		ff.setIsGraphData(f.isGraphData());
		formatters.add(ff);
		// Returns the first expression added for the field; later totals keep it.
		return first == null ? expr : first;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}
}
