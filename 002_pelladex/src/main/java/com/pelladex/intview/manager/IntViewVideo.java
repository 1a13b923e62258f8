/*
 * Builds and runs the main SWT window of an interactive terminal-style client, rendering each
 * video record the manager delivers either in the main scrolled canvas or in a separate pop-up
 * window. The constructor builds the whole UI, then opens the connection, then registers with the
 * manager; startApp hands control to the manager's wait loop, which calls back into manageVideo
 * for each screen. manageVideo runs its own event loop until videoPost marks the screen as posted,
 * and it repeats the same screen when a subfile post asks for a reload. Window geometry and sash
 * weights are read from the manager's video properties at startup and written back on a normal
 * exit. Toolbars, menus, the bottom tab folder of extensions, contextual help and a rubber-band
 * copy tool all share the same shell, display and cursors.
 */
package com.pelladex.intview.manager;

import com.pelladex.calculator.CalculatorUI;
import com.pelladex.calculator.events.CalculatorEvent;
import com.pelladex.calculator.interfaces.CalculatorListener;
import com.pelladex.common.SWTUI.LicenseDialog;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.chart.video.ChartViewer;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.AS400PostType;
import com.pelladex.intview.enums.ControlBufferType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.events.ChartEvent;
import com.pelladex.intview.events.CtrlMessagelEvent;
import com.pelladex.intview.events.ManagerEvent;
import com.pelladex.intview.events.PostEvent;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.extensions.GenericExtensionVideo;
import com.pelladex.intview.graph.ChartTest;
import com.pelladex.intview.help.HelpViewer;
import com.pelladex.intview.listeners.ChartListener;
import com.pelladex.intview.listeners.CtrlMessageListener;
import com.pelladex.intview.listeners.ManagerListener;
import com.pelladex.intview.listeners.PostListener;
import com.pelladex.intview.properties.IntViewVideoProperties;
import com.pelladex.intview.properties.MultiSessProperty;
import com.pelladex.intview.properties.PropertiesManager;
import com.pelladex.intview.properties.VideoProperty;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoData;
import com.pelladex.intview.video.VideoManager;
import com.pelladex.intview.video.views.CustCComboCli;
import com.pelladex.print.SpoolUI;
import com.pelladex.query.SWTUI.QuerySWTUI;
import com.pelladex.query.business.IDBQuery;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Receives manager lifecycle and screen events, post notifications, control messages, chart
 * requests and calculator results, and routes each to the UI built here.
 */
public class IntViewVideo implements ManagerListener, PostListener, CtrlMessageListener, ChartListener, CalculatorListener {

	/**
	 * Inserted into the about box through String.format on the localized about text.
	 */
	public static final String VERSION = "4.2.3";
	private Shell shell = null;
	/**
	 * Shells of charts opened since the last dispatch pass; manageVideo's event loop activates
	 * each one and then clears the array.
	 */
	private Shell[] chartShell = null;
	private Display dsp = null;
	private Canvas cMain = null;
	private Canvas cBottom = null;
	private Canvas cDefault = null;
	private Canvas cRight = null;
	private SashForm sash = null;
	private SashForm sash2 = null;
	private ToolBar tCmdButtons = null;
	private Label lPgmMessages = null;
	private ToolBar tTopButtons = null;
	private IntView manager = null;
	private PropertiesManager propsMgr = null;
	/**
	 * Set by videoPost, possibly from outside the UI thread, to end manageVideo's dispatch loop;
	 * volatile so the loop sees the change.
	 */
	private volatile boolean isPost = false;
	/**
	 * Set when a subfile post has reloaded the current video, so manageVideo's do-while builds the
	 * screen again instead of returning.
	 */
	private volatile boolean isFakePost = false;
	/**
	 * Chooses between the main canvas and the pop-up window for drawing, command buttons and
	 * messages; updated for each record in manageVideo.
	 */
	private boolean isInWindow = false;
	private IntViewVideoWindow window = null;
	private Cursor waitCursor = null;
	private Cursor normalCursor = null;
	private Cursor helpCursor = null;
	private Cursor copyCursor = null;
	private CTabFolder tBottomFolder = null;
	private Menu menu = null;
	private Text sessName = null;
	private Listener helpListener = null;
	private CopyHelper copyHelper = null;

	private ScrolledComposite wrapper = null;
	/**
	 * Scroll origin saved when a main-canvas screen is posted and restored once on the next build,
	 * so a redrawn screen keeps its scroll position.
	 */
	private Point wrapperOffset;

	private boolean connected = false;
	
	/**
	 * Last text shown in the main message label; the blink timer in addMsgArea reads it to decide
	 * whether to flash.
	 */
	private String message = "";

	/**
	 * The UI is built before the connection is opened because the connect dialog takes this shell
	 * as its parent. Listeners are added only after a successful connection, and only session 1
	 * starts the extra sessions.
	 */
	public IntViewVideo(IntView manager, boolean autologin) {
		this.manager = manager;
		this.isInWindow = false;
		localInit();
		if (openConnection(autologin)) {
			joinManager();
		}
		if (manager.getSessionNo() == 1) {
			openOtherSessions();
		}
	}

	/**
	 * Starts sessions 2 to N as separate processes, where N is the session count of the first
	 * multi-session property. For example, a count of 3 gives i = 1 and 2, which starts sessions 2
	 * and 3; a count of 1, or a null first entry, starts none. Each process runs intview.exe from
	 * the current working directory.
	 */
	private void openOtherSessions() {
		File f = new File(".");
		String percorso = f.getAbsolutePath() + File.separator;
		percorso += "intview.exe";
		String user = manager.getAsUser();
		String password = TextEncoder.encode(manager.getAsPassword());
		MultiSessProperty[] msps = propsMgr.getMultiSessPropertiesArray();
		for (int i = 1; msps[0]!=null && i<msps[0].getNumSess(); i++) {
			openSession(i+1, percorso, user, password);
		}
	}

