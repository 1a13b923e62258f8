package com.pelladex.query.SWTexports;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.factory.GeneratedChartState;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.factory.RunTimeContext;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Permette di visualizzare il grafico in una finestra 
 */
public class GraphGeneratorSWTUI implements PaintListener {
	
	/*-----Def Costanti-----*/

	// ampiezza standard del grafico
	public static final int CHAR_WIDTH = 800;

	// altezza standard del grafico
	public static final int CHAR_HEIGHT = 600;
	
	/*-----Def campi-----*/
	
	// Shell -parametro necessario per la gestione della chiusura-
	private Shell shell = null;
	
	// Display -parametro necessario per la ridefinzione della shell-
	private Display display = null;
	
	// Definizione e creazione del Grafico(Chart) in formato procedurale
	private Chart chart = null;
		
	/*-----Def Metodi-----*/
	
	/**
	 * costruttore parametrico
	 * @param chart grafico da visualizzare
	 */
	public GraphGeneratorSWTUI( Shell shell, Chart chart){
		super();
		
		// Impostazione del grafico da visualizzare
		this.display = shell.getDisplay();
		// The constructor blocks in showChartWindow until the window is closed.
		this.chart = chart;
		
		// Avvio del servizio grafico
		showChartWindow();
	}

	/**
	 * avvio della finestra grafica
	 */
	private void showChartWindow( ){
	    
		// creazione della finestra del grafico
		shell = new Shell( display );
		shell.setLayout( new FillLayout( ));
		new Canvas( shell, SWT.NONE ).addPaintListener( this );

		shell.setText( "Grafico" );
		shell.setSize( CHAR_WIDTH, CHAR_HEIGHT );

		shell.open( );

		// manteniamo la finestra aperta fino alla sua chiusura
		while( ! shell.isDisposed( )) {
			// Local event loop: the caller stays suspended while this window is open and resumes
			// once it is disposed.
			if( ! display.readAndDispatch( ))
				display.sleep( );
		}
	}

	/**
	 * creazione della finestra grafica senza aprirla
	 */
	private void createChartWindow( ){
		shell = new Shell( display );
		shell.setLayout( new FillLayout( ));
		new Canvas( shell, SWT.NONE ).addPaintListener( this );

		shell.setText( "Grafico" );
		shell.setSize( CHAR_WIDTH, CHAR_HEIGHT );
	}

	@Override
	protected void finalize() throws Throwable {
		// Disposes a window still open when this object is collected; SWT resources are not freed
		// by the garbage collector.
		if( shell != null && ! shell.isDisposed()){
			shell.dispose( );
		}
		super.finalize();
	}

	/**
	 * generazione del grafico in modo interattivo
	 */
	public void paintControl( PaintEvent pe ) {

		// preparazione del render su cui montare il grafico
		IDeviceRenderer elrenderer = null;
		try {
			PlatformConfig config = new PlatformConfig( );
			config.setProperty( "STANDALONE", "true" );         
			// A new renderer is fetched on every paint; if this throws, the shell is disposed and
			// the method returns.
			elrenderer = ChartEngine.instance( config ).getRenderer( "dv.SWT" );
		}catch( Exception e ) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL );
			if(e.getMessage() != null)
				mb.setMessage(e.getMessage());
			else
				mb.setMessage(e.toString());
			mb.setText("Errore");
			shell.dispose();
			return;
		}

		// Properties Of The Image
		elrenderer.setProperty( "device.output.context", pe.gc );

		// Properties Of The Shell And The Chart
		Rectangle re = ( (Composite) pe.widget ).getClientArea( );
		// A 2 pixel margin on every side; a client area under 4 pixels wide or high gives negative
		// bounds.
		Bounds drawBounds = BoundsImpl.create( re.x + 2, re.y + 2, re.width - 4, re.height - 4 );
		double scale = 72d / elrenderer.getDisplayServer( ).getDpiResolution( );
		// Pixel bounds are converted to points, as the chart engine expects.
		drawBounds.scale( scale );

		// Generate The Chart
		Generator gr = Generator.instance( );
		GeneratedChartState state = null;
		try {
			RunTimeContext rtc = new RunTimeContext( );
			state = gr.build( elrenderer.getDisplayServer( ), chart, null, drawBounds, rtc );
		}catch ( Exception e ) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL );
			if(e.getMessage() != null)
				mb.setMessage(e.getMessage());
			else
				mb.setMessage(e.toString());
			mb.setText("Errore");
			shell.dispose();
			return;
		}

		// Rendering del grafico
		try {
			gr.render( elrenderer, state );
		}catch ( Exception e ){
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL );
			if(e.getMessage() != null)
				mb.setMessage(e.getMessage());
			else
				mb.setMessage(e.toString());
			mb.setText("Errore");
			shell.dispose();
			return;
		}
	}
}
