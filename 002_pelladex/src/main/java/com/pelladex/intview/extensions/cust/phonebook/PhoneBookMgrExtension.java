package com.pelladex.intview.extensions.cust.phonebook;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.extensions.cust.phonebook.view.PhoneBookV;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Classe projecting manager del gestionale.
 * 
 * 
 */
public class PhoneBookMgrExtension extends GenericExtension  {

	private Text tSql = null;
	private PhoneBook pbMgr = null;
	
	/**
	 * Costruttore
	 */
	public PhoneBookMgrExtension() {
		super();
	}
	/**
	 * Inizializzazione 
	 * 
	 * @param asName
	 * @param asUser
	 * @param agent
	 * @param manager
	 * @param abPuntualSystem
	 */
	public void extensionInit (String asName, String asUser, 
							   	    SqlAgent agent, 
								    IntView manager,
								    boolean abPuntualSystem) throws IntViewException
	
	{
	    // Richiama l'init dell'ancestor
		super.extensionInit(asName, asUser, agent, manager, abPuntualSystem);
	}
	
	/**
	 * Attiva il manager .
	 * 
	 * @param toolbar - Area dove possaggiungere componenti grafici relativi al pvoSql associato.
	 * @param menu - Menu contestuale
	 */
	public void activateExtension(ToolBar toolBar, Menu menu) throws IntViewException {
		
		// Chiamiamo l'ancestor
		super.activateExtension(toolBar, menu);
	}
	
	/**
	 * Carica un riquadro video.
	 * 
	 * @param video - Riquadro video da assegnare al projecting manager.
	 */
	public void attachVideo(VideoFile video) throws IntViewException
    {
	    // Nothing to do
	}
	
	public void close() {
		if (this.tSql != null && !this.tSql.isDisposed())
			this.tSql.dispose();		
	}
	
	/**
	 * Disattiva il manager.
	 * 
	 * @param toolbar - Area dove possaggiungere componenti grafici relativi al pvoSql associato.
	 * @param menu - Menu contestuale
	 */
	public void deactivateExtension(ToolBar toolBar, Menu menu) 
	{
		// Chiamiamo l'ancestor
		super.deactivateExtension(toolBar, menu);
		
		// Revert
		this.manager.setVideoSuspended(false);
	}
	
    /**
     * Scarica un riquadro video.
     * 
     * @param video - Riquadro video da assegnare al projecting manager.
     */
	public void detachVideo(VideoFile video)
    {
	    // Nothing to do
	}
    
    /**
     * Il nome
     * 
     * @return
     */
    public String getName() {
    	// The name and the description are the same fixed label.
    	return "Rubrica telefonica";
    }
    
    /**
     * La descrizione
     * 
     * @return
     */
    public String getDescription() {
    	return "Rubrica telefonica";
    }
	
    /**
     * Ritorna il canvas del video;
     * 
     * @return il canvas del video
     */
    public Control getVideoControl(Composite father) {
    	try {
    		
    		// Crea il manager
    		this.pbMgr = new PhoneBook();
    		// Each call builds a new PhoneBook on the system SQL agent. initApp must come before
    		// createUI, since loadView registers the view with the event manager that initApp
    		// creates.
    		this.pbMgr.initApp(this.manager.getSqlSystemAgent());
    		
    		// Ritorna il canvas video
    		Canvas c = new Canvas(father, SWT.NONE);
    		// FillLayout lets the single phone book view fill the whole canvas, and FILL_BOTH lets
    		// the canvas take all the space the parent grid gives it.
    		c.setLayoutData(new GridData(GridData.FILL_BOTH));
    		c.setLayout(new FillLayout());
    		
    		// Crea la user interface
    		this.createUI(c);
    		
    		// OK
    		return c;
    	}
    	catch (Exception exe) {
    		// Any failure is shown to the user in an error dialog, and null is returned instead of
    		// a control, so the caller must handle a null result.
    		showErrMsgBox(father.getShell(), exe);
    		return null;
    	}
    	
    }
    
    /**
     * Crea l'interfaccia utente
     * 
     * @param c
     * @throws IntViewException
     */
    private void createUI(Canvas c) throws IntViewException {
    	// The view is created and linked to the model first, then its widgets are built inside the
    	// canvas.
    	PhoneBookV pbv = this.pbMgr.loadView();
    	pbv.buildVideo(c);    	
    }
    
    /**
     * Non utilizzato
     * 
     * @param fields
     * @throws IntViewException
     */
    public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {
		// Nothing to do
    }
	/**
	 * ErrMsgBox se qualcosa e' andato storto
	 * 
	 * @param shell
	 * @param pvoE
	 */
	private void showErrMsgBox(Shell shell, Exception pvoE) {
		
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		
		ivm.open(pvoE);
				
	}

	/**
	 * E' un'estensione video
	 */
	public boolean isVideoExtension() {
		return true;
	}
	/**
	 * Disattiviamo le extensions tipo questa x client web
	 */
	public boolean isEnabled() {
		// The extension is disabled only for the web client type. All other client types get it.
		if (IntViewEnviroment.CLIENT_TYPE!=IntViewClientType.WEB)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public void toggleRightArea(boolean showHide, Composite ctrl) {
		// Nothing to do
	}

}
