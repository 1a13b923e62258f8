/*
 * Modal dialog that lets the user type an SQL query, pick one of six chart types and see the
 * result drawn in an embedded chart view. The caller first hands over the initial query text,
 * chart key and SqlAgent through passaDati, then calls open, which builds the widgets and waits in
 * the event loop until the window closes. On "Visualizza Grafico" the selected radio is turned
 * back into a chart key and the query is run through TestSqlEditor. The returned JSON text is then
 * either shown as an error or passed to the HTMLEditorChart, which loads the page for that key and
 * draws it.
 */
package com.pelladex.intview.graph;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.net.URL;
import java.sql.SQLException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Finestra usata per testare una query SQL e visualizzarne il grafico
 * 
 */

public class ChartTest extends Dialog{
	private Shell shell = null;
	private Browser browser = null;
	private Display display;
	
	/**
	 * Initial query text placed in the editor; it stays empty unless passaDati is called first.
	 */
	private String passaSQL = "";
	/**
	 * Chart key: it comes from the caller, and the button handler then overwrites it with one of
	 * "pie", "gauge", "barre", "linea", "stacked" or "time".
	 */
	private String scelta="";
	private SqlAgent agent;


	public ChartTest(Shell shlParent){
		super(shlParent);
	}


	/**
	 * Must be called before open, because loadUI reads these fields only once while building the
	 * widgets; later calls change neither the shown text nor the radios.
	 */
	public void passaDati(String passaSQL,String scelta,SqlAgent agent) {
		this.passaSQL=passaSQL;
		this.scelta=scelta;
		this.agent=agent;
	}
	
	/**
	 * Builds the window, then runs the SWT event loop on the parent's display until the shell is
	 * disposed, so the call returns only after the user closes the window; the result is always
	 * true.
	 */
	public boolean open() throws IntViewException{

		setText("Testa Query");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		shell.setSize(1200, 900);
		display = parent.getDisplay();
		
		loadUI();
		shell.pack();
		shell.open();

		while (!shell.isDisposed()){
			if (!display.readAndDispatch()) display.sleep();
		}
		
		return true;
	}

