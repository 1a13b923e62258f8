package com.pelladex.intview.extensions.documents;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.pelladex.intview.enums.DocumentsSqlOperatorType;
import com.pelladex.intview.extensions.documents.actions.LogDocAction;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.auths.UserAuth;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.events.DocEvent;
import com.pelladex.intview.extensions.documents.events.DocEventKey;
import com.pelladex.intview.extensions.documents.filters.DocFilter;
import com.pelladex.intview.extensions.documents.filters.DocFilter.FilterType;
import com.pelladex.intview.extensions.documents.filters.FiltersManager;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;
import com.pelladex.intview.extensions.documents.save.SaveParms;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;

/**
 * Documents as the documents tab and the print server keep them: intviewdb made by createDataBase
 * (MariaDB and PostgreSQL, user intview/intview on localhost as .ci/run sets up), an attribute, the
 * index rebuilt, the user's authorisation, the save parameters (file kept in the database), a log action run by the insert event, a document stored, found by name with its attribute, deleted.
 */
public class DocsManagerTest {

	public static final DocSaveCntrl CNTRL = new DocSaveCntrl() {
		public boolean addWarning(String w) { return true; }
		public boolean delWarning(String w) { return true; }
		public boolean loadWarning(String w) { return true; }
	};

	static Properties sqlProperties() {
		Properties p = new Properties();
		p.setProperty("sql.server", "localhost");
		p.setProperty("sql.user", "intview");
		p.setProperty("sql.password", "intview");
		return p;
	}

	/** a fresh intviewdb holding one document with attribute CLIENTE, for the given user; returns its documents manager */
	public static DocsManager storeDocument(SqlAgent agent, String serverUrl, String user) throws Exception {
		try (Connection c = DriverManager.getConnection(serverUrl, "intview", "intview")) {
			// connections an earlier test left open in this JVM must not keep it
			c.createStatement().execute("DROP DATABASE IF EXISTS intviewdb" + (serverUrl.startsWith("jdbc:postgresql") ? " WITH (FORCE)" : ""));
		}
		agent.loadProperties(sqlProperties());
		assertTrue(agent.createDataBase());
		agent.openConnection(true);

		EnvironmentManager env = new EnvironmentManager(agent, null);
		DocsManager docs = new DocsManager(agent, env, user);
		env.setDocsManager(docs);
		DocsAttribute cliente = new DocsAttribute();
		cliente.setAttributeName("CLIENTE");
		cliente.setAttributeDescr("Cliente");
		cliente.setAttributeType(AttributeType.TEXT);
		cliente.setAttributeEverVisible(true);
		env.getAttribsMgr().updateAttribute(null, cliente);
		docs.rebuildIndex();
		UserAuth all = new UserAuth();
		all.setAuthUser(user.toUpperCase()); // the manager looks users up in upper case
		all.setAuthProp("*DEFAULT");
		all.setAuthPropValue("*DEFAULT");
		all.setAuthRead(true);
		all.setAuthAdd(true);
		all.setAuthModify(true);
		all.setAuthDelete(true);
		env.getAuthMgr().updateAuth(null, all);
		SaveParms inDb = new SaveParms();
		inDb.setSaveFs(false);
		env.getSaveMgr().updateParms(inDb);
		LogDocAction log = new LogDocAction();
		log.setActionName("LOG1");
		log.setActionDescr("Registro");
		log.setText("$USER$ ha inserito $DOCNAME$ per $CLIENTE$");
		env.getActionsMgr().updateAction(null, log);
		DocEvent onInsert = new DocEvent();
		onInsert.setUserAuth(new DocEventKey(user.toUpperCase(), "*DEFAULT", "*DEFAULT"));
		onInsert.setEventType(DocOperationType.INSERT);
		onInsert.addAction(log);
		env.getEventsMgr().updateEvent(null, onInsert);

		Document doc = new Document();
		doc.setDocName("fattura-17.pdf");
		doc.setDescription("Fattura 17");
		doc.setDocPath("fattura-17.pdf");
		doc.setFileData("%PDF-1.4 fattura".getBytes());
		doc.setCrtUser(user);
		doc.setModUser(user);
		doc.setAttribute("CLIENTE", "Rossi");
		docs.insertDocument(doc, CNTRL);

		return docs;
	}

