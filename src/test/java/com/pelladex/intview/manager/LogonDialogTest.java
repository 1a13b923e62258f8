package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.manager.startup.IntViewClnStrInt;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.videosrv.SwtProgramRunner;

/**
 * The desktop start chain (IntViewClnStrInt -> IntView -> IntViewVideo) opens the logon dialog
 * filled from ~/intview/intview.xml.
 */
class LogonDialogTest {

	@Test
	void startChainOpensTheLogonDialogWithTheSavedConnection() throws Throwable {
		// The start chain reads ~/intview/intview.xml, so the test builds that file under a
		// throwaway home and points user.home at it.
		File home = Files.createTempDirectory("ivhome").toFile();
		File dir = new File(home, "intview");
		assertTrue(dir.mkdirs());
		Properties conn = new Properties();
		conn.setProperty("system.name", "localhost");
		conn.setProperty("system.user", "QUSER");
		conn.setProperty("system.password", "");
		conn.setProperty("system.save.password", "0");
		conn.setProperty("locale.name", "");
		conn.setProperty("system.logon.port", "2200");
		conn.setProperty("repository.name", "localhost");
		conn.setProperty("repository.port", "2201");
		try (OutputStream out = new FileOutputStream(new File(dir, "intview.xml"))) {
			conn.storeToXML(out, null);
		}
		// user.home is process-wide; it is put back in the finally block so later tests in the
		// same JVM see the real home.
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			SwtProgramRunner.run(() -> new IntViewClnStrInt("1"), ui -> {
				Shell logon = null;
				// Polls up to 100 times, 100 ms apart, so the dialog gets about 10 seconds to
				// appear.
				for (int i = 0; i < 100 && logon == null; i++) {
					// Widgets are read on the UI thread. The logon dialog is a child of a
					// top-level shell, so both levels are searched, and it is matched by its
					// title.
					logon = ui.ui(() -> {
						for (Shell s : ui.display.getShells())
							for (Shell c : s.getShells())
								if (c.isVisible() && Messages.getString("text.manager.connection").equals(c.getText()))
									return c;
						return null;
					});
					if (logon == null)
						Thread.sleep(100);
				}
				assertNotNull(logon, "logon dialog");
				// An effectively final copy so the lambda below can capture it.
				final Shell dialog = logon;
				List<String> texts = ui.ui(() -> {
					List<String> l = new ArrayList<>();
					collect(dialog, l);
					return l;
				});
				assertEquals(IntViewClientType.CLIENT, IntViewEnviroment.CLIENT_TYPE);
				// system name, user, logon port, repository name and port from intview.xml
				assertTrue(texts.containsAll(List.of("localhost", "QUSER", "2200", "2201")), texts.toString());
				// the main window stays hidden until the host sends STARTUP
				assertFalse(ui.ui(() -> dialog.getParent().isVisible()));
			});
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}

	/** A wrong password: the host refuses it, the error box shows, and the right one then signs on. */
	@Test
	void wrongPasswordShowsTheErrorAndTheRightOneSignsOn(@TempDir Path dir) throws Throwable {
		HostSession s = HostSession.run(dir, screen(), new Properties(), "IVUSER", "wrong1", session -> {
			Shell error = session.dialog("default.error");
			assertNotNull(error, "error box");
			assertTrue(session.output().contains("sign-on: IVUSER refused"), session.output());
			// Closing the error box hands control back to the logon dialog, whose first password
			// field takes the right password.
			press(session, error, Messages.getString("default.ok"));
			Text password = passwords(session, session.dialog("text.manager.connection")).get(0);
			session.ui.ui(() -> { password.setText("secret1"); return null; });
			session.logon();
			ClientToolsTest.end(session, session.field("123"));
		});
		assertTrue(s.output().contains("sign-on: IVUSER signed on"), s.output());
	}

	/** An expired password: ChangePasswordDialog changes it on the host, and connect signs on with the new one. */
	@Test
	void expiredPasswordIsChangedThenSignsOn(@TempDir Path dir) throws Throwable {
		HostSession s = HostSession.run(dir, screen(), new Properties(), "OLDUSER", "oldpwd1", session -> {
			Shell change = session.dialog("text.changepwd.title");
			assertNotNull(change, "change password dialog");
			List<Text> fields = passwords(session, change);
			// The change dialog is prefilled with the old password; the second and third password
			// fields take the new one twice.
			assertEquals("oldpwd1", session.ui.ui(() -> fields.get(0).getText()));
			session.ui.ui(() -> { fields.get(1).setText("newpwd2"); fields.get(2).setText("newpwd2"); return null; });
			press(session, change, Messages.getString("default.ok"));
			Shell logon = session.dialog("text.manager.connection");
			// After the change, the logon dialog carries the new password, so connect signs on
			// with it.
			assertEquals("newpwd2", session.ui.ui(() -> passwords(session, logon).get(0).getText()));
			session.logon();
			ClientToolsTest.end(session, session.field("123"));
		});
		assertTrue(s.output().contains("sign-on: OLDUSER signed on"), s.output());
	}

	private static String screen() throws Exception {
		return Files.readString(Path.of("stubs/ibmi/screen1.txt"));
	}

	private static List<Text> passwords(HostSession s, Shell shell) {
		// Password fields are Text controls with the SWT.PASSWORD style, listed in widget-tree
		// order.
		return s.ui.ui(() -> HostSession.all(shell, new ArrayList<>()).stream().filter(c -> c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0)
				.map(c -> (Text) c).toList());
	}

	private static void press(HostSession s, Shell shell, String text) {
		Button b = s.ui.ui(() -> (Button) HostSession.all(shell, new ArrayList<>()).stream()
				.filter(c -> c instanceof Button && text.equals(((Button) c).getText())).findFirst().get());
		// Posted with asyncExec rather than run through ui.ui: the listener may open a modal
		// dialog, and the test thread must not wait for it to close.
		s.ui.display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
	}

	/**
	 * Depth-first collection of field texts. Combo extends Composite in SWT, so it has to be
	 * checked before the Composite branch, or its text would be lost in the recursion.
	 */
	private static void collect(Composite c, List<String> l) {
		for (Control child : c.getChildren()) {
			if (child instanceof Text)
				l.add(((Text) child).getText());
			else if (child instanceof Combo)
				l.add(((Combo) child).getText());
			else if (child instanceof Composite)
				collect((Composite) child, l);
		}
	}
}
