package com.pelladex.intview.extensions.attributes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;

/**
 * Extended attributes (extension "Gestione attributi estesi"): a rule of ivfieldrules for every
 * user protects the customer number of DSPF1/FMT1 and gives it its colours on the host screen.
 */
public class AttributeExtensionTest {

	@TempDir Path dir;

	/** A custom widget rule for CUSTNO of DSPF1/FMT1 (ivcclass, ivvclassparms) for every user, with the other extensions named; the user acts on the script's screen; the stand-in's output. */
	public static String widgetRule(Path dir, String widget, String parms, String script, HostSession.User user, String... extensions) throws Throwable {
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		try (Connection c = HostSession.database()) {
			c.createStatement().execute("delete from ivfieldrules where ivfile='DSPF1'");
			PreparedStatement p = c.prepareStatement("insert into ivfieldrules (ivuser, ivfield, ivrecord, ivfile, ivhidden, ivprotected, ivsetdft, ivonlydft,"
					+ " ivcclass, ivvclassparms) values ('*ALL', 'CUSTNO', 'FMT1', 'DSPF1', false, false, false, false, ?, ?)");
			p.setString(1, widget);
			p.setString(2, parms);
			p.execute();
		}
		Properties exts = new Properties();
		exts.setProperty("extension.Gestione attributi estesi", "true");
		for (String e : extensions) exts.setProperty("extension." + e, "true");
		try {
			return HostSession.run(dir, script, exts, user).output();
		} finally {
			try (Connection c = HostSession.database()) {
				c.createStatement().execute("delete from ivfieldrules where ivfile='DSPF1'");
			}
		}
	}

	public static <T extends Control> T visible(HostSession session, Class<T> type) throws InterruptedException {
		return session.waitFor(() -> HostSession.all(session.main(), new ArrayList<>()).stream()
				.filter(c -> type.isInstance(c) && c.isVisible()).map(type::cast).findFirst().orElse(null));
	}

