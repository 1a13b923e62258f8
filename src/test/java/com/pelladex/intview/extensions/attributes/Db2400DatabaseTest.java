package com.pelladex.intview.extensions.attributes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.as400.access.AS400;
import com.pelladex.intview.customizer.IntViewCustomizer;
import com.pelladex.intview.manager.HostSession;
import com.pelladex.intview.videosrv.SwtProgramRunner;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * The suite's own database on the IBM i (sql.type DB2400): the Customizer tests the connection and
 * initialises intviewdb on the stand-in (CRTLIB through QCMDEXC, then the tables), and the client,
 * on it, saves a field rule of the screen customization there.
 */
class Db2400DatabaseTest {

	@TempDir Path dir;
	SwtProgramRunner ui;

	/** Answers the message box shown by the Customizer's method with Enter. */
	void enter(String shownBy) throws Exception {
		// The message box shows up only as the UI thread blocking in MessageBox.open. Its stack is
		// polled every 50 ms, at most 200 times (10 s).
		String stack = "";
		for (int i = 0; i < 200 && !stack.contains("MessageBox.open"); i++) {
			Thread.sleep(50);
			stack = Arrays.toString(ui.uiThread.getStackTrace());
		}
		// shownBy ties the box to the expected Customizer method, so a box opened by another step
		// fails the test.
		assertTrue(stack.contains(shownBy) && stack.contains("MessageBox.open"), stack);
		Thread.sleep(500);
		for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			// Enter goes to the box that has the focus and closes it.
			Event e = new Event(); e.type = t; e.character = '\r'; e.keyCode = SWT.CR; ui.display.post(e);
		}
		// Waits up to 5 s for the box to close, so the next menu action does not start while it is
		// still open.
		for (int i = 0; i < 100 && Arrays.toString(ui.uiThread.getStackTrace()).contains("MessageBox.open"); i++) Thread.sleep(50);
	}

	void menu(Shell main, String prefix) {
		MenuItem item = ui.ui(() -> Arrays.stream(main.getMenuBar().getItem(0).getMenu().getItems()).filter(i -> i.getText().startsWith(prefix)).findFirst().get());
		// asyncExec, because the handler opens a modal box: a synchronous call would block the
		// test thread that has to answer it.
		ui.display.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	void customizerInitialisesIntviewdbAndTheClientSavesAFieldRuleThere() throws Throwable {
		// the stand-in on the folder the client's session uses next
		IbmiStandIn standIn = HostSession.standIn(dir);
		// the workstation's user has signed on to the system before: the Customizer keeps no user for DB2400
		AS400.setDefaultUser("localhost", "IVUSER");
		// AS400's default user and password cache are static. The finally block clears them, so
		// other tests in the JVM do not sign on with them.
		AS400.addPasswordCacheEntry("localhost", "IVUSER", "secret1");
		try {
			SwtProgramRunner.run(IntViewCustomizer::new, runner -> {
				ui = runner;
				Shell main = null;
				// Waits up to 10 s for the Customizer's main shell.
				for (int i = 0; i < 100 && (main = ui.ui(() -> Arrays.stream(ui.display.getShells()).filter(s -> s.getText().startsWith("IntView Customizer")).findFirst().orElse(null))) == null; i++) Thread.sleep(100);
				Shell customizer = main;
				ui.ui(() -> {
					Combo type = (Combo) HostSession.all(customizer, new ArrayList<>()).stream().filter(c -> c instanceof Combo).findFirst().get();
					// The first Combo is the database type and the first Text the host name.
					type.select(type.indexOf("DB2400"));
					((Text) HostSession.all(customizer, new ArrayList<>()).stream().filter(c -> c instanceof Text).findFirst().get()).setText("localhost");
					return null;
				});
				menu(customizer, "&Testa");
				enter("testConnection");
				menu(customizer, "&Inizializza");
				enter("createDatabase");
			});
		} finally {
			// Runs even when the Customizer run fails, before the client session starts.
			standIn.stop();
			AS400.clearPasswordCache();
			AS400.removeDefaultUser("localhost");
		}
		Properties exts = new Properties();
		exts.setProperty("sql.type", "DB2400");
		exts.setProperty("sql.user", "");
		exts.setProperty("sql.password", "");
		exts.setProperty("extension.Pers.video", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Shell editor = ScreenCustomizationTest.editor(s);
			Button protect = ScreenCustomizationTest.widget(s, editor, Button.class, "Campo protetto");
			s.ui.ui(() -> { protect.setSelection(true); return null; });
			ScreenCustomizationTest.press(s, ScreenCustomizationTest.widget(s, editor, Button.class, "Conferma"));
			assertNotNull(s.waitFor(() -> editor.isDisposed() ? true : null), "editor closed");
			try (Connection c = DriverManager.getConnection("jdbc:as400://localhost", "IVUSER", "secret1");
					ResultSet r = c.createStatement().executeQuery("select ivuser, ivprotected, ivhidden from intviewdb.ivfieldrules where ivfile='DSPF1' and ivrecord='FMT1' and ivfield='CUSTNO'")) {
				assertTrue(r.next(), "rule stored");
				assertEquals("*ALL", r.getString(1).trim());
				// Read through the AS400 JDBC driver, the flags come back as the strings "1" and
				// "0". ScreenCustomizationTest reads the same columns with getBoolean.
				assertEquals("1", r.getString(2));
				assertEquals("0", r.getString(3));
			}
			ScreenCustomizationTest.end(s);
		});
	}
}
