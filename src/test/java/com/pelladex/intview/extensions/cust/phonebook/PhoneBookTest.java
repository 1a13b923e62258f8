package com.pelladex.intview.extensions.cust.phonebook;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.extensions.attributes.AttributeExtensionTest;
import com.pelladex.intview.manager.HostSession;

/**
 * The phone book ("Rubrica telefonica"): its tab finds the entries of SAGAGEN.RUBRI00F on the IBM
 * i's database by a part of the name, with their internal contacts (RUBRI02F), or by the code.
 */
class PhoneBookTest {

	@TempDir Path dir;

	/** The entries of the tree: code, name and the names of their internals (in any order: sorted). */
	static String rows(HostSession s, Tree tree) {
		return s.ui.ui(() -> {
			StringBuilder sb = new StringBuilder();
			for (TreeItem e : tree.getItems()) {
				sb.append(e.getText(0)).append('=').append(e.getText(1));
				// Internals are sorted, so the database's order does not matter. For example:
				// "00000042=Rossi Mario Srl,Magazzino,Ufficio acquisti|".
				java.util.Arrays.stream(e.getItems()).map(i -> i.getText(1)).sorted().forEach(n -> sb.append(',').append(n));
				sb.append('|');
			}
			return sb.toString();
		});
	}

	/** Types the name part and the code and presses "Posizionamento". */
	static void find(HostSession s, List<Text> fields, Button find, String name, String code) {
		// The first Text is the name part and the second the code.
		s.ui.ui(() -> { fields.get(0).setText(name); fields.get(1).setText(code); return null; });
		// asyncExec keeps the test thread out of the search handler, and the results are polled.
		s.ui.display.asyncExec(() -> find.notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	void entriesFoundByNameAndByCode() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Rubrica telefonica", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			s.openTabTitled("Rubrica telefonica");
			Tree tree = AttributeExtensionTest.visible(s, Tree.class);
			assertNotNull(tree, "phone book");
			List<Text> fields = s.ui.ui(() -> HostSession.all(tree.getParent(), new ArrayList<>()).stream().filter(c -> c instanceof Text).map(c -> (Text) c).toList());
			Button find = s.ui.ui(() -> (Button) HostSession.all(tree.getParent(), new ArrayList<>()).stream().filter(c -> c instanceof Button).findFirst().get());
			// The lower-case "ross" finds "Rossi Mario Srl", as the assertion below expects.
			find(s, fields, find, "ross", "");
			assertNotNull(s.waitFor(() -> rows(s, tree).isEmpty() ? null : true), "entries found");
			assertEquals("00000042=Rossi Mario Srl,Magazzino,Ufficio acquisti|", rows(s, tree));
			// Emptying the tree lets the next wait see the new search's rows rather than the old
			// ones.
			s.ui.ui(() -> { tree.removeAll(); return null; });
			// Code "7" finds the entry shown as 00000007.
			find(s, fields, find, "", "7");
			assertNotNull(s.waitFor(() -> rows(s, tree).isEmpty() ? null : true), "entry found by code");
			assertEquals("00000007=Bianchi Spa|", rows(s, tree));
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
