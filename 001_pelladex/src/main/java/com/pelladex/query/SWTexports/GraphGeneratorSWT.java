package com.pelladex.query.SWTexports;

import com.pelladex.query.business.IDBFieldFormatter;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBVideoQueryResult;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.factory.GeneratedChartState;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.Anchor;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.ColorDefinition;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.MarkerType;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.AxisImpl;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.layout.Plot;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.swt.widgets.Shell;

/**
 * classe per la generazione dei grafici 
 */
public class GraphGeneratorSWT extends GenericGeneratorSWT {

	/*-----Def Metodi-----*/

	/**
	 * costruttore completo
	 */
	public GraphGeneratorSWT( String[] fileExt, String fileDesc,
			IDBQuery query, IDBVideoQueryResult videoQueryRes, 
			Shell shell, boolean addIntestaz) {
		super( fileExt, fileDesc, query, videoQueryRes, shell, addIntestaz);
	}
	
	@Override
	protected void generateSpecificOutput(File file,
			IDBFieldFormatter[] fieldFormatters) {

		// creo le strutture dati principali
		LinkedHashMap labels = new LinkedHashMap(); // mappa le categorie
		LinkedHashMap seriesSet = new LinkedHashMap(); // mappa le serie

		// salvo possizioni label, serie e dati nella query di elaborazione
		int labCont = 0, serCont = 0, datCont = 0;
		// Each index array is sized to the full field count because a field can be a label, a
		// series and a data column at once; only the first labCont, serCont and datCont slots are
		// filled.
		int[] labIndex = new int[ fieldFormatters.length];
		int[] serIndex = new int[ fieldFormatters.length];
		int[] datIndex = new int[ fieldFormatters.length];
		for( int i = 0; i < fieldFormatters.length; i++){
			if ( fieldFormatters[i].isGraphLabel())
				labIndex[labCont++] = i;
			if ( fieldFormatters[i].isGraphSerie())
				serIndex[serCont++] = i;
			if ( fieldFormatters[i].isGraphData())
				datIndex[datCont++] = i;
		}

		// carico tutti i valori
		loadResultSet();
		
		// scorro i valori di query result
		for( int j = 0; j < queryRes.getRowCount(); j++){

			// estraggo una stringa contenete i valori della serie da graficare
			StringBuffer serieSB = new StringBuffer();
			for( int s = 0; s < serCont; s++){
				if( s > 0)
					serieSB.append( " - ");
				Object obj = null;
				if( (obj = queryRes.getValueAt( j, serIndex[ s])) != null)
					serieSB.append( obj.toString());
			}
			// Series key is the series column values joined with " - "; a null value adds nothing,
			// so rows "A",null and "A","" share the key "A - ". With no series columns every row
			// falls in the one series keyed by the empty string.
			String serie = serieSB.toString();

			// se necessario inserisco una serie
			Vector serieValues = (Vector) seriesSet.get( serie);
			// LinkedHashMap keeps series in first-seen row order, which later fixes both legend
			// order and the colour index passed to getPaletteColor.
			if( serieValues == null){
				serieValues = new Vector();
				seriesSet.put( serie, serieValues);
			}

			// nel caso non sono presenti le label considero il risultato come 
			// una espressione del tipo (label,) ma presentando un solo valore 
			// di dato avrò una sequenza del tipo (label1,) (label2,) (label3,)
			// viceversa se labels presenti diventa del tipo (label1,data1),(label2,data2)
			if( labCont == 0){

				for( int cIdx = 0; cIdx < datCont; cIdx++){
					accumulateValue( j, datIndex[ cIdx], cIdx, serieValues);					
				}
			}
			else{

				// estraggo una stringa contenete i valori delle label legate alla serie
				StringBuffer labelSB = new StringBuffer();
				for( int l = 0; l < labCont; l++){
					if( l > 0)
						labelSB.append( " - ");
					Object obj = null;
					if( (obj = queryRes.getValueAt( j, labIndex[ l])) != null)
						labelSB.append( obj.toString());
				}
				String label = labelSB.toString();

				// se necessario inserisco una label
				Integer labIdx = (Integer) labels.get( label);
				if( labIdx == null){
					// Category index is the insertion order of the label, so vectors of every
					// series share the same slot meaning; a label first seen late gets a higher
					// slot and earlier series leave it unset.
					labIdx = new Integer( labels.size());
					labels.put( label, labIdx);
				}

				// faciendo l'assunzione che vi sia un unica label e dati modifico
				// il valore dei dati in modo da sommare il successibvo a quello
				// attuale.
				accumulateValue( j, datIndex[0], labIdx.intValue(), serieValues);
				
			}
		}
		
		// nel caso in cui non vi siano label le aggiungo nella struttura generica
		if( labCont == 0){
			// Categories are the data column descriptions, put with a null value because only the
			// key order is read later; two columns with the same description collapse into one
			// category.
			for( int cIdx = 0; cIdx < datCont; cIdx++){								
				labels.put( fieldFormatters[ datIndex[ cIdx ] ].getDes(), null);					
			}
		}
		
		Chart chart = null;
		// Graph type 2 is a pie; every other value goes to buildChartWithAxes, which only adds
		// series for types 1, 4 and 5.
		if( query.getQueryOptions().getGraphType() == 2){
			
			// creo il grafico a torta
			chart = buildPieChart( seriesSet, labels);
		}
		else{
			// Creo il grafico a barre, assi, linee etc.
			chart = buildChartWithAxes( seriesSet, labels, query.getQueryOptions().getGraphType());
		}

		if( chart != null){
			// presento a video il risultato del mio grafico
			new GraphGeneratorSWTUI( shell, chart);

			// Vengono impostati i parametri dell'immagine finale
			IDeviceRenderer idr = null;
			PlatformConfig config = new PlatformConfig( );
			config.setProperty( "STANDALONE", "true" );
			try{
				// If getting the PNG renderer throws, idr stays null and the next line fails with
				// a NullPointerException.
				idr = ChartEngine.instance( config ).getRenderer( "dv.PNG" );
			}catch( Exception e ){
				e.printStackTrace( );
			}
			Bounds bo = BoundsImpl.create(0, 0, GraphGeneratorSWTUI.CHAR_WIDTH, GraphGeneratorSWTUI.CHAR_HEIGHT );
			// Bounds are in points: 800 pixels at 96 dpi scale by 72/96 to 600 points so the PNG
			// comes out at 800x600 pixels.
			bo.scale( 72d / idr.getDisplayServer( ).getDpiResolution( ) );
			// Generate the chart
			Generator gr = Generator.instance( );
			GeneratedChartState state = null; // Generazione Logica del Grafico
			try {
				state = gr.build( idr.getDisplayServer( ), chart, null, bo, null );
			} catch ( Exception e1 ) {
				e1.printStackTrace( );
				return;
			}
			// scrittura dell'immagine su file
			if ( file.exists())
				file.delete();
			idr.setProperty( "device.file.identifier", file.getPath() );
			try{
				gr.render( idr, state ); // visualizzazione del grafico
			}catch ( Exception e2 ){
				e2.printStackTrace( );
			}
		}
	}
	
