/*
 * Shows live stock quotes as a video extension: a table of the latest values beside a line chart
 * of their history. Settings come from stockconfig.xml in the extensions folder and are passed to
 * a StockQuotesUpdater thread, which calls quoteChanged with each fetched batch. Each batch is
 * appended to the shared quotes history and handed to the UI thread. There the table and chart are
 * built on the first batch or after a new canvas, the table is refilled, the chart data is rebuilt
 * and a repaint is requested. paintControl then renders the BIRT chart into an off-screen image
 * and copies it onto the canvas.
 */
package com.pelladex.intview.extensions.stockquotes;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.birt.chart.api.ChartEngine;
import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.factory.GeneratedChartState;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.layout.Plot;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

public class StockQuotesMgrExtension extends GenericExtension implements StockQuoteListener, PaintListener {

	/**
	 * Cascade item added to the host menu by loadMenu; unloadMenu disposes it and clears this
	 * reference.
	 */
	private MenuItem mMenu=null;
	public static final String STOCK_CONFIG_FILE="stockconfig.xml";
	/**
	 * Key whose value is a comma-separated list of stock codes.
	 */
	public static final String PROPS_STOCKS_CODES="stocks.code";
	/**
	 * Key for the update interval in minutes; the updater sleeps updTime*60*1000 ms between
	 * fetches.
	 */
	public static final String PROPS_UPDATE_TIME="update.time";
	
	/**
	 * Fetch thread, created once in extensionInit and reconfigured by loadProperties.
	 */
	private StockQuotesUpdater updater=null;
	/**
	 * Outer control returned to the host; parent of the table and chart canvas, and shell owner
	 * for the dialogs.
	 */
	private Canvas baseCanv=null;
	private Canvas chartCanv=null;
	
	/**
	 * History with one array per received batch; slot j of each array feeds chart series j.
	 * loadProperties resets it.
	 */
	private Vector<StockQuote[]> quotes=null;
	
	/**
	 * Interval in minutes, also used to label the x axis.
	 */
	private int updTime=0;
	private Table actVal=null;
	private Properties properties=null;
	/**
	 * SWT chart renderer, obtained when a chart is first built.
	 */
	private IDeviceRenderer iDevRender=null;
	/**
	 * Chart model rebuilt by createVideo and refilled by updateGraphData.
	 */
	private ChartWithAxes chart=null;
	
