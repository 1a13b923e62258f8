package com.pelladex.intview.manager;

import com.pelladex.calculator.CalculatorUI;
import com.pelladex.calculator.events.CalculatorEvent;
import com.pelladex.calculator.interfaces.CalculatorListener;
import com.pelladex.common.SWTUI.LicenseDialog;
import com.pelladex.intview.chart.video.ChartViewer;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.AS400PostType;
import com.pelladex.intview.enums.ControlBufferType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.ChartEvent;
import com.pelladex.intview.events.CtrlMessagelEvent;
import com.pelladex.intview.events.ManagerEvent;
import com.pelladex.intview.events.PostEvent;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.help.HelpViewer;
import com.pelladex.intview.listeners.ChartListener;
import com.pelladex.intview.listeners.CtrlMessageListener;
import com.pelladex.intview.listeners.ManagerListener;
import com.pelladex.intview.listeners.PostListener;
import com.pelladex.intview.properties.IntViewVideoProperties;
import com.pelladex.intview.properties.PropertiesManager;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoManager;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Presents the interactive viewer user interface.
 */
public class IntViewVideo implements CalculatorListener, ChartListener, CtrlMessageListener, ManagerListener,
		PostListener {

	/** The VERSION used in about of the application */
	public static final String VERSION = "2.1.7";
	/** The Shell of the application */
	Shell shell = null;
	/** Shells opened by charts, activated by the wait loop of the video */
	private Shell[] pendingShells = null;
	/** Display object */
	Display display = null;
	/** The Canvas used for the main video area */
	Canvas videoCanvas = null;
	/** The Canvas containing the bottom part of the main video area */
	private Canvas bottomCanvas = null;
	/**
	 * The Canvas of the default tab in the CTabFolder
	 */
	private Canvas extensionCanvas = null;
	/** The SashForm containing all the view */
	private SashForm sashForm = null;
	/** The ToolBar containing the navigation buttons */
	private ToolBar bottomToolBar = null;
	/** The Label containing the program message */
	private Label msgLabel = null;
	/** The ToolBar containing the main buttons */
	ToolBar topToolBar = null;
	/** The manager of the interface */
	IntView manager = null;
	/** The manager of the Properties */
	PropertiesManager propertiesManager = null;
	/**
	 * Indicates that a post in video has been received
	 */
	private volatile boolean postReceived = false;
	/**
	 * Indicates that reload has been requested
	 */
	private volatile boolean reloadRequested = false;
	/**
	 * Indicates if the current video is in the main window or in the default
	 * window
	 */
	boolean inWindow = false;
	/** The default window */
	IntViewVideoWindow window = null;
	/** The hour glass cursor, set once a video has been processed */
	private Cursor defaultCursor = null;
	/** The arrow cursor, set while a video waits for user input */
	Cursor waitCursor = null;
	/** The contextual help cursor */
	Cursor helpCursor = null;
	/**
	 * Extra cursor to be applied in extensions when pointer pass over widgets
	 * (for example when the pointer passes over a list in a query it changes
	 * from the wait cursor to the default one
	 */
	Cursor extraCursor = null;
	/** The tab folder containing all the views */
	private CTabFolder tabFolder = null;
	/** The main menu of the applications */
	Menu menuBar = null;
	/** The text label of the session name */
	private Text sessNameText = null;
	/** The listener that intercepts the selection of an object */
	Listener helpFilter = null;
	/** The object containing the code to be used when the object behaves as a client */
	IntViewVideo$CopyHelper copyHelper = null;
	/** Indicates that the connection has been made correctly */
	private boolean connected = false;
	/** The right panel of the statistics, used by the extensions (not built by this layout) */
	private Canvas cRight = null;
	/** The control focused when the calculator was opened */
	private Control calcFocusControl = null;
	/** The SashForm holding the video and the right panel (not built by this layout) */
	private SashForm sash2 = null;

	/**
	 * Custom listener for shell events specific to IntViewVideo.
	 */
	private class ShellHandler extends ShellAdapter {
		@Override
		public void shellClosed(final ShellEvent e) {
			// Closing the main shell counts as a normal exit, so window bounds and sash weights
			// are saved.
			exitApp(0);
		}
	}

	/**
	 * Constructor
	 *
	 * @param a_manager
	 *            The manager of the interface
	 */
	public IntViewVideo(final IntView a_manager) {
		this.manager = a_manager;
		this.inWindow = false;
		try {
			// Create the main shell
			this.createShell();
			// Load the properties
			this.propertiesManager = new PropertiesManager();
			this.propertiesManager.loadFromProperties(this.manager.getAttributesProps(),
					this.shell.getDisplay());
			// Load the Enviroment properties
			IntViewEnviroment.setProperties(this.propertiesManager.getVideoProperties(),
					this.propertiesManager.getEnviromentProperties());
			// the arrow and hour glass cursors
			this.waitCursor = VideoBuilder.getCursor(this.shell.getDisplay(), SWT.CURSOR_ARROW);
			// The field names are swapped against the shapes: waitCursor holds the arrow and
			// defaultCursor the hour glass.
			this.defaultCursor = VideoBuilder.getCursor(this.shell.getDisplay(), SWT.CURSOR_WAIT);
			// The menubar definitions
			this.menuBar = new Menu(this.shell, SWT.BAR);
			this.shell.setMenuBar(this.menuBar);
			MenuItem litem = VideoBuilder.buildMItem(this.menuBar, SWT.CASCADE,
					Messages.getString("default.file"), null, 0);
			Menu menu = new Menu(this.shell, SWT.DROP_DOWN);
			litem.setMenu(menu);
			// the buttons menu fields
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH, "&" + Messages.getString("default.print"),
					"Ctrl+p", SWT.CTRL + 'p');
			litem.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(final SelectionEvent e) {
					IntViewVideo.this.exportVideo(ExportType.PRINTER, null);
				}
			});
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH,
					"&" + Messages.getString("text.manager.xlsexport"), "Ctrl+x",
					SWT.CTRL + 'x');
			litem.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(final SelectionEvent e) {
					IntViewVideo.this.exportVideo(ExportType.EXCEL, null);
				}
			});
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH,
					"&" + Messages.getString("text.manager.savevals"), "Ctrl+s", SWT.CTRL + 's');
			litem.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(final SelectionEvent e) {
					IntViewVideo.this.exportVideo(ExportType.DEFAULTS, null);
				}
			});
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH, "&" + Messages.getString("default.exit"),
					"Alt+F4", SWT.ALT + SWT.F4);
			litem.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(final SelectionEvent e) {
					IntViewVideo.this.exitApp(0);
				}
			});
			litem = VideoBuilder.buildMItem(this.menuBar, SWT.CASCADE,
					"&" + Messages.getString("default.modify"), null, 0);
			menu = new Menu(this.shell, SWT.DROP_DOWN);
			litem.setMenu(menu);
			// Build the modify managers options
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH, "&" + Messages.getString("default.property"),
					null, 0);
			litem.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(final SelectionEvent e) {
					IntViewVideo.this.editProperties();
				}
			});
			litem = VideoBuilder.buildMItem(this.menuBar, SWT.CASCADE,
					Messages.getString("default.questionmark"), null, 0);
			menu = new Menu(this.shell, SWT.DROP_DOWN);
			litem.setMenu(menu);
			// the buttons menu fields
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH, "&" + Messages.getString("text.manager.conhelp"), null, 0);
			litem.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// The web client has no help mode; a notice is shown instead.
					if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
						IntViewVideo.this.showNoWebMessage();
					} else {
						IntViewVideo.this.setHelpMode(true);
					}
				}
			});
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH, "&" + Messages.getString("text.manager.generalhelp"), null, 0);
			litem.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(final SelectionEvent e) {
					if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
						IntViewVideo.this.showNoWebMessage();
					} else {
						IntViewVideo.this.setHelpMode(false);
					}
				}
			});
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH, "&" + Messages.getString("text.manager.license"),
					null, 0);
			litem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					IntViewVideo.this.showLicense();
				}
			});
			litem = VideoBuilder.buildMItem(menu, SWT.PUSH, "&" + Messages.getString("text.manager.about"),
					null, 0);
			litem.addSelectionListener(new SelectionAdapter() {

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org
				 * .eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(final SelectionEvent e) {
					IntViewVideo.this.showAbout();
				}
			});
			// Build the command buttons
			this.topToolBar = new ToolBar(this.shell, SWT.BORDER);
			this.topToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			ToolItem titem = new ToolItem(this.topToolBar, SWT.SEPARATOR);
			this.sessNameText = new Text(this.topToolBar, SWT.BORDER);
			// Placeholder text used to size the field; the tool item width is set from the packed
			// width of this text.
			this.sessNameText.setText("XXXXXXXXXX");
			this.sessNameText.setEditable(false);
			this.sessNameText.pack();
			this.sessNameText.setToolTipText(Messages.getString("tooltip.manager.jobname"));
			titem.setWidth(this.sessNameText.getBounds().width);
			titem.setControl(this.sessNameText);
			this.addToolButtons(this.topToolBar);
			// Create the data canvas
			this.sashForm = new SashForm(this.shell, SWT.BORDER | SWT.VERTICAL);
			this.sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
			this.sashForm.setLayout(new FillLayout());
			this.videoCanvas = new Canvas(this.sashForm, SWT.NONE);
			GridLayout grdLayout = new GridLayout(1, false);
			grdLayout.marginWidth = 0;
			grdLayout.marginHeight = 0;
			this.videoCanvas.setLayout(grdLayout);
			this.videoCanvas.addControlListener(new ControlListener() {
				/*
				 * (non-Javadoc)
				 * 
				 * @see
				 * org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse
				 * .swt.events.ControlEvent)
				 */
				@Override
				public void controlMoved(final ControlEvent e) {
					// Clears the widget reference on the event only; moves cause no redraw.
					e.widget = null;
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see
				 * org.eclipse.swt.events.ControlListener#controlResized(org.eclipse
				 * .swt.events.ControlEvent)
				 */
				@Override
				public void controlResized(final ControlEvent e) {
					// Redraws the whole video canvas whenever its size changes.
					IntViewVideo.this.videoCanvas.redraw();
				}
			});
			this.bottomCanvas = new Canvas(this.sashForm, SWT.NONE);
			grdLayout = new GridLayout(1, false);
			grdLayout.marginWidth = 0;
			grdLayout.marginHeight = 0;
			this.bottomCanvas.setLayout(grdLayout);
			// Build the bottom toolbar
			this.bottomToolBar = new ToolBar(this.bottomCanvas, SWT.BORDER);
			this.bottomToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Both sash weights must be present as integer properties; a missing or non-numeric
			// value throws and ends the application with code 1.
			this.sashForm.setWeights(new int[] {
					Integer.parseInt(this.manager.getVideoProps().getProperty("bottom.weight1")),
					Integer.parseInt(this.manager.getVideoProps().getProperty("bottom.weight2")) });
			// create the tab folder section for the query and the file pane
			this.createTabFolder();
			// Create the default window for the video
			this.window = IntViewEnviroment.getDftWindow(this.shell);
			// The same buttons are added to the default window, so both toolbars offer the same
			// commands.
			this.addToolButtons(this.window.getTopButtons());
			// Apply the font
			this.applyDefaultFonts();
		} catch (final Exception e) {
			this.showError(e);
			this.exitApp(1);
		}
		// Connect to the i5 and initialize the necessary things
		this.connected = new IntViewVideoConnect(this.shell).open(this.manager);
		if (!this.connected) {
			this.exitApp(1);
		}
		// Listeners are registered only after a successful connection, so no manager events reach
		// a UI that is not connected.
		if (this.connected) {
			// register as a listener to some of the manager events
			this.manager.addManagerListener(this);
			this.manager.getControlMgr().addCtrlMessageListener(this);
		}
	}

	/**
	 * Creates the main shell with the bounds stored in the video properties
	 *
	 * @throws IOException
	 *             if the application icon cannot be loaded
	 */
	private void createShell() throws IOException {
		final Properties videoProp = this.manager.getVideoProps();
		this.display = new Display();
		this.shell = new Shell(this.display, SWT.SHELL_TRIM);
		// When the shell is not maximized, the four bounds properties must be valid integers, or
		// parseInt throws.
		if (Boolean.parseBoolean(videoProp.getProperty("shell.maximized"))) {
			this.shell.setMaximized(true);
		} else {
			this.shell.setMaximized(false);
			this.shell.setBounds(Integer.parseInt(videoProp.getProperty("shell.x")),
					Integer.parseInt(videoProp.getProperty("shell.y")),
					Integer.parseInt(videoProp.getProperty("shell.width")),
					Integer.parseInt(videoProp.getProperty("shell.height")));
		}
		this.shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		final FileSystemFinder fileFound = new FileSystemFinder();
		final String fileName = "resources/icon.png";
		final URL url = fileFound.getURL(fileName);
		if (url != null) {
			this.shell.setImage(VideoBuilder.loadImage(this.display, url, fileName));
		}
		this.shell.setLayout(new GridLayout(1, false));
		this.shell.addShellListener(new ShellHandler());
	}

	/**
	 * Creates the tab folder in the bottom canvas
	 */
	private void createTabFolder() {
		this.tabFolder = new CTabFolder(this.bottomCanvas, SWT.TOP);
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.tabFolder.setLayout(layout);
		this.tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Applies the default video fonts to the shell and the default window
	 */
	private void applyDefaultFonts() {
		IntViewEnviroment.setUpVideoDefault(this.shell);
		IntViewEnviroment.setUpVideoDefault(this.window.getDShell());
		this.videoCanvas.setFont(this.shell.getFont());
		this.window.getCMain().setFont(this.window.getDShell().getFont());
	}

	/**
	 * Start the application: sets the session name and enters the wait loop
	 * of the manager
	 *
	 * @param str
	 *            the session name
	 */

	public void startApp(final String str) {
		try {
			this.setSessName(str);
			// enter in the wait loop for data redraw and other events
			this.manager.waitLoop();
		} catch (final Exception e) {
			this.showError(e);
			this.exitApp(1);
		}
	}

	/**
	 * Display the exception <code>ex</code> using an SWT error dialog.
	 * 
	 * @param ex
	 *            The exception to notify to the user
	 */
	void showError(final Exception ex) {
		IntViewErrorMessage msgObj = null;
		msgObj = new IntViewErrorMessage(this.shell);
		msgObj.open(ex);
	}

	/**
	 * Creates the top toolbar (the one containing the session name).
	 */

	private void createTopToolBar() {
		this.topToolBar = new ToolBar(this.shell, SWT.BORDER);
		this.topToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ToolItem titem = new ToolItem(this.topToolBar, SWT.SEPARATOR);
		this.sessNameText = new Text(this.topToolBar, SWT.BORDER);
		this.sessNameText.setText("XXXXXXXXXX");
		this.sessNameText.setEditable(false);
		this.sessNameText.pack();
		this.sessNameText.setToolTipText(Messages.getString("tooltip.manager.jobname"));
		titem.setWidth(this.sessNameText.getBounds().width);
		titem.setControl(this.sessNameText);
	}

	/**
	 * Adds the common toolbuttons to <code>toolbar</code>
	 *
	 * @param toolbar
	 *            the toolbar where to add the buttons
	 */
	private void addToolButtons(final ToolBar toolbar) {
		URL url = null;
		FileSystemFinder fileFound = null;
		fileFound = new FileSystemFinder();
		ToolItem titem = new ToolItem(toolbar, SWT.PUSH);
		titem.setToolTipText(Messages.getString("tooltip.manager.print"));
		String fileName = "resources/print.png"; //$NON-NLS-1
		url = fileFound.getURL(fileName);
		if (url != null) {
			try {
				titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
			} catch (final Exception e) {
				titem.setText(Messages.getString("default.print"));
			}
		}
		titem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				IntViewVideo.this.exportVideo(ExportType.PRINTER, null);
			}
		});
		// the export option
		titem = new ToolItem(toolbar, SWT.PUSH);
		titem.setToolTipText(Messages.getString("tooltip.manager.export"));
		fileName = "resources/excel.png"; //$NON-NLS-1
		url = fileFound.getURL(fileName);
		if (url != null) {
			try {
				titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
			} catch (final Exception e) {
				titem.setText(Messages.getString("text.manager.excel"));
			}
		}
		titem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				IntViewVideo.this.exportVideo(ExportType.EXCEL, null);
			}
		});
		// the copy option if it runs as a client
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			titem = new ToolItem(toolbar, SWT.PUSH);
			titem.setToolTipText(Messages.getString("tooltip.manager.copy"));
			fileName = "resources/copy.gif"; //$NON-NLS-1
			url = fileFound.getURL(fileName);
			if (url != null) {
				try {
					titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
				} catch (final Exception e) {
					titem.setText(Messages.getString("text.manager.copy"));
				}
			}
			titem.addListener(SWT.Selection, new IntViewVideo$3(this));
		}
		// the store data frame option
		titem = new ToolItem(toolbar, SWT.PUSH);
		titem.setToolTipText(Messages.getString("tooltip.manager.save"));
		fileName = "resources/savebig.gif"; //$NON-NLS-1
		url = fileFound.getURL(fileName);
		if (url != null) {
			try {
				titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
			} catch (final Exception e) {
				titem.setText(Messages.getString("text.manager.savedft"));
			}
		}
		titem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				IntViewVideo.this.exportVideo(ExportType.DEFAULTS, null);
			}
		});
		// the calculator button
		titem = new ToolItem(toolbar, SWT.PUSH);
		titem.setToolTipText(Messages.getString("tooltip.manager.calc"));
		fileName = "images/calc.gif"; //$NON-NLS-1
		url = fileFound.getURL(fileName);
		if (url != null) {
			try {
				titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
			} catch (final Exception e) {
				titem.setText(Messages.getString("text.manager.calc"));
			}
		}
		titem.addListener(SWT.Selection, new Listener() {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.
			 * widgets.Event)
			 */
			@Override
			public void handleEvent(final Event event) {
				IntViewVideo.this.openCalculator();
			}
		});
		// The help option
		titem = new ToolItem(toolbar, SWT.PUSH);
		titem.setToolTipText(Messages.getString("tooltip.manager.conthelp"));
		fileName = "resources/contextualhelp.gif"; //$NON-NLS-1
		url = fileFound.getURL(fileName);
		if (url != null) {
			try {
				titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
			} catch (final Exception e) {
				titem.setText(Messages.getString("text.manager.conthelp"));
			}
		}
		titem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
					IntViewVideo.this.showNoWebMessage();
				} else {
					IntViewVideo.this.setHelpMode(true);
				}
			}
		});
		// The help option
		titem = new ToolItem(toolbar, SWT.PUSH);
		titem.setToolTipText(Messages.getString("tooltip.manager.help"));
		fileName = "resources/help.gif"; //$NON-NLS-1
		url = fileFound.getURL(fileName);
		if (url != null) {
			try {
				titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
			} catch (final Exception e) {
				titem.setText(Messages.getString("default.help"));
			}
		}
		titem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
					IntViewVideo.this.showNoWebMessage();
				} else {
					IntViewVideo.this.setHelpMode(false);
				}
			}
		});
		// The print manager option
		titem = new ToolItem(toolbar, SWT.PUSH);
		titem.setToolTipText(Messages.getString("tooltip.manager.velaprint"));
		fileName = "images/pdf.gif"; //$NON-NLS-1
		url = fileFound.getURL(fileName);
		if (url != null) {
			try {
				titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
			} catch (final Exception e) {
				titem.setText("Orion Print Manager");
			}
		}
		titem.addListener(SWT.Selection, new IntViewVideo$8(this));
		// The extender option
		titem = new ToolItem(toolbar, SWT.PUSH);
		titem.setToolTipText(Messages.getString("tooltip.manager.velaextender"));
		fileName = "images/query.gif"; //$NON-NLS-1
		url = fileFound.getURL(fileName);
		if (url != null) {
			try {
				titem.setImage(VideoBuilder.loadImage(this.display, url, fileName));
			} catch (final Exception e) {
				titem.setText("Orion eXtender");
			}
		}
		titem.addListener(SWT.Selection, new IntViewVideo$9(this));
	}

	/**
	 * Export the video using the export manager. If an exception is thrown
	 * shows it to the user
	 *
	 * @param expType
	 *            The type of file Excel, Save Data Frame or print
	 * @param params
	 *            The additional parameters of the export, may be null
	 */
	void exportVideo(final ExportType expType, final Object[] params) {
		try {
			this.manager.exportVideo(expType, params);
		} catch (final Exception e) {
			this.showError(e);
		}
	}

	/**
	 * Show the license info
	 */
	private void showLicense() {
		LicenseDialog lLicenseDialog = null;
		lLicenseDialog = new LicenseDialog(this.shell, LicenseDialog.ProductName.INTVIEW);
		lLicenseDialog.open();
	}

	/**
	 * Shows the about dialog
	 */

	void showAbout() {
		final MessageBox infoDialog = new MessageBox(this.shell, SWT.OK | SWT.ICON_INFORMATION);
		infoDialog.setMessage(String.format(Messages.getString("text.manager.aboutdtl"),
				IntViewVideo.VERSION));
		infoDialog.setText(Messages.getString("text.manager.info"));
		infoDialog.open();
	}

	/**
	 * Edit the properties
	 */
	private void editProperties() {
		final IntViewVideoProperties properties = new IntViewVideoProperties(this.shell);
		if (properties.open(this.propertiesManager)) {
			try {
				this.propertiesManager.storeToProperties(this.manager.getAttributesProps());
				this.manager.saveAttributesProperties();
			} catch (final Exception e) {
				this.showError(e);
				this.exitApp(1);
			}
		}
	}

	/**
	 * Exit the application properly
	 *
	 * @param returnCode
	 *            the error code for the exit. 0 if everything is ok
	 */
	void exitApp(final int returnCode) {
		// Window bounds and sash weights are saved only on a normal exit (code 0); an error exit
		// leaves the stored properties unchanged.
		if (returnCode == 0) {
			this.saveProperties();
		}
		
		if (this.manager != null) {
			this.manager.close();
		}
		if (this.propertiesManager != null) {
			this.propertiesManager.close();
		}
		try {
			// dispose the default window Shell
			if (!this.window.getDShell().isDisposed()) {
				this.window.getDShell().dispose();
			}
			VideoBuilder.disposeResource(this.waitCursor);
			VideoBuilder.disposeResource(this.defaultCursor);
			VideoBuilder.disposeResource(this.helpCursor);
			VideoBuilder.disposeResource(this.extraCursor);
			if (!this.shell.isDisposed()) {
				this.shell.dispose();
			}
			// dispose the display
			if (!this.display.isDisposed() && IntViewEnviroment.CLIENT_TYPE != IntViewClientType.WEB) {
				this.display.dispose();
			}
		} catch (final Exception e) {
			// do nothing just force shut down
		}
		// Close down the application
		VideoBuilder.closeApp(returnCode);
	}
	/**
	 * Saves the properties to the default one.
	 */
	private void saveProperties () {
		try {
			final Properties videoProp = this.manager.getVideoProps();
			// Stores the current bounds and sash weights under the same keys read by createShell
			// and the constructor.
			videoProp.setProperty("shell.maximized", Boolean.toString(this.shell.getMaximized()));
			final Rectangle bounds = this.shell.getBounds();
			videoProp.setProperty("shell.x", Integer.toString(bounds.x));
			videoProp.setProperty("shell.y", Integer.toString(bounds.y));
			videoProp.setProperty("shell.width", Integer.toString(bounds.width));
			videoProp.setProperty("shell.height", Integer.toString(bounds.height));
			videoProp.setProperty("bottom.weight1", Integer.toString(this.sashForm.getWeights()[0]));
			videoProp.setProperty("bottom.weight2", Integer.toString(this.sashForm.getWeights()[1]));
			this.manager.saveVideoProperties();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Load the video manager that will manage the present video and all its
	 * actions
	 *
	 * @return VideoManager Videomanager that manages the interface to
	 *         communicate with the AS400
	 */
	protected VideoManager loadVideoManager() {
		return new VideoManager(this, this.videoCanvas);
	}

	/**
	 * Load the manager that will be used to export data to excel or print.
	 *
	 * @return ExportManager the manager used to export report to excel
	 */
	protected ExportManager loadExportManager() {
		return new ExportManager(this.shell);
	}

	/**
	 * Manages the system shut down request
	 */
	@Override
	public void systemShutdown(final ManagerEvent e) {
		this.exitApp(0);
	}

	/**
	 * Manages the system startup
	 */

	@Override
	public void systemStartup(final ManagerEvent e) {
		this.shell.open();
	}

	/**
	 * Method that receive a video and draw its components
	 *
	 * @param e
	 *            the event containing the video
	 */

	@Override
	public void manageVideo(final ManagerEvent e) {
		// The arrow cursor is shown while the video waits for input; the hour glass returns when
		// this method ends.
		this.shell.setCursor(this.waitCursor);
		// Used to check that only one operation at the time can
		// be done. For example if a Form is sent to process, it will wait here
		// untill the process is over and the screen changes
		do {
			this.inWindow = e.getVideoRec().isInWindow();
			Control[] controls;
			// delete the children of the canvas showing vbtm panel
			try {
				if (this.inWindow) {
					controls = this.window.getCMain().getChildren();
				} else {
					controls = this.videoCanvas.getChildren();
				}
				// The old children are disposed before the new video is built so the canvas holds
				// only the controls of the current video.
				for (final Control element : controls) {
					if (!element.isDisposed()) {
						element.dispose();
					}
				}
			} catch (final Exception ex) { /* Do nothing already disposed */
			}
			// A video that is not in a window hides the default window left visible by a previous
			// windowed video.
			if (!this.inWindow) {
				if (this.window.getDShell().isVisible()) {
					this.window.getDShell().setVisible(false);
				}
			}
			Canvas currentCanvas = null;
			Font font = null;
			if (this.inWindow) {
				currentCanvas = this.window.getCMain();
				// obtain the font from one existing field in the main window
				font = this.videoCanvas.getChildren().length > 0 ? this.videoCanvas.getChildren()[0].getFont()
						: this.videoCanvas.getFont();
			} else {
				currentCanvas = this.videoCanvas;
			}
			// set the default window if necessary
			if (this.inWindow) {
				if (!this.window.getDShell().isVisible()) {
					this.window.getDShell().setVisible(true);
				}
				// calculate the absolute position of the canvas in the dialog
				// from the real controls
				Composite currentParent = this.videoCanvas;
				int xAdjust = 0, yAdjust = 0;
				while (currentParent != null) {
					xAdjust += currentParent.getLocation().x;
					yAdjust += currentParent.getLocation().y;
					currentParent = currentParent.getParent();
				}
				// the adjust is not perfect but very close to the real one
				// the notation is not the most properly but very fast
				xAdjust += this.shell.getSize().x - this.shell.getClientArea().width;
				yAdjust += this.shell.getSize().y - this.shell.getClientArea().height;
				// obtain the font from one existing field in the main window
				final Font lPopUpFont = this.videoCanvas.getChildren().length > 0
						? this.videoCanvas.getChildren()[0].getFont() : this.videoCanvas.getFont();
				this.window.setSize(e.getVideoRec().getWindowCoor(), lPopUpFont, xAdjust, yAdjust);
			}
			try {
				// Remove content from buttons and
				// clean program mssage label
				this.clearCmdButtons();
				// build the new video
				IntViewEnviroment.buildVideo(currentCanvas, e.getVideoRec(), font, this.inWindow);
				currentCanvas.layout(true);
			} catch (final Exception ex) {
				this.showError(ex);
				this.exitApp(1);
			}
			// Add this class as a listener of the post event
			e.getVideoRec().addPostListener(this);
			if (this.inWindow) {
				this.window.getDShell().open();
			}
			// Check for the disposition of the shell
			this.postReceived = false;
			this.reloadRequested = false;
			// wait for post event or shell to be destroyed
			while (!currentCanvas.getShell().isDisposed() && !this.postReceived) {
				// Chart shells queued by showChart are activated here, inside the event loop, and
				// the array is cleared so each shell is activated only once.
				if (this.pendingShells != null) {
					for(Shell shell : this.pendingShells) {
						shell.setActive();
					}
					this.pendingShells = null;
				}
				// peek the event and dispose it
				if (!this.display.readAndDispatch()) {
					// For an OUTPUT video the loop does not wait for user input: it leaves as soon
					// as the event queue is empty instead of sleeping.
					if (e.getEvtType() == ManagerEvent.EventType.OUTPUT) {
						break;
					}
					this.display.sleep();
				}
			}
			// remove this class as the post listener
			e.getVideoRec().removePostListener(this);
			// now unregister the components of the panel
			try {
				// Unloading follows the wait loop; on failure the error is shown and the
				// application exits with code 1.
				IntViewEnviroment.unloadVideo(currentCanvas, e.getVideoRec());
			} catch (final Exception ex) {
				this.showError(ex);
				this.exitApp(1);
			}
		} while (this.reloadRequested);
		this.shell.setCursor(this.defaultCursor);
	}

	/**
	 * Clear the commands buttons
	 */

	private void clearCmdButtons() {
		try {
			if (this.getCmdButtons() != null) {
				for (final ToolItem element : this.getCmdButtons().getItems()) {
					element.dispose();
				}
			}
			// Disposal errors here are ignored, since the toolbar or label may already be
			// disposed.
			this.msgLabel.setText(""); //$NON-NLS-1$
		} catch (final Exception e) {
			// Do nothing the field has been disposed
		}
	}

	/**
	 * Method that manages the post events received
	 *
	 * @param event
	 *            the PostEvent that occured
	 */
	public void videoPost(final PostEvent event) {
		// Only a subfile post triggers a reload; any other post type just ends the wait loop of
		// manageVideo.
		if (event.getPostType() == AS400PostType.SUBFILE_POST) {
			try {
				// reload it
				this.manager.reloadCurrentVideo();
				// set the reaload flag to true so the
				// reloaded video will be drawn
				this.reloadRequested = true;
			} catch (final Exception e) {
				this.showError(e);
				this.exitApp(1);
			}
		}
		// Set last, after any reload has been requested, so the wait loop sees both flags together
		// when it wakes.
		this.postReceived = true;
	}

	/**
	 * Returns the videomanager object
	 *
	 * @return the video manager object
	 */
	public IntView getManager() {
		return this.manager;
	}

	@Override
	public void handleMessage(final CtrlMessagelEvent event) {
		final String messageStr = event.getMessag();
		final ControlBufferType bType = event.getBType();
		// syncExec runs the dialog on the UI thread and blocks the calling thread until it has
		// closed, so messages can come from any thread.
		this.shell.getDisplay().syncExec(new Runnable() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				if (bType == ControlBufferType.MSG_INFO) {
					final MessageBox messageBox = new MessageBox(IntViewVideo.this.shell, SWT.OK);
					messageBox.setText(Messages.getString("text.manager.info"));
					messageBox.setMessage(messageStr);
					messageBox.open();
				} else if (bType == ControlBufferType.MSG_WARNING) {
					IntViewVideo.this.setPgmMessage(messageStr);
				} else if (bType == ControlBufferType.MSG_ERROR) {
					final Display display = Display.getCurrent();
					// A serious error is shown over the active shell; with no current display or
					// active shell the message is dropped.
					if(display == null || display.getActiveShell() == null) {
						return;
					}
					final MessageBox messageBox = new MessageBox(display.getActiveShell(), SWT.OK | SWT.ERROR);
					messageBox.setText(Messages.getString("text.session.seriousErr"));
					messageBox.setMessage(messageStr);
					messageBox.open();
				}
			}
		});
	}

	/**
	 * Builds the video of the extensions
	 */
	protected void buildExtensionVideo() {
		// create the default tab item
		CTabItem item = new CTabItem(this.tabFolder, SWT.NONE);
		item.setText(Messages.getString("text.manager.default"));
		this.extensionCanvas = new Canvas(this.tabFolder, SWT.NONE);
		this.extensionCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.extensionCanvas.setLayout(new GridLayout(1, false));
		// create the label showing manager messages
		this.createMsgLabel(this.extensionCanvas);
		item.setControl(this.extensionCanvas);
		// check the extension manager for extensions for other video and add
		// them to
		// the tab folder
		final HashMap<CTabItem, GenericExtension> hash = new HashMap<CTabItem, GenericExtension>();
		for (final GenericExtension ext : this.manager.getExtensionMgr().getExtensions()) {
			ext.loadHooks(this.topToolBar, this.window.getTopButtons(), this.menuBar);
			if (ext.isVideoExtension()) {
				item = new CTabItem(this.tabFolder, SWT.NONE);
				item.setText(ext.getDescription());
				item.setControl(ext.getVideoControl(this.tabFolder));
				hash.put(item, ext);
			}
		}
		// The default tab, created first, is selected at index 0.
		this.tabFolder.setSelection(0);
		// add the listener for the different tabs
		this.tabFolder.addSelectionListener(new IntViewVideo$21(this, hash));
	}

	/**
	 * Create the label for the program messages
	 *
	 * @param canvas
	 *            the canvas where the label must be placed
	 */
	private void createMsgLabel(final Canvas canvas) {
		// create the label showing manager messages
		this.msgLabel = new Label(canvas, SWT.BORDER);
		this.msgLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.msgLabel.setToolTipText(Messages.getString("tooltip.manager.msgs"));
		final Font labelFont = this.msgLabel.getFont();
		// Enlarges the label font by 4 points; for example a 9 point font becomes 13 points, with
		// the same name and style.
		final FontData modifiedData = new FontData(labelFont.getFontData()[0].getName(),
				labelFont.getFontData()[0].getHeight() + 4, labelFont.getFontData()[0].getStyle());
		final Font font = VideoBuilder.getFont(this.shell.getDisplay(), modifiedData);
		this.msgLabel.setFont(font);
		// The font is disposed right after being set on the label; whether the label can still use
		// it depends on VideoBuilder.getFont.
		VideoBuilder.disposeResource(font);
	}

	/**
	 * Returns the current command buttons
	 *
	 * @return ToolBar the toolbar containing the buttons
	 */
	public ToolBar getCmdButtons() {
		// The command buttons are in the default window while a windowed video is shown, otherwise
		// in the bottom toolbar.
		if (this.inWindow) {
			return this.window.getCmdButtons();
		}
		return this.bottomToolBar;
	}

	/**
	 * Presents the Message in the message area. Automatically decides if it
	 * should be presented on the default window of completely dispose of it
	 * according to the condition
	 *
	 * @param msgStr
	 *            the message to present
	 */
	public void setPgmMessage(final String msgStr) {
		// The message goes to the default window or the bottom label, following the current
		// inWindow state.
		if (this.inWindow) {
			this.window.setPgmMessage(msgStr);
		} else {
			this.msgLabel.setText(msgStr);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelladex.intview.listeners.ChartListener#showChart(com.pelladex.intview.
	 * events.ChartEvent)
	 */
	@Override
	public void showChart(final ChartEvent event) {
		try {
			final ChartViewer chart = new ChartViewer(event.getChart(),this.shell);
			// Grows the array by one for every chart opened before the wait loop drains it; for
			// example two charts give a length of 2.
			if(this.pendingShells == null) {
				this.pendingShells = new Shell[1];
			}else {
				this.pendingShells = Arrays.copyOf(this.pendingShells,this.pendingShells.length+1);
			}
			this.pendingShells[this.pendingShells.length -1] = chart.open();
		} catch (Exception e) {
			this.showError(e);
		}
	}

	/**
	 * Sets the session name
	 *
	 * @param str
	 *            the session name
	 */
	protected void setSessName(final String str) {
		// Returns without change until the top toolbar field has been created.
		if (this.sessNameText == null) {
			return;
		}
		this.sessNameText.setText(str);
		this.sessNameText.pack(true);
	}
	
	/**
	 * Indicates if the active shell is the shell or the window shell
	 * @return boolean indicating of the active shell is in connection with this shell
	 */
	public boolean isActive() {
		// True when the active shell is either the main shell or the shell of the default window.
		if(this.shell.getDisplay().getActiveShell() == this.shell || this.shell.getDisplay().getActiveShell() == this.window.getDShell()) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * Open the calculator
	 */
	private void openCalculator() {
		// The field focused when the calculator is opened: on GTK the focus comes back to the main
		// shell only after the calculator has returned its value
		this.calcFocusControl = this.findFocusedControl();
		final CalculatorUI calc = new CalculatorUI(this.videoCanvas);
		calc.addCalculatorListener(this);
		calc.open();
	}
	/**
	 * Obtain the control that is focused in the IBM i screen
	 * @return Control the control focused in the IBM i
	 */
	private Control findFocusedControl() {
		// Breadth-first search from the video canvas: the first child with focus is returned, and
		// composites are queued to be searched later.
		Vector<Composite> lVect = new Vector<Composite>();
		lVect.add(this.videoCanvas);
		while (!lVect.isEmpty()) {
            //get the children of the composite
			Control[] lControls = lVect.get(0).getChildren();
			lVect.remove(0);
			//round through all the children
			for (Control element : lControls) {
				if(element.isFocusControl()) {
					return element;
				}
				if(element instanceof Composite) {
					lVect.add((Composite)element);
				}
			}
		}		
		return null;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelladex.calculator.interfaces.CalculatorListener#calcReturnValue(com
	 * .vela.calculator.events.CalculatorEvent)
	 */
	@Override
	public void calcReturnValue(final CalculatorEvent event) {
		String blankFmt = ""; //$NON-NLS-1
		final char[] charsArray = event.getValueStr().toCharArray();
		// Strips every '.' from the calculator value; for example "1.234.5" becomes "12345".
		for (int i = 0; i < charsArray.length; i++) {
			if (charsArray[i] != '.') {
				blankFmt += charsArray[i];
			}
		}
		blankFmt = blankFmt.replace(".", ""); //$NON-NLS-1
		if(blankFmt == null) {
			return;
		}
		Control control = this.findFocusedControl();
		if (control == null) {
			control = this.calcFocusControl;
		}
		// The value is written only into an enabled, editable Text that has focus; otherwise it is
		// dropped.
		if (control != null && !control.isDisposed() && control instanceof Text && control.getEnabled() && ((Text)control).getEditable()) {
			((Text)control).setText(blankFmt);
		}
	}
	/**
	 * Sets the help mode for the project
	 * @param status boolean. true to active the mode. false for deactivating it. 
	 */
	void setHelpMode (final boolean status) {
		if(status) {
			if(this.helpCursor == null) {
				// The help cursor is created once and reused on later activations.
				this.helpCursor = VideoBuilder.getCursor(this.shell.getDisplay(), 4);
			}
			this.shell.setCursor(this.helpCursor);
			if(this.helpFilter == null) {
				// The click on a control opens its help and ends the help mode
				this.helpFilter = new IntViewVideo$22(this);
			}
			// Adds the filter again on every activation, so repeated calls register the same
			// listener more than once on the display.
			this.display.addFilter (SWT.MouseDown, this.helpFilter);
		}else {
			try {
				final HelpViewer helper = new HelpViewer(this.shell);
				// With false, the general help viewer opens instead of entering contextual help
				// mode.
				helper.open(this.manager.getHelpObj(null), this.manager.getExtensionMgr().getEnvHelpFilesPath());
			}catch(final Exception e) {
				this.showError(e);
			}
		}
	}
	/**
	 * Shows a message box informing that the functionality has not been implemented for web
	 */
	void showNoWebMessage () {
		final MessageBox infoDialog = new MessageBox(this.shell,  SWT.OK | SWT.ICON_INFORMATION);
		infoDialog.setMessage(Messages.getString("message.manager.functnoweb"));
		infoDialog.setText(Messages.getString("text.manager.infomsg"));
		infoDialog.open();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns the main menu bar of the application, where the extensions add their items
	 *
	 * @return Menu the menu bar of the main shell
	 */
	public Menu getMainMenu() {
		return this.menuBar;
	}

	/**
	 * Shows the right panel of the statistics. This layout builds no right panel, so nothing is
	 * done while it is missing.
	 */
	public void openRightPanel() {
		if (cRight == null) {
			return;
		}
		cRight.setVisible(true);
		sash2.setWeights(new int[] { 5, 2 });
	}

	/**
	 * Hides the right panel of the statistics. This layout builds no right panel, so nothing is
	 * done while it is missing.
	 */
	public void closeRightPanel() {
		if (cRight == null) {
			return;
		}
		cRight.setVisible(false);
		sash2.setWeights(new int[] { 7, 0 });
	}
}