	private void openSession(int i, String percorso, String user, String password) {
		try {
			// la password va sull'input della sessione, non tra gli argomenti che altri utenti vedono
			Process session = new ProcessBuilder(percorso, Integer.toString(i), user).start();
			// Closing the stream after the single line gives the child process end of input.
			session.getOutputStream().write((password + "\n").getBytes());
			session.getOutputStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers for manager events and control-buffer messages; the constructor calls this only
	 * after a successful connection.
	 */
	private void joinManager() {
		manager.addManagerListener(this);
		manager.getControlMgr().addCtrlMessageListener(this);
	}

	/**
	 * A failed or cancelled connection calls exit(1) before returning false, so joinManager is
	 * skipped.
	 */
	private boolean openConnection(boolean autologin) {
		IntViewVideoConnect ivvc = new IntViewVideoConnect(shell);
		this.connected = ivvc.open(this.manager, autologin);
		if (!this.connected) { exit(1); }
		return this.connected;
	}

	/**
	 * Any failure while building the UI is shown in an error box and then ends the application
	 * with status 1.
	 */
	private void localInit() {
		try {
			videoInit();
		} catch (Exception e) {
			showErrMsgBox(e);
			exit(1);
		}
	}

	/**
	 * Needs the shell to exist already, since fonts and colors are created on its display. The
	 * session's multi-session entry is looked up by the manager's session number.
	 */
	private void propsInit() throws Exception {
		propsMgr = new PropertiesManager();
		propsMgr.loadFromProperties(manager.getAttributesProps(), shell.getDisplay());
		IntViewEnvironment.setProperties(propsMgr.getVideoProperties(), propsMgr.getEnvironmentProperties(), propsMgr.getMultiSessProperties().get(manager.getSessionNo()));
	}

	/**
	 * The order matters: the shell must exist before properties, since they need its display;
	 * properties come before the cursors, bars and canvases that use them; buildWindow adds
	 * buttons to the pop-up window; loadVideoDefault needs both shells and cMain.
	 */
	private void videoInit() throws Exception {
		loadShell();
		propsInit();
		loadCursor();
		loadMenu();
		buildBar();
		loadBar(tTopButtons);
		loadCanvas();
		loadBottom();
		buildWindow();
		loadVideoDefault();
	}

	/**
	 * The tab folder fills the bottom canvas below the command toolbar; its tabs are added later
	 * by buildExtensionVideo.
	 */
	private void loadBottom() {
		tBottomFolder = new CTabFolder(cBottom, SWT.TOP);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		tBottomFolder.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_BOTH);
		tBottomFolder.setLayoutData(gd);
	}



	/**
	 * Applies the environment's video defaults to both the main shell and the pop-up shell, then
	 * gives each drawing canvas its shell's font so the video cells are measured with it.
	 */
	private void loadVideoDefault() throws IntViewException {
		IntViewEnvironment.setUpVideoDefault(shell);
		IntViewEnvironment.setUpVideoDefault(window.getDShell());
		cMain.setFont(shell.getFont());
		this.window.getCMain().setFont(this.window.getDShell().getFont());
	}

	private void loadCursor() {
		normalCursor = VideoBuilder.getCursor(shell.getDisplay(), SWT.CURSOR_ARROW);
		waitCursor = VideoBuilder.getCursor(shell.getDisplay(), SWT.CURSOR_WAIT);
	}

	/**
	 * The pop-up window gets the same button set as the main toolbar through a second loadBar
	 * call.
	 */
	private void buildWindow() {
		window = IntViewEnvironment.getDftWindow(shell);
		loadBar(window.getTopButtons());
	}

	/**
	 * Blocks inside the manager's wait loop for the life of the session; manageVideo and the other
	 * callbacks run from within it.
	 */
	public void startApp(String sessName) {
		try {
			setSessName(sessName);
			manager.waitLoop();
		} catch (Exception e) {
			showErrMsgBox(e);
			exit(1);
		}
	}

	private void showErrMsgBox(Exception exc) {
		IntViewErrorMessage iwem = new IntViewErrorMessage(shell);
		iwem.open(exc);
	}

	/**
	 * The session name field is first filled with ten placeholder characters and packed, so the
	 * toolbar item is wide enough for a ten-character name before the real name is set.
	 */
	private void buildBar() {
		tTopButtons = new ToolBar(shell, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.exclude = false;
		tTopButtons.setLayoutData(data);
		
		ToolItem it = new ToolItem(tTopButtons, SWT.SEPARATOR);
		this.sessName = new Text(tTopButtons, SWT.BORDER);
		this.sessName.setText("XXXXXXXXXX");
		this.sessName.setEditable(false);
		this.sessName.pack();
		this.sessName.setToolTipText(Messages.getString("tooltip.manager.jobname"));
		it.setWidth(sessName.getBounds().width);
		it.setControl(this.sessName);
	}

	/**
	 * Adds the same action buttons to whichever toolbar is passed, so both the main shell and the
	 * pop-up window show them. Each icon is found through FileSystemFinder; when loading fails the
	 * button shows a text label instead, and when no URL is found it has only its tooltip. Buttons
	 * inside the CLIENT blocks are added only for that client type.
	 */
	private void loadBar(ToolBar bar) {
		FileSystemFinder fsf = new FileSystemFinder();
		ToolItem it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.print"));
		String imagePath = "resources/print.png";
		URL url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("default.print"));
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				export(ExportType.PRINTER, null);
			}
		});
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.export"));
		imagePath = "resources/excel.png";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("text.manager.excel"));
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				export(ExportType.EXCEL, null);
			}
		});
		// The copy button creates its CopyHelper on first use and reuses it, so repeated clicks
		// restart the same selection tool.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			it = new ToolItem(bar, SWT.PUSH);
			it.setToolTipText(Messages.getString("tooltip.manager.copy"));
			imagePath = "resources/copy.gif";
			url = fsf.getURL(imagePath);
			if (url != null) {
				try {
					it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
				} catch (IOException e) {
					it.setText(Messages.getString("text.manager.copy"));
				}
			}
			it.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (copyHelper==null) {
						copyHelper = new CopyHelper();
					}
					copyHelper.startHelper();
				}
			});
		}
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.save"));
		imagePath = "resources/savebig.gif";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("text.manager.savedft"));
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				export(ExportType.DEFAULTS, null);
			}
		});
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.calc"));
		imagePath = "images/calc.gif";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("text.manager.calc"));
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showCalculator();
			}
		});
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.conthelp"));
		imagePath = "resources/contextualhelp.gif";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("text.manager.conthelp"));
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showHelp(true);
			}
		});
		it = new ToolItem(bar, SWT.PUSH);
		it.setToolTipText(Messages.getString("tooltip.manager.help"));
		imagePath = "resources/help.gif";
		url = fsf.getURL(imagePath);
		if (url != null) {
			try {
				it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
			} catch (IOException e) {
				it.setText(Messages.getString("default.help"));
			}
		}
		it.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showHelp(false);
			}
		});
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			it = new ToolItem(bar, SWT.PUSH);
			it.setToolTipText(Messages.getString("tooltip.manager.velaprint"));
			imagePath = "images/pdf.gif";
			url = fsf.getURL(imagePath);
			if (url != null) {
				try {
					it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
				} catch (IOException e) {
					it.setText("Acme Print Manager");
				}
			}
			it.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
						disabledMsg();
						return;
					}
					new SpoolUI(true, shell.getDisplay());
				}
			});
			it = new ToolItem(bar, SWT.PUSH);
			it.setToolTipText(Messages.getString("tooltip.manager.velaextender"));
			imagePath = "images/query.gif";
			url = fsf.getURL(imagePath);
			if (url != null) {
				try {
					it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
				} catch (IOException e) {
					it.setText("Acme eXtender");
				}
			}
			it.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
						disabledMsg();
						return;
					}
					new QuerySWTUI(IDBQuery.QueryType.NORMAL, shell.getDisplay());
				}
			});
			// A check item that shows or hides the right statistics panel. It starts selected;
			// setSelection sends no selection event, so the panel state is set elsewhere, by
			// loadCanvas and buildExtensionVideo.
			if (IntViewEnvironment.isStatsPanel()) {
				it = new ToolItem(bar, SWT.CHECK);
				it.setToolTipText(Messages.getString("tooltip.manager.statspan"));
				imagePath = "resources/excel.png";
				url = fsf.getURL(imagePath);
				if (url != null) {
					try {
						it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
					} catch (IOException e) {
						it.setText(Messages.getString("text.manager.statspan"));
					}
				}
				it.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						toggleRight(((ToolItem) event.getSource()).getSelection());
					}
				});
				it.setSelection(true);
			}
			it = new ToolItem(bar, SWT.PUSH);
			it.setToolTipText("Avvio Chart Editor");
			imagePath = "images/excel.gif";
			url = fsf.getURL(imagePath);
			if (url != null) {
				try {
					it.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
				} catch (IOException e) {
					it.setText("Avvio Chart Editor");
				}
			}
			it.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
						disabledMsg();
						return;
					}
					showChartEditor();
				}
			});
		}
	}
	/**
	 * Lets the extension manager fill or clear the right area first, then changes the panel's
	 * visibility and sash weights.
	 */
	private void toggleRight(boolean selection) {
		manager.getExtensionMgr().toggleRightArea(selection, cRight);
		if (selection) {
			openRightPanel();
		} else {
			closeRightPanel();
		}
	}

	/**
	 * With a statistics panel, a horizontal sash holds the vertical sash on the left and the right
	 * canvas; otherwise the vertical sash sits directly in the shell. The vertical sash holds the
	 * scrolled main canvas above the bottom canvas with the command toolbar and tab folder.
	 */
	private void loadCanvas() {
		if (IntViewEnvironment.isStatsPanel()) {
			sash2 = new SashForm(shell, SWT.BORDER | SWT.HORIZONTAL);
			GridData gd = new GridData(GridData.FILL_BOTH);
			sash2.setLayoutData(gd);
			sash2.setLayout(new FillLayout());
			sash = new SashForm(sash2, SWT.BORDER | SWT.VERTICAL);
		} else {
			sash = new SashForm(shell, SWT.BORDER | SWT.VERTICAL);
		}
		GridData gd = new GridData(GridData.FILL_BOTH);	
		sash.setLayoutData(gd);
		sash.setLayout(new FillLayout());
		
		wrapper = new ScrolledComposite(sash, SWT.H_SCROLL | SWT.V_SCROLL);
		cMain = new Canvas(wrapper, SWT.NONE);
		wrapper.setContent(cMain);
		wrapper.setExpandVertical(true);
		wrapper.setExpandHorizontal(true);
		
		sash.setBackgroundMode(SWT.INHERIT_FORCE);
		cMain.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cMain.setLayout(layout);
		
		// On each resize the child canvases are laid out again and the scroll minimum is
		// recomputed from the content's preferred size, so scrollbars appear only when the video
		// is larger than the viewport.
		wrapper.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				Control[] cs = cMain.getChildren();
				for (Control c : cs) {
					if (c instanceof Canvas) {
						((Canvas) c).layout(true);
					}
				}
				if (wrapper != null) {
					wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				}
			}
			public void controlMoved(ControlEvent e) {}
		});
		
		cBottom = new Canvas(sash, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cBottom.setLayout(layout);
		cBottom.setBackgroundMode(SWT.INHERIT_DEFAULT);
		tCmdButtons = new ToolBar(cBottom, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		tCmdButtons.setLayoutData(gd);
		// The weights are the values saveVideoStatus stored on the last normal exit; a missing or
		// non-numeric value throws NumberFormatException, which localInit turns into an error box
		// and exit(1).
		sash.setWeights(new int[] { Integer.parseInt(manager.getVideoProps().getProperty("bottom.weight1")), 
				Integer.parseInt(manager.getVideoProps().getProperty("bottom.weight2")) });
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT && IntViewEnvironment.isStatsPanel()) {
			cRight = new Canvas(sash2, SWT.NONE);
			layout = new GridLayout(1, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			cRight.setLayout(layout);
			// The right panel starts collapsed; buildExtensionVideo opens it later through
			// toggleRight.
			closeRightPanel();
		}
	}

	/**
	 * Weights 5 and 2 give the right panel 2/7 of the width.
	 */
	public void openRightPanel() {
		cRight.setVisible(true);
		sash2.setWeights(new int[] { 5, 2 });
	}

	/**
	 * Weight 0 collapses the right panel fully, leaving the whole width to the left sash.
	 */
	public void closeRightPanel() {
		cRight.setVisible(false);
		sash2.setWeights(new int[] { 7, 0 });
	}

	/**
	 * The saved position is used only when the point falls inside one of the current monitors;
	 * otherwise the shell goes to 0,0 with the saved size. For example, a saved x of 3000 on a
	 * single 1920-pixel-wide monitor places the shell at 0,0. The web client gets a resizable
	 * shell without title or trim buttons.
	 */
	private void loadShell() throws Exception {
		Properties p = manager.getVideoProps();
		dsp = new Display();
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
			shell = new Shell(dsp, SWT.RESIZE);
		} else {
			shell = new Shell(dsp, SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.RESIZE);
		}
		if (!Boolean.parseBoolean(p.getProperty("shell.maximized"))) {
			int x = 0, y = 0;
			int x1 = Integer.parseInt(p.getProperty("shell.x"));
			int y1 = Integer.parseInt(p.getProperty("shell.y"));
			for (Monitor mon : shell.getDisplay().getMonitors()) {
				if (mon.getBounds().contains(x1, y1)) {
					x = x1;
					y = y1;
					break;
				}
			}
			shell.setMaximized(false);
			shell.setBounds(x, y, Integer.parseInt(p.getProperty("shell.width")), Integer.parseInt(p.getProperty("shell.height")));
		} else {
			shell.setMaximized(true);
		}
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		FileSystemFinder fsf = new FileSystemFinder();
		String imagePath = "resources/icon.png";
		URL url = fsf.getURL(imagePath);
		if (url != null) {
			shell.setImage(VideoBuilder.loadImage(dsp, url, imagePath));
		}
		GridLayout gl = new GridLayout(1, false);
		shell.setLayout(gl);
		shell.addShellListener(new ShellHandler());
	}

	/**
	 * Builds the File, Modify and help menus; the File entries run the same export actions as the
	 * toolbar buttons, with Ctrl accelerators through SWT.MOD1.
	 */
	private void loadMenu() throws Exception {
		menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		MenuItem mi1 = VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("default.file"), null, SWT.NONE);
		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		mi1.setMenu(fileMenu);
		MenuItem mifill = VideoBuilder.buildMItem(fileMenu, SWT.PUSH, "&" + Messages.getString("default.print"), "Ctrl+p",SWT.MOD1 + 'p');
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				export(ExportType.PRINTER, null);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		mifill = VideoBuilder.buildMItem(fileMenu, SWT.PUSH, "&" + Messages.getString("text.manager.xlsexport"), "Ctrl+x", SWT.MOD1+'x');
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				export(ExportType.EXCEL, null);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		mifill = VideoBuilder.buildMItem(fileMenu, SWT.PUSH, "&" + Messages.getString("text.manager.savevals"), "Ctrl+s", SWT.MOD1 + 's');
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				export(ExportType.DEFAULTS, null);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		mifill = VideoBuilder.buildMItem(fileMenu, SWT.PUSH, "&" + Messages.getString("default.exit"), "Alt+F4", SWT.ALT + SWT.F4);
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				exit(0);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		MenuItem mi2 = VideoBuilder.buildMItem(menu, SWT.CASCADE, "&" + Messages.getString("default.modify"), null, SWT.NONE);
		Menu propsMenu = new Menu(shell, SWT.DROP_DOWN);
		mi2.setMenu(propsMenu);
		mifill = VideoBuilder.buildMItem(propsMenu, SWT.PUSH, "&" + Messages.getString("default.property"), null, SWT.NONE);
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
					disabledMsg();
					return;
				}
				properties();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		MenuItem mi3 = VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("default.questionmark"), null, SWT.NONE);
		Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
		mi3.setMenu(helpMenu);
		mifill = VideoBuilder.buildMItem(helpMenu, SWT.PUSH, "&" + Messages.getString("text.manager.conhelp"), null, SWT.NONE);
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				showHelp(true);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		mifill = VideoBuilder.buildMItem(helpMenu, SWT.PUSH, "&" + Messages.getString("text.manager.generalhelp"), null, SWT.NONE);
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				showHelp(false);
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		mifill = VideoBuilder.buildMItem(helpMenu, SWT.PUSH, "&" + Messages.getString("text.manager.license"), null, SWT.NONE);
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				license();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		mifill = VideoBuilder.buildMItem(helpMenu, SWT.PUSH, "&" + Messages.getString("text.manager.about"), null, SWT.NONE);
		mifill.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				about();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}

	/**
	 * All exports, including the copy rectangle from CopyHelper, go through the manager; a failure
	 * is only reported and the application keeps running.
	 */
	private void export(ExportType expTyp, Object[] objs) {
		try {
			manager.exportVideo(expTyp, objs);
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	private void license() {
		LicenseDialog lm = new LicenseDialog(shell, LicenseDialog.ProductName.INTVIEW);
		lm.open();
	}

	private void about() {
		MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
		mb.setMessage(String.format(Messages.getString("text.manager.aboutdtl"), IntViewVideo.VERSION));
		mb.setText(Messages.getString("text.manager.info"));
		mb.open();
	}

	/**
	 * Properties are stored and saved only when the dialog returns true; a failure while saving
	 * ends the application with status 1.
	 */
	private void properties() {
		IntViewVideoProperties ivvp = new IntViewVideoProperties(shell);
		if (ivvp.open(propsMgr)) {
			try {
				propsMgr.storeToProperties(manager.getAttributesProps());
				manager.saveAttributesProperties();
			} catch (Exception e) {
				showErrMsgBox(e);
				exit(1);
			}
		}
	}

	/**
	 * Only a normal exit (status 0) saves the window geometry. Both shells, the cursors and the
	 * display are disposed inside a try whose exceptions are ignored, so that closeApp is still
	 * reached; on the web client the display is left undisposed.
	 */
	private void exit(int status) {
		if (status == 0) {
			saveVideoStatus();
		}
		if (manager != null) {
			manager.close();
		}
		if (propsMgr != null) {
			propsMgr.close();
		}
		try {
			if (!window.getDShell().isDisposed()) {
				window.getDShell().dispose();
			}
			VideoBuilder.disposeResource(normalCursor);
			VideoBuilder.disposeResource(waitCursor);
			VideoBuilder.disposeResource(helpCursor);
			VideoBuilder.disposeResource(copyCursor);
			if (!shell.isDisposed()) {
				shell.dispose();
			}
			if (!dsp.isDisposed() && IntViewEnvironment.CLIENT_TYPE != IntViewClientType.WEB) {
				dsp.dispose();
			}
		} catch (Exception e) {}
		VideoBuilder.closeApp(status);
	}

	/**
	 * Writes the keys that loadShell and loadCanvas read at the next start; errors are printed and
	 * do not stop the exit.
	 */
	private void saveVideoStatus() {
		try {
			Properties p = manager.getVideoProps();
			p.setProperty("shell.maximized", Boolean.toString(shell.getMaximized()));
			Rectangle r = shell.getBounds();
			p.setProperty("shell.x", Integer.toString(r.x));
			p.setProperty("shell.y", Integer.toString(r.y));
			p.setProperty("shell.width", Integer.toString(r.width));
			p.setProperty("shell.height", Integer.toString(r.height));
			p.setProperty("bottom.weight1", Integer.toString(sash.getWeights()[0]));
			p.setProperty("bottom.weight2", Integer.toString(sash.getWeights()[1]));
			manager.saveVideoProperties();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing the shell counts as a normal exit, so the window geometry is saved.
	 */
	class ShellHandler extends ShellAdapter {
		public void shellClosed(ShellEvent e) {
			exit(0);
		}
	}

	protected VideoManager loadVideoManager() {
		return new VideoManager(this, cMain);
	}

	protected ExportManager loadExportManager() {
		return new ExportManager(shell);
	}

	public void systemStartup(ManagerEvent me) {
		shell.open();
	}

	public void systemShutdown(ManagerEvent me) {
		exit(0);
	}

	/**
	 * Clears the previous screen, builds the new record on the chosen canvas, and then dispatches
	 * events until the screen is posted or its shell is disposed. The cursor is normal while the
	 * user works and becomes the wait cursor when this returns to the manager. The do-while
	 * repeats the whole cycle for the same event while videoPost has set isFakePost.
	 */
	public void manageVideo(ManagerEvent me) {
		this.shell.setCursor(normalCursor);
		do {
			this.isInWindow = me.getVideoRec().isInWindow();
			try {
				Control[] ac = null;
				if (this.isInWindow) {
					ac = this.window.getCMain().getChildren();
				} else {
					ac = this.cMain.getChildren();
				}
				for (Control c : ac) {
					if (!c.isDisposed()) {
						c.dispose();
					}
				}
			} catch (Exception e) {}
			if (!this.isInWindow && this.window.isOpen()) {
				this.window.close();
			}
			Canvas loadCanv = null;
			Font manFnt = null;
			if (this.isInWindow) {
				loadCanv = this.window.getCMain();
				// The window's font is sized from the parent record's screen: any size above 80
				// columns or 24 rows uses 132x27, otherwise 80x24. For example, a parent of 100
				// columns and 24 rows gives 132x27.
				int col = this.manager.getVideoMgr().getActiveRecord().getFather().getVideoCol();
				int row = this.manager.getVideoMgr().getActiveRecord().getFather().getVideoRow();
				if (col > 80 || row > 24) {
					col = 132;
					row = 27;
				} else {
					col = 80;
					row = 24;
				}
				VideoData vd = new VideoData(row, col, row, col);
				vd.init(cMain, null);
				manFnt = vd.getFont();
			} else {
				loadCanv = this.cMain;
			}
			if (this.isInWindow) {
				if (!this.window.isOpen()) {
					this.window.open();
				}
				// Absolute offset of the main canvas, including the shell decorations
				Composite cp = this.cMain;
				// Sums the locations of cMain and all its parents, then adds the width and height
				// taken by the shell decorations; if either total is negative, fallback offsets of
				// 5 and 30 are used.
				int relX = 0, relY = 0;
				while (cp != null) {
					relX += cp.getLocation().x;
					relY += cp.getLocation().y;
					cp = cp.getParent();
				}
				relX += this.shell.getSize().x - this.shell.getClientArea().width;
				relY += this.shell.getSize().y - this.shell.getClientArea().height;
				if (relX < 0) {
					relX = 5;
				}
				if (relY < 0) {
					relY = 30;
				}
				this.window.setSize(me.getVideoRec().getWindowCoor(), manFnt, relX, relY);
			}
			try {
				clearButtonAndMessages();
				IntViewEnvironment.buildVideo(loadCanv, me.getVideoRec(), manFnt, this.isInWindow);
				loadCanv.layout(true);
				// After a post on the main canvas the saved scroll origin is used once and then
				// cleared; a fresh screen starts at 0,0.
				if (!this.isInWindow && this.wrapper != null) {
					this.wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					if (this.wrapperOffset != null) {
						this.wrapper.setOrigin(this.wrapperOffset);
						this.wrapperOffset = null;
					} else {
						this.wrapper.setOrigin(0, 0);
					}
				}
			} catch (Exception e) {
				showErrMsgBox(e);
				exit(1);
			}
			// The post listener is registered only while this screen is on show and removed after
			// the loop, so a post from an old record does not end a later loop.
			me.getVideoRec().addPostListener(this);
			if (this.isInWindow) {
				this.window.getDShell().open();
			}
			this.isPost = false;
			this.isFakePost = false;
			// Dispatch UI events until the video is posted or the shell is closed
			while (!loadCanv.getShell().isDisposed() && !this.isPost) {
				if (this.chartShell != null) {
					for (Shell s : this.chartShell) {
						s.setActive();
					}
					this.chartShell = null;
				}
				// With no pending event, an OUTPUT event leaves the loop at once instead of
				// waiting for a post; other event types sleep until the next event arrives.
				if (!this.dsp.readAndDispatch()) {
					if (me.getEvtType() == ManagerEvent.EventType.OUTPUT) { break; }
					this.dsp.sleep();
				}
			}
			// The scroll origin or window position is kept only when the user posted; a disposed
			// shell or an OUTPUT break keeps nothing.
			if (this.isPost) {
				if (!this.isInWindow && this.wrapper != null) {
					this.wrapperOffset = this.wrapper.getOrigin();
				} else if (this.isInWindow) {
					this.window.savePosition();
				}
			}
			me.getVideoRec().removePostListener(this);
			try {
				IntViewEnvironment.unloadVideo(loadCanv, me.getVideoRec());
			} catch (Exception e) {
				showErrMsgBox(e);
				exit(1);
			}
		} while (this.isFakePost);
		this.shell.setCursor(waitCursor);
	}

	/**
	 * Removes every command button, disposing its embedded control first, and clears the main
	 * message label; exceptions are ignored.
	 */
	private void clearButtonAndMessages() {
		try {
			if (getCmdButtons() != null) {
				for (ToolItem c : getCmdButtons().getItems()) {
					if (c.getControl() != null) {
						c.getControl().dispose();
					}
					c.dispose();
				}
			}
			lPgmMessages.setText("");
		} catch (Exception e) {}
	}

	/**
	 * A subfile post reloads the current video and sets isFakePost so manageVideo builds it again.
	 * Every post sets isPost, which ends the dispatch loop.
	 */
	public void videoPost(PostEvent pe) {
		if (pe.getPostType() == AS400PostType.SUBFILE_POST) {
			try {
				manager.reloadCurrentVideo();
				this.isFakePost = true;
			} catch (Exception e) {
				showErrMsgBox(e);
				exit(1);
			}
		}
		this.isPost = true;
	}

	public IntView getManager() {
		return manager;
	}

	/**
	 * The message box is built inside syncExec, so it runs on the UI thread and the calling thread
	 * waits until the box is closed. Info, warning and error types add the matching icon; any
	 * other type shows a plain OK box.
	 */
	public void handleMessage(CtrlMessagelEvent ce) {
		final String msg = ce.getMessag();
		final ControlBufferType bTyp = ce.getBType();
		shell.getDisplay().syncExec(new Runnable() {
			public void run() {
				int style = SWT.OK;
				switch (bTyp) {
				case MSG_INFO:
					style |= SWT.ICON_INFORMATION;
					break;
				case MSG_WARNING:
					style |= SWT.ICON_WARNING;
					break;
				case MSG_ERROR:
					style |= SWT.ICON_ERROR;
					break;
				}
				MessageBox mb = new MessageBox(shell, style);
				mb.setMessage(msg);
				mb.setText(Messages.getString("default.message"));
				mb.open();
			}
		});
	}

	/**
	 * Tab 0 is always the default tab with the message label; one more tab follows for each video
	 * extension, in the extension manager's order. Every extension, video or not, gets its hooks
	 * in both top toolbars and the menu.
	 */
	protected void buildExtensionVideo() {
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT && IntViewEnvironment.isStatsPanel()) {
			toggleRight(true);
		}
		CTabItem itm = new CTabItem(tBottomFolder, SWT.NULL);
		itm.setText(Messages.getString("text.manager.default"));
		GridLayout layout;
		this.cDefault = new Canvas(tBottomFolder, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		this.cDefault.setLayoutData(gd);
		layout = new GridLayout(1, false);
		this.cDefault.setLayout(layout);
		addMsgArea(this.cDefault);
		itm.setControl(this.cDefault);
		// Maps each extension tab to its extension; the default tab has no entry, so lookups for
		// it return null.
		final HashMap<CTabItem, GenericExtension> correl = new HashMap<CTabItem, GenericExtension>();
		Vector<GenericExtension> ext = manager.getExtensionMgr().getExtensions();
		for (GenericExtension g : ext) {
			g.loadHooks(tTopButtons, this.window.getTopButtons(), menu);
			if (!g.isVideoExtension()) {
				continue;
			}
			itm = new CTabItem(tBottomFolder, SWT.NULL);
			itm.setText(g.getDescription());
			Control cm = g.getVideoControl(tBottomFolder);
			itm.setControl(cm);
			correl.put(itm, g);
		}
		this.tBottomFolder.setSelection(0);
		this.tBottomFolder.addSelectionListener(new SelectionListener() {
			// Every active, attached extension is deactivated before the chosen one is activated,
			// so at most one tab's toolbar and menu hooks are live. A tab whose extension is
			// detached sends the selection back to tab 0.
			public void widgetSelected(SelectionEvent event) {
				if (!(event.widget instanceof CTabFolder)) {
					return;
				}
				int i = ((CTabFolder) event.widget).getSelectionIndex();
				if (i == -1) {
					return;
				}
				CTabItem c = ((CTabFolder) event.widget).getItem(i);
				Collection<GenericExtension> col = correl.values();
				for (GenericExtension ge : col) {
					if (ge.isActive() && ge.isAttached()) {
						ge.deactivateExtension(tTopButtons, menu);
					}
				}
				GenericExtension ge = correl.get(c);
				if (ge == null) {
					return;
				}
				if (!ge.isAttached()) {
					((CTabFolder) event.widget).setSelection(0);
					return;
				}
				try {
					ge.activateExtension(tTopButtons, menu);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
			// A double click on an extension tab (index 1 or higher) that is attached and
			// detachable moves it to its own GenericExtensionVideo window and reselects tab 0; it
			// is deactivated first if it was active.
			public void widgetDefaultSelected(SelectionEvent event) {
				if (!(event.widget instanceof CTabFolder)) {
					return;
				}
				int i = ((CTabFolder) event.widget).getSelectionIndex();
				if (i < 1) {
					return;
				}
				CTabItem c = ((CTabFolder) event.widget).getItem(i);
				GenericExtension ge = correl.get(c);
				if (ge == null) {
					return;
				}
				if (!ge.isAttached()) {
					return;
				}
				if (!ge.isDetacchable()) {
					return;
				}
				try {
					if (ge.isActive()) {
						ge.deactivateExtension(tTopButtons, menu);
					}
					new GenericExtensionVideo(ge, ((CTabFolder) event.widget).getItem(i));
					((CTabFolder) event.widget).setSelection(0);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
		});
	}

	/**
	 * The label takes font and colors from the default record-message property. A timer thread
	 * checks it every second starting after one second; while the last main message is not empty
	 * the background alternates each second between red and the normal color. Once the message is
	 * cleared the next tick restores the normal color and blinking stops.
	 */
	private void addMsgArea(Canvas canv) {
		final VideoProperty messProp = IntViewEnvironment.getVideoProperty(VideoAttributeType.RECORD_MESS_DEFAULT);
		lPgmMessages = new Label(canv, SWT.BORDER);
		lPgmMessages.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lPgmMessages.setToolTipText(Messages.getString("tooltip.manager.msgs"));
		lPgmMessages.setFont(messProp.getTextFont());
		lPgmMessages.setBackground(messProp.getBackgroundColor());
		lPgmMessages.setForeground(messProp.getForegroundColor());
		// Blinks the message area while a message is shown
		Timer t = new Timer();
		// Cancelling on dispose stops the timer thread together with the label.
		lPgmMessages.addDisposeListener(d -> { t.cancel(); });
		t.schedule(new TimerTask() {
			private boolean alert = false;
			public void run() {
				if (IntViewVideo.this.message==null) { return; }
				if (this.alert) {
					noAlert();
				} else if (!IntViewVideo.this.message.isEmpty()) {
					yesAlert();
				}
			}
			private void yesAlert() {
				// The timer runs off the UI thread, so color changes and the alert flag are
				// updated through asyncExec on the display.
				IntViewVideo.this.dsp.asyncExec(() -> {
					lPgmMessages.setBackground(IntViewVideo.this.dsp.getSystemColor(SWT.COLOR_RED));
					alert = true;
				});
			}
			private void noAlert() {
				IntViewVideo.this.dsp.asyncExec(() -> {
					lPgmMessages.setBackground(messProp.getBackgroundColor());
					alert = false;
				});
			}
		}, 1000, 1000);
	}

	/**
	 * Command buttons belong to the pop-up window while a windowed record is shown and to the
	 * bottom toolbar otherwise.
	 */
	public ToolBar getCmdButtons() {
		return (this.isInWindow) ? this.window.getCmdButtons() : this.tCmdButtons;
	}

	/**
	 * Only the main label stores the text in message, so only main-canvas messages make the label
	 * blink.
	 */
	public void setPgmMessage(String message) {
		if (this.isInWindow) {
			this.window.setPgmMessage(message);
		} else {
			this.lPgmMessages.setText(this.message = message);
		}
	}

	/**
	 * Each chart's shell is added to a growing array, for example from length 1 to 2 for a second
	 * chart; manageVideo's loop activates them on its next pass and resets the array to null.
	 */
	public void showChart(ChartEvent ce) {
		try {
			ChartViewer cv = new ChartViewer(ce.getChart(), this.shell);
			if (this.chartShell == null) {
				this.chartShell = new Shell[1];
			} else {
				this.chartShell = Arrays.copyOf(this.chartShell, this.chartShell.length + 1);
			}
			this.chartShell[this.chartShell.length - 1] = cv.open();
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Does nothing when the name field has not been built yet; pack(true) resizes the field to the
	 * new text.
	 */
	protected void setSessName(String name) {
		if (this.sessName==null) { return; }
		this.sessName.setText(name);
		this.sessName.pack(true);
	}

	/**
	 * True when the display's active shell is either the main shell or the pop-up window shell.
	 */
	public boolean isActive() {
		if (this.shell.getDisplay().getActiveShell() != this.shell && this.shell.getDisplay().getActiveShell() != this.window.getDShell()) {
			return false;
		}
		return true;
	}

	private void showCalculator() {
		CalculatorUI cal = new CalculatorUI(cMain);
		cal.addCalculatorListener(this);
		cal.open();
	}
	/**
	 * The chart editor opens with an empty first argument, a pie type and the manager's SQL system
	 * agent; failures are only printed.
	 */
	private void showChartEditor() {
		ChartTest ce = new ChartTest(this.shell);
		try {
			ce.passaDati("", "pie", manager.getSqlSystemAgent());
			ce.open();
		} catch (IntViewException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Breadth-first search of the widgets under cMain, returning the first one that has focus, or
	 * null if none does; controls in the pop-up window are not searched.
	 */
	private Control getFocusControl() {
		Vector<Composite> vc = new Vector<Composite>();
		vc.add(cMain);
		while (!vc.isEmpty()) {
			Control[] c = vc.get(0).getChildren();
			vc.remove(0);
			for (Control c1 : c) {
				if (c1.isFocusControl()) { return c1; }
				if (c1 instanceof Composite) {
					vc.add((Composite) c1);
				}
			}
		}
		return null;
	}

	/**
	 * Removes every '.' from the calculator's value string, for example 1.234.5 becomes 12345, and
	 * writes it into the focused control only if that control is an enabled, editable Text or
	 * StyledText.
	 */
	public void calcReturnValue(CalculatorEvent ce) {
		String dv = "";
		for (char c : ce.getValueStr().toCharArray()) {
			if (c != '.') { dv += c; }
		}
		dv = dv.replace(".", "");
		if (dv == null) { return; }
		Control fc = getFocusControl();
		if (fc != null && fc instanceof Text && fc.getEnabled() && ((Text) fc).getEditable() == true) {
			((Text) fc).setText(dv);
		} else if (fc != null && fc instanceof StyledText && fc.getEnabled() && ((StyledText) fc).getEditable() == true) {
			((StyledText) fc).setText(dv);
		}
	}

	/**
	 * Contextual help switches to the help cursor and installs a display-wide MouseDown filter.
	 * The next click is cancelled, the cursor is restored and the filter removes itself, then help
	 * opens for the clicked control. When that control's parent is a CustCComboCli, the parent's
	 * help is used. Non-contextual help opens the general help with a null control.
	 */
	private void showHelp(boolean contextual) {
		if (contextual) {
			if (helpCursor == null) {
				helpCursor = VideoBuilder.getCursor(this.shell.getDisplay(), SWT.CURSOR_HELP);
			}
			this.shell.setCursor(helpCursor);
			// The listener is created once and kept in a field, so removeFilter finds the same
			// instance that addFilter registered.
			if (helpListener == null) {
				helpListener = new Listener() {
					public void handleEvent(Event event) {
						try {
							event.doit = false;
							IntViewVideo.this.shell.setCursor(normalCursor);
							IntViewVideo.this.dsp.removeFilter(SWT.MouseDown, helpListener);
							HelpViewer hw = new HelpViewer(IntViewVideo.this.shell);
							if (!(event.widget instanceof Control)) { throw new HelpException(ExceptionType.WARNING, Messages.getString("error.manager.helpnoprv"), null); }
							Control c = (Control) event.widget;
							if (c.getParent() instanceof CustCComboCli) {
								c = c.getParent();
							}
							hw.open(IntViewVideo.this.manager.getHelpObj(c), IntViewVideo.this.manager.getExtensionMgr().getEnvHelpFilesPath());
						} catch (Exception e) {
							showErrMsgBox(e);
						}
					}
				};
			}
			this.dsp.addFilter(SWT.MouseDown, helpListener);
		} else {
			try {
				HelpViewer hw = new HelpViewer(this.shell);
				hw.open(IntViewVideo.this.manager.getHelpObj(null), IntViewVideo.this.manager.getExtensionMgr().getEnvHelpFilesPath());
			} catch (Exception e) {
				showErrMsgBox(e);
			}
		}
	}
	
	private void disabledMsg() {
		MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
		mb.setMessage(Messages.getString("message.manager.functnoweb"));
		mb.setText(Messages.getString("text.manager.infomsg"));
		mb.open();
	}

	public boolean isConnected() {
		return this.connected;
	}
	
	/**
	 * Rubber-band selection over the video canvas: a click starts the rectangle, mouse moves
	 * extend it and repaint the outline, and release exports the corner coordinates as a COPY.
	 * Display filters are used so the mouse is tracked whichever child widget is under it.
	 */
	private class CopyHelper implements Listener, PaintListener {
		
		private boolean inCopy = false;
		private int startX = 0, stopX = 0;
		private int startY = 0, stopY = 0;
		private Canvas main = null;

		public CopyHelper() {
			this.inCopy = false;
			this.main = null;
		}

		/**
		 * Uses the first Canvas child of the current drawing area as the base for coordinates and
		 * painting. A copy already in progress is stopped before the state is reset, the cross
		 * cursor is set on the shell in use, and only MouseDown is filtered until the first click.
		 */
		public void startHelper() {
			
			this.main = null;
			Control[] cs = (isInWindow) ? window.getCMain().getChildren() : cMain.getChildren();
			for (Control c : cs) {
				if (c instanceof Canvas) {
					this.main = (Canvas) c;
					break;
				}
			}
			if (this.inCopy) {
				stopHelper();
			}
			this.inCopy = true;
			this.startX = this.stopX = 0;
			this.startY = this.stopY = 0;
			if (copyCursor == null) {
				copyCursor = VideoBuilder.getCursor(shell.getDisplay(), SWT.CURSOR_CROSS);
			}
			if (isInWindow) {
				window.getDShell().setCursor(copyCursor);

			} else {
				shell.setCursor(copyCursor);
			}
			IntViewVideo.this.dsp.addFilter(SWT.MouseDown, this);

		}

		/**
		 * Removes the outline by dropping the paint listener and repainting, removes all three
		 * filters and restores the normal cursor on the shell in use.
		 */
		public void stopHelper() {
			if (!this.main.isDisposed()) {
				this.main.removePaintListener(this);
				this.main.redraw();
			}
			IntViewVideo.this.dsp.removeFilter(SWT.MouseDown, this);
			IntViewVideo.this.dsp.removeFilter(SWT.MouseUp, this);
			IntViewVideo.this.dsp.removeFilter(SWT.MouseMove, this);
			if (isInWindow) {
				window.getDShell().setCursor(normalCursor);			
			} else {
				shell.setCursor(normalCursor);
			}
			this.inCopy = false;
		}

		/**
		 * Move and release tracking and the outline painting begin only once the mouse is pressed.
		 */
		private void mouseDown(Event e) {
			IntViewVideo.this.dsp.addFilter(SWT.MouseUp, this);
			IntViewVideo.this.dsp.addFilter(SWT.MouseMove, this);
			this.main.addPaintListener(this);
			int[] coord = interpolate(e, this.main);
			this.startX = coord[0];
			this.startY = coord[1];
		}

		/**
		 * Converts event coordinates to the base canvas by adding the location of each widget from
		 * the event's widget up to the base. For example, a click at 5,3 in a Text located at
		 * 40,20 directly inside the base gives 45,23.
		 */
		private int[] interpolate(Event e, Canvas base) {
			int[] coord = new int[2];
			coord[0] = e.x;
			coord[1] = e.y;
			if (e.widget != base && e.widget instanceof Control) {
				Control w = (Control) e.widget;
				while (w != null && w != base) {
					coord[0] += w.getLocation().x;
					coord[1] += w.getLocation().y;
					w = w.getParent();
				}
			}
			return coord;
		}

		/**
		 * The final position is taken before stopping, so the exported rectangle includes the
		 * release point; the array order is startX, startY, stopX, stopY.
		 */
		private void mouseUp(Event e) {
			mouseMove(e);
			stopHelper();
			Object[] objs = { this.startX, this.startY, this.stopX, this.stopY };
			IntViewVideo.this.export(ExportType.COPY, objs);
		}

		private void mouseMove(Event e) {
			int[] coord = interpolate(e, this.main);
			this.stopX = coord[0];
			this.stopY = coord[1];
			if (!this.main.isDisposed()) {
				this.main.redraw();
			}
		}

		/**
		 * Width and height are stop minus start; for example, start 10,10 and stop 50,30 draw a
		 * 40x20 outline.
		 */
		public void paintControl(PaintEvent e) {
			e.gc.setForeground(IntViewVideo.this.shell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			e.gc.drawRectangle(this.startX, this.startY, this.stopX - this.startX, this.stopY - this.startY);
		}

		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.MouseDown:
				mouseDown(event);
				break;
			case SWT.MouseUp:
				mouseUp(event);
				break;
			case SWT.MouseMove:
				mouseMove(event);
				break;
			}
		}

	}

	public Shell getShell() {
		return this.shell;
	}

}
