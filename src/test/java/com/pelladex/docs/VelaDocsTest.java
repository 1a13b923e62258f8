package com.pelladex.docs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.extensions.documents.DocsManagerTest;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.videosrv.SwtProgramRunner;

/**
 * The documents manager as started by its README command: the login dialog refuses an empty and an
 * 11-character user, then connects to intviewdb on MariaDB (user intview/intview), saves its
 * settings to ~/intview/intviewexts.xml and shows the stored document in the default view.
 */
class VelaDocsTest {

	@TempDir Path home;
	SwtProgramRunner ui;

	static List<Control> all(Control c, List<Control> out) {
		out.add(c);
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) all(k, out);
		return out;
	}

	Shell shell(boolean login) {
		return ui.ui(() -> Arrays.stream(ui.display.getShells()).filter(s -> s.isVisible() && (s.getParent() != null) == login).findFirst().orElse(null));
	}

	<T extends Control> List<T> widgets(Shell s, Class<T> type) {
		return ui.ui(() -> { List<T> l = new ArrayList<>(); for (Control c : all(s, new ArrayList<>())) if (type.isInstance(c)) l.add(type.cast(c)); return l; });
	}

	void connect(Shell login, String user, String password) {
		ui.ui(() -> {
			widgets(login, Text.class).get(0).setText(user);
			widgets(login, Text.class).get(1).setText(password);
			return null;
		});
		Button ok = ui.ui(() -> widgets(login, Button.class).stream().filter(b -> b.getText().equals("Connetti")).findFirst().get());
		ui.display.asyncExec(() -> ok.notifyListeners(SWT.Selection, new Event()));
	}

	/** the refusal's message box is shown by the dialog's showMessage; the user presses Enter */
	void refused() throws Exception {
		for (int i = 0; i < 200; i++) {
			if (Arrays.toString(ui.uiThread.getStackTrace()).contains("showMessage")) {
				Thread.sleep(500);
				for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event e = new Event(); e.type = t; e.character = '\r'; e.keyCode = SWT.CR; ui.display.post(e);
				}
				for (int j = 0; j < 100 && Arrays.toString(ui.uiThread.getStackTrace()).contains("showMessage"); j++) Thread.sleep(50);
				return;
			}
			Thread.sleep(50);
		}
		fail("no refusal shown");
	}

	/** One stored document, the settings of ~/intview/intviewexts.xml, then the program; the user acts. */
	void run(SwtProgramRunner.User user) throws Throwable {
		DocsManagerTest.storeDocument(new MySqlAgent(), "jdbc:mysql://localhost/", "intview").getAgent().closeConnection();
		Files.createDirectories(home.resolve("intview"));
		Properties p = new Properties();
		p.setProperty("sql.type", "MySQL");
		p.setProperty("sql.server", "localhost");
		p.setProperty("sql.user", "intview");
		p.storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			SwtProgramRunner.run(VelaDocs::new, runner -> {
				ui = runner;
				user.use(runner);
			});
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}

	Shell login() throws InterruptedException {
		Shell login = null;
		for (int i = 0; i < 100 && (login = shell(true)) == null; i++) Thread.sleep(100);
		return login;
	}

	Shell main() throws InterruptedException {
		Shell main = null;
		for (int i = 0; i < 100 && (main = shell(false)) == null; i++) Thread.sleep(100);
		assertNotNull(main);
		return main;
	}

	/** the rows of the main window's table views, once they hold one */
	String rows(Shell m) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			String rows = ui.ui(() -> {
				StringBuilder sb = new StringBuilder();
				for (Table t : widgets(m, Table.class)) for (TableItem it : t.getItems()) for (int c = 0; c < t.getColumnCount(); c++) sb.append(it.getText(c)).append('|');
				return sb.toString();
			});
			if (!rows.isEmpty()) return rows;
			Thread.sleep(100);
		}
		return "";
	}

	void key(int keyCode, char c) {
		for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event e = new Event(); e.type = t; e.character = c; e.keyCode = keyCode; ui.display.post(e);
		}
	}

	@Test
	void loginThenDocumentInDefaultView() throws Throwable {
		run(runner -> {
			Shell login = login();
			connect(login, "", "intview");
			refused();
			connect(login, "INTVIEWUSER", "intview");
			refused();
			connect(login, "intview", "intview");
			String rows = rows(main());
			assertTrue(rows.contains("fattura-17.pdf"), rows);
		});
		Properties saved = new Properties();
		saved.loadFromXML(new FileInputStream(home.resolve("intview/intviewexts.xml").toFile()));
		assertEquals("intview", saved.getProperty("sql.user"));
		assertEquals("MySQL", saved.getProperty("sql.type"));
	}

	/** The table view's right-click menu "Esporta in Excel" runs the view's query again into the .xls chosen in the save dialog (ExcelHandlerDB). */
	@Test
	void viewExportedToExcel() throws Throwable {
		Path xls = home.resolve("documents.xls");
		run(runner -> {
			connect(login(), "intview", "intview");
			Shell m = main();
			rows(m);
			Table table = widgets(m, Table.class).get(0);
			ui.display.asyncExec(() -> {
				Event e = new Event();
				e.button = 3;
				e.x = 5;
				e.y = table.getHeaderHeight() + 5;
				table.notifyListeners(SWT.MouseDown, e);
			});
			Thread.sleep(1000);
			key(SWT.ARROW_DOWN, (char) 0);
			Thread.sleep(300);
			key(SWT.CR, '\r');
			for (int i = 0; i < 100 && !Arrays.toString(ui.uiThread.getStackTrace()).contains("FileDialog.open"); i++) Thread.sleep(100);
			Thread.sleep(1000);
			for (char c : home.resolve("documents").toString().toCharArray()) {
				key(0, c);
				Thread.sleep(30);
			}
			key(SWT.CR, '\r');
			for (int i = 0; i < 40 && !Files.exists(xls); i++) Thread.sleep(250);
			Thread.sleep(500);
		});
		try (var book = new org.apache.poi.hssf.usermodel.HSSFWorkbook(Files.newInputStream(xls))) {
			StringBuilder all = new StringBuilder();
			book.getSheetAt(0).forEach(row -> row.forEach(cell -> all.append(cell.toString()).append(' ')));
			assertTrue(all.toString().contains("fattura-17.pdf"), all.toString());
		}
	}

	/** The popup menu item of the shell, found by its text once the menu is open. */
	org.eclipse.swt.widgets.MenuItem popupItem(Shell shell, String text) throws Exception {
		java.lang.reflect.Field menus = org.eclipse.swt.widgets.Decorations.class.getDeclaredField("menus");
		menus.setAccessible(true);
		for (int i = 0; i < 50; i++) {
			org.eclipse.swt.widgets.MenuItem item = ui.ui(() -> {
				for (org.eclipse.swt.widgets.Menu m : (org.eclipse.swt.widgets.Menu[]) menus.get(shell))
					if (m != null && !m.isDisposed() && m.isVisible())
						for (org.eclipse.swt.widgets.MenuItem it : m.getItems()) if (it.getText().equals(text)) return it;
				return null;
			});
			if (item != null) return item;
			Thread.sleep(100);
		}
		fail("no menu item " + text);
		return null;
	}

	/** A filter on the name column from the right-click menu (VideoSqlViewFilter: operator, value, Enter) runs the view again with it. */
	@Test
	void viewFilteredByTheFilterDialog() throws Throwable {
		run(runner -> {
			connect(login(), "intview", "intview");
			Shell m = main();
			assertTrue(rows(m).contains("fattura-17.pdf"));
			Table table = widgets(m, Table.class).get(0);
			ui.ui(() -> {
				table.setSelection(0);
				int column = 0;
				while (!table.getItem(0).getText(column).equals("fattura-17.pdf")) column++;
				org.eclipse.swt.graphics.Rectangle cell = table.getItem(0).getBounds(column);
				Event e = new Event();
				e.button = 3;
				e.x = cell.x + 2;
				e.y = cell.y + 2;
				ui.display.asyncExec(() -> table.notifyListeners(SWT.MouseDown, e));
				return null;
			});
			org.eclipse.swt.widgets.MenuItem filter = popupItem(m, com.pelladex.intview.commons.Messages.getString("text.sql.newfilter"));
			ui.display.asyncExec(() -> { filter.getParent().setVisible(false); filter.notifyListeners(SWT.Selection, new Event()); });
			Shell dialog = null;
			for (int i = 0; i < 50 && (dialog = ui.ui(() -> Arrays.stream(m.getShells()).filter(Shell::isVisible).findFirst().orElse(null))) == null; i++) Thread.sleep(100);
			assertNotNull(dialog, "filter dialog");
			Text value = widgets(dialog, Text.class).get(0);
			ui.display.asyncExec(() -> {
				value.setText("nota-3.pdf");
				Event enter = new Event();
				enter.keyCode = SWT.CR;
				value.notifyListeners(SWT.KeyDown, enter);
			});
			for (int i = 0; i < 50 && ui.ui(() -> table.getItemCount()) > 0; i++) Thread.sleep(100);
			assertEquals(0, (int) ui.ui(() -> table.getItemCount()), "no document named nota-3.pdf");
		});
	}

	/**
	 * A view by an attribute of fixed values (TIPO: Fattura, Nota; table ivdocviews) is a tab of its own
	 * before the default one: a tree of the values (TreeSqlView); opening a value lists its documents.
	 */
	@Test
	void viewByAFixedAttributeIsATreeOfItsValues() throws Throwable {
		run(runner -> {
			MySqlAgent agent = com.pelladex.intview.manager.HostSession.agent();
			com.pelladex.intview.extensions.documents.environment.EnvironmentManager env = new com.pelladex.intview.extensions.documents.environment.EnvironmentManager(agent, null);
			com.pelladex.intview.extensions.documents.DocsManager docs = new com.pelladex.intview.extensions.documents.DocsManager(agent, env, "intview");
			env.setDocsManager(docs);
			com.pelladex.intview.extensions.documents.attributes.DocsAttribute tipo = new com.pelladex.intview.extensions.documents.attributes.DocsAttribute();
			tipo.setAttributeName("TIPO");
			tipo.setAttributeDescr("Tipo");
			tipo.setAttributeType(com.pelladex.intview.extensions.documents.attributes.AttributeType.FIXED);
			tipo.setAttributeFixedVals(new String[] { "Fattura", "Nota" });
			env.getAttribsMgr().updateAttribute(null, tipo);
			docs.rebuildIndex();
			com.pelladex.intview.extensions.documents.Document doc = docs.getDocumentByName("fattura-17.pdf", DocsManagerTest.CNTRL, false, true);
			doc.setAttribute("TIPO", "Fattura");
			docs.updateDocument(doc, DocsManagerTest.CNTRL);
			com.pelladex.intview.extensions.documents.views.DocsView byType = new com.pelladex.intview.extensions.documents.views.DocsView();
			byType.setViewName("TIPI");
			byType.setViewDescr("Per tipo");
			byType.setViewAttributes(new com.pelladex.intview.extensions.documents.attributes.DocsAttribute[] { tipo });
			new com.pelladex.intview.extensions.documents.views.DocsViewManager(agent, env).updateView(null, byType);
			agent.closeConnection();

			connect(login(), "intview", "intview");
			Shell m = main();
			org.eclipse.swt.widgets.Tree tree = null;
			for (int i = 0; i < 100 && (tree = widgets(m, org.eclipse.swt.widgets.Tree.class).stream().findFirst().orElse(null)) == null; i++) Thread.sleep(100);
			assertNotNull(tree, "tree view");
			org.eclipse.swt.widgets.Tree t = tree;
			for (int i = 0; i < 100 && ui.ui(() -> t.getItemCount()) < 2; i++) Thread.sleep(100);
			assertEquals("Fattura|Nota|", ui.ui(() -> { StringBuilder sb = new StringBuilder(); for (org.eclipse.swt.widgets.TreeItem it : t.getItems()) sb.append(it.getText()).append('|'); return sb.toString(); }));
			ui.display.asyncExec(() -> { Event e = new Event(); e.item = t.getItem(0); t.notifyListeners(SWT.Expand, e); });
			String rows = rows(m);
			assertTrue(rows.contains("fattura-17.pdf"), rows);
		});
	}
}
