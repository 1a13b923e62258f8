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

	/**
	 * Depth first, each parent before its children; the tests pick widgets by this order, e.g. the
	 * first Text is the user.
	 */
	static List<Control> all(Control c, List<Control> out) {
		out.add(c);
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) all(k, out);
		return out;
	}

	Shell shell(boolean login) {
		// Only the login dialog has a parent shell, so login=false finds the main window;
		// invisible shells are skipped.
		return ui.ui(() -> Arrays.stream(ui.display.getShells()).filter(s -> s.isVisible() && (s.getParent() != null) == login).findFirst().orElse(null));
	}

	<T extends Control> List<T> widgets(Shell s, Class<T> type) {
		// Runs on the UI thread, the only thread allowed to read SWT widgets.
		return ui.ui(() -> { List<T> l = new ArrayList<>(); for (Control c : all(s, new ArrayList<>())) if (type.isInstance(c)) l.add(type.cast(c)); return l; });
	}

	void connect(Shell login, String user, String password) {
		ui.ui(() -> {
			widgets(login, Text.class).get(0).setText(user);
			widgets(login, Text.class).get(1).setText(password);
			return null;
		});
		Button ok = ui.ui(() -> widgets(login, Button.class).stream().filter(b -> b.getText().equals("Connetti")).findFirst().get());
		// Asynchronous, because the handler may open a modal message box that would block a
		// synchronous call.
		ui.display.asyncExec(() -> ok.notifyListeners(SWT.Selection, new Event()));
	}

	/** the refusal's message box is shown by the dialog's showMessage; the user presses Enter */
	void refused() throws Exception {
		// Polls up to 200 x 50 ms = 10 s; the box is recognized by showMessage on the UI thread's
		// stack.
		for (int i = 0; i < 200; i++) {
			if (Arrays.toString(ui.uiThread.getStackTrace()).contains("showMessage")) {
				// Gives the native box time to appear before Enter is posted.
				Thread.sleep(500);
				// display.post sends OS-level input, which reaches the native message box;
				// notifyListeners would not.
				for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event e = new Event(); e.type = t; e.character = '\r'; e.keyCode = SWT.CR; ui.display.post(e);
				}
				// Waits up to 100 x 50 ms = 5 s for the box to close.
				for (int j = 0; j < 100 && Arrays.toString(ui.uiThread.getStackTrace()).contains("showMessage"); j++) Thread.sleep(50);
				return;
			}
			Thread.sleep(50);
		}
		fail("no refusal shown");
	}

	/** One stored document, the settings of ~/intview/intviewexts.xml, then the program; the user acts. */
	void run(SwtProgramRunner.User user) throws Throwable {
		// The document is stored before the program starts; this connection is closed so only the
		// program's own is open.
		DocsManagerTest.storeDocument(new MySqlAgent(), "jdbc:mysql://localhost/", "intview").getAgent().closeConnection();
		Files.createDirectories(home.resolve("intview"));
		Properties p = new Properties();
		p.setProperty("sql.type", "MySQL");
		p.setProperty("sql.server", "localhost");
		p.setProperty("sql.user", "intview");
		p.storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
		String oldHome = System.getProperty("user.home");
		// The program reads and writes ~/intview in the temporary home; the real value is restored
		// in finally.
		System.setProperty("user.home", home.toString());
		try {
			SwtProgramRunner.run(VelaDocs::new, runner -> {
				// Kept in the field so the helpers reach the runner's display and UI thread.
				ui = runner;
				user.use(runner);
			});
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}

	Shell login() throws InterruptedException {
		Shell login = null;
		// Up to 100 x 100 ms = 10 s; returns null on timeout, unlike main().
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
				// Every cell of every table, each followed by '|'; empty until some table has a
				// row.
				for (Table t : widgets(m, Table.class)) for (TableItem it : t.getItems()) for (int c = 0; c < t.getColumnCount(); c++) sb.append(it.getText(c)).append('|');
				return sb.toString();
			});
			if (!rows.isEmpty()) return rows;
			Thread.sleep(100);
		}
		// Empty after 10 s without rows.
		return "";
	}

	void key(int keyCode, char c) {
		for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			// Down, then up, as a real key press.
			Event e = new Event(); e.type = t; e.character = c; e.keyCode = keyCode; ui.display.post(e);
		}
	}

	@Test
	void loginThenDocumentInDefaultView() throws Throwable {
		run(runner -> {
			Shell login = login();
			connect(login, "", "intview");
			refused();
			// Eleven characters, refused like the empty user.
			connect(login, "INTVIEWUSER", "intview");
			refused();
			connect(login, "intview", "intview");
			String rows = rows(main());
			assertTrue(rows.contains("fattura-17.pdf"), rows);
		});
		// Read after the program has ended, from the temporary home.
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
				// Right button, 5 pixels below the header, so the click falls on the first row.
				e.button = 3;
				e.x = 5;
				e.y = table.getHeaderHeight() + 5;
				table.notifyListeners(SWT.MouseDown, e);
			});
			// The native menu needs time to open before the keys choose its entry.
			Thread.sleep(1000);
			key(SWT.ARROW_DOWN, (char) 0);
			Thread.sleep(300);
			key(SWT.CR, '\r');
			// Up to 10 s until the save dialog is open on the UI thread, then one more second
			// before typing.
			for (int i = 0; i < 100 && !Arrays.toString(ui.uiThread.getStackTrace()).contains("FileDialog.open"); i++) Thread.sleep(100);
			Thread.sleep(1000);
			// Typed without extension; the file expected is documents.xls.
			for (char c : home.resolve("documents").toString().toCharArray()) {
				key(0, c);
				Thread.sleep(30);
			}
			key(SWT.CR, '\r');
			// Up to 40 x 250 ms = 10 s for the file, then half a second more before the program is
			// closed.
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
		// The shell's popup menus are read through the declared "menus" field by reflection.
		java.lang.reflect.Field menus = org.eclipse.swt.widgets.Decorations.class.getDeclaredField("menus");
		menus.setAccessible(true);
		for (int i = 0; i < 50; i++) {
			org.eclipse.swt.widgets.MenuItem item = ui.ui(() -> {
				// Only a visible, undisposed menu counts, so items of a closed popup are ignored.
				for (org.eclipse.swt.widgets.Menu m : (org.eclipse.swt.widgets.Menu[]) menus.get(shell))
					if (m != null && !m.isDisposed() && m.isVisible())
						for (org.eclipse.swt.widgets.MenuItem it : m.getItems()) if (it.getText().equals(text)) return it;
				return null;
			});
			if (item != null) return item;
			Thread.sleep(100);
		}
		fail("no menu item " + text);
		// Not reached, since fail throws; needed only to compile.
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
				// Right-click on the name cell itself, so the filter is on the name column.
				int column = 0;
				while (!table.getItem(0).getText(column).equals("fattura-17.pdf")) column++;
				org.eclipse.swt.graphics.Rectangle cell = table.getItem(0).getBounds(column);
				Event e = new Event();
				e.button = 3;
				e.x = cell.x + 2;
				e.y = cell.y + 2;
				// Posted asynchronously so ui.ui returns before the popup opens.
				ui.display.asyncExec(() -> table.notifyListeners(SWT.MouseDown, e));
				return null;
			});
			org.eclipse.swt.widgets.MenuItem filter = popupItem(m, com.pelladex.intview.commons.Messages.getString("text.sql.newfilter"));
			// The popup is hidden first, as a real click on the item would do, then the item
			// fires.
			ui.display.asyncExec(() -> { filter.getParent().setVisible(false); filter.notifyListeners(SWT.Selection, new Event()); });
			Shell dialog = null;
			// The filter dialog is a visible child shell of the main window.
			for (int i = 0; i < 50 && (dialog = ui.ui(() -> Arrays.stream(m.getShells()).filter(Shell::isVisible).findFirst().orElse(null))) == null; i++) Thread.sleep(100);
			assertNotNull(dialog, "filter dialog");
			Text value = widgets(dialog, Text.class).get(0);
			ui.display.asyncExec(() -> {
				value.setText("nota-3.pdf");
				Event enter = new Event();
				enter.keyCode = SWT.CR;
				// Enter goes straight to the value field's listeners.
				value.notifyListeners(SWT.KeyDown, enter);
			});
			// Waits up to 5 s for the table to empty.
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
			// Attribute, value and view are stored before logging in, so the main window builds
			// its tabs with them.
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
			// Closed before the program connects on its own.
			agent.closeConnection();

			connect(login(), "intview", "intview");
			Shell m = main();
			org.eclipse.swt.widgets.Tree tree = null;
			for (int i = 0; i < 100 && (tree = widgets(m, org.eclipse.swt.widgets.Tree.class).stream().findFirst().orElse(null)) == null; i++) Thread.sleep(100);
			assertNotNull(tree, "tree view");
			org.eclipse.swt.widgets.Tree t = tree;
			// Waits for both fixed values to be listed.
			for (int i = 0; i < 100 && ui.ui(() -> t.getItemCount()) < 2; i++) Thread.sleep(100);
			assertEquals("Fattura|Nota|", ui.ui(() -> { StringBuilder sb = new StringBuilder(); for (org.eclipse.swt.widgets.TreeItem it : t.getItems()) sb.append(it.getText()).append('|'); return sb.toString(); }));
			// An Expand event carrying the first item opens "Fattura" as a user would.
			ui.display.asyncExec(() -> { Event e = new Event(); e.item = t.getItem(0); t.notifyListeners(SWT.Expand, e); });
			String rows = rows(m);
			assertTrue(rows.contains("fattura-17.pdf"), rows);
		});
	}

	/** The item of the main window's menu bar with the given text, chosen as the user does (its dialog is modal: asynchronously). */
	void choose(Shell m, String text) throws InterruptedException {
		org.eclipse.swt.widgets.MenuItem item = null;
		// Ampersands are mnemonic markers and are removed before comparing.
		for (int i = 0; i < 100 && (item = ui.ui(() -> item(m.getMenuBar(), text.replace("&", "")))) == null; i++) Thread.sleep(100);
		assertNotNull(item, text);
		org.eclipse.swt.widgets.MenuItem chosen = item;
		// Asynchronous, because the chosen item may open a modal dialog that would block a
		// synchronous call.
		ui.display.asyncExec(() -> chosen.notifyListeners(SWT.Selection, new Event()));
	}

	static org.eclipse.swt.widgets.MenuItem item(org.eclipse.swt.widgets.Menu menu, String text) {
		for (org.eclipse.swt.widgets.MenuItem it : menu.getItems()) {
			// Accelerator text after a tab is dropped: "&Nuovo\tCtrl+N" compares as "Nuovo".
			if (it.getText().replace("&", "").split("\t")[0].equals(text)) return it;
			// Searches cascading submenus depth first.
			org.eclipse.swt.widgets.MenuItem found = it.getMenu() == null ? null : item(it.getMenu(), text);
			if (found != null) return found;
		}
		return null;
	}

	/** the open window with the given title */
	Shell window(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Shell s = ui.ui(() -> Arrays.stream(ui.display.getShells()).filter(sh -> sh.isVisible() && title.equals(sh.getText())).findFirst().orElse(null));
			if (s != null) return s;
			Thread.sleep(100);
		}
		fail("no window " + title);
		return null;
	}

	/** presses the window's button and, when asked, waits for the window to close */
	void press(Shell s, String text, boolean closes) throws InterruptedException {
		Button b = ui.ui(() -> widgets(s, Button.class).stream().filter(x -> text.equals(x.getText())).findFirst().get());
		ui.display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
		// Polls only when closes is true, up to 10 s.
		for (int i = 0; closes && i < 100 && !ui.ui(s::isDisposed); i++) Thread.sleep(100);
		if (closes) assertTrue(ui.ui(s::isDisposed), "window still open: " + text);
	}

	void check(Button b) {
		// setSelection fires no event, so the check box's listeners are notified by hand.
		b.setSelection(true);
		b.notifyListeners(SWT.Selection, new Event());
	}

	static String msg(String key) { return com.pelladex.intview.commons.Messages.getString(key); }

	/**
	 * A new user on a fresh intviewdb, as the README says: root logs on (the administrator), sets the
	 * save parameters (a local folder, then the file server), defines an attribute, gives every user
	 * the rights, stores two documents carrying it through the document editor, finds them in the
	 * default view and opens one, read back from the file server.
	 */
	@Test
	void administratorSetsUpAFreshDatabaseAndStoresDocumentsOnTheFileServer() throws Throwable {
		// A fresh database; root may then log in with a password as well as through the socket.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mysql://localhost/", "intview", "intview")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS intviewdb");
			c.createStatement().execute("ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('intview')");
		}
		Properties db = new Properties();
		db.setProperty("sql.type", "MySQL");
		db.setProperty("sql.server", "localhost");
		db.setProperty("sql.user", "intview");
		db.setProperty("sql.password", "intview");
		MySqlAgent agent = new MySqlAgent();
		agent.loadProperties(db);
		assertTrue(agent.createDataBase());
		agent.closeConnection();

		Path local = Files.createDirectory(home.resolve("archivio"));
		Path served = Files.createDirectory(home.resolve("docs-base"));
		int port;
		// Port 0 takes a free port, which is released for the file server to bind.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
		Thread server = new Thread(() -> com.pelladex.docs.server.FileServer.main(new String[] { String.valueOf(port), served.toString() }));
		// Daemon, so the server thread does not keep the JVM alive.
		server.setDaemon(true);
		server.start();
		Path f21 = Files.writeString(home.resolve("fattura-21.pdx"), "fattura 21");
		Path n4 = Files.writeString(home.resolve("nota-4.pdx"), "nota 4");
		Path tmp = Files.createDirectory(home.resolve("tmp"));

		Files.createDirectories(home.resolve("intview"));
		// The settings name root without a password, so the login dialog asks for it.
		db.setProperty("sql.user", "root");
		db.remove("sql.password");
		db.storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
		String oldHome = System.getProperty("user.home"), oldTmp = System.getProperty("java.io.tmpdir");
		System.setProperty("user.home", home.toString());
		// The opened document's copy is looked for in this temporary directory.
		System.setProperty("java.io.tmpdir", tmp.toString());
		try {
			SwtProgramRunner.run(VelaDocs::new, runner -> {
				ui = runner;
				connect(login(), "root", "intview");
				Shell m = main();

				// save parameters: a local folder, then the file server
				choose(m, msg("text.extensions.documents.saveparms"));
				Shell d = window(msg("text.extensions.documents.saveparms"));
				ui.ui(() -> { check(widgets(d, Button.class).get(0)); widgets(d, Text.class).get(0).setText(local.toString()); return null; });
				press(d, msg("default.ok"), true);
				choose(m, msg("text.extensions.documents.saveparms"));
				Shell d2 = window(msg("text.extensions.documents.saveparms"));
				assertEquals(local.toString(), ui.ui(() -> widgets(d2, Text.class).get(0).getText()));
				ui.ui(() -> { widgets(d2, Text.class).get(0).setText("fs://127.0.0.1:" + port + "/"); return null; });
				press(d2, msg("default.ok"), true);

				// an attribute
				choose(m, msg("text.extensions.documents.attributesmgr"));
				Shell a = window(msg("text.extensions.documents.documentattribs"));
				press(a, msg("default.add"), false);
				// Add creates the fields; waits until at least two Text widgets exist.
				for (int i = 0; i < 50 && widgets(a, Text.class).size() < 2; i++) Thread.sleep(100);
				ui.ui(() -> {
					widgets(a, Text.class).get(0).setText("CLIENTE");
					widgets(a, Text.class).get(1).setText("Cliente");
					// Every check box of the attribute is set.
					for (Button b : widgets(a, Button.class)) if ((b.getStyle() & SWT.CHECK) != 0) b.setSelection(true);
					return null;
				});
				press(a, msg("default.confirm"), false);
				// Waits for the new attribute in the list before ending.
				for (int i = 0; i < 50 && ui.ui(() -> widgets(a, org.eclipse.swt.widgets.List.class).get(0).getItemCount()) == 0; i++) Thread.sleep(100);
				press(a, msg("default.end"), true);

				// every user may read, add, modify and delete (the *DEFAULT row)
				choose(m, msg("text.extensions.documents.authsmgr"));
				Shell r = window(msg("text.extensions.documents.autheditor"));
				ui.ui(() -> {
					List<Control> all = all(r, new ArrayList<>());
					// Finds the "*DEFAULT" label; the next five check boxes in tree order are that
					// row's rights.
					int row = 0;
					while (!(all.get(row) instanceof org.eclipse.swt.widgets.Label && "*DEFAULT".equals(((org.eclipse.swt.widgets.Label) all.get(row)).getText()))) row++;
					int checked = 0;
					for (int i = row + 1; checked < 5; i++)
						if (all.get(i) instanceof Button && (all.get(i).getStyle() & SWT.CHECK) != 0) { check((Button) all.get(i)); checked++; }
					// The first tool item saves; asynchronous because saving closes the window.
					org.eclipse.swt.widgets.ToolItem save = widgets(r, org.eclipse.swt.widgets.ToolBar.class).get(0).getItem(0);
					ui.display.asyncExec(() -> save.notifyListeners(SWT.Selection, new Event()));
					return null;
				});
				for (int i = 0; i < 100 && !ui.ui(r::isDisposed); i++) Thread.sleep(100);
				assertTrue(ui.ui(r::isDisposed), "rights saved");

				// two documents through the document editor
				String[][] docs = { { f21.toString(), "Fattura 21", "Rossi" }, { n4.toString(), "Nota 4", "Bianchi" } };
				for (String[] doc : docs) {
					choose(m, msg("default.new"));
					Shell e = window(msg("tooltip.extensions.docnew"));
					// A label starting with "!" is one whose message was not found.
					assertEquals("[]", ui.ui(() -> widgets(e, org.eclipse.swt.widgets.Label.class).stream().map(org.eclipse.swt.widgets.Label::getText).filter(t -> t.startsWith("!")).toList().toString()), "labels without their message");
					ui.ui(() -> {
						List<Text> t = widgets(e, Text.class);
						t.get(2).setText(doc[0]);
						t.get(0).setText(Path.of(doc[0]).getFileName().toString());
						t.get(1).setText(doc[1]);
						t.get(3).setText(doc[2]);
						return null;
					});
					press(e, msg("default.confirm"), true);
				}
				// Both files land under the file server's base, not in the local folder set first.
				assertEquals("fattura 21", Files.readString(served.resolve("fattura-21.pdx")));
				assertEquals("nota 4", Files.readString(served.resolve("nota-4.pdx")));
				assertFalse(Files.exists(local.resolve("fattura-21.pdx")));

				// the default view lists them with the attribute; the first opens
				choose(m, msg("default.update"));
				String rows = "";
				for (int i = 0; i < 50 && !(rows = rows(m)).contains("nota-4.pdx"); i++) Thread.sleep(100);
				assertTrue(rows.contains("fattura-21.pdx") && rows.contains("Rossi") && rows.contains("Bianchi"), rows);
				Table table = widgets(m, Table.class).get(0);
				ui.ui(() -> {
					// Selects the row holding the file name in any column; with several matches
					// the last wins.
					for (int i = 0; i < table.getItemCount(); i++)
						for (int c = 0; c < table.getColumnCount(); c++) if (table.getItem(i).getText(c).equals("fattura-21.pdx")) table.setSelection(i);
					ui.display.asyncExec(() -> table.notifyListeners(SWT.DefaultSelection, new Event()));
					return null;
				});
				Shell viewer = window(msg("text.extensions.documents.docshow"));
				assertEquals("Fattura 21", ui.ui(() -> widgets(viewer, Text.class).get(0).getText()));
				Path opened = null;
				for (int i = 0; i < 50 && opened == null; i++) {
					// Matched by suffix, since the copy's name may carry a prefix.
					try (var l = Files.list(tmp)) { opened = l.filter(f -> f.getFileName().toString().endsWith("fattura-21.pdx")).findFirst().orElse(null); }
					if (opened == null) Thread.sleep(100);
				}
				assertNotNull(opened, "the document's copy");
				assertEquals("fattura 21", Files.readString(opened));
			});
		} finally {
			System.setProperty("user.home", oldHome);
			System.setProperty("java.io.tmpdir", oldTmp);
		}
	}
}
