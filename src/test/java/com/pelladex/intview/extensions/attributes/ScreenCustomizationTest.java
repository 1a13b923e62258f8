package com.pelladex.intview.extensions.attributes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;

/**
 * Screen customization (extension "Pers.video"): its tab asks for a security administrator of the
 * IBM i (sign-on, then the user list and user information through the remote command server) and
 * the profile to customize (*ALL), lists the fields of the screen, and a double click opens the
 * field's attribute editor, with its help and actions editors.
 */
class ScreenCustomizationTest {

	@TempDir Path dir;

	static <T extends Control> T widget(HostSession s, Shell sh, Class<T> type, String text) {
		return s.ui.ui(() -> HostSession.all(sh, new ArrayList<>()).stream().filter(c -> type.isInstance(c)
				&& (text == null || (c instanceof Button && ((Button) c).getText().equals(text)))).map(type::cast).findFirst().orElse(null));
	}

	static void press(HostSession s, Button b) {
		s.ui.display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
	}

	/** The user opens the tab, signs on as IVUSER and picks *ALL: the table of the screen's fields. */
	static Table fields(HostSession s) throws Exception {
		s.openTab("text.extensions.attribs.videocust");
		Shell request = s.dialog("text.extensions.attribs.userrequest");
		assertNotNull(request, "user request");
		s.ui.ui(() -> {
			List<Control> texts = HostSession.all(request, new ArrayList<>()).stream().filter(c -> c instanceof Text).toList();
			((Text) texts.get(0)).setText("IVUSER");
			((Text) texts.get(1)).setText("secret1");
			return null;
		});
		Button confirm = widget(s, request, Button.class, "Conferma");
		press(s, confirm);
		assertTrue(s.waitOutput("rmtcmd: user information of IVUSER"), s.output());
		assertNotNull(s.waitFor(() -> HostSession.all(request, new ArrayList<>()).stream()
				.anyMatch(c -> c instanceof org.eclipse.swt.widgets.Combo && c.isEnabled()) ? true : null), "profiles listed");
		press(s, confirm);
		return widget(s, s.main(), Table.class, null);
	}

	/** The same, then a double click on the CUSTNO row: the attribute editor. */
	static Shell editor(HostSession s) throws Exception {
		Table fields = fields(s);
		int row = s.waitFor(() -> {
			for (int i = 0; i < fields.getItemCount(); i++) if (fields.getItem(i).getText(2).equals("CUSTNO")) return i;
			return null;
		});
		s.ui.display.asyncExec(() -> {
			fields.setSelection(row);
			fields.notifyListeners(SWT.DefaultSelection, new Event());
		});
		Shell editor = s.dialog("text.extensions.attribs.attribsmodif");
		assertNotNull(editor, "attribute editor");
		return editor;
	}

	static void end(HostSession s) throws Exception {
		s.key(s.field("123"), SWT.F3);
		assertTrue(s.waitOutput("screen: sent D"), s.output());
	}

	static void clear(String table, String fileColumn) throws Exception {
		HostSession.ensureDatabase(Path.of("stubs/ibmi/repository"));
		try (Connection c = HostSession.database()) {
			c.createStatement().execute("delete from " + table + " where " + fileColumn + "='DSPF1'");
		}
	}

