/*
 * Shows a modal SWT dialog that edits the Properties object passed to the constructor, with its
 * fields split over five panels chosen from a tree on the left. open creates the shell, calls
 * loadUI to build the widgets and fill them from pr, then runs the event loop until the shell is
 * disposed. widgetSelected handles the two toolbar buttons, the "Cerca" directory button and tree
 * clicks. Saving copies every widget back into the same pr and disposes the shell, which ends the
 * loop; "save as" also keeps the chosen file name, which open returns. Mail signatures are held in
 * signatureMgr, loaded from one property and written back to it on save.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.common.business.SignatureManager;
import com.pelladex.common.security.TextEncoder;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Class PropertySWTUI : Classe per la  modifica
 * dei parametri da file esterno
 *
 */
public class PropertySWTUI extends Dialog  implements SelectionListener {

	/**
	 * Public and mutable; open reads both when it sizes the shell, so they must be set before open
	 * is called. The tree ends at y=45+460=505 and the panels at x=170+300=470, inside 487 by 535.
	 */
	public static int WIDTH = 487;
	public static int HEIGHT = 535;
	
	/**
	 * Each label sits at x=10 in the panel that owns it, with its field at x=100; rows are 40
	 * pixels apart.
	 */
	private Label lDescription = null;
	
	private Label lSysNam = null;
	private Label lUser = null;
	private Label lPwd = null;
	private Label lCurlib = null;
	private Label lJDBCConnectionString = null;
	private Label lRDBMSType = null;
	private Label lKey = null;
	private Label lKeyPrint = null;
	private Label lPort = null;
	private Label lPrintPort = null;
	private Label lSavePort = null;
	private Label lSavePath = null;
	private Label lSaveStart = null;
	private Label lSaveEnd = null;
	private Label lSaveDays = null;
	private Label lMailTimeout = null;
	private Label lServer = null;	
	private Label lPSName = null;
	private Label lServerPort = null;
	private Label lSignature = null;
	private Label lRetryNbr = null;
	private Label lRetryTime = null;
	
	/**
	 * Shows only signature names taken from signatureMgr; the manager holds the data, and the list
	 * is rebuilt from it after each edit.
	 */
	private List tSignature = null;
	/**
	 * Limited in loadUI to 1–30 attempts and 1–120 seconds; a missing property gives 3 and 30.
	 */
	private Spinner sRetryNbr = null;
	private Spinner sRetryTime = null;
	private Text tDescription = null;	
	
	private Text tSysNam = null;
	private Text tUser = null;
	private Text tPwd = null;
	private Text tCurlib = null;
	private Text tJDBCConnectionString = null;
	/**
	 * Radio buttons in the same parent, so SWT keeps at most one selected; they stand for
	 * RDBMS.type values 0, 1 and 2 in that order.
	 */
	private Button bRDBMSType = null;
	private Button bRDBMSType1 = null;
	private Button bRDBMSType2 = null;
	private Text tKey = null;
	private Text tKeyPrint = null;
	private Text tPort = null;
	private Text tPrintPort = null;
	private Text tPSName = null;
	private Text tMailTimeout = null;
	private Text tSavePort = null;
	private Text tSavePath = null;
	private Text tSaveStart = null;
	private Text tSaveEnd = null;
	private Text tSaveDays = null;
	private Text tServer = null;
	private Text tServerPort = null;	
	private Button bPrintAsImage = null;
	private Button bSecured = null;
	private Button bHonorDsn =null;
	private Button bShare = null;
	private Button bFind1 = null;
	
	/**
	 * Both items go to widgetSelected: bOk writes pr and closes, while bSave first asks for a file
	 * name.
	 */
	private ToolItem bOk = null;
	private ToolItem bSave = null;
	private ToolBar toolBar = null;
	
	/**
	 * Shared with the caller: loadUI reads it and widgetSelected writes into it in place, so the
	 * caller sees the edits after open returns.
	 */
	private Properties pr = null;
	private Shell shell = null;	
	