	@Override
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, agent, manager, standalone);
		// The updater must exist before the config is read, because loadProperties calls setQuotes
		// and setUpdTime on it.
		loadUpdater();
		loadConfigFile();
	}
	
	private void loadUpdater() {
		// Starts with no codes and a 5-minute interval; values from the config file replace these.
		updater=new StockQuotesUpdater(null,5);
	}

	private void saveConfigFile() throws Exception {
		URI file=new URL(manager.getExtensionsPath(),STOCK_CONFIG_FILE).toURI();
		File f=new File(file);
		// The whole file is deleted and rewritten from the current properties.
		if (f.exists()) f.delete();
		FileOutputStream fos = new FileOutputStream(f);
		properties.storeToXML(fos, Messages.getString("text.extensions.stockquote.stockquoteprops"));
		fos.close();
		// Reloading pushes the new codes and interval to the updater and clears the history, so
		// the chart starts over.
		loadProperties();
	}

	private void loadConfigFile() {
		try {
			URI file=new URL(manager.getExtensionsPath(),STOCK_CONFIG_FILE).toURI();
			File f=new File(file);
			// An empty Properties is created before the existence check, so the editor gets an
			// object even without a file. Any read error is swallowed and the defaults stay.
			properties=new Properties();
			
			if (!f.exists() || ! f.isFile()) return;
			
			FileInputStream fis = new FileInputStream(f);
			properties.loadFromXML(fis);
			fis.close();
			loadProperties();
		} catch (Exception e) {}
	}

	private void loadProperties() throws Exception {
		// Old samples are dropped so batches from a different code list are not mixed into the
		// same series.
		quotes=new Vector<StockQuote[]>();
		
		String v=properties.getProperty(PROPS_STOCKS_CODES);
		// For example "AAA,BBB" gives two codes; parts are not trimmed, so spaces stay in the
		// codes.
		if (v!=null) updater.setQuotes(v.split(","));
		
		v=properties.getProperty(PROPS_UPDATE_TIME);
		if (v!=null) { 
			// parseInt throws on a non-numeric value. loadConfigFile swallows that, while
			// saveConfigFile passes it to the menu handler, which shows it.
			updTime=Integer.parseInt(v);
			updater.setUpdTime(updTime);
		}
	}

	@Override
	public void activateExtension(ToolBar toolBar, Menu menu) throws IntViewException {
		super.activateExtension(toolBar, menu);
		loadMenu(menu);
	}
	
	public void attachVideo(VideoFile video) throws IntViewException {}

	public void close() {
		unloadMenu();
		try {
			// Asks the thread to stop; it leaves its loop when it next checks the flag.
			if (updater!=null && updater.isAlive()) updater.closeDaemon();
		} catch (Exception e){ /* do nothing*/};
		if (baseCanv!=null && !baseCanv.isDisposed()) baseCanv.dispose();
	}
	
	@Override
	public void deactivateExtension(ToolBar toolBar, Menu menu) {
		super.deactivateExtension(toolBar, menu);
		unloadMenu();
	}
	
	public void detachVideo(VideoFile video) {}

	public String getName() {
		return "Stocks";
	}

	public String getDescription() {
		return Messages.getString("text.extensions.stockquote.stocks");
	}

	public Control getVideoControl(Composite father) {
		try {
			// These widgets are children of the old base canvas disposed below; a null chartCanv
			// makes updateGraph recreate them on the next batch.
			actVal=null;
			chartCanv=null;
			chart=null;
			
			if (baseCanv!=null && ! baseCanv.isDisposed()) baseCanv.dispose();
			baseCanv=new Canvas(father,SWT.NONE);
			baseCanv.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
			// Two columns: the value table on the left, the chart canvas on the right.
			baseCanv.setLayout(new GridLayout(2, false));
			startUpdater();			
			return baseCanv;
		} catch (Exception e) {return null;}
	}

	private void startUpdater() {
		// Starts only once codes are configured and only if the thread is not running; the
		// listener is registered together with the start.
		if (!updater.isAlive() && updater.getQuotes()!=null) {
			updater.addStockQuoteListener(this);
			updater.start();
		}
	}

	public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {}

	private void loadMenu(Menu menu){
		mMenu=VideoBuilder.buildMItem(menu, SWT.CASCADE, Messages.getString("text.extensions.stockquote.stocks") , null, 0);
		Menu jobsMenu=new Menu(menu.getShell(),SWT.DROP_DOWN);
		mMenu.setMenu(jobsMenu);
		
		MenuItem mifill=VideoBuilder.buildMItem(jobsMenu, SWT.PUSH,  "&"+Messages.getString("default.preferences"), "Ctrl+p",SWT.CTRL | 'p');
		mifill.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				try {
					StockQuotesMgrEditor sqme=new StockQuotesMgrEditor(baseCanv.getShell());
					// A null result leaves the settings untouched; otherwise they are saved,
					// reloaded and the updater started if codes are now set.
					Properties p=sqme.open(properties);
					if (p!=null) {
						properties=p;
						saveConfigFile();
						startUpdater();
					}
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
		});
	}
	 
	private void unloadMenu(){
		try {
			if (mMenu!=null && !mMenu.isDisposed()) mMenu.dispose();
			mMenu=null;
		} catch (Exception e){}
	}
	
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm=new IntViewErrorMessage(baseCanv.getShell());
		ivm.open(exerr);
	}

	public void quoteChanged(StockQuoteEvent sqe) {
		// Runs on the updater thread. The batch is stored here, and the widget work is moved to
		// the display thread with syncExec, which blocks the updater until the graph is updated.
		final StockQuote q[]=sqe.getQuote();
		quotes.add(q);
		baseCanv.getDisplay().syncExec(new Runnable(){
			public void run() {
				updateGraph(q);
			}
		});
	}
	
	private void updateGraph(StockQuote[] quote){
		TableItem ti;
		try {
			// A size of 1 means the first batch since the last reset. A null chartCanv means
			// getVideoControl replaced the base canvas.
			if (quotes.size()==1 || chartCanv==null) createVideo(quote); //first time only, or redraw on canvas lost
			// The table is rebuilt on every batch; null entries get no row.
			actVal.removeAll();
			
			for (int i = 0; i < quote.length; i++) if (quote[i]!=null){
				ti=new TableItem(actVal, SWT.NONE);
				// Column order matches the table: symbol, name, value.
				String v[]={quote[i].getQuoteSymbol(),quote[i].getQuoteName(),Float.toString(quote[i].getQuoteValue())};
				ti.setText(v);
			}
			
			updateGraphData();
			updateGraphDisplay();
		} catch (Exception e) {showErrMsgBox(e);}
	}

	private void updateGraphDisplay() throws Exception{
		chartCanv.redraw();
	}
	
	private void updateGraphData() throws Exception {
		if (quotes.size()<=0) return;
		
		Axis xAxisPrimary = chart.getPrimaryBaseAxes()[0];
		SeriesDefinition sdX = (SeriesDefinition) xAxisPrimary.getSeriesDefinitions().get(0);
		
		Axis yAxisPrimary = chart.getPrimaryOrthogonalAxis(xAxisPrimary);
		SeriesDefinition sdY = (SeriesDefinition) yAxisPrimary.getSeriesDefinitions().get(0);
		
		// Rows are chart series, columns are samples. Series count comes from the batch the chart
		// was built from, so slots beyond it are ignored.
		String[] s=new String[quotes.size()];double data[][]=new double[sdY.getSeries().size()][quotes.size()];
		
		for (int i = 0; i < quotes.size(); i++) {
			// Labels are elapsed minutes: with updTime 5 and three samples they read "0", "5",
			// "10".
			s[i]=Long.toString(i*updTime);
			// A slot that is null or missing in a sample stays 0.0 in that series.
			for (int j = 0; j < data.length && j<quotes.get(i).length; j++) if (quotes.get(i)[j]!=null) data[j][i]=quotes.get(i)[j].getQuoteValue();				
		}
		
		TextDataSet categoryValues = TextDataSetImpl.create(s);
		((Series)sdX.getSeries().get(0)).setDataSet(categoryValues);
		
		for (int i = 0; i < data.length; i++) {
			NumberDataSet seriesOneValues = NumberDataSetImpl.create(data[i]);
			((Series)sdY.getSeries().get(i)).setDataSet(seriesOneValues);
		}
	}
	
	private void createVideo(StockQuote[] quote) throws Exception {
		
		int style=SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER;// create a table with 3 columns and apply a layout on it
		TableColumn column;

		// Table and chart canvas are reused if they still exist; only the chart model is always
		// rebuilt.
		if (actVal==null){
			actVal=new Table(baseCanv, style);
			actVal.setLinesVisible(true);
			actVal.setHeaderVisible(true);
			column = new TableColumn(actVal, SWT.NONE );
			column.setText( Messages.getString("text.extensions.stockquote.token") );
			column.setWidth( 50 );
			column = new TableColumn(actVal, SWT.NONE );
			column.setText( Messages.getString("default.description") );
			column.setWidth( 130 );
			column = new TableColumn(actVal, SWT.NONE);
			column.setText(Messages.getString("text.extensions.stockquote.value"));
			column.setWidth( 70 );
			GridData gd=new GridData(GridData.FILL_VERTICAL);
			gd.widthHint=250;
			actVal.setLayoutData(gd);
			actVal.setLayout(new FillLayout(SWT.VERTICAL));
		}
		
		if (chartCanv==null){
			chartCanv=new Canvas(baseCanv,SWT.NONE);
			chartCanv.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			chartCanv.setLayout(new FillLayout());
			// This class paints the chart canvas through paintControl.
			chartCanv.addPaintListener(this);
		}
		
		if (chart==null){
			PlatformConfig pf = new PlatformConfig();
			// Runs the BIRT chart engine without a host platform.
			pf.setProperty("STANDALONE", "true");
			iDevRender = ChartEngine.instance(pf).getRenderer("dv.SWT");
		}
		// Rebuilding from the current batch makes the series count equal its array length.
		chart=buildChart(quote);
	}
	
	private ChartWithAxes buildChart(StockQuote[] quote) {
		ChartWithAxes cwaBar = ChartWithAxesImpl.create();
		cwaBar.getBlock().setBackground(ColorDefinitionImpl.WHITE());
		Plot p = cwaBar.getPlot();
		p.getClientArea().setBackground(ColorDefinitionImpl.create(255, 255, 225));
		Legend lg = cwaBar.getLegend();
		LineAttributes lia = lg.getOutline();
		lg.getText().getFont().setSize(16);
		lia.setStyle(LineStyle.SOLID_LITERAL);
		lg.getInsets().setLeft(10);
		lg.getInsets().setRight(10);
		cwaBar.getTitle().getLabel().getCaption().setValue(Messages.getString("text.extensions.stockquote.stockquote"));
		// X-Axis
		Axis xAxisPrimary = cwaBar.getPrimaryBaseAxes()[0];
		// Text categories on x, filled with the elapsed-minute labels; the y axis below is linear.
		xAxisPrimary.setType(AxisType.TEXT_LITERAL);
		xAxisPrimary.getOrigin().setType(IntersectionType.VALUE_LITERAL);
		xAxisPrimary.getOrigin().setType(IntersectionType.MIN_LITERAL);
		xAxisPrimary.getTitle().getCaption().setValue(Messages.getString("text.extensions.stockquote.xaxis"));
		xAxisPrimary.setTitlePosition(Position.BELOW_LITERAL);
		xAxisPrimary.getLabel().getCaption().getFont().setRotation(75.0);
		xAxisPrimary.setLabelPosition(Position.BELOW_LITERAL);
		xAxisPrimary.getMajorGrid().setTickStyle(TickStyle.BELOW_LITERAL);
		xAxisPrimary.getMajorGrid().getLineAttributes().setStyle(LineStyle.DOTTED_LITERAL);
		xAxisPrimary.getMajorGrid().getLineAttributes().setColor(ColorDefinitionImpl.create(64, 64, 64));
		xAxisPrimary.getMajorGrid().getLineAttributes().setVisible(true);
		// Y-Axis
		Axis yAxisPrimary = cwaBar.getPrimaryOrthogonalAxis(xAxisPrimary);
		yAxisPrimary.getLabel().getCaption().setValue(Messages.getString("default.price"));
		yAxisPrimary.getLabel().getCaption().getFont().setRotation(37.0);
		yAxisPrimary.setLabelPosition(Position.LEFT_LITERAL);
		yAxisPrimary.setTitlePosition(Position.LEFT_LITERAL);
		yAxisPrimary.getTitle().getCaption().setValue(Messages.getString("text.extensions.stockquote.yaxis"));
		yAxisPrimary.setType(AxisType.LINEAR_LITERAL);
		yAxisPrimary.getMajorGrid().setTickStyle(TickStyle.LEFT_LITERAL);
		yAxisPrimary.getMajorGrid().getLineAttributes().setStyle(LineStyle.DOTTED_LITERAL);
		yAxisPrimary.getMajorGrid().getLineAttributes().setColor(ColorDefinitionImpl.RED());
		yAxisPrimary.getMajorGrid().getLineAttributes().setVisible(true);
		Series seCategory = SeriesImpl.create();
		SeriesDefinition sdX = SeriesDefinitionImpl.create();
		xAxisPrimary.getSeriesDefinitions().add(sdX);
		sdX.getSeries().add(seCategory);
		SeriesDefinition sdY = SeriesDefinitionImpl.create();
		yAxisPrimary.getSeriesDefinitions().add(sdY);
		
		// Shifts the series colour palette by one position.
		sdY.getSeriesPalette().shift(-1);
		
		// Y-Series
		for (StockQuote q:quote) {
			// One series per array slot, including null slots, which get no identifier; this keeps
			// series index equal to slot index for updateGraphData.
			LineSeries ls1 = (LineSeries) LineSeriesImpl.create();
			if (q!=null) ls1.setSeriesIdentifier(q.getQuoteName());
			ls1.setCurve(true);
			sdY.getSeries().add(ls1);
		}
		return cwaBar;
	}

	public void paintControl(PaintEvent e) {
		Rectangle d = chartCanv.getClientArea();
		// The chart is drawn into an image of the canvas size and then copied.
		Image imgChart=new Image(chartCanv.getDisplay(),d);
		GC gcImage=new GC(imgChart);
		
	    iDevRender.setProperty(IDeviceRenderer.GRAPHICS_CONTEXT, gcImage);
	    Bounds bo = BoundsImpl.create(0, 0, d.width, d.height);
	    // BIRT bounds are in points: at 96 dpi the factor is 72/96 = 0.75, so an 800-pixel width
	    // becomes 600.
	    bo.scale(72d / iDevRender.getDisplayServer().getDpiResolution());
	    Generator gr = Generator.instance();
	    
	    try {
			GeneratedChartState cs = gr.build(iDevRender.getDisplayServer(), chart, bo,null, null, null);
			gr.render(iDevRender, cs);
			
			GC gc=e.gc;
			// The finished image is copied at the client area origin with the paint event's own
			// GC.
			gc.drawImage(imgChart, d.x, d.y);
		} catch (Exception e1) {showErrMsgBox(e1);
		} finally {
			try {
				// Image and GC are released in finally, each guarded on its own, so a failed
				// render still frees them.
				if (imgChart!=null && !imgChart.isDisposed()) imgChart.dispose();
			} catch (Exception e2){}
			try {
				if (gcImage!=null && !gcImage.isDisposed()) gcImage.dispose();
			} catch (Exception e2){}
		}
		
	}
	
	public boolean isDetacchable() {
		return false;
	}
	
	public boolean isVideoExtension() {
		return true;
	}
	
	public boolean isEnabled() {
		// Disabled only for the web client.
		if (IntViewEnviroment.CLIENT_TYPE!=IntViewClientType.WEB) return true;
		else return false;
	}

	public void toggleRightArea(boolean enabled, Composite parent) {}
}
