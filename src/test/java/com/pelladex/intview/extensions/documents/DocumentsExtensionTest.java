package com.pelladex.intview.extensions.documents;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.extensions.attributes.AttributeExtensionTest;
import com.pelladex.intview.manager.HostSession;
import com.pelladex.intview.sql.MySqlAgent;

/**
 * The documents extension ("Documenti") in the client: at logon it asks the IBM i whether the user is
 * a security administrator (user information API through the remote command server), then its tab
 * lists the documents of intviewdb the user may read.
 */
class DocumentsExtensionTest {

	@TempDir Path dir;

	@Test
	void documentsTabListsTheStoredDocument() throws Throwable {
		// The document must be stored before the session starts, because the tab lists intviewdb
		// at logon. The agent's connection is closed so the test holds no connection of its own.
		DocsManagerTest.storeDocument(new MySqlAgent(), "jdbc:mysql://localhost/", "IVUSER").getAgent().closeConnection();
		Properties exts = new Properties();
		exts.setProperty("extension.Documenti", "true");
		// Setting the property "extension.Documenti" is what enables both the tab and the logon
		// check.
		HostSession s = HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, session -> {
			Text custno = session.field("123");
			// Returning null while no table has rows lets waitFor try again. A null result fails
			// the assertion below.
			String rows = session.waitFor(() -> {
				StringBuilder sb = new StringBuilder();
				// Every table under the main shell is read and its cells are joined with '|', so
				// the file name may sit in any row or column.
				for (Object c : HostSession.all(session.main(), new ArrayList<>()))
					if (c instanceof Table) for (TableItem it : ((Table) c).getItems()) for (int i = 0; i < ((Table) c).getColumnCount(); i++) sb.append(it.getText(i)).append('|');
				return sb.length() > 0 ? sb.toString() : null;
			});
			assertNotNull(rows, "documents table");
			assertTrue(rows.contains("fattura-17.pdf"), rows);
			// F3 from the customer field must still reach the host while the tab is open.
			session.key(custno, SWT.F3);
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		// This is checked after the session ends: the user information query is made at logon,
		// whatever the tab shows.
		assertTrue(s.output().contains("rmtcmd: user information of IVUSER"), s.output());
	}

	/** A document link rule (ivcclass CDocLnk, columns and rows): the field's value is a document number, shown as a link with the document's description. */
	@Test
	void documentLinkWidgetShowsTheDocument() throws Throwable {
		DocsManager docs = DocsManagerTest.storeDocument(new MySqlAgent(), "jdbc:mysql://localhost/", "IVUSER");
		// The link rule's field value is the document's id, so the id is read back by name rather
		// than assumed.
		long id = docs.getDocumentByName("fattura-17.pdf", DocsManagerTest.CNTRL, false, false).getDocId();
		docs.getAgent().closeConnection();
		// "30:1" gives the rule's columns and rows. The field value is the document id read above.
		AttributeExtensionTest.widgetRule(dir, "CDocLnk", "30:1", "S\nI DSPF1 1:MYLIB MYLIB\nW DSPF1 FMT1 lib=MYLIB CUSTNO=" + id + "\nC DSPF1\nD\n", session -> {
			Link link = AttributeExtensionTest.visible(session, Link.class);
			assertNotNull(link, "document link");
			// The link shows the document's description inside <a>, not its file name.
			assertEquals("<a>Fattura 17</a>", session.ui.ui(() -> link.getText()));
			session.leaving = true;
		}, "Documenti");
	}

	/** A document manager rule (ivcclass CDocMgr, columns, rows and an attribute filter): the field's place holds the documents view, filtered by the attribute. */
	@Test
	void documentManagerWidgetListsTheFilteredDocuments() throws Throwable {
		DocsManagerTest.storeDocument(new MySqlAgent(), "jdbc:mysql://localhost/", "IVUSER").getAgent().closeConnection();
		// "60:6" gives columns and rows, and the attribute filter follows them.
		AttributeExtensionTest.widgetRule(dir, "CDocMgr", "60:6:CLIENTE;Rossi", Files.readString(Path.of("stubs/ibmi/screen1.txt")), session -> {
			Table table = session.waitFor(() -> {
				Table t = AttributeExtensionTest.visible(session, Table.class);
				// The view fills after the widget appears, so an empty table counts as not ready.
				return t != null && t.getItemCount() > 0 ? t : null;
			});
			assertNotNull(table, "documents view");
			assertTrue(session.ui.ui(() -> java.util.Arrays.stream(table.getItems()).anyMatch(it -> java.util.stream.IntStream.range(0, table.getColumnCount()).anyMatch(i -> it.getText(i).contains("fattura-17.pdf")))));
			session.leaving = true;
		}, "Documenti");
	}
}
