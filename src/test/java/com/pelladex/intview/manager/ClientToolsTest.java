package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tools of the client window, each used from the tool bar on the one-screen example
 * (stubs/ibmi/screen1.txt) and ended with F3.
 */
public class ClientToolsTest {

	@TempDir Path dir;

	static String script() throws Exception {
		return Files.readString(Path.of("stubs/ibmi/screen1.txt"));
	}

	/** Waits until the client's UI thread is inside the named method (a modal dialog is open). */
	static String waitDialog(HostSession s, String frame) throws Exception {
		for (int i = 0; i < 200; i++) {
			String st = Arrays.toString(s.ui.uiThread.getStackTrace());
			if (st.contains(frame)) return st;
			Thread.sleep(50);
		}
		fail("no " + frame + " in " + Arrays.toString(s.ui.uiThread.getStackTrace()));
		return null;
	}

	/** A key typed by the user on the active window (a dialog). */
	static void type(HostSession s, char c, int keyCode) throws Exception {
		Thread.sleep(500);
		for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event e = new Event();
			e.type = t;
			e.character = c;
			e.keyCode = keyCode;
			s.ui.display.post(e);
		}
	}

	static void end(HostSession s, Text field) throws Exception {
		s.key(field, SWT.F3);
		assertTrue(s.waitOutput("screen: sent D"), s.output());
	}

	/** The print jobs CUPS has completed so far. */
	public static int completedJobs() throws Exception {
		Process p = new ProcessBuilder("lpstat", "-W", "completed", "-o").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return (int) out.lines().filter(l -> !l.isBlank()).count();
	}

	@Test
	void printScreenOnTheDefaultPrinter() throws Throwable {
		int before = completedJobs();
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			s.click("tooltip.manager.print");
			waitDialog(s, "PrintDialog.open");
			type(s, '\r', SWT.CR); // Print on the default printer (cups-pdf)
			for (int i = 0; i < 60 && completedJobs() == before; i++) Thread.sleep(500);
			assertTrue(completedJobs() > before, "a print job was completed");
			// the window goes on: Tab, then Enter posts the screen, the host's message box and the screen again
			s.ui.ui(() -> { custno.getShell().forceActive(); return custno.setFocus(); });
			type(s, '\t', SWT.TAB);
			Thread.sleep(500);
			s.key(custno, SWT.CR);
			waitDialog(s, "MessageBox.open");
			type(s, '\r', SWT.CR);
			end(s, s.field("123"));
		});
	}

	@Test
	void excelExportOfTheSubfileToAFile() throws Throwable {
		Path xls = dir.resolve("rows.xls");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen2.txt")), s -> {
			Text option = s.waitFor(() -> (Text) HostSession.all(s.main(), new java.util.ArrayList<>()).stream()
					.filter(c -> c instanceof Text && c.isVisible() && ((Text) c).getEditable()).findFirst().orElse(null));
			menu(s, 0, 1); // File > Esporta in Excel
			waitDialog(s, "FileDialog.open");
			Thread.sleep(1000);
			// the name without extension: the client adds .xls
			for (char c : dir.resolve("rows").toString().toCharArray()) {
				for (int t : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					Event e = new Event();
					e.type = t;
					e.character = c;
					s.ui.display.post(e);
				}
				Thread.sleep(30);
			}
			type(s, '\r', SWT.CR);
			for (int i = 0; i < 40 && !Files.exists(xls); i++) Thread.sleep(250);
			end(s, option);
		});
		try (var book = new org.apache.poi.hssf.usermodel.HSSFWorkbook(Files.newInputStream(xls))) {
			StringBuilder all = new StringBuilder();
			book.getSheetAt(0).forEach(row -> row.forEach(cell -> all.append(cell.toString()).append(' ')));
			assertTrue(all.toString().contains("A0001") && all.toString().contains("Third"), all.toString());
		}
	}

	/** An environment area of ~/intview/intviewprops.xml ("Program title", rows 1-5) shows the constants in it as the centred title. */
	@Test
	void programTitleAreaOfTheEnvironmentProperties() throws Throwable {
		java.util.Properties props = new java.util.Properties();
		for (String[] kv : new String[][] { { ".rowini", "1" }, { ".rowini type", "ABSOLUTE" }, { ".num of rows", "5" },
				{ ".colini", "0" }, { ".colini type", "ABSOLUTE" }, { ".num of cols", "80" }, { ".scope", "BOTH" } })
			props.setProperty("Program title" + kv[0], kv[1]);
		Path home = Files.createDirectories(dir.resolve("home/intview"));
		try (var out = Files.newOutputStream(home.resolve("intviewprops.xml"))) { props.storeToXML(out, null); }
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			org.eclipse.swt.widgets.Label title = s.waitFor(() -> (org.eclipse.swt.widgets.Label) HostSession.all(s.main(), new java.util.ArrayList<>()).stream()
					.filter(c -> c instanceof org.eclipse.swt.widgets.Label && "Customer".equals(((org.eclipse.swt.widgets.Label) c).getText())).findFirst().orElse(null));
			assertNotNull(title);
			assertTrue(s.ui.ui(() -> (title.getStyle() & SWT.CENTER) != 0 && (title.getStyle() & SWT.BORDER) != 0), "title label");
			end(s, custno);
		});
	}

	/** The font that ~/intview/intviewprops.xml gives the input fields is the one the screen's input field keeps once laid out. */
	@Test
	void inputFieldsKeepTheFontOfTheirProperties() throws Throwable {
		java.util.Properties props = new java.util.Properties();
		String input = com.pelladex.intview.commons.Messages.getString("text.enums.dftio");
		props.setProperty(input + ".font.name", "Serif");
		props.setProperty(input + ".font.height", "17");
		props.setProperty(input + ".font.style", "0");
		Path home = Files.createDirectories(dir.resolve("home/intview"));
		try (var out = Files.newOutputStream(home.resolve("intviewprops.xml"))) { props.storeToXML(out, null); }
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			Thread.sleep(500);
			assertEquals("Serif 17", s.ui.ui(() -> custno.getFont().getFontData()[0].getName() + " " + custno.getFont().getFontData()[0].getHeight()));
			end(s, custno);
		});
	}

	@Test
	void copyScreenTextOfTheDraggedArea() throws Throwable {
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			s.click("tooltip.manager.copy");
			Thread.sleep(300);
			Control canvas = s.ui.ui(() -> custno.getParent());
			s.ui.ui(() -> {
				for (int[] m : new int[][] { { SWT.MouseDown, 0, 0 }, { SWT.MouseMove, canvas.getSize().x - 1, 60 }, { SWT.MouseUp, canvas.getSize().x - 1, 60 } }) {
					Event e = new Event();
					e.x = m[1];
					e.y = m[2];
					e.button = 1;
					canvas.notifyListeners(m[0], e);
				}
				return null;
			});
			String copied = s.ui.ui(() -> (String) new Clipboard(s.ui.display).getContents(TextTransfer.getInstance()));
			assertNotNull(copied, "clipboard");
			assertTrue(copied.contains("Customer") && copied.contains("123"), copied);
			end(s, custno);
		});
	}

	@Test
	void saveFieldDefaultsInIvfieldrules() throws Throwable {
		try (Connection c = HostSession.database()) {
			c.createStatement().execute("delete from ivfieldrules where ivuser='IVUSER' and ivfile='DSPF1'");
		}
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			s.confirm("tooltip.manager.save");
			end(s, custno);
		});
		try (Connection c = HostSession.database();
				ResultSet rs = c.createStatement().executeQuery(
						"select ivdftval, ivsetdft from ivfieldrules where ivuser='IVUSER' and ivfield='CUSTNO' and ivrecord='FMT1' and ivfile='DSPF1'")) {
			assertTrue(rs.next(), "rule saved");
			assertTrue(rs.getString(1).contains("123"), rs.getString(1)); // the value on the screen
			assertTrue(rs.getBoolean(2));
		}
	}

	/** The item of the main window's menu (menu index, item index) chosen by the user. */
	static void menu(HostSession s, int menu, int item) {
		org.eclipse.swt.widgets.MenuItem it = s.ui.ui(() -> s.main().getMenuBar().getItem(menu).getMenu().getItem(item));
		s.ui.display.asyncExec(() -> it.notifyListeners(SWT.Selection, new Event()));
	}

	/** The visible window (other than the main one) with the title. */
	static org.eclipse.swt.widgets.Shell window(HostSession s, String title) throws Exception {
		return s.waitFor(() -> {
			for (org.eclipse.swt.widgets.Shell sh : s.ui.display.getShells())
				for (org.eclipse.swt.widgets.Shell c : sh.getShells())
					if (c.isVisible() && title.equals(c.getText())) return c;
			for (org.eclipse.swt.widgets.Shell sh : s.ui.display.getShells())
				if (sh.isVisible() && title.equals(sh.getText())) return sh;
			return null;
		});
	}

	static <T extends Control> java.util.List<T> widgets(HostSession s, Control in, Class<T> type) {
		return s.ui.ui(() -> {
			java.util.List<T> l = new java.util.ArrayList<>();
			for (Control c : HostSession.all(in, new java.util.ArrayList<>())) if (type.isInstance(c)) l.add(type.cast(c));
			return l;
		});
	}

	static void select(HostSession s, org.eclipse.swt.widgets.Widget w) {
		s.ui.display.asyncExec(() -> w.notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	void aboutAndLicence() throws Throwable {
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			menu(s, 2, 3); // ? > About
			String st = waitDialog(s, "MessageBox.open");
			assertTrue(st.contains("showAbout"), st);
			type(s, '\r', SWT.CR);
			menu(s, 2, 2); // ? > Licence
			org.eclipse.swt.widgets.Shell licence = window(s, "Informazioni sulla licenza");
			assertNotNull(licence);
			String text = s.ui.ui(() -> widgets(s, licence, Text.class).get(0).getText());
			assertFalse(text.isBlank(), "licence text");
			select(s, widgets(s, licence, org.eclipse.swt.widgets.Button.class).get(0)); // Ok
			Thread.sleep(300);
			assertTrue(s.ui.ui(() -> licence.isDisposed()));
			end(s, custno);
		});
	}

	@Test
	void calculatorReturnsTheValueIntoTheFocusedField() throws Throwable {
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			s.ui.ui(() -> custno.setFocus());
			s.click("tooltip.manager.calc");
			org.eclipse.swt.widgets.Shell calc = window(s, "Vela Calc");
			assertNotNull(calc, "calculator");
			for (String k : new String[] { "4", "2", "R" }) {
				org.eclipse.swt.widgets.Button b = widgets(s, calc, org.eclipse.swt.widgets.Button.class).stream()
						.filter(x -> s.ui.ui(() -> x.getText()).equals(k)).findFirst().get();
				s.ui.ui(() -> { b.notifyListeners(SWT.Selection, new Event()); return null; });
			}
			assertTrue(s.ui.ui(() -> calc.isDisposed()));
			assertEquals("42", s.ui.ui(() -> custno.getText().trim()));
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("fields: CUSTNO='42'"), s.output());
		});
	}

	@Test
	void controlMessageFromTheHostDataQueue() throws Throwable {
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			s.key(custno, SWT.CR); // the script puts "IScreen posted with Enter" on the session's data queue
			waitDialog(s, "MessageBox.open"); // the message box of the control message
			type(s, '\r', SWT.CR);
			assertTrue(s.output().contains("reply to W DSPF1/FMT1: key ENTER"), s.output());
			end(s, s.field("123"));
		});
	}

	/** A client that ended while its control-message read waited on the session's queue leaves nothing that takes the next message. */
	@Test
	void controlMessageAfterAClientEndedWhileReading() throws Throwable {
		String queue = "/QSYS.LIB/IVLIB.LIB/SESS01.DTAQ";
		HostSession.run(dir, script(), s -> {
			Text custno = s.field("123");
			s.key(custno, SWT.CR); // the script puts "IScreen posted with Enter" on the session's data queue
			waitDialog(s, "MessageBox.open"); // while the box is open the client does not read
			com.ibm.as400.access.AS400 earlier = new com.ibm.as400.access.AS400("localhost", "IVUSER", "secret1".toCharArray());
			Thread read = new Thread(() -> {
				try {
					new com.ibm.as400.access.KeyedDataQueue(earlier, queue).read("C", -1, "EQ");
				} catch (Exception e) {
					// the connection ends under the read
				}
			});
			read.start();
			Thread.sleep(2000);
			earlier.disconnectAllServices(); // the earlier client ends while its read waits
			read.join(10000);
			com.ibm.as400.access.AS400 program = new com.ibm.as400.access.AS400("localhost", "IVUSER", "secret1".toCharArray());
			new com.ibm.as400.access.KeyedDataQueue(program, queue).write("C", String.format("%-513s", "IA second message")); // IV$$GBTYPE 1 + IV$$GBVALUE 512
			program.disconnectAllServices();
			type(s, '\r', SWT.CR);
			Thread.sleep(1000);
			waitDialog(s, "MessageBox.open"); // the client's next read takes it
			type(s, '\r', SWT.CR);
			end(s, s.field("123"));
		});
	}

	@Test
	void propertiesEditorWritesIntviewpropsAppliedOnTheNextScreen() throws Throwable {
		String script = "S\nI DSPF1 1:MYLIB MYLIB\n:show\nW DSPF1 FMT1 lib=MYLIB CUSTNO=123\nIF CF=CF03 GOTO end\nGOTO show\n:end\nC DSPF1\nD\n";
		HostSession session = HostSession.run(dir, script, s -> {
			Text custno = s.field("123");
			assertTrue(s.ui.ui(() -> custno.getEditable()));
			menu(s, 1, 0); // Modifica > Proprieta'
			org.eclipse.swt.widgets.Shell props = window(s, com.pelladex.intview.commons.Messages.getString("default.property"));
			assertNotNull(props);
			org.eclipse.swt.widgets.Combo combo = widgets(s, props, org.eclipse.swt.widgets.Combo.class).get(0);
			s.ui.ui(() -> {
				combo.select(combo.indexOf(com.pelladex.intview.commons.Messages.getString("text.enums.dftio")));
				combo.notifyListeners(SWT.Selection, new Event());
				return null;
			});
			// untick "enabled" (the check box after its label)
			s.ui.ui(() -> {
				Control[] cs = combo.getParent().getChildren();
				for (int i = 0; i < cs.length - 1; i++)
					if (cs[i] instanceof org.eclipse.swt.widgets.Label && ((org.eclipse.swt.widgets.Label) cs[i]).getText().equals(com.pelladex.intview.commons.Messages.getString("text.properties.enabledfld")))
						((org.eclipse.swt.widgets.Button) cs[i + 1]).setSelection(false);
				return null;
			});
			// another entry chosen before Salva: the edit of dftio is kept
			s.ui.ui(() -> {
				combo.select(combo.getSelectionIndex() == 0 ? 1 : 0);
				combo.notifyListeners(SWT.Selection, new Event());
				return null;
			});
			java.util.List<org.eclipse.swt.widgets.ToolItem> items = s.ui.ui(() -> HostSession.items(props));
			s.ui.ui(() -> { items.get(0).notifyListeners(SWT.Selection, new Event()); return null; }); // Salva
			select(s, items.get(1)); // Esci
			Thread.sleep(500);
			s.key(custno, SWT.CR); // the host shows the screen again
			Thread.sleep(1000);
			s.waitFor(() -> custno.isDisposed() ? true : null);
			Text again = s.field("123");
			assertFalse(s.ui.ui(() -> again.getEditable()), "input field not enabled on the next screen");
			s.leaving = true;
		});
		java.util.Properties p = new java.util.Properties();
		try (var in = Files.newInputStream(session.home.toPath().resolve("intview/intviewprops.xml"))) { p.loadFromXML(in); }
		assertEquals("false", p.getProperty(com.pelladex.intview.commons.Messages.getString("text.enums.dftio") + ".enabled"));
	}

	@Test
	void hostCommandRunsOnThePc() throws Throwable {
		Path mark = dir.resolve("ran");
		HostSession.run(dir, script().replaceFirst("\n:show", "\nP echo ran > " + mark + "\n:show"), s -> {
			Text custno = s.field("123");
			for (int i = 0; i < 50 && !Files.exists(mark); i++) Thread.sleep(100);
			assertTrue(Files.exists(mark), "host command run");
			end(s, custno);
		});
	}

	@Test
	void startupScriptRunsAtLogon() throws Throwable {
		Path mark = dir.resolve("started");
		Path script = Files.writeString(dir.resolve("startup.sh"), "#!/bin/sh\necho started > " + mark + "\n");
		assertTrue(script.toFile().setExecutable(true));
		java.util.Properties exts = new java.util.Properties();
		exts.setProperty("env.startup.script", script.toString());
		HostSession.run(dir, script(), exts, s -> {
			Text custno = s.field("123");
			for (int i = 0; i < 50 && !Files.exists(mark); i++) Thread.sleep(100);
			assertTrue(Files.exists(mark), "startup script run");
			end(s, custno);
		});
	}

	@Test
	void printManagerButtonOpensSpoolUI() throws Throwable {
		HostSession.run(dir, script(), s -> {
			s.field("123");
			s.click("tooltip.manager.velaprint");
			// the print manager starts: with no settings yet it asks for them first
			String st = waitDialog(s, "PropertySWTUI.open");
			assertTrue(st.contains("print.SpoolUI.<init>"), st);
			s.leaving = true;
		});
	}

	@Test
	void queryButtonOpensQuerySWTUI() throws Throwable {
		HostSession.run(dir, script(), s -> {
			s.field("123");
			s.click("tooltip.manager.velaextender");
			String st = waitDialog(s, "PropertySWTUI.open");
			assertTrue(st.contains("query.SWTUI.QuerySWTUI.<init>"), st);
			s.leaving = true;
		});
	}
}
