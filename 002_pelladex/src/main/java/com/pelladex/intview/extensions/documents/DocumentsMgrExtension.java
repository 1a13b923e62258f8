/*
 * Hosts the document management screens inside the application as an extension. Initialisation
 * builds the managers (environment, views, documents, filters) and one SQL view per configured
 * document view, plus a final table view. getVideoControl puts these views into tabs. Menu and
 * toolbar items, drag and drop, and external callers all work through refreshView/runQuery, which
 * rebuild the query for the current tab. Row selections from any registered view land in the
 * shared selectedIds/selectedWidgets/selectedRoots fields. The new, modify, view and delete
 * actions then read those fields. Filters from video fields are parsed from colon-separated
 * strings by setManualFilter and buildFilter.
 */
package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.commons.as400.AS400UsersUtils;
import com.pelladex.intview.enums.DocumentAutoType;
import com.pelladex.intview.enums.DocumentsSqlOperatorType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.FilterException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.extensions.documents.actions.DocsActionEditor;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.attributes.DocsAttributesEditor;
import com.pelladex.intview.extensions.documents.auths.UserAuthEditor;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.filters.DocFilter;
import com.pelladex.intview.extensions.documents.filters.DocFilter.FilterType;
import com.pelladex.intview.extensions.documents.filters.FiltersEditor;
import com.pelladex.intview.extensions.documents.filters.FiltersManager;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;
import com.pelladex.intview.extensions.documents.save.DocsSaveEditor;
import com.pelladex.intview.extensions.documents.views.DocsView;
import com.pelladex.intview.extensions.documents.views.DocsViewManager;
import com.pelladex.intview.extensions.documents.views.DocsViewsEditor;
import com.pelladex.intview.listeners.SqlSelectionListener;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.sql.views.tree.TreeSqlView;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Wrapper di mgr guis entro un'estensione 
 */