	/**
	 * costruisce un grafico con assi (barre, linee o punti)
	 * @param values serie con i rispettivi valori
	 * @param labels categorie
	 * @param type tipo di grafico (1 barre, 4 linee, 5 punti)
	 * @return il grafico
	 */
	private Chart buildChartWithAxes( LinkedHashMap values, LinkedHashMap labels, int type){
	
		// categorie
		String[] categories = new String[ labels.size()];

		// GRAFICO, Definizione campi specifici per il grafico sotto-forma di stringhe
		String titChart;
		String titX = query.getQueryOptions().getAsseXTit();
		String titY = query.getQueryOptions().getAsseYTit();
		
		// verifico la presenza di un titolo
		if( (titChart = query.getQueryOptions().getPrintTitle()) == null || titChart.equals( ""))
			titChart = "Grafico";
		if( titX == null || titX.equals( ""))
			titX = "Asse x";
		if( titY == null || titY.equals( ""))
			titY = "Asse y";
			
		// Definizione Categorie (Valori in Asse X) e Serie
		int index = 0;
		// Category order follows label insertion order, matching the slot indices built while
		// reading rows.
		for ( Iterator it = labels.keySet().iterator(); it.hasNext(); ){
			String label = (String) it.next();
			categories[ index++ ] = label.toString();
		}
		
		// Creazione Dell'Oggetto Chart Principale (Nella Versione ChartWithAxes)
		ChartWithAxes cwaBarChart = ChartWithAxesImpl.create( );

		// impostazione colori
		cwaBarChart.getBlock( ).setBackground( ColorDefinitionImpl.WHITE( ) );
		Plot p = cwaBarChart.getPlot( );
		p.getClientArea( ).setBackground( ColorDefinitionImpl.create( 255, 255, 225 ) );

		// titolo del grafico
		cwaBarChart.getTitle( ).getLabel( ).getCaption( ).setValue( titChart );

		// Impostazione Della Legenda, posizionata a NORD e senza contorno
		Legend lg = cwaBarChart.getLegend( );
		LineAttributes lia = lg.getOutline( );
		lg.getText( ).getFont( ).setSize( 16 );
		lia.setStyle( LineStyle.SOLID_LITERAL );
		lg.getInsets( ).set( 10, 5, 0, 0 );
		lg.getOutline( ).setVisible( false );
		lg.setAnchor( Anchor.NORTH_LITERAL );

		// Asse x parametri
		AxisImpl as = (AxisImpl) cwaBarChart.getPrimaryBaseAxes( )[0];
		as.setType( AxisType.TEXT_LITERAL );
		as.getMajorGrid( ).setTickStyle( TickStyle.BELOW_LITERAL );
		as.getOrigin( ).setType( IntersectionType.VALUE_LITERAL );
		as.getTitle( ).setVisible( true );
		as.getTitle( ).getCaption( ).setValue( titX );

		// asse y parametri
		AxisImpl ao = (AxisImpl) cwaBarChart.getPrimaryOrthogonalAxis( as );
		ao.getMajorGrid( ).setTickStyle( TickStyle.LEFT_LITERAL );
		ao.getTitle( ).setVisible( true );
		ao.getTitle( ).getCaption( ).setValue( titY );

		// impostazione caratteriche delle categorie (asse X)
		TextDataSet categoryValues = TextDataSetImpl.create( categories );
		Series seCategory = SeriesImpl.create( );
		seCategory.setDataSet( categoryValues );
		SeriesDefinition sdX = SeriesDefinitionImpl.create( );

		// inizalizzo la palette dei colori delle serie (categorie)
		sdX.getSeriesPalette( ).update( 0 );

		// inizializzo l'asse delle categorie
		as.getSeriesDefinitions( ).add( sdX );
		as.getLabel( ).getCaption( ).getFont( ).setRotation( 90 );
		as.getLabel( ).getCaption( ).getFont( ).setSize( 8 );
		
		// definisco la prima caratteristica delle categorie
		sdX.getSeries( ).add( seCategory );

		// definisco la palette dei colori dei valori della serie
		SeriesDefinition Bar_sdY = SeriesDefinitionImpl.create( );

		// inizializzo la pallete di colori di defaul
		Bar_sdY.getSeriesPalette( ).update( 1 );

		// definisco dei valori a seconda delle categorie
		ao.getSeriesDefinitions( ).add( Bar_sdY );

		// costruisco un vettore per ogni categoria in cui tengo traccia 
		// dei valori associati
		Vector[] vectors = new Vector[labels.size()];
		// Transposes series-by-category into one vector per category: vectors[i] holds, in series
		// order, the value each series has for category i, with 0 where a series never set that
		// slot. E.g. series A=[3,5], B=[7] give vectors[0]=[3,7], vectors[1]=[5,0].
		for( Iterator it = values.values().iterator(); it.hasNext();){
			Vector v = (Vector) it.next();
			for( int i = 0; i < labels.size(); i++){
				if( vectors[i] == null)
					vectors[i] = new Vector();
				if( i < v.size() && v.elementAt( i) != null){
					Number n = (Number) v.elementAt( i);
					vectors[i].add( new Double( n.doubleValue()));										
				}
				else
					vectors[i].add( new Double( 0));
			}				
		}

		// estraggo una ad una le serie 
		index = 0;
		for( Iterator it = values.keySet().iterator(); it.hasNext();){
						
			// costruisco il vettore dei valori associati alla caratteristica (serie)
			Vector serieVals = new Vector();
			for( int i = 0; i < vectors.length; i++)
				serieVals.add( vectors[i].elementAt( index));
			NumberDataSet seValues = NumberDataSetImpl.create( serieVals);

			// tengo traccia dell'oggetto
			String serie = ((String) it.next()).toString();

			Series barS = null;
			LineSeries ls = null;
			// Any type other than 1, 4 or 5 adds no series, giving a chart with axes and
			// categories only.
			switch( type){
			
		    case 1 : // barre
		    	
				// definisco il tipo di caratteristica (serie)
				BarSeries bs = (BarSeries) BarSeriesImpl.create( );
				bs.setSeriesIdentifier( serie );
				bs.getLabel( ).getCaption( ).getFont( ).setRotation( 90 );
				bs.getLabel( ).getCaption( ).getFont( ).setSize( 8 );
				bs.setDataSet( seValues );
				barS = bs;
				barS.getLabel( ).setVisible( true );
				
				Bar_sdY.getSeries( ).add( barS );	
		    	break;
		    	
		    case 4 : // linee
		    	ls = (LineSeries) LineSeriesImpl.create( );
		    	ls.setSeriesIdentifier( serie );
				ls.getLabel( ).getCaption( ).getFont( ).setRotation( 90 );
				ls.getLabel( ).getCaption( ).getFont( ).setSize( 8 );
		    	ls.setDataSet( seValues );
		    	// Line colour comes from the series position; bar and point series keep the
		    	// palette colours.
		    	ls.getLineAttributes( ).setColor( getPaletteColor(index));
		    	ls.getMarker().setType( MarkerType.CIRCLE_LITERAL);
		    	ls.getMarker().setVisible( false);
		    	ls.getLabel( ).setVisible( true );
		    	Bar_sdY.getSeries( ).add( ls);
		    	break;
		    	
		    case 5 : // punti
		    	ls = (LineSeries) LineSeriesImpl.create( );
		    	ls.setSeriesIdentifier( serie );
				ls.getLabel( ).getCaption( ).getFont( ).setRotation( 90 );
				ls.getLabel( ).getCaption( ).getFont( ).setSize( 8 );
		    	ls.setDataSet( seValues);
		    	// Points are drawn as a line series with the line hidden, leaving only the
		    	// markers.
		    	ls.getLineAttributes( ).setVisible( false);
		    	ls.getMarker().setType( MarkerType.CIRCLE_LITERAL);
		    	ls.getLabel( ).setVisible( true );
		    	Bar_sdY.getSeries( ).add( ls);
	    		break;
			}
			
			index++;
		}
		
		return cwaBarChart;
	}
	
