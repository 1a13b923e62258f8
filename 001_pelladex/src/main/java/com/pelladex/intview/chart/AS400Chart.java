/*
 * Collects chart data from buffer objects through separate load calls and turns it into an Eclipse
 * BIRT chart model. loadHeader must come first: it fixes the type and titles and allocates a
 * zero-filled series-by-element value matrix, which loadSeries, loadXValues and loadDataValues
 * then fill by replacing whole arrays. buildChart reads that shared state and creates a chart
 * without axes for pies and one with axes otherwise. It styles the chart, then hands off to one
 * helper per chart type to attach the category series and the value series. A failure in any load
 * or build call surfaces as a ChartException carrying a message key for that step.
 */
package com.pelladex.intview.chart;

import com.pelladex.intview.commons.AS400HeaderChartBuffer;
import com.pelladex.intview.commons.AS400SerieDataChartBuffer;
import com.pelladex.intview.commons.AS400SeriesChartBuffer;
import com.pelladex.intview.commons.AS400XValuesChartBuffer;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ChartType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ChartException;

import lombok.SneakyThrows;

import org.eclipse.birt.chart.extension.datafeed.BubbleEntry;
import org.eclipse.birt.chart.extension.datafeed.DifferenceEntry;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.MultipleFill;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.attribute.impl.GradientImpl;
import org.eclipse.birt.chart.model.attribute.impl.MultipleFillImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.BubbleDataSet;
import org.eclipse.birt.chart.model.data.DifferenceDataSet;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.data.impl.BubbleDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.DifferenceDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.layout.Plot;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.DifferenceSeries;
import org.eclipse.birt.chart.model.type.impl.AreaSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.BubbleSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.DifferenceSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.ScatterSeriesImpl;

/**
 * 
 *  Creación de un nuevo Chart.
 * <P>
 *  1) Crear un nuevo <code>AS400Chart<code>.
 *  <br>
 *  2) Cargar la <code>HeaderBuffer<code>, series, labels, y data values.
 *  <br>
 *  3) Ejecutar el <code>buildChart()<code> el cual retorna el objeto <code>Chart<code> de la
 *     API de Eclipse BIRT que puede ser usado para generar imagenes (GIF, JPEG, PNG, SVG, etc).
 * <P>
 *  Este es el siguiente ejemplo en pseudo-code que muestra 
 *  la secuencia de instrucciones para construir un chart XY 
 *  que posee dos series de data y 12 puntos de data:
 *  {@code
 * // Create the chart object.
 * //
 *  AS400Chart chart = new AS400Chart(); 
 * //
 * // Specify chart header data values.
 * //
 * AS400HeaderChartBuffer header = new AS400HeaderChartBuffer();
 * header.setType(ChartType.LINE);
 * header.setTitle("Test a introducir");
 * header.setXTitle("X Title");
 * header.setYTitle("Y Title");
 * header.setNumOfSeries(2);
 * header.setNumOfElements(12);
 * // fill all header.set'xxx' here
 * chart.loadHeader(header);
 * //
 * // Specify chart series (label) data values.
 * //
 * AS400SeriesChartBuffer seriesData = new AS400SeriesChartBuffer();
 * seriesData.setSeriesLabel("Test1");
 * chart.loadSeries(seriesData);
 * seriesData.setSeriesLabel("Test2");
 * chart.loadSeries(seriesData);
 * //
 * // Specify chart XValues.
 * //
 * AS400XValuesChartBuffer xValuesData = new AS400XValuesChartBuffer(); 
 * for (int i = 0; i < 12; i++) {
 *   xValuesData.setXLabel("" + i);
 *   chart.loadXValues(xValuesData);
 * }
 * //
 * // Specify chart series data values.
 * //
 * AS400SerieDataChartBuffer serieDataData = new AS400SerieDataChartBuffer();
 * for (int i = 0; i < 2; i++) {
 *   serieDataData.setSerieNumber(i);
 *   for (int j = 0; j < 12; j++) {
 *     serieDataData.setSerieValue(new java.math.BigDecimal(i+j));
 *   }
 *   chart.loadDataValues(serieDataData);
 * }
 * //
 * // Build the chart.
 * //
 * chart.buildChart(1);  
  }
 * 
 * @see com.pelladex.intview.commons.AS400HeaderChartBuffer
 * @see com.pelladex.intview.commons.AS400SeriesChartBuffer
 * @see com.pelladex.intview.commons.AS400XValuesChartBuffer
 * @see com.pelladex.intview.commons.AS400SerieDataChartBuffer
 */    

