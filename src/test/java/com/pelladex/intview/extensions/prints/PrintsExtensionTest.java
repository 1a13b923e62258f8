package com.pelladex.intview.extensions.prints;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.extensions.attributes.AttributeExtensionTest;
import com.pelladex.intview.manager.HostSession;

/**
 * The prints extension ("Stampe"): its tab lists the user's spooled files of the IBM i by output
 * queue (network print server of the stand-in, spooled files of stubs/ibmi/spool), shows one's
 * properties, answers the message another waits on, and holds, releases and deletes one.
 */
class PrintsExtensionTest {

	@TempDir Path dir;

	/** The rows of the tree: queue, file name and status of each spooled file. */
	static String rows(HostSession s, Tree tree) {
		return s.ui.ui(() -> {
			StringBuilder sb = new StringBuilder();
			for (TreeItem group : tree.getItems())
				for (TreeItem f : group.getItems()) sb.append(f.getText(0)).append('/').append(f.getText(1)).append('=').append(f.getText(3)).append('|');
			return sb.toString();
		});
	}

	static void select(HostSession s, Tree tree, String name) {
		s.ui.ui(() -> {
			for (TreeItem group : tree.getItems())
				for (TreeItem f : group.getItems()) if (f.getText(1).equals(name)) tree.setSelection(f);
			return null;
		});
	}

	/**
	 * With text null, the first control of the type is taken. Otherwise only a Button with exactly
	 * that label matches, so any other type never matches a text.
	 */
	static <T extends Control> T find(HostSession s, Shell shell, Class<T> type, String text) {
		return s.ui.ui(() -> HostSession.all(shell, new ArrayList<>()).stream().filter(type::isInstance).map(type::cast)
				.filter(c -> text == null || (c instanceof Button && text.equals(((Button) c).getText()))).findFirst().orElse(null));
	}

	static void press(HostSession s, Button b) {
		// Through asyncExec the handler may open dialogs while the test thread stays free to wait.
		s.ui.display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	void spooledFilesListedShownAnsweredHeldReleasedDeleted() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Stampe", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			s.openTab("text.extensions.print.prints");
			Tree tree = AttributeExtensionTest.visible(s, Tree.class);
			assertNotNull(tree, "spooled files tree");
			assertNotNull(s.waitFor(() -> rows(s, tree).isEmpty() ? null : true), "spooled files listed");
			// ETICHETTE on PRT01 waits on a message, while QSYSPRT on QPRINT is ready.
			assertEquals("PRT01/ETICHETTE=*MESSAGE|QPRINT/QSYSPRT=*READY|", rows(s, tree));

			// properties of the invoice
			select(s, tree, "QSYSPRT");
			s.click("tooltip.extensions.printmod");
			Shell props = s.dialog("text.extensions.print.printproperty");
			assertNotNull(props, "properties dialog");
			// The queue combo shows the output queue as an IFS path.
			assertEquals("/QSYS.LIB/QGPL.LIB/QPRINT.OUTQ", s.ui.ui(() -> find(s, props, Combo.class, null).getText()));
			// reduce keeps the last spinner, which is taken as the copies count.
			assertEquals(1, (int) s.ui.ui(() -> HostSession.all(props, new ArrayList<>()).stream().filter(c -> c instanceof Spinner)
					.map(c -> ((Spinner) c).getSelection()).reduce((a, b) -> b).get())); // copies
			press(s, find(s, props, Button.class, Messages.getString("default.exit")));

			// the labels' message, answered
			select(s, tree, "ETICHETTE");
			s.click("tooltip.extensions.printmsg");
			Shell msg = s.dialog("text.extensions.print.printmessage");
			assertNotNull(msg, "message dialog");
			// The multi-line text holds the message and the single-line one takes the reply.
			assertEquals("Caricare le etichette nella stampante PRT01 (C G)", s.ui.ui(() -> HostSession.all(msg, new ArrayList<>()).stream()
					.filter(c -> c instanceof Text && (c.getStyle() & SWT.MULTI) != 0).map(c -> ((Text) c).getText()).findFirst().get()));
			s.ui.ui(() -> { HostSession.all(msg, new ArrayList<>()).stream().filter(c -> c instanceof Text && (c.getStyle() & SWT.MULTI) == 0)
					.forEach(c -> ((Text) c).setText("G")); return null; });
			press(s, find(s, msg, Button.class, Messages.getString("default.reply")));
			// ETICHETTE is spooled file 2 of the job and QSYSPRT is number 1.
			assertTrue(s.waitOutput("netprt: reply G to the message of spooled file ETICHETTE 2 of job 123456/IVUSER/QPADEV0001"), s.output());

			// hold, release, delete the invoice
			select(s, tree, "QSYSPRT");
			s.click("tooltip.extensions.printhld");
			assertTrue(s.waitOutput("netprt: spooled file QSYSPRT 1 of job 123456/IVUSER/QPADEV0001 held"), s.output());
			// ETICHETTE reads *HELD once its message is answered; only QSYSPRT changes through
			// hold and release.
			assertNotNull(s.waitFor(() -> rows(s, tree).equals("PRT01/ETICHETTE=*HELD|QPRINT/QSYSPRT=*HELD|") ? true : null), rows(s, tree));
			select(s, tree, "QSYSPRT");
			s.click("tooltip.extensions.printrls");
			assertTrue(s.waitOutput("netprt: spooled file QSYSPRT 1 of job 123456/IVUSER/QPADEV0001 released"), s.output());
			assertNotNull(s.waitFor(() -> rows(s, tree).equals("PRT01/ETICHETTE=*HELD|QPRINT/QSYSPRT=*READY|") ? true : null), rows(s, tree));
			select(s, tree, "QSYSPRT");
			// Deleting asks for confirmation first.
			s.confirm("tooltip.extensions.printdel");
			assertTrue(s.waitOutput("netprt: spooled file QSYSPRT 1 of job 123456/IVUSER/QPADEV0001 deleted"), s.output());
			// The deleted file leaves the tree and ETICHETTE stays.
			assertNotNull(s.waitFor(() -> rows(s, tree).equals("PRT01/ETICHETTE=*HELD|") ? true : null), rows(s, tree));
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
