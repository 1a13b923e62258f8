package com.pelladex.intview.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.startup.IntViewClnStrInt;
import com.pelladex.intview.network.VideoNetworkServer;
import com.pelladex.intview.videosrv.SwtProgramRunner;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * The README example as a test fixture: the IBM i stand-in (stubs/ibmi/standin.properties with a
 * given screen script), the repository server on stubs/ibmi/repository (intviewexts.xml: MariaDB
 * intview/intview, DSPF1.xml), and the desktop client started by IntViewClnStrInt with a saved
 * connection in ~/intview/intview.xml; the user presses "connect" in the logon dialog.
 */
public class HostSession {

	/**
	 * Runs off the UI thread: it reaches widgets through ui.ui or display.asyncExec.
	 */
	public interface User { void use(HostSession s) throws Exception; }

	public SwtProgramRunner ui;
	/** Set by a user who leaves the client in another program's window: what follows is moot. */
	public volatile boolean leaving;
	public File home;
	/**
	 * Written by every thread that prints and read by output(); both sides lock it.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Starts the hosts and the client, logs on, and lets the user act; the stand-in's output is kept. */
	public static HostSession run(Path dir, String script, User user) throws Throwable {
		return run(dir, script, new Properties(), user);
	}

	/** The same, with settings added to the intviewexts.xml of the repository. */
	public static HostSession run(Path dir, String script, Properties exts, User user) throws Throwable {
		return run(dir, script, exts, "IVUSER", "secret1", user);
	}

	/** The same, logging on as another user of stubs/ibmi/standin.properties. */
	public static HostSession run(Path dir, String script, Properties exts, String logonUser, String password, User user) throws Throwable {
		HostSession s = new HostSession();
		s.start(dir, script, exts, logonUser, password, user);
		return s;
	}