	/**
	 * costruisce un grafico a torta
	 * @param values serie con i rispettivi valori
	 * @param labels categorie
	 * @return il grafico
	 */
	private Chart buildPieChart( LinkedHashMap values, LinkedHashMap labels){

		// Creazione del Chart
		ChartWithoutAxes cwoaPie = ChartWithoutAxesImpl.create( );
		// Two pies per row when there is more than one series.
		cwoaPie.setSeriesThickness( 25 );
		cwoaPie.setGridColumnCount( 2 );
		
		// categorie
		String[] categories = new String[ labels.size()];

		// GRAFICO, Definizione campi specifici per il grafico sotto-forma di stringhe
		String titChart;
		
		// verifico la presenza di un titolo
		if( (titChart = query.getQueryOptions().getPrintTitle()) == null || titChart.equals( ""))
			titChart = "Grafico";
			
		// Definizione Categorie
		int index = 0;
		for ( Iterator it = labels.keySet().iterator(); it.hasNext(); ){
			String label = (String) it.next();
			categories[ index++ ] = label.toString();
		}
		
		// impostazione colori
		cwoaPie.getBlock( ).setBackground( ColorDefinitionImpl.WHITE( ) );
		Plot p = cwoaPie.getPlot( );
		p.getClientArea( ).setBackground( null );
		// non visualizzo il sontorno
		p.getClientArea( ).getOutline( ).setVisible( false);
		p.getOutline( ).setVisible( false);
		
		// imposto la legenda
		Legend lg = cwoaPie.getLegend( );
		LineAttributes lia = lg.getOutline( );
		lg.getText( ).getFont( ).setSize( 14 );
		lia.setStyle( LineStyle.SOLID_LITERAL );
		lg.getInsets( ).setLeft( 10 );
		lg.getInsets( ).setRight( 10);
		lg.setBackground( null);
		lg.getOutline( ).setVisible( false);

		// Impostazione Del Titolo Come Quello Scelto Dall'Utente
		cwoaPie.getTitle( ).getLabel( ).getCaption( ).setValue( titChart );
		cwoaPie.getTitle( ).getOutline( ).setVisible( false );

		// Creazione, Impostazione Delle Categorie
		TextDataSet categoryValues = TextDataSetImpl.create( categories );
		SeriesDefinition sdX = SeriesDefinitionImpl.create( );
		cwoaPie.getSeriesDefinitions( ).add( sdX );
		// Palette offsets are the reverse of the axes chart: categories start at 1, pie slices at
		// 0.
		sdX.getSeriesPalette( ).update( 1 );
		Series seCategory = SeriesImpl.create( );
		seCategory.setDataSet( categoryValues );
		sdX.getSeries( ).add( seCategory );

		// Definizione Della Prima Serie
		SeriesDefinition sdY0 = SeriesDefinitionImpl.create( );
		sdX.getSeriesDefinitions( ).add( sdY0 );
		sdY0.getSeriesPalette( ).update( 0 );
		
		// costruisco un vettore per ogni categoria in cui tengo traccia 
		// dei valori associati
		Vector[] vectors = new Vector[labels.size()];
		// Same transpose as in buildChartWithAxes, with the same series/category indexing on the
		// next loop.
		for( Iterator it = values.values().iterator(); it.hasNext();){
			Vector v = (Vector) it.next();
			for( int i = 0; i < labels.size(); i++){
				if( vectors[i] == null)
					vectors[i] = new Vector();
				if( i < v.size() && v.elementAt( i) != null){
					Number n = (Number) v.elementAt( i);
					vectors[i].add( new Double( n.doubleValue()));										
				}
				else
					vectors[i].add( new Double( 0));
			}				
		}
		
		index = 0;
		for( Iterator it = values.keySet().iterator(); it.hasNext();){
						
			// costruisco il vettore dei valori associati alla caratteristica (serie)
			Vector serieVals = new Vector();
			for( int i = 0; i < vectors.length; i++)
				serieVals.add( vectors[i].elementAt( index));
			NumberDataSet seValues = NumberDataSetImpl.create( serieVals);
			
			// tengo traccia dell'oggetto
			String serie = ((String) it.next()).toString();

			PieSeries pie = (PieSeries) PieSeriesImpl.create( );
			pie.setDataSet( seValues);
			pie.setSeriesIdentifier( serie );
			pie.getLabel( ).setVisible( false);
			pie.getLabel( ).getCaption( ).getFont( ).setRotation( 90 );
			pie.getTitle( ).getCaption( ).getFont( ).setSize( 8 );
			pie.setTitlePosition(Position.ABOVE_LITERAL);
			sdY0.getSeries( ).add( pie);
			
			index++;			
		}

		return cwoaPie;
	}
	