public class AS400Chart {
  /**
   * Decides which BIRT chart class is created, whether depth is applied and which series helper
   * runs; set by loadHeader and overridable through setType.
   */
  private ChartType chartType = null;
  private String title = null;
  private String xTitle = null;
  private String yTitle = null;
  /**
   * Read only by loadHeader, together with elementCount, to size seriesData; nothing else consults
   * these counts.
   */
  private int seriesCount = 0;
  private int elementCount = 0;
  /**
   * Replaced as a whole by each loadSeries call; in axis charts its length sets how many value
   * series are built, and difference or bubble charts need exactly two entries.
   */
  private String[] seriesLabels = null;
  /**
   * Category labels that become the base series in both axis and pie charts.
   */
  private String[] xLabels = null;
  /**
   * One row per series and one column per element, allocated by loadHeader and filled row by row
   * by loadDataValues.
   */
  private double[][] seriesData = null;
  /**
   * Holds the result of the last buildChart call so getInternalChart can return it later.
   */
  private Chart internalChart = null;
  public final static int DFTDPI = 96;
  /**
   * The initializer says false, but the constructor sets true, so a new instance builds depth
   * charts unless set3d(false) is called before buildChart.
   */
  private boolean threeD = false;

  /**
   * Constructor
   */
  public AS400Chart() {
    super();

    chartType = null;
    title = null;
    xTitle = null;
    yTitle = null;
    seriesCount = 0;
    elementCount = 0;
    seriesLabels = null;
    xLabels = null;
    seriesData = null;
    internalChart = null;
    // Unlike the field initializer, depth is switched on here, matching what reset also assigns.
    threeD = true;
  }

  private void reset() {
    chartType = null;
    title = null;
    xTitle = null;
    yTitle = null;
    seriesCount = 0;
    elementCount = 0;
    seriesLabels = null;
    xLabels = null;
    seriesData = null;
    internalChart = null;
    threeD = true;
  }

  /**
   * Close the chart. Nothing is released.
   */
  public void close() {
  }