	/**
	 * widgetSelected picks a panel by comparing the selected item's text, so renaming an item also
	 * means changing those comparisons.
	 */
	private Tree tree = null;
	private TreeItem item0 = null;
	private TreeItem item1 = null;
	private TreeItem item2 = null;
	private TreeItem item4 = null;
	private TreeItem item5 = null;
	
	/**
	 * All five panels get the same bounds; which one is seen depends only on setVisible in the
	 * tree handler.
	 */
	private Composite comp0 = null;
	private Composite comp1 = null;
	private Composite comp2 = null;
	private Composite comp4 = null;
	private Composite comp5 = null;
	
	/**
	 * Stays null unless a "save as" finishes; it holds the bare file name, not the directory.
	 */
	private String newFile = null;
	/**
	 * One manager per dialog; edits made through it reach pr only when the user saves.
	 */
	private final SignatureManager signatureMgr = new SignatureManager();
	
	

	/**
	 * Costruttore
	 * @param  Properties  pr dati esterni
	 * @param  Shell  shlParent Handle :Parent.
	 *
	 */	
	public PropertySWTUI(Properties pr ,Shell shlParent) { 
		// The parent is kept by Dialog and read back through getParent in open.
		super (shlParent);		
		this.pr = pr;
	}

	/**
	 * esecuzione  
	 *  
	 */		
	public String open() throws Exception {
		setText("Proprietà");
		
		Shell parent = getParent();	
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setSize(WIDTH,HEIGHT);		
		
		// Must follow the shell's creation, since every widget is a child of shell, and come
		// before shell.open so the window first appears filled in.
		loadUI();

		shell.open();

		Display display = parent.getDisplay();
		
		// Returns only once the shell is disposed: either by a save in widgetSelected or by the
		// user closing the window, in which case pr is left as it was.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// null after a plain save or a close; after "save as" the chosen file name, for example
		// "site.properties".
		return newFile;
			
	 }	
	