	void storeFindDelete(SqlAgent agent, String serverUrl) throws Exception {
		DocsManager docs = storeDocument(agent, serverUrl, "MARIO");
		ResultSet logged = docs.getAgent().executeSelect("select dlogdescr from ivddocslog", false);
		assertTrue(logged.next());
		assertEquals("MARIO ha inserito fattura-17.pdf per Rossi", logged.getString(1));
		logged.close();

		Document second = new Document();
		second.setDocName("fattura-18.pdf");
		second.setDescription("Fattura 18");
		second.setDocPath("fattura-18.pdf");
		second.setFileData("%PDF-1.4 fattura 18".getBytes());
		second.setCrtUser("MARIO");
		second.setModUser("MARIO");
		second.setAttribute("CLIENTE", "Rossi");
		docs.insertDocument(second, CNTRL);
		assertNotNull(docs.getDocumentByName("fattura-18.pdf", CNTRL, false, false));

		// a name filter, then an attribute filter, as the documents tab adds them
		FiltersManager filters = new FiltersManager();
		DocFilter byName = new DocFilter();
		byName.setFilterType(FilterType.DOC_NAME);
		byName.setConditionType(DocumentsSqlOperatorType.EQ);
		byName.setFilterText("fattura-17.pdf");
		filters.addFilter(byName);
		DocsAttribute cliente = new DocsAttribute();
		cliente.setAttributeName("CLIENTE");
		cliente.setAttributeDescr("Cliente");
		DocFilter byCliente = new DocFilter();
		byCliente.setFilterType(FilterType.ATTRIBUTE_FILTER);
		byCliente.setConditionType(DocumentsSqlOperatorType.EQ);
		byCliente.setDocAttribute(cliente);
		byCliente.setFilterText("Rossi");
		filters.addFilter(byCliente);
		ResultSet filtered = docs.getAgent().executeSelect(filters.getFilteredSql(null, "MARIO"), false);
		assertTrue(filtered.next());
		assertEquals("fattura-17.pdf", filtered.getString(3));
		assertFalse(filtered.next());
		filtered.close();

		Document found = docs.getDocumentByName("fattura-17.pdf", CNTRL, false, true);
		assertNotNull(found);
		assertEquals("Fattura 17", found.getDescription());
		assertEquals("Rossi", found.getAttribute("CLIENTE"));
		assertEquals("%PDF-1.4 fattura", new String(found.getFileData()));

		// the tables the attributes extension reads exist with the columns it reads
		docs.getAgent().executeSelect("select ivchartparm, ivbackground, ivforeground, ivtooltip from ivfieldrules", false).close();
		docs.getAgent().executeSelect("select ivauser, ivaclass, ivadescr, ivaclassparms, ivamenu, ivafallback from ivfieldactions", false).close();

		docs.deleteDocument(found, CNTRL);
		assertNull(docs.getDocumentByName("fattura-17.pdf", CNTRL, false, false));
		docs.close();
		agent.closeConnection();

		// an agent with no connection open yet rebuilds the index table in intviewdb
		SqlAgent fresh = agent.getClass().getDeclaredConstructor().newInstance();
		fresh.loadProperties(sqlProperties());
		assertTrue(fresh.createDocIndexDataBase(List.of("CLIENTE", "COMMESSA")));
		fresh.closeConnection();
		agent.openConnection(true);
		agent.executeSelect("select ddocid, CLIENTE, COMMESSA from ivddocsflat", false).close();
		agent.closeConnection();
	}

	@Test
	void documentOnMariaDb() throws Exception {
		storeFindDelete(new MySqlAgent(), "jdbc:mysql://localhost/");
	}

	@Test
	void documentOnPostgreSql() throws Exception {
		storeFindDelete(new PostgreSqlAgent(), "jdbc:postgresql://localhost/intview");
	}

	/** The attribute editor's table browser: the user unmarks the only extra field of the attribute's table and confirms; none is kept. */
	@Test
	void extraFieldsUnmarkedInTheTableBrowserAreCleared() throws Exception {
		SqlAgent agent = new MySqlAgent();
		agent.loadProperties(sqlProperties());
		try { agent.openConnection(true); } catch (Exception e) { agent.createDataBase(); agent.openConnection(true); }
		DocsAttribute attr = new DocsAttribute();
		attr.setAttributeSqlTable("ivchart");
		attr.setAttributeSqlFiled("charttit");
		attr.setAttributeSqlAddFields(new String[] { "chartsql" });
		org.eclipse.swt.widgets.Display display = new org.eclipse.swt.widgets.Display();
		try {
			display.asyncExec(() -> {
				org.eclipse.swt.widgets.Shell browser = java.util.Arrays.stream(display.getShells())
						.filter(sh -> sh.getText().equals(com.pelladex.intview.commons.Messages.getString("text.extensions.documents.tablejoinmgr"))).findFirst().get();
				org.eclipse.swt.widgets.Tree tree = null;
				org.eclipse.swt.widgets.Button ok = null;
				for (org.eclipse.swt.widgets.Control c : browser.getChildren()) {
					if (c instanceof org.eclipse.swt.widgets.Tree) tree = (org.eclipse.swt.widgets.Tree) c;
					if (c instanceof org.eclipse.swt.widgets.Button && ok == null) ok = (org.eclipse.swt.widgets.Button) c;
				}
				for (org.eclipse.swt.widgets.TreeItem table : tree.getItems())
					if (table.getText(0).equals("ivchart"))
						for (org.eclipse.swt.widgets.TreeItem field : table.getItems())
							if (field.getText(0).equals("chartsql")) {
								// a double click unmarks it
								org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
								e.item = field;
								tree.notifyListeners(org.eclipse.swt.SWT.DefaultSelection, e);
							}
				ok.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			});
			assertTrue(new com.pelladex.intview.extensions.documents.attributes.SqlTableBrowser(new org.eclipse.swt.widgets.Shell(display), agent).open(attr));
		} finally {
			display.dispose();
			agent.closeConnection();
		}
		assertEquals("charttit", attr.getAttributeSqlField());
		assertNull(attr.getAttributeSqlAddFields());
	}
}
