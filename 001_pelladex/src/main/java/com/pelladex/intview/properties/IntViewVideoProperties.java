/*
 * Builds and runs a modal SWT properties dialog with a tree of five property pages on the left and
 * the selected page shown beside it in one canvas. open stores the PropertiesManager, builds the
 * shell and widgets, then blocks in its own event loop until the shell is disposed. Each page
 * object is created from the manager the first time it is shown and kept in a field, so the same
 * object is reused when the user returns to it. The Save tool item saves only the page currently
 * shown, and any exception from that save is reported in an error dialog.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.EnviromentPropertyType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The dialog itself listens only to the Save tool item; the Exit item has its own anonymous
 * listener.
 */
public class IntViewVideoProperties extends Dialog implements SelectionListener {
	/**
	 * Created anew on each call to open; every widget and handler below hangs off this shell.
	 */
	Shell dialogShell = null;
	PropertiesManager propertiesManager = null;
	
	// Botoes
	private ToolItem saveItem = null;
	
	Canvas contentCanvas = null;
	
	/**
	 * The page whose widgets currently sit in contentCanvas; Save acts on it and each tree
	 * selection replaces it. It is null only until createWidgets shows the video page.
	 */
	VideoGUI currentGUI = null;
	
	// Arvore de propriedades
	private Tree propertyTree = null;
	
	// GUIs
	private VideoPropertyGUI videoGUI = null;
	/**
	 * Like videoGUI, each page field starts null, is filled once by its show method and is then
	 * reused for the life of the dialog.
	 */
	CommandPropertyGUI commandGUI = null;
	EnviromentPropertyGUI messageGUI = null;
	EnviromentPropertyGUI appNameGUI = null;
	EnviromentPropertyGUI pgmTitleGUI = null;
	
	/**
	 * @param parent Shell
	 */
	public IntViewVideoProperties(Shell parent) {
		super(parent);
	}

	/**
	 * Open this dialog.
	 * @param properties PropertiesManager
	 */
	public boolean open(PropertiesManager properties) {
		// Must be set before createWidgets runs, because the show methods read their data from
		// this manager.
		propertiesManager = properties;
		
		// Create the dialog shell
		setText(Messages.getString("default.property"));
		
		final Shell parent = getParent();
	    // APPLICATION_MODAL blocks input to the application's other windows while this dialog is
	    // open.
	    dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialogShell.setText(getText());
		dialogShell.setImage(parent.getImage());
		
		createWidgets();
		
		// Open the dialog
		dialogShell.open();
		
		// Set up the event loop
		final Display display = parent.getDisplay();
		// Returns only after the shell is disposed, by the Exit item or the window's close box;
		// the result is true in every case.
		while (!dialogShell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
			
		// OK
		return true;
	}
	
	private void createWidgets() {
		GridData data = null;
		// The shell has one column holding the canvas; the canvas has two columns, tree on the
		// left and page on the right.
		GridLayout layout = new GridLayout(1, false);
		dialogShell.setLayout(layout);
		
		contentCanvas = new Canvas(dialogShell, SWT.NONE);
		data = new GridData(GridData.FILL_BOTH);
		contentCanvas.setLayoutData(data);
		layout = new GridLayout(2, false);
		contentCanvas.setLayout(layout);
		
		// Cria Toolbar
		ToolBar toolBar = new ToolBar(contentCanvas, SWT.FLAT);
		data = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning both columns gives the toolbar the whole first row, so the tree and the page
		// share the next row.
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(data);
		
		// Botao para salvar
		saveItem = new ToolItem(toolBar, SWT.PUSH);
		saveItem.setText(Messages.getString("default.save"));
		saveItem.setToolTipText(Messages.getString("tooltip.properties.save"));
		saveItem.addSelectionListener(this);
		
		// Botao para sair
		ToolItem escItem = new ToolItem(toolBar, SWT.PUSH);
		escItem.setText(Messages.getString("default.exit"));
		escItem.setToolTipText(Messages.getString("tooltip.properties.cancel"));
		escItem.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				dialogShell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {							
			}
		});
		
		// SINGLE keeps the selection to one item, so the listener sees at most one page request
		// per event.
		propertyTree = new Tree(contentCanvas, SWT.SINGLE);
		data = new GridData(GridData.FILL_VERTICAL);
		data.widthHint = 100;
		propertyTree.setLayoutData(data);
		
		// Configuracoes - Tela principal
		TreeItem item = new TreeItem(propertyTree, 0);
		item.setText(Messages.getString("text.properties.personaliz"));
		
		// Sub propriedade para video
		final TreeItem videoItem = new TreeItem(item, 0);
		videoItem.setText(Messages.getString("text.properties.video"));
		
		// Sub propriedade para Commandos
		final TreeItem commandsItem = new TreeItem(item, 0);
		commandsItem.setText(Messages.getString("text.properties.commands"));
		
		// Sub propriedade para Nome do App
		final TreeItem appNameItem = new TreeItem(item, 0);
		appNameItem.setText(Messages.getString("text.properties.appname"));
		
		// Sub propriedade para Título do programa
		final TreeItem pgmTitleItem = new TreeItem(item, 0);
		pgmTitleItem.setText(Messages.getString("text.properties.pgmtitle"));
		