	private void start(Path dir, String script, Properties exts, String logonUser, String password, User user) throws Throwable {
		Path stubs = Path.of("stubs/ibmi").toAbsolutePath();
		ensureDatabase(stubs.resolve("repository"));
		// A copy in dir keeps changes a test makes away from stubs/.
		Path repository = Files.createDirectories(dir.resolve("repo/MYLIB"));
		try (var files = Files.list(stubs.resolve("repository/MYLIB"))) {
			for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, repository.resolve(f.getFileName()));
		}
		Properties settings = new Properties();
		try (var in = Files.newInputStream(stubs.resolve("repository/intviewexts.xml"))) { settings.loadFromXML(in); }
		// Settings of the test replace those of the stub with the same key.
		settings.putAll(exts);
		try (OutputStream o = Files.newOutputStream(dir.resolve("repo/intviewexts.xml"))) { settings.storeToXML(o, null); }
		Files.writeString(dir.resolve("screen.txt"), script);
		Properties st = new Properties();
		try (var in = Files.newInputStream(stubs.resolve("standin.properties"))) { st.load(in); }
		st.setProperty("screen.script", dir.resolve("screen.txt").toString());
		// the stand-in reads the display files the client is served (a test may add its own to dir/repo/MYLIB first)
		st.setProperty("screen.xml", dir.resolve("repo").toString());
		// the example spooled files, copied: the print tabs change them
		Path spool = Files.createDirectories(dir.resolve("spool"));
		try (var files = Files.list(stubs.resolve("spool"))) { for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, spool.resolve(f.getFileName())); }
		st.setProperty("spool.dir", spool.toString());
		st.setProperty("database.sql", stubs.resolve("database.sql").toString());
		try (OutputStream o = new FileOutputStream(dir.resolve("standin.properties").toFile())) { st.store(o, null); }
		// home is dir/home, the parent of the intview folder just made; user.home is pointed at it
		// below.
		home = Files.createDirectories(dir.resolve("home/intview")).toFile().getParentFile();
		Properties conn = new Properties();
		conn.setProperty("system.name", "localhost");
		conn.setProperty("system.user", logonUser);
		// The password is saved encoded, with system.save.password on, so logon needs no typing.
		conn.setProperty("system.password", TextEncoder.encode(password));
		conn.setProperty("system.save.password", "true");
		conn.setProperty("locale.name", "");
		conn.setProperty("system.logon.port", "2200");
		conn.setProperty("repository.name", "localhost");
		// Must match the port the repository server is started on below.
		conn.setProperty("repository.port", "2201");
		try (OutputStream o = new FileOutputStream(new File(home, "intview/intview.xml"))) { conn.storeToXML(o, null); }

		PrintStream oldOut = System.out;
		// Everything printed to System.out in this JVM, the client's output included, goes both
		// into out and to the former stream.
		System.setOut(new PrintStream(new OutputStream() {
			@Override public void write(int b) { synchronized (out) { out.write(b); } oldOut.write(b); }
		}, true));
		IbmiStandIn standIn = new IbmiStandIn(dir.resolve("standin.properties").toFile());
		VideoNetworkServer repo = new VideoNetworkServer();
		// Kept to be restored in finally.
		String oldHome = System.getProperty("user.home");
		try {
			// the ports of the stand-in may still be held by the previous session for a moment
			for (int i = 0;; i++) {
				try {
					standIn.start();
					break;
				} catch (java.net.BindException e) {
					standIn.stop();
					if (i == 30) throw e;
					Thread.sleep(1000);
				}
			}
			repo.startServer(2201, dir.resolve("repo").toString(), false, null);
			// Set only after the servers start and restored in finally; the client takes its ~
			// from it.
			System.setProperty("user.home", home.getPath());
			SwtProgramRunner.run(() -> {
				try {
					new IntViewClnStrInt("1");
				} catch (RuntimeException e) {
					// after the host's SHUTDOWN the client ends with System.exit, which the runner
					// refuses: what the client does next (an error box on a disposed shell) is moot
					if (!output().contains("screen: sent D") && !leaving) throw e;
				}
			}, r -> {
				ui = r;
				// The user's actions start after "connect"; their lookups wait for the screen.
				logon();
				try {
					user.use(this);
				} catch (Throwable t) {
					// a native dialog left open would hold the client: Escape closes it
					for (int i = 0; i < 5 && Arrays.toString(ui.uiThread.getStackTrace()).contains("gtk_dialog_run"); i++) {
						for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
							Event e = new Event();
							e.type = type;
							e.keyCode = SWT.ESC;
							e.character = SWT.ESC;
							ui.display.post(e);
						}
						Thread.sleep(500);
					}
					// the client waits for the host, which waits for the user: the host goes
					standIn.stop();
					// Rethrown, so the test fails with the user's error.
					throw t;
				}
			});
		} finally {
			System.setProperty("user.home", oldHome);
			repo.closeServer();
			standIn.stop();
			// Restored last, so the servers' shutdown output is still captured.
			System.setOut(oldOut);
		}
	}

	/** Presses "connect" in the logon dialog. */
	public Shell logon() throws InterruptedException {
		Shell logon = dialog("text.manager.connection");
		assertNotNull(logon, "logon dialog");
		// The dialog's first tool item is "connect".
		ToolItem ok = ui.ui(() -> items(logon).get(0));
		// asyncExec: connecting may open further dialogs, which would hold a synchronous call.
		ui.display.asyncExec(() -> ok.notifyListeners(SWT.Selection, new Event()));
		return logon;
	}

	/** The open dialog with the title of the message key. */
	public Shell dialog(String titleKey) throws InterruptedException {
		return waitFor(() -> {
			// Only child shells are searched: the dialog is a child of a top-level window.
			for (Shell sh : ui.display.getShells())
				for (Shell c : sh.getShells())
					if (c.isVisible() && Messages.getString(titleKey).equals(c.getText())) return c;
			return null;
		});
	}

	/** What the stand-in has printed so far. */
	public String output() {
		synchronized (out) { return out.toString(); }
	}

	/** Waits (10 s at most) for the stand-in to print the text. */
	public boolean waitOutput(String text) throws InterruptedException {
		// 100 × 100 ms = 10 s; the final check still counts text that arrived during the last
		// sleep.
		for (int i = 0; i < 100 && !output().contains(text); i++) Thread.sleep(100);
		return output().contains(text);
	}

	/** Runs c on the UI thread every 100 ms until it gives a value (10 s at most). */
	public <T> T waitFor(Callable<T> c) throws InterruptedException {
		// c runs on the UI thread, so it may touch widgets; null means "not yet", so a yes must be
		// a non-null value, e.g. true. Null after 10 s.
		for (int i = 0; i < 100; i++) {
			T t = ui.ui(c);
			if (t != null) return t;
			Thread.sleep(100);
		}
		return null;
	}

	/** The main window of the client. */
	public Shell main() {
		// The main window is the first shell with a menu bar.
		return ui.ui(() -> Arrays.stream(ui.display.getShells()).filter(sh -> sh.getMenuBar() != null).findFirst().orElse(null));
	}

	/** The text field of the host screen showing the value. */
	public Text field(String value) throws InterruptedException {
		return waitFor(() -> {
			for (Shell sh : ui.display.getShells())
				for (Control c : all(sh, new ArrayList<>()))
					if (c instanceof Text && c.isVisible() && ((Text) c).getText().contains(value)) return (Text) c;
			return null;
		});
	}

	/** A key pressed in a field of the host screen (the record's key handler), the window active. */
	public void key(Control c, int keyCode) throws InterruptedException {
		// The window is made active and given 300 ms, then the KeyDown goes straight to c's
		// listeners with only keyCode set.
		ui.ui(() -> { c.getShell().forceActive(); return null; });
		Thread.sleep(300);
		// asyncExec: a key may open a modal box.
		ui.display.asyncExec(() -> {
			Event e = new Event();
			e.keyCode = keyCode;
			c.notifyListeners(SWT.KeyDown, e);
		});
	}

	/** Clicks the tool item of the main window's top tool bar with the tool tip (a message key). */
	public void click(String toolTipKey) {
		clickToolTip(Messages.getString(toolTipKey));
	}

	/** Clicks the tool item of the main window's tool bars with the tool tip text. */
	public void clickToolTip(String toolTip) {
		// Tool items of all tool bars in the main window; get() throws when no tool tip matches.
		ToolItem it = ui.ui(() -> items(main()).stream().filter(i -> toolTip.equals(i.getToolTipText())).findFirst().get());
		ui.display.asyncExec(() -> it.notifyListeners(SWT.Selection, new Event()));
	}

	/**
	 * The user clicks a tool item whose question box he answers OK: the mouse waits on the box's OK
	 * button (the box is centred on the main window, OK right of and below the centre).
	 */
	public void confirm(String toolTipKey) throws InterruptedException {
		org.eclipse.swt.graphics.Rectangle w = ui.ui(() -> main().getBounds());
		Event move = new Event();
		move.type = SWT.MouseMove;
		// With a main window at x 100 and width 800, the pointer goes to 100 + 400 + 67 = 567.
		move.x = w.x + w.width / 2 + 67;
		move.y = w.y + w.height / 2 + 38;
		ui.ui(() -> ui.display.post(move));
		click(toolTipKey);
		// At most 200 × 50 ms = 10 s for the box to open.
		for (int i = 0; i < 200 && !questionOpen(); i++) Thread.sleep(50);
		assertTrue(questionOpen(), "question asked");
		// (a click while the box is still being drawn is lost: the user clicks again)
		for (int i = 0; i < 3 && questionOpen(); i++) {
			Thread.sleep(500);
			// Posted without coordinates: the click lands where the pointer already rests.
			for (int t : new int[] { SWT.MouseDown, SWT.MouseUp }) {
				Event e = new Event();
				e.type = t;
				e.button = 1;
				ui.display.post(e);
			}
			Thread.sleep(1000);
		}
		assertFalse(questionOpen(), "question answered");
	}

	private boolean questionOpen() {
		return Arrays.toString(ui.uiThread.getStackTrace()).contains("MessageBox.open");
	}

	/** The visible control of a type in a window other than the main one. */
	public <T extends Control> T inDialog(Class<T> type) throws InterruptedException {
		return waitFor(() -> {
			// Only the main window's child shells are searched.
			for (Shell sh : main().getShells())
				for (Control c : all(sh, new ArrayList<>()))
					if (type.isInstance(c) && c.isVisible()) return type.cast(c);
			return null;
		});
	}

	/** Selects the main window's tab of the title (a message key), as the user's click does; later, since an extension's tab may open a dialog. */
	public void openTab(String titleKey) {
		openTabTitled(Messages.getString(titleKey));
	}

	/** The same for a tab's title text. */
	public void openTabTitled(String title) {
		// setSelection sends no event, so Selection is notified by hand, with the item set for
		// listeners that read it.
		ui.display.asyncExec(() -> {
			for (Control c : all(main(), new ArrayList<>()))
				if (c instanceof CTabFolder)
					for (CTabItem item : ((CTabFolder) c).getItems())
						if (title.equals(item.getText())) {
							((CTabFolder) c).setSelection(item);
							Event e = new Event();
							e.item = item;
							c.notifyListeners(SWT.Selection, e);
						}
		});
	}

	/**
	 * Depth-first, parent before children, appended to l, which is returned; getChildren needs the
	 * UI thread.
	 */
	public static List<Control> all(Control c, List<Control> l) {
		l.add(c);
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) all(k, l);
		return l;
	}

	/**
	 * The items of every tool bar inside c, in tree order.
	 */
	static List<ToolItem> items(Composite c) {
		List<ToolItem> l = new ArrayList<>();
		for (Control x : all(c, new ArrayList<>()))
			if (x instanceof org.eclipse.swt.widgets.ToolBar) l.addAll(Arrays.asList(((org.eclipse.swt.widgets.ToolBar) x).getItems()));
		return l;
	}

	/** The stand-in alone on a folder (settings and database there, the start SQL of stubs/ibmi), started. */
	public static IbmiStandIn standIn(Path dir) throws Exception {
		Path stubs = Path.of("stubs/ibmi").toAbsolutePath();
		Properties st = new Properties();
		try (var in = Files.newInputStream(stubs.resolve("standin.properties"))) { st.load(in); }
		st.setProperty("database.sql", stubs.resolve("database.sql").toString());
		try (OutputStream o = new FileOutputStream(dir.resolve("standin.properties").toFile())) { st.store(o, null); }
		IbmiStandIn standIn = new IbmiStandIn(dir.resolve("standin.properties").toFile());
		// The same retry as in start: at most 31 attempts a second apart.
		for (int i = 0;; i++) {
			try {
				standIn.start();
				return standIn;
			} catch (java.net.BindException e) {
				standIn.stop();
				if (i == 30) throw e;
				Thread.sleep(1000);
			}
		}
	}

	/** A connection to intviewdb on MariaDB (user intview), as the client's settings name it. */
	public static java.sql.Connection database() throws java.sql.SQLException {
		// Needs a JDBC driver for the mysql scheme on the class path.
		return java.sql.DriverManager.getConnection("jdbc:mysql://localhost/intviewdb", "intview", "intview");
	}

	/** The client's own SQL agent, open on intviewdb on MariaDB (user intview). */
	public static com.pelladex.intview.sql.MySqlAgent agent() throws Exception {
		com.pelladex.intview.sql.MySqlAgent agent = new com.pelladex.intview.sql.MySqlAgent();
		Properties p = new Properties();
		p.setProperty("sql.server", "localhost");
		p.setProperty("sql.user", "intview");
		p.setProperty("sql.password", "intview");
		agent.loadProperties(p);
		agent.openConnection(true);
		return agent;
	}

	/** intviewdb on MariaDB, made by the Customizer's code when it is missing. */
	public static void ensureDatabase(Path repository) throws Exception {
		// A connection that opens shows the database exists and is closed at once; only an
		// SQLException leads to creating it.
		try (var c = database()) {
			return;
		} catch (java.sql.SQLException e) {
			Properties p = new Properties();
			// Creation uses the repository's intviewexts.xml settings.
			try (var in = Files.newInputStream(repository.resolve("intviewexts.xml"))) { p.loadFromXML(in); }
			ExtensionManager m = new ExtensionManager(p);
			m.openAgent(false).createDataBase();
			m.closeAgent();
		}
	}
}