	/** A custom widget rule (ivcclass CCheck, checked and unchecked values): the user ticks the box, F3 posts its value. */
	@Test
	void customWidgetRuleMakesTheFieldACheckBox() throws Throwable {
		String output = widgetRule(dir, "CCheck", "000456:000000", Files.readString(Path.of("stubs/ibmi/screen1.txt")), session -> {
			org.eclipse.swt.widgets.Button box = session.waitFor(() -> (org.eclipse.swt.widgets.Button) HostSession.all(session.main(), new ArrayList<>()).stream()
					.filter(c -> c instanceof org.eclipse.swt.widgets.Button && (c.getStyle() & SWT.CHECK) != 0 && c.isVisible()).findFirst().orElse(null));
			assertNotNull(box, "check box");
			session.ui.ui(() -> { box.setFocus(); box.setSelection(true); box.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event()); return null; });
			session.key(box, SWT.F3);
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		assertTrue(output.contains("fields: CUSTNO='456'"), output);
	}

	/** A combo rule (ivcclass CCombo, code;text values): the field offers the texts, and the code of the chosen one is posted. */
	@Test
	void comboRuleOffersTheTextsAndPostsTheCode() throws Throwable {
		String output = widgetRule(dir, "CCombo", "000123;Uno:000456;Due", Files.readString(Path.of("stubs/ibmi/screen1.txt")), session -> {
			org.eclipse.swt.custom.CCombo combo = visible(session, org.eclipse.swt.custom.CCombo.class);
			assertNotNull(combo, "combo");
			assertEquals("Uno|Due", session.ui.ui(() -> String.join("|", combo.getItems())));
			assertEquals("Uno", session.ui.ui(() -> combo.getText()));
			session.ui.ui(() -> { combo.setFocus(); combo.select(1); combo.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event()); return null; });
			session.key(combo, SWT.F3);
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		assertTrue(output.contains("fields: CUSTNO='456'"), output);
	}

	/** A button rule (ivcclass CButton, target field and value): the field is a button labelled with its value; pressing it writes the value into the target and posts the screen. */
	@Test
	void buttonRuleWritesItsValueAndPostsTheScreen() throws Throwable {
		String output = widgetRule(dir, "CButton", "CUSTNO:42", "S\nI DSPF1 1:MYLIB MYLIB\nW DSPF1 FMT1 lib=MYLIB CUSTNO=123\nC DSPF1\nD\n", session -> {
			com.pelladex.intview.video.views.CustButtonBase button = visible(session, com.pelladex.intview.video.views.CustButtonBase.class);
			assertNotNull(button, "button");
			assertEquals("000123", session.ui.ui(() -> button.getText().trim()));
			session.ui.ui(() -> { button.getShell().forceActive(); button.setFocus(); return null; });
			Thread.sleep(300);
			session.ui.display.asyncExec(() -> button.notifyListeners(SWT.MouseDown, new org.eclipse.swt.widgets.Event()));
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		assertTrue(output.contains("key ENTER") && output.contains("fields: CUSTNO='42'"), output);
	}

	/** A date rule (ivcclass CDate, format GGMMAA): Ctrl+Space in the field opens the date chooser, whose choice is written into the field. */
	@Test
	void dateRuleChooserWritesTheChosenDate() throws Throwable {
		String output = widgetRule(dir, "CDate", "GGMMAA", "S\nI DSPF1 1:MYLIB MYLIB\nW DSPF1 FMT1 lib=MYLIB CUSTNO=123\nC DSPF1\nD\n", session -> {
			Text custno = session.field("123");
			session.ui.ui(() -> { custno.getShell().forceActive(); custno.setFocus(); return null; });
			Thread.sleep(300);
			session.ui.display.asyncExec(() -> {
				org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
				e.stateMask = SWT.CTRL;
				e.character = ' ';
				custno.notifyListeners(SWT.KeyDown, e);
			});
			org.eclipse.swt.widgets.DateTime calendar = session.waitFor(() -> {
				for (org.eclipse.swt.widgets.Shell sh : session.main().getShells())
					for (Control c : HostSession.all(sh, new ArrayList<>())) if (c instanceof org.eclipse.swt.widgets.DateTime && c.isVisible()) return (org.eclipse.swt.widgets.DateTime) c;
				return null;
			});
			assertNotNull(calendar, "date chooser");
			org.eclipse.swt.widgets.Button choose = session.ui.ui(() -> (org.eclipse.swt.widgets.Button) HostSession.all(calendar.getShell(), new ArrayList<>()).stream()
					.filter(c -> c instanceof org.eclipse.swt.widgets.Button).findFirst().get());
			session.ui.ui(() -> { calendar.setDate(2024, 2, 5); return null; });
			session.ui.display.asyncExec(() -> choose.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event()));
			assertNotNull(session.waitFor(() -> "050324".equals(custno.getText()) ? true : null), "the chosen date in the field");
			session.key(custno, SWT.F3);
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		assertTrue(output.contains("fields: CUSTNO='50324'"), output);
	}

	/** A hidden rule (ivcclass CHide): the field is not shown, yet its value is posted; a link rule (CLnk, type and target): the value is shown as a link. */
	@Test
	void hiddenAndLinkRules() throws Throwable {
		String screen = "S\nI DSPF1 1:MYLIB MYLIB\nW DSPF1 FMT1 lib=MYLIB CUSTNO=123\nC DSPF1\nD\n";
		String output = widgetRule(dir, "CHide", "", screen, session -> {
			Label hidden = session.waitFor(() -> (Label) HostSession.all(session.main(), new ArrayList<>()).stream()
					.filter(c -> c instanceof Label && ((Label) c).getText().contains("123")).findFirst().orElse(null));
			assertNotNull(hidden, "the field's label");
			assertFalse(session.ui.ui(() -> hidden.isVisible()), "hidden");
			session.key(hidden, SWT.F3);
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		assertTrue(output.contains("fields: CUSTNO='123'"), output);
		widgetRule(dir.resolve("link"), "CLnk", "MAIL:?", screen, session -> {
			org.eclipse.swt.widgets.Link link = visible(session, org.eclipse.swt.widgets.Link.class);
			assertNotNull(link, "link");
			assertTrue(session.ui.ui(() -> link.getText()).matches("<a>0*123</a>"), session.ui.ui(() -> link.getText()));
			session.leaving = true;
		});
	}

	/** On the right-click menu of CUSTNO the user chooses the action of the given description. */
	static void chooseAction(HostSession session, String description) throws Exception {
		Text custno = session.field("123");
		session.ui.display.asyncExec(() -> {
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.button = 3;
			custno.notifyListeners(SWT.MouseDown, e);
		});
		org.eclipse.swt.widgets.MenuItem item = session.waitFor(() -> java.util.Arrays.stream(custno.getMenu().getItems())
				.filter(i -> description.equals(i.getText())).findFirst().orElse(null));
		assertNotNull(item, "action in the field's menu");
		session.ui.display.asyncExec(() -> { custno.getMenu().setVisible(false); item.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event()); });
	}

	/** A session with the field actions of ivfieldactions: the right-click menu of CUSTNO offers the action, and its ATxt writes 000789 and posts the screen. */
	public static void fieldActionFromTheRightClickMenu(Path dir, String description) throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Gestione attributi estesi", "true");
		String script = "S\nI DSPF1 1:MYLIB MYLIB\n:show\nW DSPF1 FMT1 lib=MYLIB CUSTNO=123\nIF CF=CF03 GOTO end\nGOTO show\n:end\nC DSPF1\nD\n";
		HostSession s = HostSession.run(dir, script, exts, session -> {
			chooseAction(session, description);
			assertTrue(session.waitOutput("CUSTNO='789'"), session.output());
			Text again = session.field("123");
			session.key(again, SWT.F3);
			assertTrue(session.waitOutput("screen: sent D"), session.output());
		});
		assertTrue(s.output().contains("key ENTER, indicators on: none, record FMT1"), s.output());
	}

	/** A chart action (ChartSql) stored as its editor writes it: the select's rows open in the view, with no other query run before and no parameters asked. */
	@Test
	void chartActionShowsTheRowsOfItsSelect() throws Throwable {
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		try (Connection c = HostSession.database()) {
			c.createStatement().execute("delete from ivfieldactions where ivafile='DSPF1'");
			c.createStatement().execute("insert into ivfieldactions (ivauser, ivafield, ivarecord, ivafile, ivaprg, ivaclass, ivadescr, ivaclassparms)"
					+ " values ('*ALL', 'CUSTNO', 'FMT1', 'DSPF1', 0, 'ChartSql', 'Fatturato', 'select clnom, clfat from mylib.clienti;false;Fatturato;CLNOM;1;CLFAT@CLNOM;barre')");
		}
		Properties exts = new Properties();
		exts.setProperty("extension.Gestione attributi estesi", "true");
		try {
			HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, session -> {
				chooseAction(session, "Fatturato");
				org.eclipse.swt.widgets.Table rows = session.waitFor(() -> java.util.Arrays.stream(session.ui.display.getShells())
						.flatMap(sh -> HostSession.all(sh, new ArrayList<>()).stream()).filter(c -> c instanceof org.eclipse.swt.widgets.Table
								&& java.util.Arrays.stream(((org.eclipse.swt.widgets.Table) c).getItems()).anyMatch(r -> r.getText(0).trim().equals("Rossi Mario Srl")))
						.map(org.eclipse.swt.widgets.Table.class::cast).findFirst().orElse(null));
				assertNotNull(rows, "the select's rows");
				session.ui.ui(() -> { rows.getShell().close(); return null; });
				session.key(session.field("123"), SWT.F3);
				assertTrue(session.waitOutput("screen: sent D"), session.output());
			});
		} finally {
			try (Connection c = HostSession.database()) {
				c.createStatement().execute("delete from ivfieldactions where ivafile='DSPF1'");
			}
		}
	}

	/** A rule protecting the field, with colours and a tooltip: the field's widget is read-only, coloured and carries the tooltip shown on hover. */
	@Test
	void fieldRuleProtectsAndColoursTheField() throws Throwable {
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		try (Connection c = HostSession.database();
				PreparedStatement p = c.prepareStatement("insert into ivfieldrules (ivuser, ivfield, ivrecord, ivfile, ivhidden, ivprotected,"
						+ " ivsetdft, ivonlydft, ivbackground, ivforeground, ivtooltip) values ('*ALL', 'CUSTNO', 'FMT1', 'DSPF1', false, true, false, false, ?, ?, 'Codice del cliente')")) {
			c.createStatement().execute("delete from ivfieldrules where ivfile='DSPF1'");
			p.setInt(1, SWT.COLOR_YELLOW);
			p.setInt(2, SWT.COLOR_RED);
			p.execute();
		}
		Properties exts = new Properties();
		exts.setProperty("extension.Gestione attributi estesi", "true");
		try {
			HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
				Control custno = s.waitFor(() -> HostSession.all(s.main(), new ArrayList<>()).stream()
						.filter(c -> c.isVisible() && (c instanceof Text && ((Text) c).getText().contains("123") || c instanceof Label && ((Label) c).getText().contains("123")))
						.findFirst().orElse(null));
				assertNotNull(custno, "customer number");
				assertTrue(s.ui.ui(() -> custno instanceof Label || !((Text) custno).getEditable()), "protected");
				assertEquals(s.ui.ui(() -> s.ui.display.getSystemColor(SWT.COLOR_YELLOW).getRGB()), s.ui.ui(() -> custno.getBackground().getRGB()));
				assertEquals(s.ui.ui(() -> s.ui.display.getSystemColor(SWT.COLOR_RED).getRGB()), s.ui.ui(() -> custno.getForeground().getRGB()));
				assertEquals("Codice del cliente", s.ui.ui(() -> custno.getToolTipText()));
				s.key(custno, SWT.F3);
				assertTrue(s.waitOutput("screen: sent D"), s.output());
			});
		} finally {
			try (Connection c = HostSession.database()) {
				c.createStatement().execute("delete from ivfieldrules where ivfile='DSPF1'");
			}
		}
	}
}