	/*------------------------------------
	 Carica ui utente
	 ------------------------------------*/
	private void loadUI() throws IntViewException{
		try{
			GridLayout griglia = new GridLayout(1, false);
			griglia.marginHeight = 20;
			griglia.marginWidth = 20;
	        shell.setLayout(griglia);
	        
	        Button pinfo = new Button(shell, SWT.PUSH);
	        pinfo.setText("Esempi");
	        // getImagePath returns null when the icon can't be read; SWT rejects a null ImageData,
	        // so that failure reaches the catch at the end and becomes a HelpException.
	        pinfo.setImage(new Image(display, getImagePath("images/excel.gif")));
	        pinfo.addListener(SWT.Selection, v -> {
				// Apre un nuovo modal con la guida delle query
				ExampleChartHelp hw = new ExampleChartHelp(shell);
				try {
					hw.open();
				} catch (IntViewException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
	        });
	        
			Label spaceLabel = new Label(shell, SWT.NONE);
			spaceLabel.setText("");
			
			// Inserire una query SQL
			Label	nameLabel = new Label(shell, SWT.NONE);
			nameLabel.setText("Inserisci SQL:           Select con coppia aggregatore, valore e from con libreria PUNTO tabella");
	 
			Text nameText = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP);
			GridData gridData = new GridData();
	        gridData.horizontalAlignment = GridData.FILL;
	        gridData.grabExcessHorizontalSpace = true;
	        gridData.heightHint=100;
	        nameText.setLayoutData(gridData);
	        nameText.setText(passaSQL);
			
			Composite blocco1 = new Composite(shell,SWT.NONE);
			GridData gridB1 = new GridData();
			gridB1.horizontalAlignment = GridData.FILL;
			blocco1.setLayoutData(gridB1);
			
			RowLayout radiogroup= new RowLayout();
			radiogroup.justify = true;
			blocco1.setLayout(radiogroup);
			
			Button p2 = new Button(blocco1, SWT.RADIO);
	        p2.setText("Gauge");
			
			Button	p1 = new Button(blocco1, SWT.RADIO);
	        p1.setText("Torta");
	        
	        Button p3 = new Button(blocco1, SWT.RADIO);
	        p3.setText("Barre");
	        
	        Button p4 = new Button(blocco1, SWT.RADIO);
	        p4.setText("Linea");
	        
	        Button p5 = new Button(blocco1, SWT.RADIO);
	        p5.setText("Giacenza");
	        
	        Button p6 = new Button(blocco1, SWT.RADIO);
	        p6.setText("Tempo");
	        
	        
	        // Seleziono il radio corrette con cio che mi è stato passato all'inizio
			switch(scelta) {
				case "barre": 
					p3.setSelection(true);
					break;
				case "gauge": 
					p2.setSelection(true);
					break;
				case "linea": 
					p4.setSelection(true);
					break;
				case "pie": 
					System.out.print("1 ");
					p1.setSelection(true);
					break;
				case "time": 
					p6.setSelection(true);
					break;
				case "stacked": 
					p5.setSelection(true);
					break;
			}

			
			// Bottone di conferma
			Button b = new Button(shell, SWT.PUSH);
			b.setText("Visualizza Grafico");
			gridData = new GridData();
	        gridData.horizontalAlignment = GridData.FILL;
	        b.setLayoutData(gridData);
	        
	        
	        // Bottone per avere il risultato del json
	        Button bjson = new Button(shell, SWT.CHECK);
			bjson.setText("Visualizza Json");
	        Text jsnText = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP);
			gridData = new GridData();
	        gridData.horizontalAlignment = GridData.FILL;
	        gridData.grabExcessHorizontalSpace = true;
	        gridData.heightHint=30;
	        jsnText.setLayoutData(gridData);
	        jsnText.setText("");
	        jsnText.setVisible(false);
	        // Se il button viene premuto
	        bjson.addListener(SWT.Selection, v -> {
	        	if(bjson.getSelection()) {
	        		jsnText.setVisible(true);
	        	}else {
	        		jsnText.setVisible(false);
	        	}
	        	
	            });
	        
	        // Creazione del grafico
			HTMLEditorChart le = new HTMLEditorChart(shell, SWT.NONE);
	        // The chart stays hidden until a query returns data that can be drawn.
	        le.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
	        le.setVisible(false);
	        
	        // Alla pressione del bottone viene mostrato il grafico del tipo selezionato
	        b.addListener(SWT.Selection, v -> {
	        	// Radios are checked in the order Torta, Gauge, Barre, Linea, Giacenza, Tempo; SWT
	        	// radios in the same parent exclude each other, so at most one matches.
	        	if(p1.getSelection()) {
	        		scelta="pie";
	        	}
	        	else if(p2.getSelection()) {
	        		scelta="gauge";
	        	}
	        	else if(p3.getSelection()) {
	        		scelta="barre";
	        	}
	        	else if(p4.getSelection()) {
	        		scelta="linea";
	        	}
	        	else if(p5.getSelection()) {
	        		scelta="stacked";
	        	}
	        	else if(p6.getSelection()) {
	        		scelta="time";
	        	} 
	        	else{
	        		// With nothing selected, scelta keeps whatever value it had before, and the
	        		// code below still runs with that value.
	        		MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_INFORMATION);
					mb.setMessage("Selezionare un tipo di grafico!");
					mb.open();
	        	}
	        	// Passo la scelta all'HtmlEditor che scegliera il sito corretto
	        	le.setSito(scelta);
	        	
	        	//Creo la classe per fare la query con la connessione
	        	TestSqlEditor tse=new TestSqlEditor();
	        	
	        	try {
	        		String prova=nameText.getText();
	        		// An empty editor only produces a warning, and no query runs.
	        		if(prova.equals("")) {
	        			MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_WARNING);
						mb.setMessage("Inserire una query SQL!");
						mb.open();
	        		}else if(scelta != null){
	        			
	        			// L'etichetta passaDati passa al metodo per i dati e al grafico il json (risultato della query)
	        			String passaDati =tse.faiQueryEditor(agent, scelta, prova);
	        			
	        			jsnText.setText(passaDati);
	        			// Controllo se è avvenuto qualche errore nel JsonArray
	        			if(passaDati.contains("[SQL")) {
	        				MessageBox mb = new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);
		    				mb.setMessage("Query non eseguita correttamente! \n"+passaDati);
		    				mb.open();
	        			}else {
							le.setPassaDati(passaDati);
							le.setVisible(true);
	        		
	    					}
	            		}
	        	} catch (IntViewException e1) {
					e1.printStackTrace();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
	        	      	
	        });
	        
        } catch (Exception e){
            // Any failure while building the UI is wrapped in a HelpException with the shared
            // help-error message.
            throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.show"), e);
        }
    }
	
	/**
	 * Reads an image from the classpath; if the resource is missing or can't be read, it prints
	 * the exception and returns null.
	 */
	private ImageData getImagePath(String filename) {

		try {
			URL pathShell = null;
			ClassLoader cl = ChartTest.class.getClassLoader();
			pathShell = cl.getResource(filename);
			return new ImageData(pathShell.openStream());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

}
