/*
 * Composite holding a JavaScript-enabled browser that draws one chart at a time from JSON data.
 * The chart key set through setSito picks the page grafici/<key>.html, taken from the classpath or
 * else from lib/grafici under the working directory. setPassaDati stores the data and reloads that
 * page. When a load completes, a single progress listener calls the page's loadGraph function for
 * that key, passing the JSON as a script literal together with a title and labels.
 */
package com.pelladex.intview.graph;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class HTMLEditorChart extends Composite{

	private final Browser innerBrowser;

	private String contentText = null;

	private boolean loaded = false;

	/**
	 * Keeps the listeners from being registered again on each reload; a second registration would
	 * run loadGraph once more on every load.
	 */
	private boolean listenersAdded = false;

	/**
	 * Chart key; the constructor runs initBrowser before any key has been set through setSito.
	 */
	private String tipoChart="";
	
	/**
	 * JSON text from the query; it is inserted unquoted into the script call, so it must be a
	 * valid JavaScript expression.
	 */
	private String datiPassati;

	public HTMLEditorChart(Composite parent, int style) {
		super(parent, style);
		
		this.setLayout(new GridLayout(3, false));
		
		innerBrowser = new Browser(this, SWT.NONE);
		try {
			initBrowser();
		}
		catch(MalformedURLException e){
			throw new RuntimeException(e);
		}
		
	}
	
	private void initBrowser() throws MalformedURLException {
		
		innerBrowser.setJavascriptEnabled(true);
		innerBrowser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		//Gestione dinamica della parte del programma con la chiamata dei vari html
		URL url_file = this.getClass().getClassLoader().getResource("grafici/"+tipoChart+".html");
		if (url_file == null) {
			File f = new File("");	
			Path p = Paths.get(f.toURI()).resolve("lib").resolve("grafici").resolve(tipoChart+".html");
			url_file=p.toFile().toURI().toURL();
		}
		
		innerBrowser.setUrl(url_file.toString());
		
		// Reloads stop here; the listeners attached on the first call stay in place and read the
		// current key and data fields each time they fire.
		if (listenersAdded) {
			return;
		}
		listenersAdded = true;
		
		innerBrowser.addProgressListener(new ProgressListener() {
			public void completed(ProgressEvent event) {
			
				loaded = true;
				// Example: the key "gauge" gives the title "Test gauge" and calls
				// carica2.loadGraph with the thresholds '20', '70' and '100'.
				String datiTitolo = "Test "+tipoChart;
				String assey="";
				String assex="" ;
				String datiInfo="";
				
				String red="20";
				String yellow="70";
				String green="100";
				// Switch per il tipo di grafico che viene utilizzato
				switch (tipoChart) {
				// An empty key draws nothing; "multitime" has a case here, but no radio in
				// ChartTest produces it.
				case "":
					break;
				case "barre": 
					innerBrowser.execute("carica4.loadGraph("+datiPassati+", '"+datiTitolo+"', '"+assey+"', '"+assex+"' , '"+datiInfo+"' )");
					break;
				case "gauge": 
					innerBrowser.execute("carica2.loadGraph("+datiPassati+", '"+datiTitolo+"', '"+red+"', '"+yellow+"', '"+green+"' , '"+datiInfo+"' )");
					break;
				case "linea": 
					innerBrowser.execute("carica6.loadGraph("+datiPassati+", '"+datiTitolo+"', '"+assey+"', '"+assex+"' , '"+datiInfo+"' )");
					break;
				case "pie": 
					innerBrowser.execute("carica3.loadGraph("+datiPassati+", '"+datiTitolo+"' , '"+datiInfo+"' )");
					break;
				case "stacked": 
					innerBrowser.execute("carica7.loadGraph("+datiPassati+", '"+datiTitolo+"', '"+assey+"', '"+assex+"' , '"+datiInfo+"' )");
					break;
				case "time":
					innerBrowser.execute("carica5.loadGraph("+datiPassati+", '"+datiTitolo+"', '"+assey+"', '"+assex+"' , '"+datiInfo+"' )");
					
					break;
				case "multitime":
					innerBrowser.execute("carica8.loadGraph("+datiPassati+", '"+datiTitolo+"', '"+assey+"', '"+assex+"' , '"+datiInfo+"' )");
					
					break;
					
				}

			}

			public void changed(ProgressEvent event) {
			}
		});

		innerBrowser.addStatusTextListener(e -> {
			// Stores the page's latest status text under the widget data key "content".
			innerBrowser.setData("content", e.text);
		});
	}
	
	public void setSito(String scelta) {
		this.tipoChart=scelta;
	}
	
	/**
	 * Call this after setSito, because the reload uses the key that is current at this moment.
	 */
	public void setPassaDati(String passaDati) {
		this.datiPassati=passaDati;
		try {
			initBrowser();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
		}
		
		
		
	}
}