	/**
	 * gli elementi del colore utilizzando tre parametri RGB.
	 * @param idx indice della serie.
	 * @return colore RGB
	 */
	private static ColorDefinition getPaletteColor( int idx)
	   {
		  // Indices 0 to 17 give the base colours and then their brighter forms; higher indices
		  // compute a colour.
		  switch (idx)
		  { 
		  	  // Colori originali
		      case 0  : return ColorDefinitionImpl.CREAM( );
		      case 1  : return ColorDefinitionImpl.BLUE( );
		      case 2  : return ColorDefinitionImpl.CYAN( );
		      case 3  : return ColorDefinitionImpl.GREEN( );
		      case 4  : return ColorDefinitionImpl.GREY( );
		      case 5  : return ColorDefinitionImpl.ORANGE( );
		      case 6  : return ColorDefinitionImpl.PINK( );
		      case 7  : return ColorDefinitionImpl.RED( );
		      case 8  : return ColorDefinitionImpl.YELLOW( );
		      case 9  : return ColorDefinitionImpl.CREAM( ).brighter( );
		      case 10 : return ColorDefinitionImpl.BLUE( ).brighter( );
		      case 11 : return ColorDefinitionImpl.CYAN( ).brighter( );
		      case 12 : return ColorDefinitionImpl.GREEN( ).brighter( );
		      case 13 : return ColorDefinitionImpl.GREY( ).brighter( );
		      case 14 : return ColorDefinitionImpl.ORANGE( ).brighter( );
		      case 15 : return ColorDefinitionImpl.PINK( ).brighter( );
		      case 16 : return ColorDefinitionImpl.RED( ).brighter( );
		      case 17 : return ColorDefinitionImpl.YELLOW( ).brighter( );
		      
		      // prevedo saturazioni generiche
		      default :
		    	  // Each channel is halved until it fits 0..255. E.g. idx 18: red 4590 halves to
		    	  // 143, green 2286 to 142, blue 1170 to 146.
		    	  int red = idx*255;
		    	  int green = idx*127;
		    	  int blue = idx*65;
		    	  
		    	  // normalizzo i colori
		    	  while( red > 255)
		    		  red /= 2;
		    	  while( green > 255)
		    		  green /= 2;
		    	  while( blue > 255)
		    		  blue /= 2;
		    	  
		    	  return ColorDefinitionImpl.create(red, green, blue);			      
		  }
	  }
	 
	/**
	 * somma il valore della cella indicata nella posizione cont del vettore della serie
	 * @param row riga del risultato
	 * @param col colonna del risultato
	 * @param cont posizione nel vettore della serie
	 * @param ser valori della serie
	 */
	private void accumulateValue( int row, int col, int cont, Vector ser){

		Object obj = null;
		// Non-numeric and null cells count as 0 so a series slot is always a Number.
		if( !((obj = queryRes.getOriginalValueAt( row, col, false)) instanceof Number))
			obj = new Double( 0); // default
	
		// Gaps before cont are padded with 0 so the value lands at position cont; e.g. size 1 and
		// cont 3 adds two zeros, then the value.
		if( cont >= ser.size()){

			// inizializzo i primi valori
			for( int c = ser.size(); c < cont; c++)
				ser.add( new Double( 0));

			ser.add( (Number) obj);
		}
		else {
			Number num = (Number) ser.elementAt( cont);
			// A repeated series and category sums into one slot, so duplicate rows add up rather
			// than overwrite.
			ser.set(cont, new Double(num.doubleValue() + ((Number) obj).doubleValue()));
		}
	}
}
