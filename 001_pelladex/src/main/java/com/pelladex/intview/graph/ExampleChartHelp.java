/*
 * Modal dialog that shows the chart query examples page in an embedded browser and waits in its
 * own event loop until the user closes it. The page is looked up on the classpath as
 * grafici/info.html. If it is not there, it is taken from lib/grafici/info.html under the current
 * working directory.
 */
package com.pelladex.intview.graph;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Finestra che mostra gli esempi di query per i grafici
 * 
 */

public class ExampleChartHelp extends Dialog{
	private Shell shell = null;
	private Browser browser = null;


	public ExampleChartHelp(Shell shlParent){
		super(shlParent);
	}

	public boolean open() throws IntViewException{

		setText("Esempi di Query");
		Shell parent = getParent();
		shell = new Shell(parent, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		
		loadUI();

		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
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
	        shell.setLayout(new GridLayout(1, false));
	        shell.setSize(800, 600);
	        
			browser = new Browser(shell, SWT.BORDER);
			
			URL url_file = this.getClass().getClassLoader().getResource("grafici/info.html");
			if (url_file == null) {
				// new File("") stands for the current working directory, so the fallback path
				// depends on where the program was started.
				File f = new File("");	
				Path p = Paths.get(f.toURI()).resolve("lib").resolve("grafici").resolve("info.html");
				try {
					url_file=p.toFile().toURI().toURL();
				} catch (MalformedURLException e) {
					// Wrapped as an unchecked exception; the outer catch then turns it into a
					// HelpException.
					throw new RuntimeException(e);
				}
			}
			browser.setUrl(url_file.toString());
			
			GridData gd = new GridData(GridData.FILL_BOTH);
			// These hints set the browser's preferred size, which shell.pack in open uses to size
			// the window.
			gd.widthHint=900;
			gd.heightHint =400;
			browser.setLayoutData(gd);

        } catch (Exception e){
        	e.printStackTrace();
            throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.show"), e);
        }
    }


}
