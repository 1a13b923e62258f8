/*
 * Builds the query editor in one of three ways: as a standalone SWT window, as a tabbed panel
 * inside a host composite through appLoad, or headless, loading the query file named by query.name
 * and showing its result. Setup runs through init. It may create a shell and splash, then builds
 * an IDBQuery, opens its connection, and then either builds the tab folder or loads the file and
 * calls showResult. The tab and panel fields are package-private so that the selection and shell
 * handlers can rebuild pages and close the window. The confirmed flag stops tab rebuilding until
 * fileConfirm succeeds, and setup errors are shown in message boxes rather than thrown.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.common.container.interfaces.VelaApps;
import com.pelladex.query.business.IDBConnection;
import com.pelladex.query.business.IDBLib;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBQuery.QueryType;
import com.pelladex.query.exceptions.FileException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.xml.sax.SAXException;

public class QuerySWTUI implements VelaApps {

    /**
     * Initial shell size in pixels, read by init and createShell. The field is public, static and
     * mutable, so assigning it before construction changes the size of every window created
     * afterwards.
     */
    public static int WIDTH = 640;
    public static int HEIGHT = 480;

    private TabFolder tabFolder = null;

    /**
     * Tab items left package-private are compared by the selection handler against each event's
     * item. For ONLY_SHOW only showTab is ever created.
     */
    TabItem showTab = null;

    private TabItem manageTab = null;

    TabItem joinTab = null;

    TabItem formulaTab = null;

    TabItem columnTab = null;

    TabItem selectionTab = null;

    TabItem sortTab = null;

    TabItem totalsTab = null;

    TabItem formatTab = null;

    TabItem optionsTab = null;

    TabItem outputTab = null;

    TabItem resultTab = null;

    /**
     * Panels reassigned by the selection handler on each visit to their tab. A field is null until
     * its tab is first selected after confirmation.
     */
    ShowSWTUI showPanel = null;

    private FileSWTUI filePanel = null;

    FormulaSWTUI formulaPanel = null;

    FieldSelectSWTUI fieldSelectPanel = null;

    SelectionSWTUI selectionPanel = null;

    JoinSWTUI joinPanel = null;

    SortOrderSWTUI sortOrderPanel = null;

    TotalSWTUI totalPanel = null;

    FormatSWTUI formatPanel = null;

    OptionsSWTUI optionsPanel = null;

    TypeOutputSWTUI outputPanel = null;

    private QueryResultSWTUI queryResultPanel = null;

    IDBQuery query = null;

    /**
     * Set to this in init and handed to every panel and dialog as their reference back to the
     * editor.
     */
    QuerySWTUI owner = null;

    private IDBLib dbLib = null;

    /**
     * Reset to false by init and set to true by fileConfirm on success or by setConferma. The
     * selection handler does nothing while it is false.
     */
    boolean confirmed = false;

    private URL resourceUrl;

    private Properties properties = null;

    private IDBConnection connection = null;

    private Display display = null;

    /**
     * Only created in standalone NORMAL mode; it is disposed by the shell handler.
     */
    Shell shell = null;

    /**
     * Parent composite of the tab folder. Its shell is used for the IDBQuery and for every error
     * dialog, so it must be set before init reaches the query step.
     */
    Composite container = null;

    private IDBQuery.QueryType queryType;

    private PropertyManager propertyManager = null;

    /**
     * Launches the standalone editor. The constructor blocks in its own event loop and ends the
     * process when the window closes.
     */
    public static void main(String[] args) {
        new QuerySWTUI(IDBQuery.QueryType.NORMAL);
    }

    public QuerySWTUI(IDBQuery.QueryType type) {
        this(type, null);
        return;
    }

    /**
     * Only NORMAL runs init, so any other type leaves the object without a shell, query or tabs.
     * With a null display this constructor runs the event loop until the shell is disposed, then
     * disposes the display and exits the JVM. With a supplied display it returns as soon as init
     * has opened the shell.
     */
    public QuerySWTUI(IDBQuery.QueryType queryType, Display disp) {
        this.queryType = queryType;
        this.properties = null;
        this.connection = null;
        this.queryResultPanel = null;
        this.propertyManager = null;
        this.display = disp;

        boolean mainDisplay = (disp == null);

        if (queryType == IDBQuery.QueryType.NORMAL) {
            init(true);
            if (mainDisplay) {
                // A shell still hidden is disposed so that the loop below exits at once instead of
                // waiting on a window nobody can close. This happens when init reports an error
                // before shell.open.
                if (!this.shell.isVisible()) {
                    this.shell.dispose();
                }
                while (!this.shell.isDisposed()) {
                    if (!display.readAndDispatch())
                        display.sleep();
                }
                display.dispose();
                System.exit(0);
            }
        }
    }

    /**
     * Headless run: init(false) builds the query from the given properties and connection, loads
     * the file named by query.name and shows its result. No tabs are built.
     */
    public QuerySWTUI(Properties props, IDBConnection conn, Composite cont) {
        queryType = IDBQuery.QueryType.NORMAL;
        this.connection = conn;
        this.properties = props;
        this.container = cont;
        this.queryResultPanel = null;
        this.propertyManager = null;
        init(false);
    }

    /**
     * Same as the three-argument form, except that queryResultPanel is passed on to
     * QueryResultSWTUI in showResult instead of null.
     */
    public QuerySWTUI(Properties props, IDBConnection conn, Composite cont, QueryResultSWTUI queryResultPanel) {
        queryType = IDBQuery.QueryType.NORMAL;
        this.connection = conn;
        this.properties = props;
        this.container = cont;
        this.queryResultPanel = queryResultPanel;
        this.propertyManager = null;
        init(false);
    }

    /**
     * ONLY_SHOW gets a single tinted list tab. Every other type gets twelve tabs, but only the
     * list and manage tabs receive a control here. The rest are filled by the selection handler
     * when they are selected.
     */
    private void buildTabs() {
        tabFolder = new TabFolder(container, SWT.CENTER);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        tabFolder.setLayoutData(gridData);

        if (queryType == IDBQuery.QueryType.ONLY_SHOW) {
            showTab = new TabItem(tabFolder, 0);
            setTabText(showTab, "Interrogazioni dell'utente",
                    "Elenco delle interrogazioni dell'utente");
            showPanel = new ShowSWTUI(query, owner);
            // Only the panel's direct children are given the same background as the panel, so
            // nested controls keep their own colours.
            showPanel.setBackground(new Color(container.getDisplay(), 201, 245, 228));
            for (Control control : showPanel.getChildren()) {
                control.setBackground(showPanel.getBackground());
            }
            showTab.setControl(showPanel);
        }

        // For ONLY_SHOW, joinTab and the other later tabs remain null, so none of the selection
        // handler's comparisons against them can match.
        if (queryType != IDBQuery.QueryType.ONLY_SHOW) {

            showTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(showTab, "Elenco", "Elenco dei query da eseguire");
            showPanel = new ShowSWTUI(query, owner);
            showTab.setControl(showPanel);

            manageTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(manageTab, "Gestione", "Scelta dei files da gestire");

            joinTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(joinTab, "Unione", "Definizione dei campi di unione");

            formulaTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(formulaTab, "Formule", "Definizione delle formule");

            columnTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(columnTab, "Colonne", "Scelta delle colonne da ottenere");

            selectionTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(selectionTab, "Scelta", "Scelta dei records");

            sortTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(sortTab, "Ordin", "Ordinamento dei campi");

            totalsTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(totalsTab, "Totali", "Totali");

            formatTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(formatTab, "Formatt.", "Definizione della formattazione dei campi");

            optionsTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(optionsTab, "Opzioni", "Opzioni del query");

            outputTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(outputTab, "Emissione", "Definizione del tipo di emissione");

            resultTab = new TabItem(tabFolder, SWT.NULL);
            setTabText(resultTab, "Risultato", "Risultato della query");

            //Componi il pannello Gestione
            filePanel = new FileSWTUI(query, owner, dbLib);
            // FileSWTUI needs dbLib, which is why the query and dbLib are created before buildTabs
            // is called.
            manageTab.setControl(filePanel);
        }
        // The listener is added only after every tab exists, so the handler never sees a partly
        // built folder.
        tabFolder.addSelectionListener(new QuerySWTUI$SelectionHandler(this));
    }

    private static void setTabText(TabItem title, String text, String toolTip) {
        title.setText(text);
        title.setToolTipText(toolTip);
    }

    /**
     * With panel true this builds the UI; with panel false it loads and runs the query headless.
     * Each call resets confirmed, so re-initialising requires fileConfirm to run again before tabs
     * rebuild.
     */
    public void init(boolean panel) {
        QuerySWTUI self = this;

        resourceUrl = null;
        confirmed = false;

        //Maschera
        owner = this;
        try {
            // A shell and splash are created only for a panel in NORMAL mode. Otherwise the
            // container must already have been supplied by a constructor or by appLoad.
            if (panel && self.queryType == IDBQuery.QueryType.NORMAL) {
                if (self.display == null) {
                    self.display.setAppName("Vela Query");
                    self.display = new Display();
                }
                self.shell = new Shell(self.display, SWT.CLOSE | SWT.TITLE | SWT.MIN);
                self.shell.setImage(new Image(self.display, loadImageData("images/query.gif")));
                // WIDTH and HEIGHT are static, so the instance reference here still reads the
                // shared class values.
                self.shell.setSize(self.WIDTH, self.HEIGHT);
                self.shell.setLocation(0, 0);
                self.shell.setText("Vela eXtender");
                GridLayout gridLayout = new GridLayout(1, false);
                self.shell.setLayout(gridLayout);
                self.container = new Composite(self.shell, SWT.NONE);
                GridData gridData = new GridData(GridData.FILL_BOTH);
                self.container.setLayoutData(gridData);
                GridLayout l = new GridLayout(1, false);
                self.container.setLayout(l);

                SplashSWTUI splash = new SplashSWTUI(self);
                splash.open();
            }

            //verificare i parametri iniziali
            //1) connection = null e properties = null
            //2) connection = null e properties != null
            //3) connection != null e properties != null
            if (self.properties != null && self.connection != null) {
                // The explicit properties and connection are used only when both are non-null.
                // Otherwise the query is built from queryType and propertyManager, which stays
                // null unless appLoad has set it.
                self.query = new IDBQuery(null, self.container.getShell(),
                        properties, connection, queryType);
            } else {
                self.query = new IDBQuery(null, self.container.getShell(),
                        queryType, propertyManager);
            }

            // The connection is opened before any tab or file is touched, so a connection failure
            // lands in the error box below and no tabs are built.
            self.query.getConn().getConnection(false);

            self.dbLib = new IDBLib(self.query.getConn());
            if (panel) {
                self.buildTabs();
                if (self.queryType == IDBQuery.QueryType.NORMAL) {
                    self.shell.addShellListener(new QuerySWTUI$ShellHandler(self));
                    self.shell.open();
                }
            }
            // In panel mode the method stops here, so the query file is loaded only in headless
            // mode.
            if (panel) {
                return;
            }

            // The path is plain string concatenation, for example a base path "/q/" with
            // query.name "sales.xml" gives "/q/sales.xml". The headless constructors supply the
            // properties read here.
            File fileQuery = (File) new File(self.query.getQueryBasePath()
                    + self.properties.getProperty("query.name"));
            if (!fileQuery.exists()) {
                throw new FileException("Non è stato trovato il query da richiamare");
            }

            self.query.load(fileQuery);
            self.showResult(panel);
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so the dialog never shows
            // empty text.
            MessageBox messageBox = new MessageBox(self.container.getShell(), SWT.ICON_ERROR | SWT.OK);
            if (e.getMessage() != null) {
                messageBox.setMessage(e.getMessage());
            } else {
                messageBox.setMessage(e.toString());
            }
            messageBox.open();
            return;
        }
    }

    /**
     * Runs the same sequence as init, split into createShell, createQuery and loadQuery. Unlike
     * init it does not reset resourceUrl or confirmed and does not assign owner.
     */
    private void initialize(boolean panel) {

        QuerySWTUI self = this;

        try {
            //Maschera
            if (panel && self.queryType == IDBQuery.QueryType.NORMAL) {
                createShell();
            }

            //verificare i parametri iniziali
            //1) connection = null e properties = null
            //2) connection = null e properties != null
            //3) connection != null e properties != null
            createQuery();

            if (panel) {
                buildTabs();
                if (queryType == IDBQuery.QueryType.NORMAL) {
                    shell.addShellListener(new QuerySWTUI$ShellHandler(self));
                    shell.open();
                }
            }

            if (panel) {
                return;
            }

            //leggi la struttura del query definito dall'utente
            loadQuery(panel);

        } catch (Exception e) {
            MessageBox messageBox = new MessageBox(container.getShell(), SWT.ICON_ERROR | SWT.OK);

            if (e.getMessage() != null) {
                messageBox.setMessage(e.getMessage());
            } else {
                messageBox.setMessage(e.toString());
            }
            messageBox.open();
            return;
        }
    }

    private void createShell() {
        if (display == null) {
            display.setAppName("Vela Query");
            display = new Display();
        }
        shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MIN);
        shell.setImage(new Image(display, loadImageData("images/query.gif")));
        shell.setSize(WIDTH, HEIGHT);
        shell.setLocation(0, 0);
        shell.setText("Vela eXtender");
        GridLayout gridLayout = new GridLayout(1, false);
        shell.setLayout(gridLayout);
        container = new Composite(shell, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        container.setLayoutData(gridData);
        GridLayout queryLayout = new GridLayout(1, false);
        container.setLayout(queryLayout);

        SplashSWTUI splash = new SplashSWTUI(this);
        splash.open();
    }

    /**
     * Unlike init, this throws a missing file or any load error to its caller, which reports it.
     */
    private void loadQuery(boolean panel) throws FileException, IOException, ParserConfigurationException, SAXException {
        File fileQuery = (File) new File(query.getQueryBasePath()
                + properties.getProperty("query.name"));
        if (!fileQuery.exists()) {
            throw new FileException("Non è stato trovato il query da richiamare");
        }
        query.load(fileQuery);
        showResult(panel);
    }

    /**
     * Picks between the two IDBQuery constructors under the same rule as init, then opens the
     * connection and builds dbLib from it. buildTabs depends on dbLib.
     */
    private void createQuery() {
        if (properties != null && connection != null) {
            query = new IDBQuery(null, container.getShell(),
                    properties, connection, queryType);
        } else {
            query = new IDBQuery(null, container.getShell(),
                    queryType, propertyManager);
        }

        query.getConn().getConnection(false);

        dbLib = new IDBLib(query.getConn());
    }

    /**
     * confirmed becomes true only if confirmFiles returns normally. On failure the flag keeps its
     * previous value and the error is shown.
     */
    public void fileConfirm(boolean panel) {
        try {
            query.confirmFiles(panel);
            confirmed = true;
        } catch (Exception e) {
            MessageBox messageBox = new MessageBox(container.getShell(), SWT.ICON_ERROR | SWT.OK);
            if (e.getMessage() != null) {
                messageBox.setMessage(e.getMessage());
            } else {
                messageBox.setMessage(e.toString());
            }
            messageBox.open();
            return;
        }
    }

    /**
     * When the field selection has any launch requests, the parameter dialog opens before the
     * result view is built. The new QueryResultSWTUI is not stored here.
     */
    final void showResult(boolean panel) {

        if (query.getFieldSelection().getLaunchRequest().length > 0) {
            LaunchParametersSWTUI paramPanel = new LaunchParametersSWTUI(query, owner);
            paramPanel.open();
        }
        new QueryResultSWTUI(query, owner, panel, queryResultPanel);
    }

    public void setConferma(boolean c) {
        confirmed = c;
    }

    public TabFolder getTabbedPane() {
        return tabFolder;
    }

    /**
     * Depends on container, so this returns nothing useful before a constructor or appLoad has set
     * it.
     */
    public Shell getShell() {
        return container.getShell();
    }

    /**
     * The image is looked up through ShowSWTUI's class loader. If the resource is missing,
     * getResource returns null and openStream throws. Any failure is printed and null is returned.
     */
    private static ImageData loadImageData(String imageName) {
        ImageData imageData = null;
        try {
            final ClassLoader classLoader = ShowSWTUI.class.getClassLoader();
            URL resource = classLoader.getResource(imageName);
            InputStream stream = resource.openStream();
            imageData = new ImageData(stream);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return imageData;
    }

    /**
     * Always lets the host close the application without any checks.
     */
    @Override
    public boolean appClose() {
        return true;
    }

    @Override
    public Composite appLoad(Composite cntnr, PropertyManager props) {
        propertyManager = props;

        container = new Composite(cntnr, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        container.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        container.setLayoutData(gridData);

        init(true);
        return container;
    }

    @Override
    public boolean appRestart(PropertyManager propertymanager) {
        return (false);
    }

    @Override
    public String getAppName() {
        return "eXtender";
    }

    @Override
    public boolean setMenu(Menu menu) {
        return false;
    }

    /**
     * Returns the query type chosen at construction, or NORMAL for the headless constructors.
     */
    public IDBQuery.QueryType getCalled() {
        return queryType;
    }

}