public class DocumentsMgrExtension extends GenericExtension implements
		DocumentExplorer, DocSaveCntrl, SqlSelectionListener, ISqlViewManager, Listener {
	/**
	 * Created by getVideoControl; the shell of this folder parents every dialog, so the dialog
	 * actions and showError need getVideoControl to have run first.
	 */
	TabFolder tabFolder = null;
	private MenuItem documentsMenuItem = null;
	DocsViewManager docsViewManager = null;
	/** Manager di gestione ambiente globale **/
	EnvironmentManager environmentManager = null;
	/**
	 * Shared with environmentManager through setDocsManager, so both see the same instance.
	 */
	DocsManager docsManager = null;
	private FiltersManager filtersManager = null;
	private ExportManager exportManager = null;
	
	/**
	 * Computed once at init; decides whether the admin-only editor menu items are enabled.
	 */
	private boolean admin = false;
	
	private ToolItem separatorItem = null;
	private ToolItem newItem = null;
	private ToolItem modifyItem = null;
	private ToolItem deleteItem = null;
	private ToolItem findItem = null;
	private ToolItem refreshItem = null;
	private ToolItem viewItem = null;
	/**
	 * Parallel to docsViews and to the tab items: index i is the same view in all three, and the
	 * last slot is the default table view.
	 */
	private AbstractSqlView[] sqlViews = null;
	/**
	 * Same length as sqlViews, but the last slot is never filled and stays null, so code that
	 * indexes it with currentViewIndex must expect null on the default tab.
	 */
	DocsView[] docsViews = null;
	/**
	 * Index of the selected tab, used to pick from sqlViews, docsViews and tabFolder items; set by
	 * hand wherever the selection is changed by code.
	 */
	int currentViewIndex = 0;
	
	/**
	 * Ids of the selected rows, taken from the first column of each selected row; null means
	 * nothing selected, and the action methods check this to show a warning.
	 */
	private long[] selectedIds = null;
	
	/**
	 * Row widgets in the same order as selectedIds; deleteDocument disposes the one at the same
	 * index after deleting its document.
	 */
	private Widget[] selectedWidgets = null;
	/** L'array nodi radice; importante per gli attributi root **/
	String[] selectedRoots = null;
	
	/**
	 * Non-null only while a viewer opened by showDocument is running; that lets later calls swap
	 * the shown document instead of opening another viewer.
	 */
	private DocumentViewer documentViewer = null;
	
	/**
	 * Fields of the current video format, set by openVideoFormat and scanned by setManualFilter
	 * for auxiliary join filters.
	 */
	private Vector videoFields = null;
	
	/**
	 * True only while deleteDocument loads a document; loadWarning returns this flag.
	 */
	private boolean deleting = false;
	
	/**
	 * Inizializza i manager e le viste
	 */
	@Override
	public void extensionInit(String proc, String extensionFile, SqlAgent accessDB, 
			IntView manager, boolean fromVideoExtension) throws IntViewException {
		// The superclass call must come first because it sets agent, asUser and manager, which
		// every following line reads.
		super.extensionInit(proc, extensionFile, accessDB, manager, fromVideoExtension);
		if( this.manager != null ){
			// With a host manager its export manager is borrowed; otherwise exportManager stays
			// null here and getVideoControl creates one later.
			exportManager = this.manager.getExportMgr();
		}
		environmentManager = new EnvironmentManager(agent, exportManager);
		docsViewManager = new DocsViewManager(agent, environmentManager);
		// environmentManager has to exist before docsManager, and only afterwards can it be given
		// docsManager back, closing the two-way link.
		docsManager = new DocsManager(agent, environmentManager, asUser);
		environmentManager.setDocsManager(docsManager);
		filtersManager = new FiltersManager();
		// In standalone mode the admin check goes through the SQL agent; otherwise it goes through
		// the AS400 user utilities of the host manager.
		admin = isStandalone() ? agent.checkIsAdmin(asUser) :
			AS400UsersUtils.checkIsAdmin(this.manager.getAs400(), asUser);
		
		// buildViews needs docsManager, because the SQL filter shared by all views comes from it.
		buildViews();
		
		for (AbstractSqlView sqlView : sqlViews) {
			// Each view reports selections back to this object, which is how rowSelected and
			// rowDefaultSelected receive the selection.
			sqlView.addSqlSelectionListener(this);
		}
		
		// Clears any selection left over from an earlier init, so the actions see nothing selected
		// until a row is chosen.
		selectedIds = null;
		selectedWidgets = null;
		videoFields = null;
		selectedRoots = null;
	}
	
	/**
	 * Init manual
	 */
	private void manualInit() throws IntViewException {
		if( this.manager != null ){
			exportManager = this.manager.getExportMgr();
		}
		environmentManager = new EnvironmentManager(agent, exportManager);
		docsViewManager = new DocsViewManager(agent, environmentManager);
		docsManager = new DocsManager(agent, environmentManager, asUser);
		environmentManager.setDocsManager(docsManager);
		filtersManager = new FiltersManager();
		admin = isStandalone() ? agent.checkIsAdmin(asUser) :
			AS400UsersUtils.checkIsAdmin(manager.getAs400(), asUser);
		
		Vector views = docsViewManager.getViews();
		// The views vector is locked while it is sized and read, so its size cannot change between
		// allocating the arrays and filling them.
		synchronized ( views ) {
			sqlViews = new AbstractSqlView[ views.size() + 1 ];
			docsViews = new DocsView[ views.size() + 1 ];
			AbstractSqlFilter sqlFilter = docsManager.buildSqlFilter(DocumentsMgrExtension.this);
			for ( int i = 0; i < views.size(); i++ ) {
				sqlViews[i] = new TreeSqlView(this.agent, DocumentsMgrExtension.this, sqlFilter);
				sqlViews[i].setName( ((DocsView) views.get(i)).getViewDescr() );
				docsViews[i] = (DocsView) views.get(i);
			}
			sqlViews[sqlViews.length-1] = new TableSqlView(this.agent, DocumentsMgrExtension.this, sqlFilter);
			sqlViews[sqlViews.length-1].setName( Messages.getString("default.default") );
		}
		
		for (AbstractSqlView sqlView : sqlViews) {
			sqlView.addSqlSelectionListener(this);
		}
		
		selectedIds = null;
		selectedWidgets = null;
		videoFields = null;
		selectedRoots = null;
	}
	
	/**
	 * Uses the same standalone/AS400 switch as the init code, for any user name given.
	 */
	private boolean checkIsAdmin(String user) throws IntViewException {
		return this.isStandalone() ?
				this.agent.checkIsAdmin(user) :
				AS400UsersUtils.checkIsAdmin( manager.getAs400(), user );
	}
	
	/**
	 * Costruisce le viste disponibili dall'utente
	 */
	private void buildViews() throws IntViewException {
		// Example: three configured views give arrays of four; slots 0 to 2 hold tree views named
		// after each view's description, and slot 3 holds the table view under the default label,
		// with docsViews[3] left null.
		Vector views = docsViewManager.getViews();
		synchronized ( views ) {
			sqlViews = new AbstractSqlView[ views.size() + 1 ];
			docsViews = new DocsView[ views.size() + 1 ];
			// One filter object is built and passed to every view, including the table view.
			AbstractSqlFilter sqlFilter = docsManager.buildSqlFilter(DocumentsMgrExtension.this);
			for ( int i = 0; i < views.size(); i++ ) {
				sqlViews[i] = new TreeSqlView(this.agent, DocumentsMgrExtension.this, sqlFilter);
				sqlViews[i].setName( ((DocsView) views.get(i)).getViewDescr() );
				docsViews[i] = (DocsView) views.get(i);
			}
			sqlViews[sqlViews.length-1] = new TableSqlView(this.agent, DocumentsMgrExtension.this, sqlFilter);
			sqlViews[sqlViews.length-1].setName( Messages.getString("default.default") );
		}
	}
	
	@Override
	public void activateExtension(ToolBar toolBar, Menu mainMenu) throws IntViewException {
		super.activateExtension(toolBar, mainMenu);
		final Menu theMainMenu = mainMenu;
		final DocumentsMgrExtension THIS = this;
		// The item added to the main menu is kept in documentsMenuItem, so disposeMenu can later
		// remove the whole cascade with one dispose.
		this.documentsMenuItem = VideoBuilder.buildMItem(
				theMainMenu,
				SWT.CASCADE, 
				Messages.getString("default.documents"), 
				null, 
				0
			);
		final Menu mainDocsMenu = new Menu( mainMenu.getShell(), SWT.DROP_DOWN);
		final Menu mainDocsMenu_ = mainDocsMenu;
		this.documentsMenuItem.setMenu(mainDocsMenu_);
		Listener listener = null;
		
		MenuItem mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("default.new"), 
				"Ctrl+n",
				SWT.CTRL + 'n'
			);
		// The lambdas call back through THIS, so they always act on the current selection and tab
		// of this extension.
		listener = e -> THIS.newDocument(null);
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("default.modify"), 
				"Ctrl+m",
				SWT.CTRL + 'm'
			);
		listener = e -> THIS.modifyDocument();
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("default.delete"), 
				"Ctrl+d",
				SWT.CTRL + 'd'
			);
		listener = e -> THIS.deleteDocument();
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.filters"),
				"Ctrl+i",
				SWT.CTRL + 'i'
			);
		listener = e -> THIS.openFiltersEditor();
		mItem.addListener(SWT.Selection, listener);
		
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("default.update"), 
				"Ctrl+a",
				SWT.CTRL + 'a'
			);
		listener = e -> THIS.refreshView();
		mItem.addListener(SWT.Selection, listener);
		
		new MenuItem(mainDocsMenu_, SWT.SEPARATOR);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.attributesmgr"), 
				"Ctrl+a",
				SWT.CTRL + 'a'
			);
		// Admin-only items are still added for other users, just disabled, so the menu layout is
		// the same for everyone.
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				// tabFolder is read when the item is clicked, not when the menu is built, so this
				// needs getVideoControl to have created it by then.
				new DocsAttributesEditor(THIS.tabFolder.getShell(), THIS.environmentManager).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);

		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.viewsmgr"), 
				"Alt+v",
				SWT.ALT + 'v'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				new DocsViewsEditor(THIS.tabFolder.getShell(), THIS.docsViewManager, THIS.environmentManager).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);

		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.actionsmgr"), 
				"Alt+z",
				SWT.ALT + 'z'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				new DocsActionEditor(THIS.tabFolder.getShell(), THIS.environmentManager).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.authsmgr"), 
				"Alt+a",
				SWT.ALT + 'a'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				// A null AS400 handle is passed when there is no host manager.
				new UserAuthEditor(THIS.tabFolder.getShell(), THIS.environmentManager,
						THIS.manager == null ? null : THIS.manager.getAs400()).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.saveparms"), 
				"Alt+s",
				SWT.ALT + 's'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				new DocsSaveEditor(THIS.tabFolder.getShell(), THIS.environmentManager).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);
		
		ToolBar theToolBar = toolBar;
		final DocumentsMgrExtension THIS_ = this;
		// Each toolbar button tries to load an image from a resource; if the image fails to load,
		// the button gets a text label instead. If the resource is not found, the button keeps
		// only its tooltip.
		FileSystemFinder finder = new FileSystemFinder();
		String resource = null;
		URL url = null;
		THIS_.separatorItem = new ToolItem( theToolBar, SWT.SEPARATOR);
		
		THIS_.viewItem = new ToolItem( theToolBar, SWT.PUSH);
		THIS_.viewItem.setToolTipText( Messages.getString("tooltip.extensions.docview") );
		resource = "resources/view.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
					THIS_.viewItem.setImage( VideoBuilder.loadImage(theToolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				THIS_.viewItem.setText( Messages.getString("default.show") );
			}
		}
		// All toolbar buttons share this object as listener, and handleEvent tells them apart by
		// widget identity.
		THIS_.viewItem.addListener(SWT.Selection, THIS_);

		THIS_.newItem = new ToolItem( theToolBar, SWT.PUSH);
		THIS_.newItem.setToolTipText( Messages.getString("tooltip.extensions.docnew") );
		resource = "resources/new.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
					THIS_.newItem.setImage( VideoBuilder.loadImage(theToolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				THIS_.newItem.setText( Messages.getString("default.new") );
			}
		}
		THIS_.newItem.addListener(SWT.Selection, THIS_);
		
		THIS_.modifyItem = new ToolItem( theToolBar, SWT.PUSH);
		THIS_.modifyItem.setToolTipText( Messages.getString("tooltip.extensions.docmod") );
		resource = "resources/open.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
					THIS_.modifyItem.setImage( VideoBuilder.loadImage(theToolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				THIS_.modifyItem.setText( Messages.getString("default.modify") );
			}
		}
		THIS_.modifyItem.addListener(SWT.Selection, THIS_);
		
		THIS_.deleteItem = new ToolItem( theToolBar, SWT.PUSH);
		THIS_.deleteItem.setToolTipText( Messages.getString("tooltip.extensions.docdel") );
		resource = "resources/remove.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
					THIS_.deleteItem.setImage( VideoBuilder.loadImage(theToolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				THIS_.deleteItem.setText( Messages.getString("default.delete") );
			}
		}
		THIS_.deleteItem.addListener(SWT.Selection, THIS_);
		
		THIS_.findItem = new ToolItem( theToolBar, SWT.PUSH);
		THIS_.findItem.setToolTipText( Messages.getString("default.find") );
		resource = "resources/find.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
					THIS_.findItem.setImage( VideoBuilder.loadImage(theToolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				THIS_.findItem.setText( Messages.getString("default.find") );
			}
		}
		THIS_.findItem.addListener(SWT.Selection, THIS_);
		
		THIS_.refreshItem = new ToolItem( theToolBar, SWT.PUSH);
		THIS_.refreshItem.setToolTipText( Messages.getString("default.update") );
		resource = "resources/refresh.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
					THIS_.refreshItem.setImage( VideoBuilder.loadImage(theToolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				THIS_.refreshItem.setText( Messages.getString("default.update") );
			}
		}
		THIS_.refreshItem.addListener(SWT.Selection, THIS_);
	}
		
	public void attachVideo(VideoFile vf) {
		
	}

	public void close() {
		// The export manager is closed here only when there is no host manager, meaning this
		// extension created it in getVideoControl; a borrowed one belongs to the host.
		if( manager == null && exportManager != null ){
			exportManager.close();
		}
		if( this.sqlViews != null ){
			// Views are closed before their tab folder is disposed.
			for (AbstractSqlView sqlView : this.sqlViews) {
				sqlView.close();
			}
		}
		if( this.tabFolder == null || this.tabFolder.isDisposed() ){
			// Nothing
		}else{
			this.tabFolder.dispose();
		}
			
		this.disposeMenu();
		// Both dispose helpers check for null and for items that are already disposed, so close is
		// harmless after deactivateExtension.
		this.disposeToolBar();
		if( this.environmentManager != null ){
			this.environmentManager.close();
		}
		if( docsViewManager != null ){
			docsViewManager.close();
		}
		if( docsManager != null ){
			docsManager.close();
		}
		if( filtersManager != null ){
			filtersManager.close();
		}
	}

	public void detachVideo(VideoFile vf) {

	}

	public String getName() {
		// The internal name is a fixed string, while the description comes from the localised
		// messages.
		return "Documenti";
	}

	public String getDescription() {
		return Messages.getString("default.documents");
	}

	/**
	 * Builds the tab folder from scratch on each call and runs the first query; any exception
	 * makes the method return null instead of a control.
	 */
	public Control getVideoControl(Composite parent) {
		try{
			// In standalone use the export manager is created only now, because it needs a shell,
			// and environmentManager is given it too.
			if( manager == null && exportManager == null ){
				exportManager = new ExportManager( parent.getShell() );
				environmentManager.setExportMgr(exportManager);
			}
			if( tabFolder != null && !tabFolder.isDisposed() ){
				// Disposes any earlier folder, so repeated calls replace the control instead of
				// adding a second one.
				tabFolder.dispose();
			}
			tabFolder = new TabFolder(parent, SWT.NONE);
			tabFolder.setLayoutData( new GridData(GridData.FILL_BOTH) );
			tabFolder.setLayout(new FillLayout());
			
			/** Drag & Drop su tabfolder **/
			DropTarget dropTarget = new DropTarget( tabFolder, DND.DROP_DEFAULT | DND.DROP_COPY);
			final FileTransfer fileTransfer = FileTransfer.getInstance();
			dropTarget.setTransfer(new Transfer[] { fileTransfer });
			dropTarget.addDropListener(new DropTargetAdapter() {
				@Override
				public void dragEnter(DropTargetEvent event) {
					if (event.detail == DND.DROP_DEFAULT) {
						// A default drop becomes a copy when the source allows copying, and
						// otherwise is refused with DROP_NONE.
						event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
					}
				}

				/** Ogni file trascinato diventa un nuovo documento **/
				@Override
				public void drop(DropTargetEvent event) {
					if (fileTransfer.isSupportedType(event.currentDataType) && event.data != null) {
						// Each dropped path opens its own new-document editor, and the view is
						// refreshed once after all of them.
						for (String file : (String[]) event.data) {
							newDocument(file);
						}
						refreshView();
					}
				}
			});
			
			// Tabs have to exist before refreshView, which reads the control of the current tab
			// item.
			this.buildTabs();
			this.refreshView();
			
			return tabFolder;
		}catch (Exception exc) {
			return null;
		}
	}
	
	/**
	 * Costruisce i tab con le viste disponibili
	 */
	private void buildTabs(){
		// Each tab gets an empty Canvas with a FillLayout; runQuery later renders the matching SQL
		// view into it.
		for (AbstractSqlView sqlView : this.sqlViews) {
			TabItem tabItem = new TabItem( tabFolder, SWT.NONE);
			tabItem.setText( sqlView.getName() );
			Canvas sqlCanvas = new Canvas( tabFolder, SWT.NONE);
			sqlCanvas.setLayout( new FillLayout() );
			tabItem.setControl( sqlCanvas );
		}
		
		// Selecting a tab from code sends no Selection event in SWT, so currentViewIndex is set by
		// hand to match.
		tabFolder.setSelection(0);
		currentViewIndex = 0;
		
		tabFolder.addListener(SWT.Selection, e -> {
			// A user tab change updates the shared index and runs the query of the newly shown
			// view.
			currentViewIndex = tabFolder.getSelectionIndex();
			refreshView();
		});
	}


	/**
	 * Installa i filtri e ricerca
	 */
	final void refreshView(){
		try{
			// Tokens combine the current filters with the always-visible attributes, the user and
			// the docs view of the current tab; on the default table tab that docs view is null.
			SqlToken[] tokens = filtersManager.getSqlToken(
					environmentManager.getAttribsMgr().getEverVisibleAttributes(),
					asUser, this.docsViews[currentViewIndex]
					);
			this.runQuery(tokens);
		}catch( Exception exc ){
			showError(exc);
		}
	}
	
	private void runQuery(SqlToken[] tokens){
		try{
			// The old selection is cleared because the query replaces the row widgets that
			// selectedWidgets points to.
			selectedIds = null;
			selectedWidgets = null;
			selectedRoots = null;
			sqlViews[currentViewIndex].setSqlToken(tokens);
			// The Canvas cast relies on buildTabs having set a Canvas as the control of every tab.
			sqlViews[currentViewIndex].startSql(
					(Canvas) tabFolder.getItem(currentViewIndex).getControl()
					);
			((Canvas) tabFolder.getItem(currentViewIndex).getControl()).layout(true);
		}catch( Exception exc ){
			showError(exc);
		}
	}
	
	public void openVideoFormat(Vector videoFields) {
		// Only stores the fields and calls the inherited isActive; setManualFilter later reads
		// them.
		this.videoFields = videoFields;
		isActive();
	}
	
	/**
	 * Turns one colon-separated filter string into a DocFilter and appends the field's raw value
	 * to its text. An "and" operator joins to a filter already in filtersManager with the same id
	 * and attribute. Any other operator builds a new attribute filter and registers it. Example:
	 * "Docu:7:CUST:and" is not a new filter; the value goes onto the existing filter with id 7 on
	 * CUST.
	 */
	private DocFilter buildFilter(String realFilter, VideoField videoField) throws IntViewException {
		String[] sections = splitFilter(realFilter);
		DocFilter docFilter = null;
		
		if( sections[3].equals("and") ){ // Filtro logico
			// Only filters already added are searched, so the matching base filter has to be built
			// before the join is.
			Enumeration filters = filtersManager.getFilters();
			while( filters.hasMoreElements() ){
				DocFilter f = (DocFilter) filters.nextElement();
				/** Le informazioni adatte al merge dei filtri sono l'attributo associato e l'id di intera operazione; 
				 * non confondere i due campi id con i filtri standard **/
				if( f.getDocAttribute().getAttributeName().equals(sections[2]) &&
						f.getFilterId().equals(sections[1]) ){
					docFilter = f;
					break;
				}
			}
			if( docFilter == null ){
				throw new FilterException(
						ExceptionType.ERROR,
						Messages.getString("text.extensions.documents.filterjoinerror") + realFilter,
						null
					);
			}
		}else{
			DocsAttribute attrib = null;
			// Attribute names are compared exactly, including case; an unknown name ends the build
			// with a FilterException.
			Iterator iter = environmentManager.getAttribsMgr().getAttributes().iterator();
			while( iter.hasNext() ){
				DocsAttribute da = (DocsAttribute) iter.next();
				if( da.getAttributeName().equals( sections[2] ) ){
					attrib = da;
					break;
				}
			}
			if( attrib == null ){
				throw new FilterException(
						ExceptionType.ERROR,
						String.format(
								Messages.getString("error.extensions.filternotfound"),
								realFilter
							),
						null
					);
			}
			DocumentsSqlOperatorType operator = 
				DocumentsSqlOperatorType.getConditionByCode(sections[3]);
			if( operator == null ){
				throw new FilterException(
						ExceptionType.ERROR,
						String.format(
								Messages.getString("error.extensions.filterop"),
								realFilter
							),
						null
					);
			}
			docFilter = new DocFilter();
			docFilter.setConditionType(operator);
			docFilter.setDocAttribute(attrib);
			docFilter.setFilterType(FilterType.ATTRIBUTE_FILTER);
			docFilter.setFilterText(""); // rattoppa l'elemento accidentale " null"
			docFilter.setFilterId(sections[1]);
			// A fifth section gives the starting text, with $LIBFILE$ replaced by the file library
			// name of the field's grandparent.
			if( sections.length > 4 ){
				docFilter.setFilterText( 
						sections[4].replace(
								"$LIBFILE$", 
								videoField.getFather().getFather().getFileLibName()
						)
					);
			}
			filtersManager.addFilter(docFilter);
		}
		// In both paths the value is appended to the existing text: a filter whose text is "A" and
		// a field value of "B" end with "AB", and for a join this grows the text of the shared
		// base filter.
		docFilter.setFilterText( docFilter.getFilterText() + videoField.getFieldRawValue() );
		
		return docFilter;
	}
	
	private static String[] splitFilter(String realFilter) throws IntViewException {
		// split drops trailing empty parts, so "a:b:c:d:" gives four sections, while a value
		// containing a colon gives more than five and is rejected.
		String[] sections = realFilter.split(":");
		
		// Valid strings have four or five sections: prefix, filter id, attribute name, operator
		// code or "and", and optional starting text.
		if( sections == null || ( sections.length != 4 && sections.length != 5 ) )
			throw new FilterException(
					ExceptionType.ERROR,
					String.format(
							Messages.getString("error.extensions.filtermalformed"),
							realFilter
						),
					null
				);
		
		return sections;
	}
	
	
	@Override
	public void deactivateExtension(ToolBar toolBar, Menu mainMenu) {
		// Only the menu and the toolbar are removed; views, tabs and managers stay alive until
		// close.
		super.deactivateExtension(toolBar, mainMenu);
		disposeMenu();
		disposeToolBar();
	}
	
	/**
	 * Builds the same six toolbar items as activateExtension, again with this object as the shared
	 * listener.
	 */
	private void buildToolBar(ToolBar toolBar){
		FileSystemFinder finder = new FileSystemFinder();
		String resource = null;
		URL url = null;
		separatorItem = new ToolItem(toolBar, SWT.SEPARATOR);
		
		viewItem = new ToolItem(toolBar, SWT.PUSH);
		viewItem.setToolTipText( Messages.getString("tooltip.extensions.docview") );
		resource = "resources/view.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
				viewItem.setImage( VideoBuilder.loadImage(toolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				viewItem.setText( Messages.getString("default.show") );
			}
		}
		viewItem.addListener(SWT.Selection, this);

		newItem = new ToolItem(toolBar, SWT.PUSH);
		newItem.setToolTipText( Messages.getString("tooltip.extensions.docnew") );
		resource = "resources/new.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
				newItem.setImage( VideoBuilder.loadImage(toolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				newItem.setText( Messages.getString("default.new") );
			}
		}
		newItem.addListener(SWT.Selection, this);
		
		modifyItem = new ToolItem(toolBar, SWT.PUSH);
		modifyItem.setToolTipText( Messages.getString("tooltip.extensions.docmod") );
		resource = "resources/open.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
				modifyItem.setImage( VideoBuilder.loadImage(toolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				modifyItem.setText( Messages.getString("default.modify") );
			}
		}
		modifyItem.addListener(SWT.Selection, this);
		
		deleteItem = new ToolItem(toolBar, SWT.PUSH);
		deleteItem.setToolTipText( Messages.getString("tooltip.extensions.docdel") );
		resource = "resources/remove.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
				deleteItem.setImage( VideoBuilder.loadImage(toolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				deleteItem.setText( Messages.getString("default.delete") );
			}
		}
		deleteItem.addListener(SWT.Selection, this);
		
		findItem = new ToolItem(toolBar, SWT.PUSH);
		findItem.setToolTipText( Messages.getString("default.find") );
		resource = "resources/find.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
				findItem.setImage( VideoBuilder.loadImage(toolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				findItem.setText( Messages.getString("default.find") );
			}
		}
		findItem.addListener(SWT.Selection, this);
		
		refreshItem = new ToolItem(toolBar, SWT.PUSH);
		refreshItem.setToolTipText( Messages.getString("default.update") );
		resource = "resources/refresh.gif";
		if( ( url = finder.getURL(resource) ) != null ){
			try {
				refreshItem.setImage( VideoBuilder.loadImage(toolBar.getDisplay(), url, resource) );
			}
			catch (Exception exc) {
				refreshItem.setText( Messages.getString("default.update") );
			}
		}
		refreshItem.addListener(SWT.Selection, this);
	}
	
	/**
	 * Elimina la toolbar
	 */
	private void disposeToolBar(){
		try{
			if( separatorItem != null && !separatorItem.isDisposed() ){
				separatorItem.dispose();
			}
			if( viewItem != null && !viewItem.isDisposed() ){
				// The shared listener is removed before each dispose; every item is checked for
				// null and for being already disposed, and any exception is dropped.
				viewItem.removeListener(SWT.Selection, this);
				viewItem.dispose();
			}
			if( newItem != null && !newItem.isDisposed() ){
				newItem.removeListener(SWT.Selection, this);
				newItem.dispose();
			}
			if( modifyItem != null && !modifyItem.isDisposed() ){
				modifyItem.removeListener(SWT.Selection, this);
				modifyItem.dispose();
			}
			if( deleteItem != null && !deleteItem.isDisposed() ){
				deleteItem.removeListener(SWT.Selection, this);
				deleteItem.dispose();
			}
			if( findItem != null && !findItem.isDisposed() ){
				findItem.removeListener(SWT.Selection, this);
				findItem.dispose();
			}
			if( refreshItem != null && !refreshItem.isDisposed() ){
				refreshItem.removeListener(SWT.Selection, this);
				refreshItem.dispose();
			}
		}catch( Exception exc ){
			
		}
	}
	
	/**
	 * Builds the same Documents cascade as activateExtension, with the same shortcuts and the same
	 * admin-only enabling.
	 */
	private void buildMenu(Menu mainMenu){

		final Menu theMainMenu = mainMenu;
		final DocumentsMgrExtension THIS = this;
		this.documentsMenuItem = VideoBuilder.buildMItem(
				theMainMenu,
				SWT.CASCADE, 
				Messages.getString("default.documents"), 
				null, 
				0
			);
		final Menu mainDocsMenu = new Menu( mainMenu.getShell(), SWT.DROP_DOWN);
		final Menu mainDocsMenu_ = mainDocsMenu;
		this.documentsMenuItem.setMenu(mainDocsMenu_);
		Listener listener = null;
		
		MenuItem mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("default.new"), 
				"Ctrl+n",
				SWT.CTRL + 'n'
			);
		listener = e -> THIS.newDocument(null);
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("default.modify"), 
				"Ctrl+m",
				SWT.CTRL + 'm'
			);
		listener = e -> THIS.modifyDocument();
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("default.delete"), 
				"Ctrl+d",
				SWT.CTRL + 'd'
			);
		listener = e -> THIS.deleteDocument();
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.filters"),
				"Ctrl+i",
				SWT.CTRL + 'i'
			);
		listener = e -> THIS.openFiltersEditor();
		mItem.addListener(SWT.Selection, listener);
		
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("default.update"), 
				"Ctrl+a",
				SWT.CTRL + 'a'
			);
		listener = e -> THIS.refreshView();
		mItem.addListener(SWT.Selection, listener);
		
		new MenuItem(mainDocsMenu_, SWT.SEPARATOR);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.attributesmgr"), 
				"Ctrl+a",
				SWT.CTRL + 'a'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				new DocsAttributesEditor(THIS.tabFolder.getShell(), THIS.environmentManager).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);

		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.viewsmgr"), 
				"Alt+v",
				SWT.ALT + 'v'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				new DocsViewsEditor(THIS.tabFolder.getShell(), THIS.docsViewManager, THIS.environmentManager).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);

		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.actionsmgr"), 
				"Alt+z",
				SWT.ALT + 'z'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				new DocsActionEditor(THIS.tabFolder.getShell(), THIS.environmentManager).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.authsmgr"), 
				"Alt+a",
				SWT.ALT + 'a'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				new UserAuthEditor(THIS.tabFolder.getShell(), THIS.environmentManager,
						THIS.manager == null ? null : THIS.manager.getAs400()).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);
		
		mItem = VideoBuilder.buildMItem(
				mainDocsMenu_,
				SWT.PUSH,
				"&" + Messages.getString("text.extensions.documents.saveparms"), 
				"Alt+s",
				SWT.ALT + 's'
			);
		mItem.setEnabled(admin);
		listener = e -> {
			try {
				new DocsSaveEditor(THIS.tabFolder.getShell(), THIS.environmentManager).open();
			} catch (Exception exc) {
				THIS.showError(exc);
			}
		};
		mItem.addListener(SWT.Selection, listener);
	}
	

	/**
	 * Esegue il modulo di gestione filtri
	 */
	final void openFiltersEditor(){
		try {
			FiltersEditor fEditor = new FiltersEditor(
					tabFolder.getShell(), filtersManager, environmentManager
				);
			// The filters are re-applied after the editor's open call returns.
			fEditor.open();
			refreshView();
		} catch (Exception exc) {
			showError(exc);
		}
	}


	/**
	 * Nuovo documento, con gli attributi del ramo selezionato
	 * @param filePath file proposto (es. trascinato sulla cartella) o null
	 */
	final void newDocument(String filePath){
		try{
			// The editor is seeded with the attribute map for the selected tree roots of the
			// current docs view; on the default table tab there is no docs view, so null is
			// passed.
			new DocumentEditor(
					tabFolder.getShell(), docsManager, environmentManager, asUser
				).open(
						null, 
						filePath, 
						( docsViews[currentViewIndex] != null ) ?
								docsViews[currentViewIndex].getAttributesMap(selectedRoots)
								: null
					);
		}catch (Exception exc) {
			showError(exc);
		}
	}

	/**
	 * Modifica documento
	 */
	final void modifyDocument(){
		try{
			// Any non-empty selection passes this check, even though the warning text asks for a
			// single selection.
			if( selectedIds == null ){
				MessageBox mbox = new MessageBox( 
						tabFolder.getShell(), 
						SWT.ICON_ERROR | SWT.OK 
					);
				mbox.setMessage( Messages.getString("default.message.selectsingle") );
				mbox.setText(Messages.getString("default.warning"));
				mbox.open();
				return;
			}
			// One editor is opened per selected id in turn; the loop stops at the first document
			// the user may not modify, without a message.
			for ( long id : selectedIds ) {
				Document doc = docsManager.getDocument(id, this, false, true);
				if( !canModify(doc) ) return;
				new DocumentEditor(
						tabFolder.getShell(), docsManager, environmentManager, asUser
					).open(doc, null, null);
			}
		}catch (Exception exc) {
			showError(exc);
		}
	}
	
	/**
	 * Visualizza Documento
	 */
	private void showDocument(){
		try{
			if( selectedIds == null ){
				MessageBox mbox = new MessageBox( 
						tabFolder.getShell(), 
						SWT.ICON_ERROR | SWT.OK 
					);
				mbox.setMessage( Messages.getString("default.message.selectsingle") );
				mbox.setText(Messages.getString("default.warning"));
				mbox.open();
				return;
			}
			for ( long id : selectedIds ) {
				// Loaded with the first flag true, while modify and delete pass false.
				Document doc = docsManager.getDocument(id, this, true, true);
				if( documentViewer == null ){
					// The field stays set until open returns, so a showDocument call during that
					// time, for example from nextDocument, calls changeDoc instead of opening a
					// second viewer.
					documentViewer = new DocumentViewer(tabFolder.getShell(), this);
					documentViewer.open(doc, asUser);
					documentViewer = null;
				}else{
					documentViewer.changeDoc(doc);
				}
			}
		}catch (Exception exc) {
			showError(exc);
		}
	}
	
	
	/**
	 * Cancella documento
	 */
	final void deleteDocument(){
		try{
			if( selectedIds == null ){
				MessageBox mbox = new MessageBox(
						tabFolder.getShell(),
						SWT.ICON_ERROR | SWT.OK 
					);
				mbox.setMessage( Messages.getString("default.message.selectsingle") );
				mbox.setText( Messages.getString("default.warning") );
				mbox.open();
				return;
			}
			MessageBox mbox2 = new MessageBox(
					tabFolder.getShell(),
					SWT.ICON_WARNING | SWT.OK | SWT.CANCEL
				);
			mbox2.setMessage( Messages.getString("message.extensions.docdel") );
			mbox2.setText( Messages.getString("default.warning") );

			// Only Cancel stops the deletion; OK carries on.
			if ( ( mbox2.open() ) == SWT.CANCEL ){
				return;
			}
			for ( int i=0; i<selectedIds.length; i++ ) {
				// The flag wraps only the load, so loadWarning answers true just while a document
				// is read for deletion.
				deleting = true;
				Document doc = docsManager.getDocument(selectedIds[i], this, false, true);
				deleting = false;
				// Documents are deleted in selection order; a document that may not be modified
				// stops the loop, and the ones before it stay deleted.
				if( !canModify(doc) ) return;
				docsManager.deleteDocument(doc, this);
				// Disposing the row widget takes the row off screen without running the query
				// again; the index i works because selectedWidgets is filled in step with
				// selectedIds.
				if( selectedWidgets[i] != null ){
					selectedWidgets[i].dispose();
				}
			}
		}catch( Exception exc ){
			// Resets the flag in case the load threw while it was still set.
			deleting = false;
			showError(exc);
		}
	}

	/**
	 * Rileva permessi di modifica
	 * @param doc
	 * @return true se il documento e' modificabile dall'utente
	 */
	private boolean canModify(Document doc){
		// The creator comparison ignores case, so a creator "USER1" matches a session user
		// "user1"; otherwise only PUBLIC documents may be changed.
		if( doc.getCrtUser().equalsIgnoreCase( asUser ) ){
			return true;
		}else if( doc.getAutoType() == DocumentAutoType.PUBLIC ){
			return true;
		}
		return false;
	}
	
	/**
	 * Distrugge il parent menu
	 */
	private void disposeMenu(){
		try{
			if( this.documentsMenuItem != null && !this.documentsMenuItem.isDisposed() ){
				this.documentsMenuItem.dispose();
			}
			// Set to null even if the item was already disposed, so later calls do nothing.
			this.documentsMenuItem = null;
		}catch( Exception exc ){}
	}
	

	private void showError(Exception exc){
		// Dialogs use the tab folder's shell, so an error before getVideoControl cannot be shown
		// this way.
		IntViewErrorMessage ivem = new IntViewErrorMessage(tabFolder.getShell());
		ivem.open(exc);
	}


	public void handleEvent(Event event) {
		// The checks are independent ifs, but each event comes from one widget, so exactly one
		// action runs.
		if( event.widget == viewItem ){
			showDocument();
		}
		if( event.widget == newItem ){
			newDocument(null);
		}
		if( event.widget == modifyItem ){
			modifyDocument();
		}
		if( event.widget == deleteItem ){
			deleteDocument();
		}
		if( event.widget == findItem ){
			openFiltersEditor();
		}
		if( event.widget == refreshItem ){
			refreshView();
		}
	}

	public void rowDefaultSelected(SqlSelectionEvent sqlEvent) {
		// A double-click or Enter first records the selection, then opens the viewer on it.
		this.rowSelected(sqlEvent);
		this.showDocument();
	}

	public void updateExecuted(SqlUpdateEvent sqlEvent) {
		
	}

	public void rowSelected(SqlSelectionEvent sqlEvent) {
		try{
			// Example: rows {{"42",...},{"57",...}} give selectedIds {42, 57}, and the source of
			// the event, an array of widgets, is copied in the same order.
			if( sqlEvent.getValues().length != 0 ){
				selectedIds = new long[ sqlEvent.getValues().length ];
				selectedWidgets = new Widget[ sqlEvent.getValues().length ];
				for ( int i = 0; i < sqlEvent.getValues().length; i++ ) {
					selectedIds[i] = Long.parseLong( sqlEvent.getValues()[i][0] );
					selectedWidgets[i] = ((Widget[]) sqlEvent.getSource())[i];
				}
			}else{
				// An empty selection clears only the ids; the widgets array keeps its old
				// contents, and the actions check only the ids.
				selectedIds = null;
			}
			selectedRoots = sqlEvent.getRoots();
		}catch( Exception exc ){
			// A parse or cast failure clears all three fields, so no action runs on a half-built
			// selection.
			selectedIds = null;
			selectedWidgets = null;
			selectedRoots = null;
		}
	}

	@Override
	public void nextDocument() {
		// showDocument reads selectedIds, so it shows the new row only if rowDown has passed the
		// change through rowSelected.
		this.sqlViews[currentViewIndex].rowDown();
		showDocument();
	}

	@Override
	public void prvDocument() {
		this.sqlViews[currentViewIndex].rowUp();
		showDocument();
	}

	@Override
	public void updDocument(Document doc) throws IntViewException {
		// The modifying user is always set to the session user before the update.
		doc.setModUser(asUser);
		docsManager.updateDocument(doc, this);
	}

	public void setManualFilter(String docManager, VideoField videoField) throws IntViewException {
		// Starts from an empty filter set, so the result holds only the main filter and at most
		// one join.
		this.filtersManager.clearFilters();
		this.buildFilter(docManager, videoField);
		// Applica i filtri ausiliari
		String[] sections = splitFilter(docManager);
		// videoFields has to be set by openVideoFormat before this call.
		for (Object object : videoFields) {
			VideoField vf = (VideoField) object;
			String custMngr = null;
			String[] custSections = null;
			if( vf.getCustomManager() != null && 
					vf.getCustomManager().startsWith("Docu:") ){
				custSections = splitFilter(custMngr = vf.getCustomManager());
				// A field joins only with an "and" operator and the same filter id and attribute
				// as the main string; the first match is applied and the scan stops.
				if( custSections[3].equals("and") && 
						custSections[1].equals(sections[1]) && 
						custSections[2].equals(sections[2]) ){
					buildFilter(custMngr, vf);
					break;
				}
			}
		}
		this.refreshView();
	}
	

	public boolean isVideoExtension() {
		return true;
	}

	public boolean isEnabled() {
		// The extension is disabled only for the web client type.
		return
			( IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB ) ?
				false : true;
	}

	@Override
	public boolean addWarning(String text) {
		MessageBox mbox = new MessageBox(
				this.tabFolder.getShell(),
				SWT.ICON_WARNING | SWT.OK | SWT.CANCEL
			);
		mbox.setMessage( text );
		mbox.setText( Messages.getString("default.confirm") + Messages.getString("default.questionmark") );
		// Only OK confirms; Cancel or closing the box returns false.
		if( mbox.open() == SWT.OK ){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean delWarning(String text) {
		// Deletion asks through the same confirm box as addition.
		return this.addWarning(text);
	}
	
	@Override
	public boolean loadWarning(String text) {
		return deleting;
	}


	public ExportManager getExportManager() {
		if( manager != null ){
			return manager.getExportMgr();
		}else{
			return exportManager;
		}
	}

	public void buildView(SqlToken[] token) {
		// Jumps to the last tab, the default table view; setSelection sends no event, so the index
		// is set by hand. Filters are cleared and the given tokens are run directly.
		this.currentViewIndex = this.sqlViews.length - 1;
		this.tabFolder.setSelection(this.currentViewIndex);
		this.filtersManager.clearFilters();
		this.runQuery(token);
	}


	public DocsManager getDocsManager() {
		return docsManager;
	}

	/**
	 * Vista tabellare dei documenti dentro un composite esterno (widget CDocMgr), filtrata per
	 * attributo = valore; la selezione apre i documenti come nel tab.
	 * @param parent composite che contiene la vista
	 * @param filters nome attributo -> valore
	 * @return la vista, da chiudere con closeExternalView
	 */
	public AbstractSqlView buildExternalView(Composite parent, Map<String, String> filters) throws Exception {
		// Uses its own FiltersManager, so the tab filters are not affected; each map entry becomes
		// an equality filter on the attribute named by its key.
		FiltersManager extFilters = new FiltersManager();
		for (Map.Entry<String, String> f : filters.entrySet()) {
			DocsAttribute attrib = environmentManager.getAttribsMgr().getAttributeByName(f.getKey());
			// An unknown attribute name throws before any view is created.
			if( attrib == null ){
				throw new FilterException(
						ExceptionType.ERROR,
						String.format(
								Messages.getString("error.extensions.filternotfound"),
								f.getKey()
							),
						null
					);
			}
			DocFilter docFilter = new DocFilter();
			docFilter.setConditionType(DocumentsSqlOperatorType.EQ);
			docFilter.setDocAttribute(attrib);
			docFilter.setFilterType(FilterType.ATTRIBUTE_FILTER);
			docFilter.setFilterText(f.getValue());
			extFilters.addFilter(docFilter);
		}
		AbstractSqlView view = new TableSqlView(this.agent, this, docsManager.buildSqlFilter(this));
		// A null docs view is passed, and an empty map adds no attribute filters.
		view.setSqlToken(extFilters.getSqlToken(
				environmentManager.getAttribsMgr().getEverVisibleAttributes(), asUser, null));
		// Selections in this view update the same shared selection fields as the tabs, so the
		// toolbar and menu actions then act on rows picked here.
		view.addSqlSelectionListener(this);
		view.startSql(parent);
		return view;
	}

	/**
	 * Chiude una vista creata da buildExternalView.
	 */
	public void closeExternalView(AbstractSqlView view) {
		// The listener is removed first, so the view stops reporting selections before it is
		// closed.
		view.removeSqlSelectionListener(this);
		view.close();
	}
	
}
