/*
 * Reads a scanned QR payload typed into a text field and ended with Enter, parses it as JSON with
 * Gson, and looks up customers in the current library whose fiscal code matches the payload's
 * "anag.cf". Matches fill a table. No match shows a combo of mastro values read from PARAM02E and
 * a button that creates the customer by inserting rows into four tables in one transaction, under
 * a code one above the highest existing code with that prefix. setAgent must be called before
 * open(), because every query goes through the agent and the library. Widget updates after a scan
 * are posted to the UI thread by short-lived background threads using asyncExec.
 */
package com.pelladex.intview.extensions.qrcode;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class QrCodeDialog extends Dialog  {
	private Shell shell = null;
	private Display display;
	private SqlAgent agent;
	private String curLib;
	/**
	 * Last parsed payload, set by verificoDb and read by aggiungiCliente, so the create button
	 * always works on the most recently scanned code.
	 */
	private JsonObject  qrObj;
	private Table table = null;
	private Label spaceLabel;
	private Label resultLabel;
	private Label resultLabel3;
	private Button padd;
	private Composite comp;
	private Text qrText;
	private Combo mastrolist;
	
	public QrCodeDialog(Shell parent) {
		super(parent);
	}
	
	/**
	 * This method should always be called before open() to set a reference to the current sql agent
	 * and the current work library.
	 * 
	 * @param sqlAgent The SqlAgent to use
	 * @param lib The current work library.
	 */
	public void setAgent(SqlAgent sqlAgent, String lib) {
		this.agent = sqlAgent;
		this.curLib = lib;
	}

	/**
	 * Builds the shell and its widgets, then blocks in the event loop until the shell is disposed;
	 * it returns true in every case, and exceptions come only from loadUI.
	 */
	public boolean open() throws IntViewException {
		setText("Leggi QrCode");

		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
		shell.setMinimumSize(new Point(450, 300));
		shell.setSize(290, 254);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		display = parent.getDisplay();

		loadUI();
		
		shell.pack();
		new Label(shell, SWT.NONE);
		
		shell.open();
		
		// Standard SWT loop: dispatch pending events, otherwise sleep until one arrives, so open()
		// returns only after the dialog closes.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return true;
	}
	
	
	private void loadUI() throws IntViewException {
		 final GridLayout gl_shell=new GridLayout(1,false);
	     shell.setLayout(gl_shell);  	  
	  	 qrText=new Text(shell, SWT.WRAP );
	  	final Color backcolor = new Color(Display.getCurrent(), 240,240,240) ;
	  	 qrText.setBackground(backcolor);
	     qrText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER, true, false, 1, 1));
	     qrText.setText("");
	     qrText.setFocus();
	     
	     // Enter drives the whole flow. The widgets are reset first, then there are three cases:
	     // empty input, input that looks like the expected payload (looked up in the database), or
	     // anything else (warning).
	     qrText.addKeyListener(new KeyAdapter() {
	    	
	    	@Override
	 		public void keyPressed(KeyEvent e) {
	    		   if (e.keyCode == SWT.CR)
	    		   {
	    			   // ripristinaUI also hides qrText, so every branch below makes it visible
	    			   // again, either directly or through aggiornaUI.
	    			   ripristinaUI();
	    			   if(qrText.getText().isEmpty()) { //lettura vuota
	    				int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_WARNING ;
		     	        	MessageBox messageBox = new MessageBox(shell, style);
		     				messageBox.setText("");
		     				messageBox.setMessage("Nessun testo recuperato");
		     				e.doit = messageBox.open() == SWT.OK;   
		     				qrText.setVisible(true);
		     				qrText.setFocus();
	    			   }
	    			    //controllo su lettura
	    			   else if(qrText.getText().contains("domFisc")&& qrText.getText().contains("}")) { 
	    				   
	    			    try
	    				{	    		
	    			     // The result size selects the view: for example 0 rows leads to the
	    			     // mastro prompt, while 2 rows lead to a table with two lines.
	    			     List<QrCodeDB> result = verificoDb(qrText.getText()); //size 0 => non trovato, >0 => mostro tabella
		    			 aggiornaUI(result.size(),result);
		    			 // Cleared so the next scan starts from an empty field instead of being
		    			 // appended to the previous payload.
		    			 qrText.setText("");  //per nuova entrata
	    			    
	    				}
	    				catch (IntViewException | SQLException | RuntimeException e0)
	    				{
	    					int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR ;
		     	        	MessageBox messageBox = new MessageBox(shell, style);
		     				messageBox.setText("");
		     				messageBox.setMessage("Errore: "+e0.getMessage());
		     				e.doit = messageBox.open() == SWT.OK;   
		     				qrText.setVisible(true);
		     				qrText.setFocus();
		     				e0.printStackTrace();
	    				}
	    			    
			     }  
	    			   
	    			 //controllo su lettura errata
	    			   else { 
		    			    	int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_WARNING ;
			     	        	MessageBox messageBox = new MessageBox(shell, style);
			     				messageBox.setText("");
			     				messageBox.setMessage("QrCode con contenuto diverso da quello atteso");
			     				e.doit = messageBox.open() == SWT.OK;   
			     				qrText.setVisible(true);
			     				qrText.setFocus();
			     			
		    			   }  
	    		   }
	    			
	 		}
	     });
	    
	    spaceLabel = new Label(shell, SWT.NONE);
	 	spaceLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
	 	spaceLabel.setText("In attesa di lettura..");
	    
	  	resultLabel = new Label(shell, SWT.NONE);
	  	// One bold font shared by resultLabel and resultLabel3.
	  	final Font boldFont = new Font(shell.getDisplay(), new FontData( "Segoe UI", 11, SWT.BOLD ));
	  	resultLabel.setFont(boldFont);
	 	resultLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
	 	resultLabel.setText("Non sono stati trovati clienti con questi dati!");
	 	
	 	//creazione layout composite
	  	comp=	new Composite(shell,SWT.NONE );
	  	comp.setLayoutData(new GridData(SWT.FILL,SWT.CENTER, true, false, 1, 1));
		final GridLayout gl_comp=new GridLayout(3,false);										
	    comp.setLayout(gl_comp);
	 	final Label resultLabel2 = new Label(comp, SWT.NONE);
	 	resultLabel2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
	 	resultLabel2.setText("Creare cliente con mastro:");
	 	
	 	mastrolist=new Combo(comp, SWT.READ_ONLY);
	 	mastrolist.setBounds(60, 130, 160, 25);
	 	
	 	padd = new Button(comp,SWT.PUSH);
	 	padd.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		padd.setText("Aggiungi Cliente");
	 	
	 	resultLabel3 = new Label(shell, SWT.NONE);
	  	resultLabel3.setFont(boldFont);
	 	resultLabel3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	 	resultLabel3.setText("");
	 	
	 	//le nascondo prima, sono visibili solo se non vengono trovati clienti
	    resultLabel.setVisible(false);
	    comp.setVisible(false);
		padd.setVisible(false);
	 	
		// Creation needs a mastro: in the read-only combo, empty text means nothing was chosen. On
		// success the new code is shown through aggiornaUI2, and any failure, including a
		// rolled-back transaction, is shown in an error box.
		padd.addListener(SWT.Selection, p->{
			if(!mastrolist.getText().equals(""))
			{
				try
				{	    		
					int codice=aggiungiCliente(mastrolist.getText()); //getText su combo ritorna il mastro selezionato
					if(codice!=0){
					aggiornaUI2(codice);
					}
				}
				catch (Exception e)
				{
					int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR ;
			     	MessageBox messageBox = new MessageBox(shell, style);
					messageBox.setText("");
					messageBox.setMessage("Errore: "+e.getMessage());
					p.doit = messageBox.open() == SWT.OK;   
					e.printStackTrace();
				}
				
			}
			else {
				int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION ;
	        	MessageBox messageBox = new MessageBox(shell, style);
				messageBox.setText("");
				messageBox.setMessage("Selezionare un mastro");
				p.doit = messageBox.open() == SWT.OK;   
			}
			
		});


	 	//creazione tabella
		table = new Table(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		table.setBounds(25, 25, 220, 200);
		table.setVisible(false);
	
		// Column order matches the setText indexes 0–3 used in aggiornaUI.
		final String[] titles = { "Cod Cliente", "Ragione Sociale", "Indirizzo","Luogo" };
		for (String title : titles) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(title);
			column.setWidth(150);
		}
	    //fine table
		  
	}
	
	// raddoppia gli apici per l'uso in un letterale SQL
	private static String sqlQuote(String value) {
		return value.replace("'", "''");
	}
	
	/**
	 * Joins PIANO02F to PIANO01E on PCODIC, keeps only PTIPCO=1, and matches PCODFI against the
	 * payload's anag.cf. Each row maps columns 1–8 into a QrCodeDB. An empty list means no
	 * customer matched.
	 */
	private List<QrCodeDB> verificoDb(String jsonString) throws IntViewException, SQLException {
	
		//da json a struttura
	    JsonObject obj = new JsonParser().parse(jsonString).getAsJsonObject();
		// Stored before the query runs, so qrObj already holds this payload even if the query then
		// fails.
		qrObj=obj;
		String piva=obj.get("anag").getAsJsonObject().get("cf").getAsString();
	  
		String SQL = 
				  "SELECT P2.PCODIC, P2.PINDIR, P2.PLOCAL, P2.PPRVIN, P2.PRICAL, P2.PCODFI, P2.PPARIV, P1.PTIPCO "
				  +"FROM "+curLib+".PIANO02F as P2 INNER JOIN "+curLib+".PIANO01E AS P1 "
				  +"ON P1.PCODIC = P2.PCODIC "
				  +"WHERE P1.PTIPCO=1 "
				  + "AND PCODFI =  '" + sqlQuote(piva) + "'";
		
		ResultSet rs = null;
		List<QrCodeDB> elenco = new ArrayList<QrCodeDB>();
		rs = agent.executeSelect(SQL, false);
		int tot=0;
		while (rs.next()) {
			tot++;
			QrCodeDB r = new QrCodeDB();
			
			r.setCodice(rs.getInt(1));
			r.setIndirizzo(rs.getString(2));
			r.setLuogo(rs.getString(3));
			r.setProvincia(rs.getString(4));
			r.setNome(rs.getString(5));
			r.setCodfiscale(rs.getString(6)); // non serve
			r.setPiva(rs.getBigDecimal(7)); // non serve
			r.setTipo(rs.getInt(8)); // non serve
			
			elenco.add(r);
		}
		agent.closeSelect(rs);

		return elenco;
	}

	
	
	// tipo =0 -> richiedo il mastro
	// tipo !=0 -> riempio la table
	
	private void aggiornaUI(int tipo ,List<QrCodeDB> result) {
		resultLabel.setVisible(false);
		comp.setVisible(false);
		padd.setVisible(false);
		table.setVisible(false);
		spaceLabel.setVisible(false);
	
		Thread thread = new Thread(new Runnable()
		{
			boolean flag = true;
			
			public void run()
			{
				while(flag==true)
				{
					// flag belongs to the outer Runnable and is written from the UI thread here.
					// If this runnable has not run before the next one-second tick, another is
					// posted, which is why each run empties the table and combo before filling
					// them.
					display.asyncExec(new Runnable()
					{
					
						
						@Override
						public void run()
						{

							if(table.getItems().length > 0)
								table.removeAll();
							
							if(mastrolist.getItemCount() > 0)
								mastrolist.removeAll();
							
							
							if(tipo!=0) { //trovati n clienti da mostrare in table
							
							for(QrCodeDB element : result)  //prendo result da verificoDb
							{
								TableItem item = new TableItem(table, SWT.NONE);
								item.setText(0, ""+element.getCodice());
								item.setText(1, element.getNome());
								item.setText(2, element.getIndirizzo());
								// Place and province are combined into one column, e.g. "Milano
								// (MI)".
								item.setText(3, element.getLuogo()+" ("+element.getProvincia()+")");
								
							}
							table.setVisible(true);
							qrText.setVisible(true);
							qrText.setFocus();
							flag = false;
							}
							else {	
								List<String> listatend;
								try
								{
									// Runs the PARAM02E query on the UI thread inside this
									// runnable.
									listatend = recuperoMastro();
							
									String[] itemsArray= new String[listatend.size()];
								    itemsArray = listatend.toArray(itemsArray);
								    mastrolist.setItems(itemsArray);
								    
									resultLabel.setVisible(true);
									comp.setVisible(true);
									padd.setVisible(true);
									// The input is hidden while the mastro prompt is shown.
									// aggiornaUI2 shows it again after a successful creation.
									qrText.setVisible(false);
									
									flag = false;
								}
								catch (IntViewException | SQLException e)
								{
									flag = false;
									MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
									messageBox.setText("");
									messageBox.setMessage("Errore: "+e.getMessage());
									messageBox.open();
									qrText.setVisible(true);
									qrText.setFocus();
									e.printStackTrace();
								}
							    
							}
						}
					});
					
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		thread.start();
	}
	
	
	/**
	 * Uses the same post-until-flag-cleared pattern as aggiornaUI, reporting the new customer code
	 * in resultLabel3 and giving focus back to the scan field.
	 */
	private void aggiornaUI2(int codice) {
		resultLabel.setVisible(false);
		comp.setVisible(false);
		padd.setVisible(false);
		table.setVisible(false);
		spaceLabel.setVisible(false);
	
		Thread thread = new Thread(new Runnable()
		{
			boolean flag = true;
			
			public void run()
			{
				while(flag==true)
				{
					display.asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							resultLabel3
							.setText("E' stato creato il cliente con codice: "+codice);
							flag = false;
							qrText.setVisible(true);
							qrText.setFocus();
							
						}
					});
					
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		thread.start();
		
	}

	/**
	 * Finds the highest PIANO02F code starting with the mastro text and adds one. For example,
	 * with mastro 401 and highest code 4010057, the new code is 4010058. It throws when no code
	 * has that prefix.
	 */
	private int aggiungiCliente(String mastro) throws Exception  {
		
		String SQL = 
		 
		"SELECT PCODIC FROM "+curLib+".piano02f WHERE PCODIC like '"+mastro+"%' order by PCODIC desc "; 
		
		
		
	ResultSet rs = null;
	List<String> elenco = new ArrayList<String>();
	rs = agent.executeSelect(SQL, false);
	int tot=0;
	int codice=0;
	// Because of the descending order, the first row is the highest code, and tot<1 stops after
	// that row.
	while (rs.next()&& tot<1)
	{
		tot++;
		codice=rs.getInt(1);
		
	}
	agent.closeSelect(rs);
	if(tot==0) throw new Exception("Nessun cliente trovato con il mastro indicato");
	int codnew=codice+1;

	  String denomFull=qrObj.get("anag").getAsJsonObject().get("denom").getAsString();
	  // The name is cut to 13 characters plus "..", e.g. "ROSSI COSTRUZIONI SRL" becomes "ROSSI
	  // COSTRUZ.." and "ACME" becomes "ACME..". It is quoted after the suffix is added and reused
	  // as PRICAL/PRAGSO in all four inserts.
	  String denom=sqlQuote(denomFull.substring(0,Math.min(13, denomFull.length()))+"..");
	  // Concatenated into the SQL, this renders as the literal 0.
	  BigDecimal zero=new BigDecimal(0);
	  
	  // Address, town, province, fiscal code, VAT number, postal code and the SDI code come from
	  // the payload. piva and cap are read as numbers and inserted unquoted. A missing field
	  // throws here, before the transaction opens, so nothing is written.
	  String SQL2 = 
			    "INSERT INTO "+curLib+".piano02f (PFIL01, PCODIC, PINDIR, PLOCAL, PPRVIN, PRICAL, PCODFI, PPARIV, PTIPRC, PCODAP, PRAGSN, PPERSF, PTRASN, "
			    + "PIMBSN, PLEGSN, PSTATO, PSICON, PCDFOR, PSPEIN, PABIES, PCABES, PSTPRE, PEVASI, PINFAX, PSTCOC, PCONVA, PGGTOL, PSPLSN, PASSSN, "
			    + "PGESEM, PBLOCL, PREGPR, PACCPR, PDESFE, PESCFE) "
			    + "VALUES ('N', "+codnew+", '"+
			    sqlQuote(qrObj.get("anag").getAsJsonObject().get("domFisc").getAsJsonObject().get("ind").getAsString())+"', '"+
			    sqlQuote(qrObj.get("anag").getAsJsonObject().get("domFisc").getAsJsonObject().get("com").getAsString())+"', '"+
			    sqlQuote(qrObj.get("anag").getAsJsonObject().get("domFisc").getAsJsonObject().get("prov").getAsString())+"', '"+
			    denom+"', '"+
			    sqlQuote(qrObj.get("anag").getAsJsonObject().get("cf").getAsString())+"', "+
			    qrObj.get("anag").getAsJsonObject().get("piva").getAsBigDecimal()+", '2', "+
			    qrObj.get("anag").getAsJsonObject().get("domFisc").getAsJsonObject().get("cap").getAsBigDecimal()+", 'S', 'N', 'N', 'N', 'N', 0, 'N',"+zero+","+zero+","+zero+","+zero+","
			    +" 'N', 'N', 'N', 'N', 'N', "+zero+" , "+"'N', 'N', 'N', 'N', '1', 'N', '"+
			    sqlQuote(qrObj.get("SDI").getAsJsonObject().get("cod").getAsString())+"', 'N') ";
	  
	  
	  // PTIPCO is set to 1, the value verificoDb filters on, and PCODFI goes into piano02f, so
	  // scanning the same code again finds the new customer.
	  String SQL3 = 
			    "INSERT INTO "+curLib+".piano01e (PSCCON, PCODIC, PRAGSO, PCDPAG, PCHKCE, PPRGAG, PNUTEL, PRGDAR, PRGAVE, PRGPDA, PRGPAV, "
			    + "PRICAL, PTIPRC, PCDLIN, PTIPRI, PTIPCO, PPAECO, PDOGSN, PSTATO, PBONUS, PAGTEC, PGRIBA, PCOMAG, PFI101, PCIMPU, PCOSAZ, "
			    + "PSETSN, PRGVDA, PRGVAV, PRGPVD, PRGPVA, PCLIRI, PPRZQT, PCLIFA, PRGDA1, PRGAV1, PRGPD1, PRGPA1, PDTCTL, PCONOB, PMINFA, "
			    + "PSEPFO, PDTRID, PCASPA, PPERRIT, PPERRID, PATTIV, PDATAT) "
			    + "VALUES (1, "+codnew+", '"+denom+"', '000', '2', "+zero+", '0', "+zero+", "+zero+", "+zero+", "+zero+", '"+denom+"', '1', '', 1 ,"
			    + " 1 , 'P', 'N', 0, 'N', 'N', 'N', '', '0' , 0, "+zero+", 'N', "+zero+", "+zero+", "+zero+", "+zero+","
			    +" "+zero+", "+zero+", "+zero+", "+zero+", "+zero+", "+zero+", "+zero+", "+zero+", 'N', "+zero+", '0', "+zero+", 'N', "+zero+", "+zero+", "+zero+", "+zero+") ";
	  
	  String SQL4 = 
			    "INSERT INTO "+curLib+".piano03f (PFIL01, PCODIC, PTIPRC, PCDVE2, PPERSC, PNUMLI, PRICAL, PCOPIE, PBOLFI, PBOLSN, "
			    + "PINCSN, PFIL04, PSTATO, PTELFA, PSTATA, PTMPAP, PDTCRE, PCCGCU, PLDTDP) "
			    + "VALUES ('N', "+codnew+", '3', 0, "+zero+", 0, '"+denom+"', 1, 'N', 'N', 'N', '0', 0, 'N', 'N', "+zero+", 0, 'N', "+zero+") ";
	  
	  String SQL5 = 
			    "INSERT INTO "+curLib+".piano04f (PCODIC, PTIPRC, PNUINT, PDTINT, PNOME1, PNOME2, PNOME3, PNOMED, PGFISS, PCDVE2, "
			    + "PCDABI, PCDCAB, PRICAL, PCDBAN, PSTATO, PNUMIN, PDATIN, PSCAIN) "
			    + "VALUES ("+codnew+", '4', "+zero+", "+zero+", "
			    + "0, 0, 0, 0, 0, 0, "+zero+", "+zero+", '"+denom+"', "+zero+", 0, "+zero+","+zero+","+zero+") ";
	  
	   // The four inserts, with PTIPRC '1' to '4', run in one transaction: any failure rolls all
	   // of them back, and the error is rethrown with an "Errore: " prefix for the button handler.
	   try {       
	  agent.openTransaction();
	  agent.executeUpdate(SQL3);
	  agent.executeUpdate(SQL2);
	  agent.executeUpdate(SQL4);
	  agent.executeUpdate(SQL5);
	  agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
	  return codnew;
	   } catch (Exception e) {
	  agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
	  throw new Exception("Errore: "+e.getMessage()) ;
	  }       
	
	}
	
	
	/**
	 * Reads the five PCLIN columns of the first PARAM02E row as integer strings and removes
	 * duplicates, keeping first-occurrence order, e.g. 401,401,402,0,0 gives ["401","402","0"].
	 * With no row the list is empty and the combo offers nothing to choose.
	 */
	private  List<String> recuperoMastro() throws IntViewException, SQLException {
		
		String SQL = 
				  "SELECT PCLIN1, PCLIN2, PCLIN3, PCLIN4, PCLIN5 FROM "+curLib+".PARAM02e " 
				  +"FETCH FIRST 1 ROWS ONLY                                   ";
				  
				  
				 
		ResultSet rs = null;
		List<String> elenco = new ArrayList<String>();
		rs = agent.executeSelect(SQL, false);
		while (rs.next())
		{
			
			
			elenco.add(""+rs.getInt(1));
			elenco.add(""+rs.getInt(2));
			elenco.add(""+rs.getInt(3));
			elenco.add(""+rs.getInt(4));
			elenco.add(""+rs.getInt(5));
		}
		agent.closeSelect(rs);
		
		List<String> elenco2 = elenco.stream()
                .distinct()
                .collect(Collectors.toList());
		return elenco2;
	}
	
	/**
	 * Hides every widget, including the input, as soon as Enter is pressed. A posted runnable then
	 * empties the table, the combo and the creation message, following the same
	 * post-until-flag-cleared pattern.
	 */
	private void ripristinaUI() {
		resultLabel.setVisible(false);
		comp.setVisible(false);
		padd.setVisible(false);
		table.setVisible(false);
		spaceLabel.setVisible(false);
		qrText.setVisible(false);
	
		Thread thread = new Thread(new Runnable()
		{
			boolean flag = true;
			
			public void run()
			{
				while(flag==true)
				{
					display.asyncExec(new Runnable()
					{
					
						
						@Override
						public void run()
						{

							if(table.getItems().length > 0)
								table.removeAll();
							
							if(mastrolist.getItemCount() > 0)
								mastrolist.removeAll();
						
							resultLabel3
							.setText("");
						flag = false;
						}
				
					});
					
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		thread.start();
	}
}
