package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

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
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			SwtProgramRunner.run(() -> new IntViewClnStrInt("1"), ui -> {
				Shell logon = null;
				for (int i = 0; i < 100 && logon == null; i++) {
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
