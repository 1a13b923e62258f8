/*
 * Plain holder for a chart view entry: numeric id, title, video file, video format and user-view
 * text. Every field is null until its setter is called.
 */
package com.pelladex.intview.extensions.chart;

public class ChartView {

	private Integer chartID = null;
	private String chartTit = null;
	private String chartVideoFile = null;
	private String chartVideoFormat = null;
	private String chartUserView = null;

	/**
	 * Sets three fields to null again, which their initializers already did; the id and the user
	 * view stay null from their initializers.
	 */
	public ChartView() {
		chartVideoFile = null;
		chartVideoFormat = null;
		chartTit = null;
	}

	public String getChartVideoFile() {
		return chartVideoFile;
	}

	public void setChartVideoFile(String chartVideoFile) {
		this.chartVideoFile = chartVideoFile;
	}

	public String getChartVideoFormat() {
		return chartVideoFormat;
	}

	public void setChartVideoFormat(String chartVideoFormat) {
		this.chartVideoFormat = chartVideoFormat;
	}

	public String getChartTit() {
		return chartTit;
	}

	public void setChartTit(String chartTit) {
		this.chartTit = chartTit;
	}

	public Integer getChartId() {
		return chartID;
	}

	public void setChartId(Integer chartID) {
		this.chartID = chartID;
	}
	public String getChartUserView() {
		return chartUserView;
	}

	public void setChartUserView(String chartUserView) {
		this.chartUserView = chartUserView;
	}

}
