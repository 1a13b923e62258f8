package com.pelladex.intview.customizer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.videosrv.SwtProgramRunner;

/**
 * Customizer: load intviewexts.xml, test the connection, "Inizializza il database" on MariaDB and on
 * PostgreSQL (user intview/intview on localhost, as .ci/run sets up), tick the extensions, save.
 */
class IntViewCustomizerTest {

	@TempDir Path dir;
	SwtProgramRunner ui;

	static List<Control> all(Control c, List<Control> out) {
		out.add(c);
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) all(k, out);
		return out;
	}

	Shell main() { return ui.ui(() -> Arrays.stream(ui.display.getShells()).filter(s -> s.getText().startsWith("IntView Customizer")).findFirst().orElse(null)); }

	<T extends Control> List<T> widgets(Class<T> type) {
		return ui.ui(() -> { List<T> l = new ArrayList<>(); for (Control c : all(main(), new ArrayList<>())) if (type.isInstance(c)) l.add(type.cast(c)); return l; });
	}

	void menu(String prefix) {
		MenuItem item = ui.ui(() -> Arrays.stream(main().getMenuBar().getItem(0).getMenu().getItems()).filter(i -> i.getText().startsWith(prefix)).findFirst().get());
		ui.display.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	String openDialog(String... frames) throws Exception {
		for (int i = 0; i < 200; i++) {
			String st = Arrays.toString(ui.uiThread.getStackTrace());
			if (st.contains("Dialog.open") || st.contains("MessageBox.open")) {
				for (String f : frames) assertTrue(st.contains(f), "expected " + f + " in " + st);
				return st;
			}
			Thread.sleep(50);
		}
		fail("no dialog");
		return null;
	}

	void waitClosed() throws Exception {
		for (int i = 0; i < 100; i++) {
			String st = Arrays.toString(ui.uiThread.getStackTrace());
			if (!st.contains("Dialog.open") && !st.contains("MessageBox.open")) return;
			Thread.sleep(50);
		}
		fail("dialog still open");
	}

	void type(String text) throws Exception {
		for (char c : text.toCharArray()) key(c, 0);
		Thread.sleep(300);
	}

	void key(char c, int keyCode) {
		for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event e = new Event(); e.type = t; e.character = c; e.keyCode = keyCode; ui.display.post(e);
		}
	}

	void ctrl(char c) throws Exception {
		int[][] keys = { { SWT.KeyDown, SWT.CTRL, 0 }, { SWT.KeyDown, 0, c }, { SWT.KeyUp, 0, c }, { SWT.KeyUp, SWT.CTRL, 0 } };
		for (int[] k : keys) { Event e = new Event(); e.type = k[0]; e.keyCode = k[1]; e.character = (char) k[2]; ui.display.post(e); Thread.sleep(50); }
		Thread.sleep(500);
	}

	/** in the file dialog shown by the given method the user types the file's path (Ctrl+L opens the location field, Ctrl+A selects the name) */
	void chooseFile(String shownBy, char ctrl, Path file) throws Exception {
		openDialog(shownBy);
		Thread.sleep(2000);
		ctrl(ctrl);
		type(file.toString());
		key('\r', SWT.CR);
		waitClosed();
	}

	/** answers the message box (or file dialog) shown by the given method of the window */
	void enter(String shownBy) throws Exception {
		openDialog(shownBy);
		Thread.sleep(500);
		key('\r', SWT.CR);
		waitClosed();
	}

	void dropIntviewdb(String url) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "intview", "intview")) {
			// connections an earlier test left open in this JVM must not keep it
			c.createStatement().execute("DROP DATABASE IF EXISTS intviewdb" + (url.startsWith("jdbc:postgresql") ? " WITH (FORCE)" : ""));
		}
	}

	boolean hasFieldActions(String url) {
		try (Connection c = DriverManager.getConnection(url, "intview", "intview")) {
			c.createStatement().executeQuery("select * from ivfieldactions").close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void loadTestCreateTickAndSave() throws Throwable {
		Path in = dir.resolve("in.xml"), saved = dir.resolve("saved.xml");
		Properties p = new Properties();
		p.setProperty("sql.type", "MySQL");
		p.setProperty("sql.server", "localhost");
		p.setProperty("sql.user", "intview");
		p.setProperty("sql.password", "intview");
		p.setProperty("env.images.path", "/srv/images");
		p.storeToXML(new FileOutputStream(in.toFile()), null);
		dropIntviewdb("jdbc:mysql://localhost/");
		dropIntviewdb("jdbc:postgresql://localhost/intview");
		SwtProgramRunner.run(IntViewCustomizer::new, runner -> {
			ui = runner;
			for (int i = 0; i < 100 && main() == null; i++) Thread.sleep(100);
			// Carica
			menu("&Carica");
			chooseFile("openSettingsFile", 'l', in);
			assertEquals("localhost", ui.ui(() -> widgets(Text.class).get(0).getText()));
			assertEquals("/srv/images", ui.ui(() -> widgets(Text.class).get(3).getText()));
			// Testa connessione, Inizializza il database on MariaDB
			menu("&Testa");
			enter("testConnection");
			menu("&Inizializza");
			enter("createDatabase");
			assertTrue(hasFieldActions("jdbc:mysql://localhost/intviewdb"));
			// the same on PostgreSQL
			ui.ui(() -> { Combo t = widgets(Combo.class).get(0); t.select(t.indexOf("PostgreeSQL")); return null; });
			menu("&Inizializza");
			enter("createDatabase");
			assertTrue(hasFieldActions("jdbc:postgresql://localhost/intviewdb"));
			// tick the extensions found, then Salva
			List<Button> ext = widgets(Button.class);
			ui.ui(() -> { for (Button b : ext) b.setSelection(true); return null; });
			menu("&Salva");
			chooseFile("saveSettingsFile", 'a', saved);
			Properties s = new Properties();
			s.loadFromXML(new FileInputStream(saved.toFile()));
			assertEquals("PostgreeSQL", s.getProperty("sql.type"));
			assertEquals("intview", s.getProperty("sql.user"));
			assertEquals("/srv/images", s.getProperty("env.images.path"));
			assertEquals(ext.size(), s.stringPropertyNames().stream().filter(k -> k.startsWith("extension.") && s.getProperty(k).equals("true")).count());

			// with no language chosen the form cannot be read: its error shows before the file is replaced
			ui.ui(() -> { widgets(Combo.class).get(1).deselectAll(); return null; });
			menu("&Salva");
			chooseFile("saveSettingsFile", 'a', saved);
			for (int i = 0; i < 100 && !Arrays.toString(ui.uiThread.getStackTrace()).contains("IntViewErrorMessage.open"); i++) Thread.sleep(50);
			ui.ui(() -> { for (Shell sh : ui.display.getShells()) if (sh != main()) sh.close(); return null; });
			s.clear();
			s.loadFromXML(new FileInputStream(saved.toFile()));
			assertEquals("PostgreeSQL", s.getProperty("sql.type"));
		});
	}
}