	static HostSession run(Path dir, HostSession.User user) throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Pers.video", "true");
		return HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, user);
	}

	/**
	 * In the attribute editor of CUSTNO the user opens the actions editor, adds an action of the
	 * given class (its index in the list), fills its texts, stores it and ends the session.
	 */
	static void addAction(HostSession s, int type, java.util.function.Consumer<List<Text>> fill) throws Exception {
		Shell editor = editor(s);
		press(s, widget(s, editor, Button.class, "Azioni"));
		Shell actions = s.dialog("text.actions.modactfld");
		assertNotNull(actions, "actions editor");
		press(s, widget(s, actions, Button.class, "Aggiungi"));
		Button ok = s.waitFor(() -> widget(s, actions, Button.class, "OK"));
		s.ui.ui(() -> {
			org.eclipse.swt.widgets.Combo types = widget(s, actions, org.eclipse.swt.widgets.Combo.class, null);
			types.select(type);
			types.notifyListeners(SWT.Selection, new Event());
			fill.accept(HostSession.all(actions, new ArrayList<>()).stream().filter(c -> c instanceof Text).map(Text.class::cast).toList());
			return null;
		});
		press(s, ok);
		assertNotNull(s.waitFor(() -> ok.isDisposed() ? true : null), "action added");
		press(s, widget(s, actions, Button.class, "Memorizza"));
		assertNotNull(s.waitFor(() -> actions.isDisposed() ? true : null), "actions editor closed");
		press(s, widget(s, editor, Button.class, "Annulla"));
		end(s);
	}

	@Test
	void protectedFieldRuleSavedForAllUsers() throws Throwable {
		clear("ivfieldrules", "ivfile");
		run(dir, s -> {
			Shell editor = editor(s);
			Button protect = widget(s, editor, Button.class, "Campo protetto");
			s.ui.ui(() -> { protect.setSelection(true); return null; });
			press(s, widget(s, editor, Button.class, "Conferma"));
			assertNotNull(s.waitFor(() -> editor.isDisposed() ? true : null), "editor closed");
			end(s);
		});
		try (Connection c = HostSession.database();
				ResultSet r = c.createStatement().executeQuery("select ivuser, ivprotected, ivhidden from ivfieldrules where ivfile='DSPF1' and ivrecord='FMT1' and ivfield='CUSTNO'")) {
			assertTrue(r.next(), "rule stored");
			assertEquals("*ALL", r.getString(1).trim());
			assertTrue(r.getBoolean(2));
			assertFalse(r.getBoolean(3));
		}
	}

	@Test
	void fieldHelpWrittenInTheHelpEditor() throws Throwable {
		clear("ivfieldhelp", "ivhfile");
		run(dir, s -> {
			Shell editor = editor(s);
			press(s, widget(s, editor, Button.class, "Aiuto parametri"));
			Shell help = s.dialog("text.help.helpmgr");
			assertNotNull(help, "help editor");
			s.ui.ui(() -> { widget(s, help, Text.class, null).setText("Number of the customer"); return null; });
			press(s, widget(s, help, Button.class, "Memorizza"));
			assertNotNull(s.waitFor(() -> help.isDisposed() ? true : null), "help editor closed");
			press(s, widget(s, editor, Button.class, "Annulla"));
			end(s);
		});
		try (Connection c = HostSession.database();
				ResultSet r = c.createStatement().executeQuery("select ivhtext from ivfieldhelp where ivhfile='DSPF1' and ivhrecord='FMT1' and ivhfield='CUSTNO'")) {
			assertTrue(r.next(), "help stored");
			assertEquals("Number of the customer", r.getString(1));
		}
	}

	/** An action added in the actions editor is stored in ivfieldactions, and the next session offers and runs it. */
	@Test
	void fieldActionAddedInTheActionsEditor() throws Throwable {
		clear("ivfieldactions", "ivafile");
		// the text action (ATxt, fifth of the classes), its description and its text
		run(dir, s -> addAction(s, 4, texts -> {
			texts.get(0).setText("Cliente 789");
			texts.get(1).setText("000789");
		}));
		try (Connection c = HostSession.database();
				ResultSet r = c.createStatement().executeQuery("select ivauser, ivaprg, ivadescr, ivaclass from ivfieldactions where ivafile='DSPF1' and ivarecord='FMT1' and ivafield='CUSTNO'")) {
			assertTrue(r.next(), "action stored");
			assertEquals("*ALL", r.getString(1).trim());
			assertEquals(0, r.getInt(2));
			assertEquals("Cliente 789", r.getString(3));
			assertEquals("ATxt", r.getString(4));
		}
		// the next session offers it on the field's right-click menu (extension Gestione attributi estesi) and runs it
		try {
			AttributeExtensionTest.fieldActionFromTheRightClickMenu(dir.resolve("next"), "Cliente 789");
		} finally {
			clear("ivfieldactions", "ivafile");
		}
	}

	/** An image action (AImg) whose folder is typed with a ';', the separator of its parameters: the ';' is refused and five parameters are stored. */
	@Test
	void imageActionFolderTakesNoSeparator() throws Throwable {
		clear("ivfieldactions", "ivafile");
		try {
			// the image action, third of the classes: its description, folder (typed a key at a time) and name
			run(dir, s -> addAction(s, 2, texts -> {
				texts.get(0).setText("Foto");
				for (char ch : "/srv/foto;vecchie".toCharArray()) texts.get(1).insert(String.valueOf(ch));
				texts.get(2).setText("$FIELD$");
			}));
			try (Connection c = HostSession.database();
					ResultSet r = c.createStatement().executeQuery("select ivaclass, ivaclassparms from ivfieldactions where ivafile='DSPF1' and ivafield='CUSTNO'")) {
				assertTrue(r.next(), "action stored");
				assertEquals("AImg", r.getString(1));
				assertEquals(5, r.getString(2).split(";", -1).length, r.getString(2));
			}
		} finally {
			clear("ivfieldactions", "ivafile");
		}
	}

	/** "Associa Grafici": a chart of ivchart is added to the screen's charts and saved in ivchartview. */
	@Test
	void chartAssignedToTheScreen() throws Throwable {
		clear("ivchartview", "chviewvideofile");
		try (Connection c = HostSession.database()) {
			c.createStatement().execute("delete from ivchart where charttit='Vendite'");
			c.createStatement().execute("insert into ivchart (charttit, chartsql, chartparms, charttime, chartuser, chartinfo, chartprg) values ('Vendite', 'select 1', '', '', '*ALL', '', 0)");
		}
		run(dir, s -> {
			Table fields = fields(s);
			assertNotNull(s.waitFor(() -> fields.getItemCount() > 0 ? true : null), "fields listed");
			press(s, widget(s, s.main(), Button.class, "Associa Grafici"));
			Shell assign = s.dialog("text.chart.actions.modactass");
			assertNotNull(assign, "chart assignment");
			Table charts = widget(s, assign, Table.class, null);
			assertEquals("Vendite", s.ui.ui(() -> charts.getItem(0).getText(1)));
			s.ui.ui(() -> { charts.setSelection(0); return null; });
			press(s, widget(s, assign, Button.class, "Aggiungi"));
			press(s, widget(s, assign, Button.class, "Salva"));
			assertNotNull(s.waitFor(() -> assign.isDisposed() ? true : null), "assignment saved");
			end(s);
		});
		try (Connection c = HostSession.database();
				ResultSet r = c.createStatement().executeQuery("select chviewuser, chviewvideoformat, charttit from ivchartview inner join ivchart on chartid2=chartid where chviewvideofile='DSPF1'")) {
			assertTrue(r.next(), "chart view stored");
			assertEquals("*ALL", r.getString(1).trim());
			assertEquals("FMT1", r.getString(2).trim());
			assertEquals("Vendite", r.getString(3));
		}
	}
}
