package com.pelladex.intview.schedulesrv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.videosrv.SwtProgramRunner;

/** The job server window: hold the jobs, add, edit and delete a schedule in the editor, start again. */
class SchedulesrvUITest {

	/**
	 * Each test gets a fresh temporary home; the tests point user.home at it and read the saved
	 * schedules from under it.
	 */
	@TempDir Path home;
	Display d;

	<T> T ui(Callable<T> c) {
		// Carries the value out of the UI thread. Checked exceptions are wrapped, so syncExec
		// passes them on to the test thread as unchecked.
		AtomicReference<T> r = new AtomicReference<>();
		d.syncExec(() -> { try { r.set(c.call()); } catch (Exception e) { throw new RuntimeException(e); } });
		return r.get();
	}

	/**
	 * Depth first, with each control before its children, so the finders below return the first
	 * match in that order.
	 */
	static List<Control> all(Control c, List<Control> out) {
		out.add(c);
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) all(k, out);
		return out;
	}

	Shell shell(String title) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, for about 10 s in all, for a shell whose title
		// matches exactly.
		for (int i = 0; i < 100; i++) {
			Shell s = ui(() -> { for (Shell sh : d.getShells()) if (title.equals(sh.getText())) return sh; return null; });
			if (s != null) return s;
			Thread.sleep(100);
		}
		// fail throws, so the return below is only there for the compiler.
		fail("no window " + title);
		return null;
	}

	static Button button(Shell s, String text) {
		// Matches the text exactly. It gives null when no button matches, and click then fails
		// with a NullPointerException on the UI thread.
		for (Control c : all(s, new ArrayList<>())) if (c instanceof Button && text.equals(((Button) c).getText())) return (Button) c;
		return null;
	}

	static List<Text> texts(Shell s) {
		List<Text> l = new ArrayList<>();
		for (Control c : all(s, new ArrayList<>())) if (c instanceof Text) l.add((Text) c);
		return l;
	}

	static org.eclipse.swt.widgets.List list(Shell s) {
		for (Control c : all(s, new ArrayList<>())) if (c instanceof org.eclipse.swt.widgets.List) return (org.eclipse.swt.widgets.List) c;
		return null;
	}

	/**
	 * Sent synchronously, so it returns only after the listener does. Use it only for buttons that
	 * open no modal window.
	 */
	void click(Shell s, String text) { ui(() -> { button(s, text).notifyListeners(SWT.Selection, new Event()); return null; }); }

	/** opens the editor from the main window (modal: clicked asynchronously), returns its shell */
	Shell openEditor(Shell main) throws InterruptedException {
		// Sent asynchronously: the modal editor's listener does not return until the editor
		// closes, so a synchronous call would block the test thread.
		d.asyncExec(() -> button(main, "Modifica").notifyListeners(SWT.Selection, new Event()));
		return shell("Gestione operazioni schedulate");
	}

	Properties saved() throws Exception {
		Properties p = new Properties();
		p.loadFromXML(new FileInputStream(home.resolve("intview/server/scheduleserver.xml").toFile()));
		return p;
	}

	void closeEditor(Shell editor) throws InterruptedException {
		click(editor, "Fine");
		// Waits up to 5 s for the editor to be disposed, then a further 300 ms before the saved
		// file is read.
		for (int i = 0; i < 50 && !ui(editor::isDisposed); i++) Thread.sleep(100);
		Thread.sleep(300);
	}

	@Test
	void addEditDeleteAScheduleWhileHeld() throws Throwable {
		// Put back in finally whatever the run does, so later tests see the real home.
		String oldHome = System.getProperty("user.home");
		ScheduleMgrTest.setUpHome(home, null);
		try {
			SwtProgramRunner.run(SchedulesrvUI::new, ui -> {
				d = ui.display;
				Shell main = shell("Intview Job Server 1.0");
				// The jobs run from the start, and editing is allowed only once they are stopped
				// with Arresto.
				assertFalse(ui(() -> button(main, "Modifica").isEnabled()), "no editing while the jobs run");
				click(main, "Arresto");
				assertTrue(ui(() -> button(main, "Avvio").isEnabled() && button(main, "Modifica").isEnabled()));

				// add
				Shell editor = openEditor(main);
				click(editor, "Aggiungi");
				ui(() -> {
					List<Text> tx = texts(editor);
					// Fills the editor's Text fields in order, so index 6 is the "ivexport" value
					// checked in the edit step.
					String[] values = { "Export clienti", "as400test", "QUSER", "secret", "C", "000", "ivexport", "select id, name from customers" };
					for (int i = 0; i < values.length; i++) tx.get(i).setText(values[i]);
					for (Control c : all(editor, new ArrayList<>())) {
						// Sets every check box but "Aggiunta dati a tabella". The saved days then
						// read 1111111 and the command's flag stays false.
						if (c instanceof Button && (((Button) c).getStyle() & SWT.CHECK) != 0 && !"Aggiunta dati a tabella".equals(((Button) c).getText())) ((Button) c).setSelection(true);
						// Every spinner is set to 60, which is saved as ScheduleDateNextOffset0.
						if (c instanceof Spinner) ((Spinner) c).setSelection(60);
					}
					return null;
			});
			click(editor, "Conferma");
			assertEquals("Export clienti", ui(() -> list(editor).getItem(0)));
			closeEditor(editor);
			Properties p = saved();
			assertEquals("Export clienti", p.getProperty("ScheduleName0"));
			assertEquals("1111111", p.getProperty("ScheduleDateDays0"));
			assertEquals("60", p.getProperty("ScheduleDateNextOffset0"));
			// The fields after the name are joined by colons, followed by the flag and a trailing
			// colon.
			assertEquals("as400test:QUSER:secret:C:000:ivexport:select id, name from customers:false:", p.getProperty("ScheduleTaskCommand0"));

			// edit
			Shell editor2 = openEditor(main);
			// Modifica and Elimina act on the selected schedule, so item 0 is selected first.
			ui(() -> { list(editor2).select(0); return null; });
			click(editor2, "Modifica");
			assertEquals("ivexport", ui(() -> texts(editor2).get(6).getText()), "form filled from the schedule");
			ui(() -> { texts(editor2).get(0).setText("Export fornitori"); return null; });
			click(editor2, "Conferma");
			closeEditor(editor2);
			assertEquals("Export fornitori", saved().getProperty("ScheduleName0"));

			// delete
			Shell editor3 = openEditor(main);
			ui(() -> { list(editor3).select(0); return null; });
			click(editor3, "Elimina");
			assertEquals(0, (int) ui(() -> list(editor3).getItemCount()));
			closeEditor(editor3);
			// Deleting the only schedule leaves no ScheduleName0 key in the file.
			assertNull(saved().getProperty("ScheduleName0"));

			click(main, "Avvio");
			// After a restart the job server holds both starting and editing again.
			assertFalse(ui(() -> button(main, "Avvio").isEnabled() || button(main, "Modifica").isEnabled()));
			assertTrue(ui(() -> button(main, "Arresto").isEnabled()));
			});
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}

	/** Stands for the IBM i database on jdbc:as400://: an H2 database in memory, whose errors name the statement on a line of its own. */
	static class As400OnH2 implements java.sql.Driver {
		public java.sql.Connection connect(String url, Properties info) throws java.sql.SQLException {
			return acceptsURL(url) ? java.sql.DriverManager.getConnection("jdbc:h2:mem:as400src;DB_CLOSE_DELAY=-1") : null;
		}
		public boolean acceptsURL(String url) { return url.startsWith("jdbc:as400:"); }
		public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new java.sql.DriverPropertyInfo[0]; }
		public int getMajorVersion() { return 1; }
		public int getMinorVersion() { return 0; }
		public boolean jdbcCompliant() { return false; }
		public java.util.logging.Logger getParentLogger() { return java.util.logging.Logger.getGlobal(); }
	}

	/**
	 * A failing task's database error holds a line break: the window logs it with the prefix blue and
	 * bold and the message red, the time before them plain, and the schedule runs again.
	 */
	@Test
	void failingTaskOfSeveralLinesIsLoggedAndTheNextRunGoesOn() throws Throwable {
		String oldHome = System.getProperty("user.home");
		ScheduleMgrTest.setUpHome(home, "as400test:QUSER:secret:C:000:ivexport4:select id from nessuna:false:");
		List<java.sql.Driver> as400 = java.sql.DriverManager.drivers().filter(dr -> dr.getClass().getName().startsWith("com.ibm.as400")).toList();
		java.sql.Driver shim = new As400OnH2();
		for (java.sql.Driver dr : as400) java.sql.DriverManager.deregisterDriver(dr);
		java.sql.DriverManager.registerDriver(shim);
		try {
			SwtProgramRunner.run(SchedulesrvUI::new, ui -> {
				d = ui.display;
				Shell main = shell("Intview Job Server 1.0");
				org.eclipse.swt.custom.StyledText log = ui(() -> (org.eclipse.swt.custom.StyledText) all(main, new ArrayList<>()).stream().filter(c -> c instanceof org.eclipse.swt.custom.StyledText).findFirst().get());
				String text = "";
				for (int i = 0; i < 150 && !(text.contains("Errore task") && text.indexOf("Avvio task", text.indexOf("Errore task")) > 0); i++) {
					Thread.sleep(100);
					text = ui(log::getText);
				}
				int error = text.indexOf("ERROR Messaggio task: Errore task");
				assertTrue(error > 0 && text.indexOf("Avvio task", error) > 0, text);
				int nextLine = text.indexOf('\n', error) + 1;
				assertEquals(nextLine, text.indexOf("select id from nessuna", error), "the message's second line: " + text);
				int start = text.lastIndexOf('\n', error) + 1;
				int message = error + "ERROR Messaggio task: ".length();
				String t = text;
				ui(() -> {
					assertNull(log.getStyleRangeAtOffset(start + 2), "the time: " + t.substring(start, error));
					assertEquals(d.getSystemColor(SWT.COLOR_BLUE), log.getStyleRangeAtOffset(error).foreground);
					assertEquals(SWT.BOLD, log.getStyleRangeAtOffset(message - 1).fontStyle);
					assertEquals(d.getSystemColor(SWT.COLOR_RED), log.getStyleRangeAtOffset(message).foreground);
					assertEquals(d.getSystemColor(SWT.COLOR_RED), log.getStyleRangeAtOffset(nextLine).foreground);
					return null;
				});
				click(main, "Arresto");
			});
		} finally {
			java.sql.DriverManager.deregisterDriver(shim);
			for (java.sql.Driver dr : as400) java.sql.DriverManager.registerDriver(dr);
			System.setProperty("user.home", oldHome);
		}
	}
}