	private void loadUI() throws Exception {	
		
		toolBar = new ToolBar(shell, SWT.FLAT);
		bOk = new ToolItem(toolBar, SWT.PUSH);	
		bOk.setToolTipText("Salva parametri");
		bOk.addSelectionListener(this);
		// getImagePath loads the icon from the classpath.
		bOk.setImage(new Image(shell.getDisplay(),getImagePath("images/save.gif")));
		
		bSave = new ToolItem(toolBar, SWT.PUSH);	
		bSave.setToolTipText("Salva con nome");
		bSave.addSelectionListener(this);
		bSave.setImage(new Image(shell.getDisplay(),getImagePath("images/saveAs.gif")));		
				
		toolBar.setBounds(10,5,80,40);
		
		// The tree takes the left 150 pixels; the panels start at x=170.
		tree = new Tree(shell,SWT.MULTI | SWT.BORDER);
		tree.setSize(150, 460);
		tree.setLocation(10, 45);
		
		item0= new TreeItem(tree, 0);
		item0.setText("Generale");
		item1= new TreeItem(tree, 0);
		item1.setText("Extender");
		item2= new TreeItem(tree, 0);
		item2.setText("Print");
		

		item4= new TreeItem(tree, 0);
		item4.setText("Save");
		item5= new TreeItem(tree, 0);
		item5.setText("Server");

		// A programmatic setSelection sends no selection event, so widgetSelected does not run
		// here.
		tree.setSelection(item0);
		
		comp0 = new Composite(shell, SWT.BORDER);
		comp0.setBounds(170,45, 300, 460);

		comp1 = new Composite(shell, SWT.BORDER);
		comp1.setBounds(170, 45, 300, 460);
		
		comp2 = new Composite(shell, SWT.BORDER);
		comp2.setBounds(170, 45, 300, 460);
		
		comp4 = new Composite(shell, SWT.BORDER);
		comp4.setBounds(170, 45, 300, 460);
		
		comp5 = new Composite(shell, SWT.BORDER);
		comp5.setBounds(170, 45, 300, 460);
		
		
		// A widget's panel is fixed by the parent it is created with, not by its name; moving a
		// field to another panel means changing this parent.
		lDescription = new Label(comp0, SWT.NONE);		
		lSysNam = new Label(comp0, SWT.NONE);
		lUser = new Label(comp0, SWT.NONE);
		lPwd = new Label(comp0, SWT.NONE);
		lJDBCConnectionString = new Label(comp0, SWT.NONE);
		lRDBMSType = new Label(comp0, SWT.NONE);
		lCurlib = new Label(comp1, SWT.NONE);
		lKey = new Label(comp1, SWT.NONE);
		lKeyPrint = new Label(comp2, SWT.NONE);
		lPort = new Label(comp1, SWT.NONE);
		lPSName = new Label(comp2, SWT.NONE);		
		lPrintPort = new Label(comp2, SWT.NONE);
		lMailTimeout = new Label(comp2, SWT.NONE);
		lRetryNbr= new Label(comp2, SWT.NONE);
		lRetryTime= new Label(comp2, SWT.NONE);
		lSignature= new Label(comp2, SWT.NONE);
		lSavePort = new Label(comp4, SWT.NONE);
		lSavePath = new Label(comp4, SWT.NONE);
		lSaveDays = new Label(comp4, SWT.NONE);
		lSaveStart = new Label(comp4, SWT.NONE);
		lSaveEnd = new Label(comp4, SWT.NONE);
		lServer = new Label(comp5, SWT.NONE);
		lServerPort = new Label(comp5, SWT.NONE);
		bPrintAsImage = new Button(comp2,SWT.CHECK); 
		bSecured = new Button(comp0,SWT.CHECK); 
		bHonorDsn = new Button(comp2,SWT.CHECK);
			
		lDescription.setText("Descrizione");
		lSysNam.setText("Nome sistema");
		lUser.setText("Utente");
		lPwd.setText("Password");
		lCurlib.setText("Libreria dati");
		lJDBCConnectionString.setText("Conn.JDBC (Opz)");
		lRDBMSType.setText("Tipo di DB");
		lKey.setText("Nr.licenza");
		lKeyPrint.setText("Nr.licenza");
		lPSName.setText("Nome Simb. VPS");
		lPort.setText("Nr.porta cond.");
		lMailTimeout.setText("Timeout invio mail");
		lRetryNbr.setText("Tentativi inv.mail");
		lRetryTime.setText("Secondi tra tent.");
		lSignature.setText("Firma mail");
		lPrintPort.setText("Nr.porta server");
		lSavePort.setText("Nr.porta server");
		lSavePath.setText("Path files salv.");
		lSaveDays.setText("Nr. gg cons.salv.");
		lSaveStart.setText("Cmd preprocesso");
		lSaveEnd.setText("Cmd postprocesso");
		lServer.setText("Indirizzo server");
		lServerPort.setText("Nr. Porta");	
		bPrintAsImage.setText("Generare i PDF come immagini se stampa");
		bSecured.setText("Connessione sicura");
		bHonorDsn.setText("Richiedere conferma invio");
		
		lDescription.setBounds(10, 10, 90, 20);
		lSysNam.setBounds(10, 50, 90, 20);
		lUser.setBounds(10, 90, 90, 20);
		lPwd.setBounds(10, 130, 90, 20);
		lJDBCConnectionString.setBounds(10, 170, 90, 20);
		lRDBMSType.setBounds(10, 210, 90, 20);
		
		lCurlib.setBounds(10, 10, 90, 20);
		lKey.setBounds(10, 50, 90, 20);
		lPort.setBounds(10, 90, 90, 20);
		
		lKeyPrint.setBounds(10, 10, 90, 20);
		lPrintPort.setBounds(10, 50, 90, 20);
		lMailTimeout.setBounds(10, 90, 90, 20);
		lRetryNbr.setBounds(10, 130, 90, 20);
		lRetryTime.setBounds(10, 170, 90, 20);
		lPSName.setBounds(10, 210, 90, 20);
		lSignature.setBounds(10, 250, 90, 20);
		lSavePort.setBounds(10, 10, 90, 20);
		lSavePath.setBounds(10, 50, 90, 20);
		lSaveDays.setBounds(10, 90, 90, 20);
		lSaveStart.setBounds(10, 130, 90, 20);
		lSaveEnd.setBounds(10, 170, 90, 20);
		lServer.setBounds(10, 10, 90, 20);
		lServerPort.setBounds(10, 50, 90, 20);
		bPrintAsImage.setBounds(10, 340, 280, 20);	
		bSecured.setBounds(10, 280, 280, 20);		
		bHonorDsn.setBounds(10, 380, 280, 20);		
		// ========== text
		tDescription = new Text(comp0, SWT.NONE);	
		
		tSysNam = new Text(comp0, SWT.NONE);
		tUser = new Text(comp0, SWT.NONE);
		// SWT.PASSWORD hides typed characters; the echo char is also set after the fields are
		// filled.
		tPwd = new Text(comp0, SWT.PASSWORD);
		tJDBCConnectionString = new Text(comp0, SWT.NONE);
		tCurlib = new Text(comp1, SWT.NONE);
		tKey = new Text(comp1, SWT.NONE);
		tKeyPrint = new Text(comp2, SWT.NONE);
		tPort = new Text(comp1, SWT.NONE);
		tPrintPort = new Text(comp2, SWT.NONE);
		tMailTimeout = new Text(comp2, SWT.NONE);
		tPSName = new Text(comp2, SWT.NONE);
		sRetryNbr = new Spinner(comp2, SWT.NONE);
		sRetryTime= new Spinner(comp2, SWT.NONE);
		// Single selection, yet the Del and Mod handlers still loop over the whole selection
		// array.
		tSignature = new List(comp2,SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		
		tMailTimeout = new Text(comp2, SWT.NONE);
		
		bShare = new Button(comp1,SWT.CHECK); 
		tSavePort = new Text(comp4, SWT.NONE);
		tSavePath = new Text(comp4, SWT.NONE);
		tSaveDays = new Text(comp4, SWT.NONE);
		tSaveStart = new Text(comp4, SWT.NONE);
		tSaveEnd = new Text(comp4, SWT.NONE);
		tServer = new Text(comp5, SWT.NONE);
		tServerPort = new Text(comp5, SWT.NONE);
		bRDBMSType = new Button(comp0,SWT.RADIO);
		bRDBMSType.setText("HSQLDB");
		bRDBMSType1 = new Button(comp0,SWT.RADIO);
		bRDBMSType1.setText("H2DB");
		bRDBMSType2 = new Button(comp0,SWT.RADIO);
		bRDBMSType2.setText("DB2");
		
		bShare.setText("Condivisione attiva");
		bShare.setToolTipText("Attivare la condivisione dei query con gli altri utenti");
		
		// Limits what the user can type: user and data library 10 characters, password 128,
		// port-like fields 5, enough for 65535.
		tUser.setTextLimit(10);
		tPwd.setTextLimit(128);
		tCurlib.setTextLimit(10);
		tSysNam.setTextLimit(50);
		tPort.setTextLimit(5);
		tMailTimeout.setTextLimit(5);		
		tPrintPort.setTextLimit(5);
		tSavePort.setTextLimit(5);
		tSaveDays.setTextLimit(5);
		tServerPort.setTextLimit(5);
		tPSName.setTextLimit(60);
		
		
		sRetryNbr.setMinimum(1);
		sRetryNbr.setMaximum(30);
		sRetryTime.setMinimum(1);
		sRetryTime.setMaximum(120);

		/*
		 * Local var
		 */
		String tmp;
		
		// The "" default gives an empty field for a missing key instead of a null argument to
		// setText.
		tDescription.setText(pr.getProperty("file.description", ""));
		
		tSysNam.setText(pr.getProperty("Iseries.name", ""));
		tUser.setText(pr.getProperty("Iseries.user", ""));		
		// The stored password goes through TextEncoder.decode for display, and TextEncoder.encode
		// before being saved again.
		tPwd.setText(TextEncoder.decode(pr.getProperty("Iseries.password", "")));
		tJDBCConnectionString.setText(pr.getProperty("JDBC.connectionString", ""));
		
		// parseBoolean is true only for "true" in any case; any other value, such as "yes", leaves
		// the box unchecked.
		tmp = pr.getProperty("Iseries.secured");
		bSecured.setSelection(tmp != null ? Boolean.parseBoolean(tmp) : false);		
		tCurlib.setText(pr.getProperty("Iseries.curlib", ""));
		tKey.setText(pr.getProperty("serial.number", ""));
		tKeyPrint.setText(pr.getProperty("serialPrint.number", ""));
		tPort.setText(pr.getProperty("port.number", ""));
		tPrintPort.setText(pr.getProperty("printPort.number", ""));
		tMailTimeout.setText(pr.getProperty("mail.timeout", ""));
		// All signatures come from this one property string; signatureMgr parses it and supplies
		// the names for the list.
		tmp =pr.getProperty("print.signature");
		signatureMgr.loadSignatures(tmp);
		tSignature.setItems(signatureMgr.getNames());		
		tmp =pr.getProperty("print.retryNbr");
		// A missing key gives 3; a value that is not an integer makes the Integer constructor
		// throw NumberFormatException, which leaves loadUI through its throws clause.
		sRetryNbr.setSelection(tmp != null ? new Integer(tmp).intValue() : 3);
		tmp =pr.getProperty("print.retryTime");
		sRetryTime.setSelection(tmp != null ? new Integer(tmp).intValue() : 30);
		tSavePort.setText(pr.getProperty("savePort.number", ""));
		tSaveDays.setText(pr.getProperty("saveDays.number", ""));
		tSavePath.setText(pr.getProperty("savePath.path", ""));
		tSaveStart.setText(pr.getProperty("saveStart.command", ""));
		tSaveEnd.setText(pr.getProperty("saveEnd.command", ""));
		// Boolean.valueOf(null) is false, so a missing key leaves sharing unchecked.
		bShare.setSelection(Boolean.valueOf(pr.getProperty("server.share")).booleanValue());
		tServer.setText(pr.getProperty("vela.server", ""));
		tServerPort.setText(pr.getProperty("vela.serverPort", ""));
		// A missing key gives an empty Text field here, as for the other Text fields.
		tPSName.setText(pr.getProperty("print.psname")!=null?pr.getProperty("print.psname"):"");
		
		tmp =pr.getProperty("print.printAsImage");
		bPrintAsImage.setSelection(tmp != null ? Boolean.parseBoolean(tmp) : false);
		
		tmp =pr.getProperty("print.honorDsn");
		bHonorDsn.setSelection(tmp != null ? Boolean.parseBoolean(tmp) : false);
		
		// RDBMS.type must be present and be an integer, since new Integer(null) throws
		// NumberFormatException. A value outside 0–2, such as 5, selects no radio, and saving then
		// leaves that key as it was.
		int RDBMSType = new Integer(pr.getProperty("RDBMS.type")).intValue();
		
		// 0 = HSQLDB, 1 = H2DB, 2 = DB2
		switch(RDBMSType){
		
			case 0 :
				bRDBMSType.setSelection(true);
			break;
			
			case 1 :
				bRDBMSType1.setSelection(true);
			break;
			
			case 2 :
				bRDBMSType2.setSelection(true);
			break;
		
		}
		
		tPwd.setEchoChar('*');
		
		// Fields start at x=100, just right of their 90-pixel labels.
		tDescription.setBounds(100, 10, 150, 20);
		
		tSysNam.setBounds(100, 50, 120, 20);
		tUser.setBounds(100, 90, 80, 20);
		tPwd.setBounds(100, 130, 80, 20);
		tJDBCConnectionString.setBounds(100, 170, 140, 20);
		bRDBMSType.setBounds(100, 210, 140, 20);
		bRDBMSType1.setBounds(100, 230, 140, 20);
		bRDBMSType2.setBounds(100, 250, 140, 20);
		
		tCurlib.setBounds(100, 10, 80, 20);
		tKey.setBounds(100, 50, 120, 20);
		tPort.setBounds(100, 90, 40, 20);
		
		tKeyPrint.setBounds(100, 10, 120, 20);
		tPrintPort.setBounds(100, 50, 40, 20);
		tMailTimeout.setBounds(100, 90, 40, 20);
		
		sRetryNbr.setBounds(100, 130, 50, 20);
		sRetryTime.setBounds(100, 170, 50, 20);
		
		tPSName.setBounds(100, 210, 120, 20);
		tSignature.setBounds(100, 250, 150, 80);
		tSavePort.setBounds(100, 10, 40, 20);
		tSavePath.setBounds(100, 50, 100, 20);
		tSaveDays.setBounds(100, 90, 40, 20);
		tSaveStart.setBounds(100, 130, 120, 20);
		tSaveEnd.setBounds(100, 170, 120, 20);
		bShare.setBounds(100, 130, 120, 20);
		
		tServer.setBounds(100, 10, 100, 20);
		tServerPort.setBounds(100, 50, 40, 20);	
		

		// Opens a directory chooser in widgetSelected whose result goes into tSavePath, next to
		// which it sits.
		bFind1 = new Button(comp4,SWT.PUSH);
		bFind1.setText("Cerca");
		bFind1.addSelectionListener(this);
		bFind1.setBounds(210, 50, 40, 20);

		// new signature
		
		Button fAdd= new Button(comp2,SWT.PUSH);
		fAdd.setText("Add");
		fAdd.setToolTipText("Aggiungi nuova firma");
		// The editor gets null as the name, so it creates a signature; the list is rebuilt only
		// when open reports a change.
		fAdd.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				SignatureEditor se = new SignatureEditor(shell,signatureMgr,null);
				if(se.open()){
					tSignature.removeAll();
					tSignature.setItems(signatureMgr.getNames());
				}
			}
		});
		fAdd.setBounds(260, 250, 40, 20);
		Button fDel = new Button(comp2,SWT.PUSH);
		fDel.setText("Del");
		fDel.setBounds(260, 280, 40, 20);
		fDel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				// With nothing selected a warning is shown and the loop below does nothing. Each
				// selected name is removed from both signatureMgr and the list.
				String[] sel=tSignature.getSelection();
				if(sel.length==0){
					MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
					mb.setText("Attenzione");
					mb.setMessage("Selezionare l'elemento da rimuovere");
					mb.open();					
				}
				for(String s:sel){
					signatureMgr.delSignature(s);
					tSignature.remove(s);
				}
			}
		});
		fDel.setToolTipText("Rimuovi una firma");
		Button fMod= new Button(comp2,SWT.PUSH);
		fMod.setText("Mod");
		fMod.setBounds(260, 310, 40, 20);
		fMod.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				// Opens an editor for each selected name, then rebuilds the list whatever the
				// editor returned, since a name may have changed.
				String[] sel=tSignature.getSelection();
				if(sel.length==0){
					MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
					mb.setText("Attenzione");
					mb.setMessage("Selezionare l'elemento da modificare");
					mb.open();					
				}
				for(String s:sel){
					SignatureEditor se = new SignatureEditor(shell,signatureMgr,s);
					se.open();
				}
				tSignature.removeAll();
				tSignature.setItems(signatureMgr.getNames());
			}
		});
		fMod.setToolTipText("Modifica una firma");
		// Added last, once every panel exists, because the handler toggles all five.
		tree.addSelectionListener(this);
	}

	/**
	 * Gestione degli eventi widget
	 * @param arg0
	 * 
	 */
	public void widgetSelected(SelectionEvent arg0) {

			// Both buttons share the writing below; bSave first runs the file dialog and returns
			// early on cancel, a wrong directory, a refused overwrite or an error, always leaving
			// pr unchanged.
			if(arg0.getSource()== bOk || arg0.getSource()== bSave){
				
				if(arg0.getSource()== bSave){
					String path = null;
					
					// For example, with home "/home/user" on Unix, pathDir is "/home/user/.vela/".
					String homeDir = System.getProperty("user.home");
					String pathDir = homeDir + File.separator + ".vela" + File.separator;
					
			        String[] filterExtensions = new String[] {"*.properties", "*.*"};
			        
			        FileDialog fileDialog = new FileDialog (shell, SWT.SAVE); 
			        fileDialog.setText ("Salva file di properties"); 
			        fileDialog.setFilterPath (pathDir);
			        fileDialog.setFilterExtensions (filterExtensions);
			        
			    	path = fileDialog.open ();  
					
			    	
			    	if(path == null)
			    		return;
			    	
			    	
			    	// The separator is added because pathDir ends with one; a file picked in
			    	// "/home/user/.vela" gives "/home/user/.vela/", which matches, while any other
			    	// directory is refused.
			    	String newFilePath = fileDialog.getFilterPath() + File.separator;
			    	
			    	if(!newFilePath.equals(pathDir)){
			    		MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
						mb.setMessage("Non si può salvare il file in una directory diversa da: " + pathDir);
						mb.open();
						
						return;
			    	}
			    	
			    	try {
			    		File file = new File(path);
			    		
			    		// Cancel returns before pr is written; OK deletes the existing file.
			    		if(file.exists()){
			    			MessageBox mb = new MessageBox(shell,SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			    			mb.setMessage("Il file esiste già, sovrascriverlo?");
			    			int i = mb.open();
			    			
			    			if(i != SWT.OK)
			    				return;
			    			
			    			file.delete();
			    		}
			    			
			    		// Only the name is kept, because the directory can only be pathDir.
			    		newFile = file.getName();
			    	}catch (Exception err) {
			    		// Any exception here ends the handler silently, with pr unchanged and the
			    		// dialog still open.
			    		return;
					}
				}
				
				// Values are written as typed, with no check; an empty field stores an empty
				// string, not a missing key.
				pr.setProperty("file.description",tDescription.getText());
				pr.setProperty("Iseries.name",tSysNam.getText());
				pr.setProperty("Iseries.user",tUser.getText());		
				pr.setProperty("Iseries.curlib",tCurlib.getText());				
				pr.setProperty("Iseries.password", TextEncoder.encode(tPwd.getText()));	
				pr.setProperty("Iseries.secured",new Boolean(bSecured.getSelection()).toString());				
				pr.setProperty("serial.number", tKey.getText());
				pr.setProperty("port.number", tPort.getText());
				
				pr.setProperty("serialPrint.number", tKeyPrint.getText());
				pr.setProperty("printPort.number", tPrintPort.getText());
				pr.setProperty("mail.timeout", tMailTimeout.getText());
				
				pr.setProperty("savePath.path", tSavePath.getText());
				pr.setProperty("savePort.number", tSavePort.getText());
				pr.setProperty("saveDays.number", tSaveDays.getText());
				pr.setProperty("saveStart.command", tSaveStart.getText());
				pr.setProperty("saveEnd.command", tSaveEnd.getText());

				pr.setProperty("vela.server", tServer.getText());			
				pr.setProperty("vela.serverPort", tServerPort.getText());								
		
				// Spinner.getText gives the current number as text, for example "3".
				pr.setProperty("print.retryNbr", sRetryNbr.getText());				
				pr.setProperty("print.retryTime", sRetryTime.getText());
				pr.setProperty("print.psname",  tPSName.getText());
				pr.setProperty("print.printAsImage",  new Boolean(bPrintAsImage.getSelection()).toString());
				pr.setProperty("print.honorDsn",  new Boolean(bHonorDsn.getSelection()).toString());
				// If saveSignatures throws, print.signature keeps its earlier value and the rest
				// of the save goes on.
				try{
					pr.setProperty("print.signature", signatureMgr.saveSignatures());
				}catch(Exception e){}				
				pr.setProperty("server.share", new Boolean(bShare.getSelection()).toString());
				pr.setProperty("JDBC.connectionString", tJDBCConnectionString.getText());
				
				// If no radio is selected, RDBMS.type is not written and keeps its loaded value.
				if(bRDBMSType.getSelection())
					pr.setProperty("RDBMS.type",String.valueOf(0));
				
				else if(bRDBMSType1.getSelection())
					pr.setProperty("RDBMS.type",String.valueOf(1));
				
				else if(bRDBMSType2.getSelection())
					pr.setProperty("RDBMS.type",String.valueOf(2));
				
				
				
				// Disposing the shell ends the event loop in open, which then returns newFile.
				if(!shell.isDisposed())
					shell.dispose();
			}
	
			if(arg0.getSource() == bFind1){
		        DirectoryDialog fd = new DirectoryDialog(shell, SWT.OPEN);
		        fd.setText("path files salvataggio");
		        String fileSelect = fd.open();
		        // null means the chooser was cancelled; the field is left as it was.
		        if (fileSelect==null){
		        	return;
		        }	
		        try{ 
		        	File trans = new File(fileSelect);
		        	// Checked before isDirectory so each error gets its own message; on either
		        	// error tSavePath is not changed.
		        	if(!trans.exists()){
			        	MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
						mb.setMessage("Directory inesistente");
						mb.open();
						return;								        					
		        	}
		        	if(!trans.isDirectory()){
			        	MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
						mb.setMessage("Non si tratta di una directory");
						mb.open();
						return;								        					
		        	}
		        	tSavePath.setText(fileSelect);
		        }catch (Exception e){
		        	MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
					mb.setMessage(e.toString());
					mb.open();
					return;								
		        }
				
			}
			// The tree allows several selected items, but only the first decides the panel.
			if(arg0.getSource() == tree){
				// With nothing selected (a control-click deselects the item) the shown panel stays.
				TreeItem[] t = tree.getSelection();
				if(t.length == 0) return;
				
				comp0.setVisible(false);
				comp1.setVisible(false);
				comp2.setVisible(false);
				comp4.setVisible(false);
				comp5.setVisible(false);								
				
				// All panels are hidden first, so only the matching one stays visible; the texts
				// must match those given to the tree items in loadUI.
				if(t[0].getText().equals("Generale")){					
					comp0.setVisible(true);					
				}else if(t[0].getText().equals("Extender")){
					comp1.setVisible(true);					
				}else if(t[0].getText().equals("Print")){
					comp2.setVisible(true);					
				}else if(t[0].getText().equals("Save")){
					comp4.setVisible(true);					
				}else if(t[0].getText().equals("Server")){
					comp5.setVisible(true);										
				}
			}
		   	
	 }

	 
	 /**
	  * Default
	  * @param arg0
	  * 
	  */
	 public void widgetDefaultSelected(SelectionEvent arg0) {
				
	 }

	 /**
	  * Estrazione immagini per label 
	  * @param filename
	  * @return  ImageData
	  * 
	  */
	 private ImageData getImagePath(String filename) {
		 
		 try {
			 URL pathShell = null;			 
			 // The name is resolved from the root of the classpath; a missing resource gives a
			 // null URL, and the NullPointerException from openStream is caught, printed and
			 // turned into a null result.
			 ClassLoader classLoader = PropertySWTUI.class.getClassLoader(); 
			 pathShell = classLoader.getResource(filename);
			 
			 return new ImageData(pathShell.openStream());
			 
		 }catch (Exception e) {
			 System.out.println(e.toString());	
			 return null;
		 }

	 }
	 
	 /**
	  * Disposes the shell if it is still open when this object is finalized, then calls the
	  * superclass finalizer.
	  */
	 protected void finalize() throws Throwable{				
			if (shell != null && !shell.isDisposed())
				shell.dispose ();

		super.finalize();
		
	 }
	 

}
