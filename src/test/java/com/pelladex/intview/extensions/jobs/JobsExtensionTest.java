package com.pelladex.intview.extensions.jobs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.extensions.attributes.AttributeExtensionTest;
import com.pelladex.intview.manager.HostSession;

/**
 * The jobs extension ("Lavori"): its tab lists the user's active jobs of the IBM i (job list and job
 * information APIs through the remote command server), and the hold button holds the selected job.
 */
class JobsExtensionTest {

	@TempDir Path dir;

	/** The rows of the jobs tree: job name and status of each job. */
	static String rows(HostSession s, Tree tree) {
		// SWT widgets may only be read on the UI thread.
		return s.ui.ui(() -> {
			StringBuilder sb = new StringBuilder();
			for (TreeItem group : tree.getItems())
				for (TreeItem job : group.getItems()) sb.append(job.getText(2)).append('=').append(job.getText(5)).append('|');
			return sb.toString();
		});
	}

	@Test
	void userJobListedAndHeld() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Lavori", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			s.openTab("default.jobs");
			Tree tree = AttributeExtensionTest.visible(s, Tree.class);
			assertNotNull(tree, "jobs tree");
			// The first listing arrives after the tab opens, so an empty tree means not ready.
			assertNotNull(s.waitFor(() -> rows(s, tree).isEmpty() ? null : true), "jobs listed");
			assertEquals("QPADEV0001=RUN |", rows(s, tree));
			// This selects the first job of the first group. setSelection sends no selection
			// event.
			s.ui.ui(() -> { tree.setSelection(tree.getItem(0).getItem(0)); return null; });
			s.click("tooltip.extensions.jobhld");
			// HLDJOB names the job as number/user/name.
			assertTrue(s.waitOutput("rmtcmd: QSYS/HLDJOB JOB(123456/IVUSER/QPADEV0001)"), s.output());
			// The status changes only once the list is read again, hence the wait.
			assertNotNull(s.waitFor(() -> rows(s, tree).equals("QPADEV0001=HLD |") ? true : null), rows(s, tree));
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}

	/** "Dettagli lavoro" of a held job: its log from the settings' joblog lines, then the stand-in's own "held" message. */
	@Test
	void jobLogOfAHeldJob() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Lavori", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			s.openTab("default.jobs");
			Tree tree = AttributeExtensionTest.visible(s, Tree.class);
			assertNotNull(s.waitFor(() -> rows(s, tree).isEmpty() ? null : true), "jobs listed");
			s.ui.ui(() -> { tree.setSelection(tree.getItem(0).getItem(0)); return null; });
			s.click("tooltip.extensions.jobhld");
			assertNotNull(s.waitFor(() -> rows(s, tree).equals("QPADEV0001=HLD |") ? true : null), rows(s, tree));
			// The selection is set again because the refresh may have rebuilt the items.
			s.ui.ui(() -> { tree.setSelection(tree.getItem(0).getItem(0)); return null; });
			s.click("tooltip.extensions.jobview");
			// The details shell is a child of a top-level shell. It is matched by title prefix,
			// since its title goes on past the message text.
			Shell details = s.waitFor(() -> {
				for (Shell sh : s.ui.display.getShells())
					for (Shell c : sh.getShells())
						if (c.isVisible() && c.getText().startsWith(Messages.getString("text.extensions.jobs.jobsdetails"))) return c;
				return null;
			});
			assertNotNull(details, "job details");
			String log = s.ui.ui(() -> ((StyledText) HostSession.all(details, new ArrayList<>()).stream().filter(c -> c instanceof StyledText).findFirst().get()).getText());
			// The joblog lines come first, and the hold adds the last line.
			assertEquals("Job 123456/IVUSER/QPADEV0001 started in subsystem QINTER in QSYS.\nCALL PGM(MYLIB/ORDERS)\nError found on CALL command.\n"
					+ "Job 123456/IVUSER/QPADEV0001 held.\n", log);
			Button ok = s.ui.ui(() -> (Button) HostSession.all(details, new ArrayList<>()).stream().filter(c -> c instanceof Button).findFirst().get());
			// Pressing through asyncExec runs the handler on the UI thread while this thread waits
			// for the shell to close.
			s.ui.display.asyncExec(() -> ok.notifyListeners(SWT.Selection, new Event()));
			assertNotNull(s.waitFor(() -> details.isDisposed() ? true : null), "details closed");
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
