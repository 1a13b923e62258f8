package com.pelladex.intview.extensions.printers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.HostSession;

/**
 * The printers extension ("Stampanti"): its button "Rispondi al messaggio" lists the messages of
 * QSYSOPR (the stand-in's msgq.QSYSOPR lines) and replies to an inquiry message.
 */
class SysoprMessagesTest {

	@TempDir Path dir;

	/**
	 * This searches the children of each top-level shell for a visible one with exactly this
	 * title, and returns null until one appears.
	 */
	static Shell dialog(HostSession s, String title) throws InterruptedException {
		return s.waitFor(() -> {
			for (Shell sh : s.ui.display.getShells())
				for (Shell c : sh.getShells())
					if (c.isVisible() && title.equals(c.getText())) return c;
			return null;
		});
	}

	/** The rows of the table: text, and "?" for a message that needs a reply. */
	static String rows(HostSession s, Table table) {
		return s.ui.ui(() -> {
			StringBuilder sb = new StringBuilder();
			// A row with item data is an inquiry and is marked "?".
			for (TableItem i : table.getItems()) sb.append(i.getData() != null ? "?" : "").append(i.getText()).append('|');
			return sb.toString();
		});
	}

	@Test
	void sysoprInquiryAnswered() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Stampanti", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			s.openTab("text.extensions.printers.printers");
			// the printer list needs the network print server: where it is not served, its error box is closed
			Thread.sleep(3000);
			Shell error = s.ui.ui(() -> Arrays.stream(s.ui.display.getShells()).flatMap(sh -> Arrays.stream(sh.getShells()))
					.filter(c -> c.isVisible() && Messages.getString("default.error").equals(c.getText())).findFirst().orElse(null));
			if (error != null) s.ui.ui(() -> { error.dispose(); return null; });
			s.click("tooltip.extensions.printermsg");
			Shell viewer = dialog(s, Messages.getString("text.extensions.printers.sysoprmgr"));
			assertNotNull(viewer, "QSYSOPR messages");
			Table table = s.ui.ui(() -> (Table) HostSession.all(viewer, new ArrayList<>()).stream().filter(c -> c instanceof Table).findFirst().get());
			// The inquiry is listed first and marked, and the other message needs no reply.
			assertEquals("?Record not added. Member ORDERS is full. (C I 9999)|Job 123457/QUSER/QZRCSRVS started in subsystem QUSRWRK in QSYS.|", rows(s, table));
			Text answer = s.ui.ui(() -> (Text) HostSession.all(viewer, new ArrayList<>()).stream().filter(c -> c instanceof Text).findFirst().get());
			Button reply = s.ui.ui(() -> (Button) HostSession.all(viewer, new ArrayList<>()).stream()
					.filter(c -> c instanceof Button && Messages.getString("default.reply").equals(((Button) c).getText())).findFirst().get());
			// Row 0 is the inquiry, and the answer text is set before Reply is pressed.
			s.ui.ui(() -> { table.setSelection(0); answer.setText("C"); return null; });
			s.ui.display.asyncExec(() -> reply.notifyListeners(SWT.Selection, new Event()));
			// The reply carries the inquiry's message id and the queue name.
			assertTrue(s.waitOutput("rmtcmd: reply 'C' to CPA5305 on QSYSOPR"), s.output());
			// the inquiry is answered: no message needs a reply, the reply follows the inquiry
			assertNotNull(s.waitFor(() -> rows(s, table).equals("Job 123457/QUSER/QZRCSRVS started in subsystem QUSRWRK in QSYS.|Record not added. Member ORDERS is full. (C I 9999)|C|") ? true : null), rows(s, table));
			// The viewer is disposed so that F3 goes to the screen field.
			s.ui.ui(() -> { viewer.dispose(); return null; });
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