  /**
   * Load the chart header data values.
   * 
   * @param headerChart The chart 'header' object. 
   * 
   * @exception ChartException
   */
  public void loadHeader(AS400HeaderChartBuffer headerChart) throws ChartException {
    try {
      chartType = headerChart.getType();
      title = headerChart.getTitle();
      xTitle = headerChart.getXTitle();
      yTitle = headerChart.getYTitle();
      seriesCount = headerChart.getNumOfSeries();
      elementCount = headerChart.getNumOfElements();
      // Labels from an earlier load are dropped so they cannot be paired with a matrix of a
      // different shape.
      seriesLabels = null;
      xLabels = null;
      // For example, 2 series and 12 elements give a 2 x 12 matrix of zeros, so a series whose row
      // is never loaded plots as zeros; a negative count throws NegativeArraySizeException, which
      // is reported as build0, and calling loadHeader again discards every loaded row.
      seriesData = new double[seriesCount][elementCount];
    } catch (Exception ex) {
      // Any exception, including a NullPointerException from a null buffer, is rethrown as a
      // ChartException keyed build0 that keeps the original cause.
      throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build0"),
		      ex);
    }
  }

  /**
   * Load the chart series labels data values.
   * 
   * @param seriesChart The chart 'series' object. 
   * 
   * @exception ChartException
   */
  public void loadSeries(AS400SeriesChartBuffer seriesChart) throws ChartException {
    try {
      // Each call replaces the whole array, so only the labels from the most recent call reach the
      // chart; nothing is appended here.
      seriesLabels = seriesChart.getSeriesLabel();
    } catch (Exception ex) {
      throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build1"),
		      ex);
    }
  }

  /**
   * Load the chart X values.
   * 
   * @param xValuesChart The chart 'x values' object. 
   * 
   * @exception ChartException
   */
  public void loadXValues(AS400XValuesChartBuffer xValuesChart) throws ChartException {
    try {
      // Same replace-not-append rule as loadSeries: the last call decides every category label.
      xLabels = xValuesChart.getXLabel();
    } catch (Exception ex) {
      throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build2"),
		      ex);
    }
  }

  /**
   * Load the chart series data values.
   * 
   * @param serieDataChart The chart 'serie values' object. 
   * 
   * @exception ChartException
   */
  public void loadDataValues(AS400SerieDataChartBuffer serieDataChart) throws ChartException {
    try {
      // The whole row at the buffer's series number is replaced, so the row length is not checked
      // against elementCount; an index outside 0..seriesCount-1, or a call before loadHeader,
      // fails and is reported as build3.
      seriesData[serieDataChart.getSerieNumber()] = serieDataChart.getSerieData();
    } catch (Exception ex) {
      throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build3"),
		      ex);
    }
  }

  /**
   * Build the BIRT Chart.
   * 
   * @param option The chart option. 
   * 
   * @exception ChartException
   */  
  @SneakyThrows
  public Chart buildChart(int option) {
    // SneakyThrows lets the checked ChartException from the catch block leave this method even
    // though no throws clause declares it.
    try {
      internalChart = null;

      // A pie needs BIRT's chart-without-axes model; every other type, including a null type, gets
      // a chart with axes.
      if (chartType == ChartType.PIE) {
        internalChart = ChartWithoutAxesImpl.create();
      } else {
        internalChart = ChartWithAxesImpl.create();
      }

      ChartDimension chartDimension = ChartDimension.TWO_DIMENSIONAL_LITERAL;

      // Depth is applied only to bar, pie, line and area; scatter, difference and bubble charts
      // stay flat even when threeD is true, and a null type makes this switch throw, which is
      // reported as build4.
      if (threeD == true) {
        switch (chartType) {
        case BAR: 
        case PIE:
        case LINE:  
        case AREA:
          chartDimension = ChartDimension.TWO_DIMENSIONAL_WITH_DEPTH_LITERAL;
          break;

        default:
          break;
        }

      }

      internalChart.setDimension(chartDimension);

      // Configure chart background
      internalChart.getBlock().setBackground(ColorDefinitionImpl.WHITE());

      // Configure the plot area
      Plot p = internalChart.getPlot();
      // The plot area gets a non-cyclic gradient at -35 degrees from a pale blue (225,225,255) to
      // a pale yellow (255,255,225), and the outline around it is drawn.
      p.getClientArea().setBackground(GradientImpl.create(
		      ColorDefinitionImpl.create(225, 225, 255), 
		      ColorDefinitionImpl.create(255, 255, 225), 
		      -35, false));
      p.getOutline().setVisible(true);

      // Configure chart title
      internalChart.getTitle().getLabel().getCaption().setValue(title);
      internalChart.getTitle().getLabel().getCaption();

      // The legend text is set to 10 point; difference and bubble charts hide the legend later
      // anyway.
      internalChart.getLegend().getText().getFont().setSize(10);
      internalChart.getLegend().getText();

      // Configure chart series axes:
      if (internalChart instanceof ChartWithAxes) {
        // Axes are styled and the shared category series is attached to the X axis before any
        // value series, so every axis branch below only has to add series to the Y axis.
        configureAxes((ChartWithAxes) internalChart, option);
        addTextSeries((ChartWithAxes) internalChart);

        // Add the orthogonal series according to the chart type
        if (chartType == ChartType.DIFFERENCE) {
          addDifferenceSeries((ChartWithAxes) internalChart, option);
        } else if (chartType == ChartType.BUBBLE) {
          addBubbleSeries((ChartWithAxes) internalChart, option);
        } else
          addNumberSeries((ChartWithAxes) internalChart, option);

        // If PIE chart add both the Base Series and Orthogonal Series
      } else if (chartType == ChartType.PIE) {
        // This test always holds here, because only a PIE type produces a chart without axes.
        addPieSeries((ChartWithoutAxes) internalChart, option);

      }
    } catch (Exception ex) {
      // This also catches the ChartException thrown by the difference and bubble helpers when the
      // label count is wrong, so callers receive it as the cause of a build4 exception.
      throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build4"),
		      ex);
    }
    // The chart is stored in internalChart before it is configured, so after a failure partway
    // through, getInternalChart returns the partly built chart.
    return internalChart;
  }

  private void configureAxes(ChartWithAxes axes, int option) {
    // Axes
    Axis xAxisPrimary = axes.getPrimaryBaseAxes()[0];
    // The title shows only when it is non-null and non-empty; an empty string hides it just as
    // null does.
    if (xTitle != null && !xTitle.isEmpty()) {
      xAxisPrimary.getTitle().setVisible(true);
      xAxisPrimary.getTitle().getCaption().setValue(xTitle);
      xAxisPrimary.getTitle().getCaption();

      xAxisPrimary.setTitlePosition(Position.BELOW_LITERAL);
    } else {
      xAxisPrimary.getTitle().setVisible(false);
    }
    // A text axis makes X categorical, so points are spaced evenly in the order of xLabels rather
    // than by numeric value.
    xAxisPrimary.setType(AxisType.TEXT_LITERAL);

    xAxisPrimary.getMajorGrid().setTickStyle(TickStyle.BELOW_LITERAL);
    // The X axis crosses the Y axis at a value instead of at an axis end, and major grid lines are
    // drawn dotted grey.
    xAxisPrimary.getOrigin().setType(IntersectionType.VALUE_LITERAL);
    xAxisPrimary.getMajorGrid().getLineAttributes().setStyle(LineStyle.DOTTED_LITERAL); 
    xAxisPrimary.getMajorGrid().getLineAttributes().setColor(ColorDefinitionImpl.GREY());
    xAxisPrimary.getMajorGrid().getLineAttributes().setVisible(true);

    // font style for the labels of the X axis
    xAxisPrimary.getLabel().getCaption().getFont().setRotation(90.0);
    xAxisPrimary.getLabel().getCaption().getFont().setSize(8);
    xAxisPrimary.getLabel().getCaption();

    // Y-Axis
    // we get the primary Y axis from the X axis.
    Axis yAxisPrimary = axes.getPrimaryOrthogonalAxis(xAxisPrimary);
    // Same non-null, non-empty rule as the X title, but the title is placed to the left of the
    // axis.
    if (yTitle != null && !yTitle.isEmpty()) {
      yAxisPrimary.getTitle().setVisible(true);
      yAxisPrimary.getTitle().getCaption().setValue(yTitle);
      yAxisPrimary.getTitle().getCaption();

      yAxisPrimary.setTitlePosition(Position.LEFT_LITERAL);
    } else {
      yAxisPrimary.getTitle().setVisible(false);
    }
    // A linear Y axis holds the numeric values; its labels below are set to 6 point.
    yAxisPrimary.setType(AxisType.LINEAR_LITERAL);
    yAxisPrimary.getMajorGrid().setTickStyle(TickStyle.LEFT_LITERAL);
    yAxisPrimary.getOrigin().setType(IntersectionType.VALUE_LITERAL);

    // font style for the labels of the Y axis
    yAxisPrimary.getLabel().getCaption().getFont().setSize(6);
    yAxisPrimary.getLabel().getCaption();

    // The dotted grey major grid matches the X axis styling.
    yAxisPrimary.getMajorGrid().getLineAttributes().setStyle(LineStyle.DOTTED_LITERAL); 
    yAxisPrimary.getMajorGrid().getLineAttributes().setColor(ColorDefinitionImpl.GREY());
    yAxisPrimary.getMajorGrid().getLineAttributes().setVisible(true);
  }

  private void addTextSeries(ChartWithAxes axes) {
	// Create base series
    Axis xAxisPrimary = axes.getPrimaryBaseAxes()[0];
    // The base series holds the category labels; one series definition on the X axis carries it
    // for every axis chart type.
    TextDataSet textYValues = TextDataSetImpl.create(xLabels);
    Series seCategory = SeriesImpl.create();
    seCategory.setDataSet(textYValues);
    SeriesDefinition sdX = SeriesDefinitionImpl.create();
    xAxisPrimary.getSeriesDefinitions().add(sdX);
    sdX.getSeries().add(seCategory);
  }
  
  private void addNumberSeries(ChartWithAxes axes, int option) {
    Series orthogonalSeries = null;
    Axis xAxisPrimary = axes.getPrimaryBaseAxes()[0];
    Axis orthogonalAxis = axes.getPrimaryOrthogonalAxis(xAxisPrimary);
    // Create orthogonal series
    SeriesDefinition sdSeries = SeriesDefinitionImpl.create();
    // A single series definition holds every value series, so they all share one palette.
    orthogonalAxis.getSeriesDefinitions().add(sdSeries);
    sdSeries.getSeriesPalette().shift(0);

    // Create the series according the types
    for (int i = 0; i < seriesLabels.length; i++) {
      // The loop runs over seriesLabels, not seriesCount, so seriesData needs at least as many
      // rows as there are labels; for example, two labels and a 2 x 12 matrix give two series of
      // 12 values each.
      NumberDataSet orthoValues = NumberDataSetImpl.create(seriesData[i]);

      // Difference, bubble and pie types never reach this method, because buildChart sends them to
      // their own helpers.
      switch (chartType) {
      case BAR:
        orthogonalSeries = createBarSeries();
        break;
      case LINE:
        orthogonalSeries = createLineSeries();
        break;
      case SCATTER:
        orthogonalSeries = createScatterSeries();
        break;
      case AREA:
        orthogonalSeries = createAreaSeries();
        break;
      default:
        break;
      }

      // The label becomes the series identifier, which names the series in the legend.
      orthogonalSeries.setSeriesIdentifier(seriesLabels[i]);
      orthogonalSeries.setDataSet(orthoValues);
      orthogonalSeries.getLabel().setVisible(true);
      // Value labels are shown at 8 point and turned 90 degrees, like the category labels.
      orthogonalSeries.getLabel().getCaption().getFont().setRotation(90.0);
      orthogonalSeries.getLabel().getCaption().getFont().setSize(8);
      orthogonalSeries.getLabel().getCaption();

      sdSeries.getSeries().add(orthogonalSeries);
    }
  }

  @SneakyThrows
  private void addDifferenceSeries(ChartWithAxes axes, int option) {
    // The legend is hidden because the two input rows are merged into a single difference series.
    axes.getLegend().setVisible(false);

    // Exactly two label entries are required; any other count throws build5, which buildChart
    // wraps in build4.
    if (seriesLabels.length != 2) {
      throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build5"),
		      null);
    }

    Axis xAxisPrimary = axes.getPrimaryBaseAxes()[0];
    Axis orthogonalAxis = axes.getPrimaryOrthogonalAxis(xAxisPrimary);

    SeriesDefinition sdSeries = SeriesDefinitionImpl.create();
    orthogonalAxis.getSeriesDefinitions().add(sdSeries);
    sdSeries.getSeriesPalette().shift(0);

    // Row 0 supplies each entry's first value and row 1 its second; for example, rows {5, 3} and
    // {2, 4} give entries (5, 2) and (3, 4), and row 1 must be at least as long as row 0.
    DifferenceEntry[] entries = new DifferenceEntry[seriesData[0].length];
    for (int e = 0; e < seriesData[0].length; e++) {
      entries[e] = new DifferenceEntry(seriesData[0][e], seriesData[1][e]);
    }
    DifferenceDataSet values = DifferenceDataSetImpl.create(entries);

    // The difference series is drawn as a curve with its labels above the points at 8 point.
    DifferenceSeries diffSeries = (DifferenceSeries) DifferenceSeriesImpl.create();
    diffSeries.setLabelPosition(Position.ABOVE_LITERAL);
    diffSeries.setCurve(true);

    diffSeries.setDataSet(values);
    diffSeries.getLabel().setVisible(true);
    diffSeries.getLabel().getCaption().getFont().setSize(8);
    diffSeries.getLabel().getCaption();

    sdSeries.getSeries().add(diffSeries);

    // Fill series using series palette
    sdSeries.getSeriesPalette().shift(0);

    // A two-colour fill, cyan then red, is inserted at palette index 0 after the series is added,
    // so the series picks up this fill rather than the default first colour.
    MultipleFill newFill = MultipleFillImpl.create();
    newFill.getFills().add(ColorDefinitionImpl.CYAN());
    newFill.getFills().add(ColorDefinitionImpl.RED());

    sdSeries.getSeriesPalette().getEntries().add(0, newFill);


  }

  @SneakyThrows
  private void addBubbleSeries(ChartWithAxes axes, int option) {
    // As with the difference chart, the legend is hidden and exactly two label entries are
    // required, otherwise build6 is thrown and then wrapped in build4.
    axes.getLegend().setVisible(false);
    if (seriesLabels.length != 2) {
      throw new ChartException(ExceptionType.ERROR, Messages.getString("error.chart.build6"),
		      null);
    }

    Axis xAxisPrimary = axes.getPrimaryBaseAxes()[0];
    Axis orthogonalAxis = axes.getPrimaryOrthogonalAxis(xAxisPrimary);

    SeriesDefinition sdSeries = SeriesDefinitionImpl.create();
    orthogonalAxis.getSeriesDefinitions().add(sdSeries);
    sdSeries.getSeriesPalette().shift(0);

    // Row 0 gives each bubble's value and row 1 its size, matching BubbleEntry's value and size
    // arguments; for example, rows {10, 20} and {1, 3} give bubbles of value 10 with size 1 and
    // value 20 with size 3.
    BubbleEntry[] entries = new BubbleEntry[seriesData[0].length];
    for (int e = 0; e < seriesData[0].length; e++) {
      entries[e] = new BubbleEntry(seriesData[0][e], seriesData[1][e]);
    }
    BubbleDataSet values = BubbleDataSetImpl.create(entries);

    Series bubbleSeries = BubbleSeriesImpl.create();
    bubbleSeries.setLabelPosition(Position.ABOVE_LITERAL);

    bubbleSeries.setDataSet(values);
    bubbleSeries.getLabel().setVisible(true);
    bubbleSeries.getLabel().getCaption().getFont().setSize(8);
    bubbleSeries.getLabel().getCaption();

    sdSeries.getSeries().add(bubbleSeries);
  }

  /**
   * Factory used by addNumberSeries for LINE charts; the labels sit above each point.
   */
  private static Series createLineSeries() {
    Series series = LineSeriesImpl.create();
    series.setLabelPosition(Position.ABOVE_LITERAL);
    return series;

  }

  /**
   * Bar labels are placed outside the bar rather than above a point.
   */
  private static Series createBarSeries() {
    Series series = BarSeriesImpl.create();
    series.setLabelPosition(Position.OUTSIDE_LITERAL);
    return series;
  }

  private static Series createDifferenceSeries() {
    DifferenceSeries series = (DifferenceSeries) DifferenceSeriesImpl.create();
    series.setLabelPosition(Position.ABOVE_LITERAL);
    series.setCurve(true);

    return (series);
  }

  /**
   * Factory used for SCATTER charts, with labels above each point.
   */
  private static Series createScatterSeries() {
    Series series = ScatterSeriesImpl.create();
    series.setLabelPosition(Position.ABOVE_LITERAL);
    return series;
  }

  private static Series createBubbleSeries() {
    Series series = BubbleSeriesImpl.create();
    series.setLabelPosition(Position.ABOVE_LITERAL);
    return series;
  }

  /**
   * Area series are translucent, so an area drawn later does not fully hide the ones behind it.
   */
  private static Series createAreaSeries() {
    AreaSeries series = (AreaSeries) AreaSeriesImpl.create();
    series.setTranslucent(true);
    series.setLabelPosition(Position.ABOVE_LITERAL);
    return (series);
  }

  private static Series createPieSeries() {
    return PieSeriesImpl.create();
  }

  /**
   * Builds a pie by nesting the value series definition inside the category definition, the layout
   * BIRT uses for charts without axes.
   */
  private void addPieSeries(ChartWithoutAxes pieChart, int option) {
    
    Series seCategory = null;
    SeriesDefinition sdX = null;
    SeriesDefinition sdY = null;

    // Create base series
    TextDataSet textYValues = TextDataSetImpl.create(xLabels);
    // The category labels drive the slice names; the palette is on the category definition, so
    // each category slice gets its own colour.
    seCategory = SeriesImpl.create();
    seCategory.setDataSet(textYValues);
    sdX = SeriesDefinitionImpl.create();
    sdX.getSeriesPalette().shift(0);
    pieChart.getSeriesDefinitions().add(sdX);
    sdX.getSeries().add(seCategory);

    // Create orthogonal series
    sdY = SeriesDefinitionImpl.create();
    // The value definition is added under sdX, not to the chart, so each value series is split by
    // the categories of sdX.
    sdX.getSeriesDefinitions().add(sdY);

    NumberDataSet orthoValues = null;
    Series orthogonalSeries = null;

    // This loop runs over the rows of seriesData, unlike addNumberSeries, so seriesLabels needs at
    // least seriesCount entries; each row becomes its own pie series.
    for (int i = 0; i < seriesData.length; i++) {
      orthoValues = NumberDataSetImpl.create(seriesData[i]);
      orthogonalSeries = PieSeriesImpl.create();
      orthogonalSeries.setDataSet(orthoValues);
      orthogonalSeries.setSeriesIdentifier(seriesLabels[i]);
      sdY.getSeries().add(orthogonalSeries);
      orthogonalSeries.getLabel().getCaption().getFont().setSize(8);
      orthogonalSeries.getLabel().getCaption();

    }
  }

  /**
   * Get the internal BIRT Chart object.
   * 
   * @return The internal BIRT Chart object.  
   */  
  public Chart getInternalChart() {
    // Returns null until buildChart has run; after that it returns the chart from the most recent
    // call.
    return internalChart;
  }

  /**
   * Get the Chart title.
   * 
   * @return The Chart title.  
   */  
  public String getTitle() {
    // Returns the title taken from the last loadHeader call, or null before any header is loaded.
    return title;
  }

  /**
   * Get the Chart type.
   * 
   * @return The Chart type.  
   */  
  public ChartType getType() {
    return chartType;
  }

  /**
   * Takes effect on the next buildChart, but a later loadHeader overwrites it with the header's
   * type.
   */
  public void setType(ChartType value) {
    this.chartType = value;
  }

  public boolean get3d() {
    // Reports the depth flag buildChart will read; it is true on a new instance.
    return threeD;
  }

  /**
   * Must be set before buildChart; it changes only bar, pie, line and area charts.
   */
  public void set3d(boolean value) {
    this.threeD = value;
  }

}
