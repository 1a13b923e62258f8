package com.pelladex.intview.extensions.jobs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;

/**
 * The jobs extension ("Lavori"): its tab lists the user's active jobs of the IBM i (job list and job
 * information APIs through the remote command server), and the hold button holds the selected job.
 */
class JobsExtensionTest {

	@TempDir Path dir;

	/** The rows of the jobs tree: job name and status of each job. */
	static String rows(HostSession s, Tree tree) {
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
			Tree tree = s.waitFor(() -> (Tree) HostSession.all(s.main(), new ArrayList<>()).stream().filter(c -> c instanceof Tree && c.isVisible()).findFirst().orElse(null));
			assertNotNull(tree, "jobs tree");
			assertNotNull(s.waitFor(() -> rows(s, tree).isEmpty() ? null : true), "jobs listed");
			assertEquals("QPADEV0001=RUN |", rows(s, tree));
			s.ui.ui(() -> { tree.setSelection(tree.getItem(0).getItem(0)); return null; });
			s.click("tooltip.extensions.jobhld");
			assertTrue(s.waitOutput("rmtcmd: QSYS/HLDJOB JOB(123456/IVUSER/QPADEV0001)"), s.output());
			assertNotNull(s.waitFor(() -> rows(s, tree).equals("QPADEV0001=HLD |") ? true : null), rows(s, tree));
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
