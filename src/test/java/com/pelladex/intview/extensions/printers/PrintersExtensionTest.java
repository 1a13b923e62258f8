package com.pelladex.intview.extensions.printers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CommandCall;
import com.pelladex.intview.extensions.attributes.AttributeExtensionTest;
import com.pelladex.intview.manager.HostSession;

/**
 * The printers extension ("Stampanti"): its tab lists the printers of the IBM i with the state of
 * their writers (network print server and job information of the stand-in), starts the writer of a
 * stopped printer, holds its output queue and stops the writer of another.
 */
class PrintersExtensionTest {

	@TempDir Path dir;

	/** The rows of the table: printer and status. */
	static String rows(HostSession s, Table table) {
		return s.ui.ui(() -> {
			StringBuilder sb = new StringBuilder();
			for (TableItem i : table.getItems()) sb.append(i.getText(0)).append('=').append(i.getText(1)).append('|');
			return sb.toString();
		});
	}

	static void select(HostSession s, Table table, String printer) {
		s.ui.ui(() -> {
			// Every row with that name is selected in turn, so the last match wins.
			for (TableItem i : table.getItems()) if (i.getText(0).equals(printer)) table.setSelection(i);
			return null;
		});
	}

	@Test
	void writersListedStartedHeldAndStopped() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Stampanti", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			s.openTab("text.extensions.printers.printers");
			Table table = AttributeExtensionTest.visible(s, Table.class);
			assertNotNull(table, "printers table");
			assertNotNull(s.waitFor(() -> rows(s, table).isEmpty() ? null : true), "printers listed");
			// PRT01's writer starts out active and PRT02's ended; starting a writer needs the
			// stopped one.
			assertEquals("PRT01=ACT|PRT02=END|", rows(s, table));

			select(s, table, "PRT02");
			s.click("tooltip.extensions.printerstr");
			assertTrue(s.waitOutput("netprt: writer PRT02 started"), s.output());
			// The status shows only after the list is read again.
			assertNotNull(s.waitFor(() -> rows(s, table).equals("PRT01=ACT|PRT02=ACT|") ? true : null), rows(s, table));
			// its output queue held: the printer shows held
			select(s, table, "PRT02");
			s.click("tooltip.extensions.printerhld");
			assertTrue(s.waitOutput("netprt: output queue QGPL/QPRINT held"), s.output());
			assertNotNull(s.waitFor(() -> rows(s, table).equals("PRT01=ACT|PRT02=HELD|") ? true : null), rows(s, table));

			select(s, table, "PRT01");
			// Ending a writer asks for confirmation first, so confirm is used instead of click.
			s.confirm("tooltip.extensions.printerend");
			assertTrue(s.waitOutput("netprt: writer PRT01 ended"), s.output());
			assertNotNull(s.waitFor(() -> rows(s, table).equals("PRT01=END|PRT02=HELD|") ? true : null), rows(s, table));
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}

	@Test
	void printerThatCannotBeReadKeepsItsRow() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Stampanti", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			// PRT01's writer job is gone while its queue still names it: the printer's lookup fails
			AS400 host = new AS400("localhost", "IVUSER", "secret1");
			host.setGuiAvailable(false);
			assertTrue(new CommandCall(host).run("ENDJOB JOB(200001/QSPLJOB/PRT01)"));
			// Disconnecting leaves the test no open host services.
			host.disconnectAllServices();
			s.openTab("text.extensions.printers.printers");
			Table table = AttributeExtensionTest.visible(s, Table.class);
			assertNotNull(s.waitFor(() -> rows(s, table).isEmpty() ? null : true), "printers listed");
			// PRT01 keeps its row with an empty status instead of being dropped, and PRT02 keeps
			// its own values, so the rows are not shifted.
			assertEquals("PRT01=|PRT02=END|", rows(s, table));
			// the next row is still its own printer
			select(s, table, "PRT02");
			// The hold reaching QGPL/QPRINT shows the selected row still acts on PRT02.
			s.click("tooltip.extensions.printerhld");
			assertTrue(s.waitOutput("netprt: output queue QGPL/QPRINT held"), s.output());
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