		// Sub propriedade para Mensagens do Programa
		final TreeItem pgmMessageItem = new TreeItem(item, 0);
		pgmMessageItem.setText(Messages.getString("text.properties.pgmmsg"));
		
		propertyTree.addListener (SWT.Selection, new Listener() {
			@Override
	          public void handleEvent (Event event) {
	        	  // Each branch disposes the old page's widgets before switching currentGUI and
	        	  // building the new page in contentCanvas; reselecting the same item tears down
	        	  // and rebuilds the same cached page.
	        	  if (event.item == videoItem) {
	        		  if (currentGUI != null)
	        			  currentGUI.disposeUI();
	        		  
	        		  showVideoGUI();
	        		  currentGUI.getUI(contentCanvas);
	        	  }
	        	  else
	        	  if (event.item == commandsItem) {
	        		  if (currentGUI != null)
	        			  currentGUI.disposeUI();
	        		  
	        		  showCommandGUI();
	        		  currentGUI.getUI(contentCanvas);
	        	  }
	        	  else 
	        	  if (event.item == appNameItem) {
	        		  if (currentGUI != null)
	        			  currentGUI.disposeUI();
	        		  
	        		  showAppNameGUI();
	        		  currentGUI.getUI(contentCanvas);
	        	  }
	        	  else
	        	  if (event.item == pgmTitleItem) {
	        		  if (currentGUI != null)
	        			  currentGUI.disposeUI();
	        		  
	        		  showPgmTitleGUI();
	        		  currentGUI.getUI(contentCanvas);
	        	  }
	        	  else
	        	  if (event.item == pgmMessageItem) {
	        		  if (currentGUI != null)
	        			  currentGUI.disposeUI();
	        		  
	        		  showMessageGUI();
	        		  currentGUI.getUI(contentCanvas);
	        	  }

	        	  // Redesenha o Canvas 
	        	  contentCanvas.layout();
	        	  // pack(true) after layout resizes the shell to the new page's preferred size, so
	        	  // a larger page is not clipped.
	        	  dialogShell.pack(true);
	        }
		});
		
		// Configura a tela inicial
		showVideoGUI();
		currentGUI.getUI(contentCanvas);
		
		 // Redesenha o Canvas 
		contentCanvas.layout();
		dialogShell.pack(true);
	}

	/**
	 * Mostra a Tela de Propriedades de Video
	 */
	final void showVideoGUI() {
		// Built once from the manager's video properties array; later calls only make it current
		// again.
		if (this.videoGUI == null)
			videoGUI = new VideoPropertyGUI(propertiesManager.getVideoPropertiesArray());
		
		currentGUI = videoGUI;
	}
	
	/**
	 * Mostra a Tela de Propriedades de Commandos
	 */
	private void showCommandGUI() {
		if (commandGUI == null)
			commandGUI = new CommandPropertyGUI((EnviromentProperty)propertiesManager.getEnviromentProperties().get(EnviromentPropertyType.COMMAND));
		
		currentGUI = commandGUI;
	}
	
	/**
	 * Mostra a Tela de Propriedades de Mensagens do programa
	 */
	private void showMessageGUI() {
		if (messageGUI == null)
			messageGUI = new EnviromentPropertyGUI((EnviromentProperty)propertiesManager.getEnviromentProperties().get(EnviromentPropertyType.MESSAGE));
		
		currentGUI = messageGUI;
	}
	
	/**
	 * Mostra a Tela de Propriedades do nome da aplicacao
	 */
	private void showAppNameGUI() {
		if (appNameGUI == null)
			appNameGUI = new EnviromentPropertyGUI((EnviromentProperty)propertiesManager.getEnviromentProperties().get(EnviromentPropertyType.APPNAME));
		
		currentGUI = appNameGUI;
	}
	
	/**
	 * Mostra a Tela de Propriedades do titulo do programa
	 */
	private void showPgmTitleGUI() {
		if (pgmTitleGUI == null)
			pgmTitleGUI = new EnviromentPropertyGUI((EnviromentProperty)propertiesManager.getEnviromentProperties().get(EnviromentPropertyType.PGMTITLE));
		
		currentGUI = pgmTitleGUI;
	}
	
	/**
	 * Destrutor
	 */
	@Override
	protected void finalize() throws Throwable {
		// If the dialog is collected while its shell is still alive, the shell's native resources
		// are released here.
		if (dialogShell.isDisposed() == false)
			dialogShell.dispose();
		super.finalize();
	}

	public void widgetDefaultSelected(SelectionEvent e) {}
	/**
	 * For dealing with menu and toolbar events
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			// Without a current page there is nothing to save, so the click is ignored.
			if (currentGUI == null)
				return;
			currentGUI.saveData();			
		} catch (Exception ex) {
			// A failed save does not close the dialog; the error is shown over it and the user can
			// retry.
			showError(ex);
		}
	}
	
	/**
	 * Mensagem de erro
	 * @param exception Exception
	 */
    private void showError(Exception exception) {
    	// Parented to dialogShell so the error message appears above this modal dialog rather than
    	// behind it.
    	IntViewErrorMessage mensagem = new IntViewErrorMessage(dialogShell);
    	mensagem.open(exception);
    }
}
