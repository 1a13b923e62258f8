/*
 * Holds one chart as plain values: its id, title, SQL text, parameters, time, owning user and
 * info, each null until a setter fills it. ActionsChartManager fills these from the ivchart
 * columns and writes them back when saving, and the assign dialog shows the id, title and SQL in
 * its first table.
 */
package com.pelladex.intview.extensions.chart;

public class ActionChart {
	private Integer chartID=null;
	private String chartTit=null;
	private String chartSql=null;
	private String chartParams=null;
	private String chartTime=null;
	private String chartUser=null;
	private String chartInfo=null;
    public ActionChart() {
        chartSql=null;
        chartID=null;
        chartParams=null;
        chartTit=null;
        chartTime=null;
        chartInfo=null;

    }	
    public String getChartSql() {
        return chartSql;
    }    
    public void setChartSql(String chartSql) {
    	this.chartSql = chartSql;
    }	 
    /**
     * The accessor pair is spelled Parms while the field is chartParams; the manager maps it to
     * the chartparms column.
     */
    public String getChartParms() {
        return chartParams;
    }    
    public void setChartParms(String chartParams) {
    	this.chartParams = chartParams;
    }	  
    public String getChartTit() {
        return chartTit;
    }    
    public void setChartTit(String chartTit) {
    	this.chartTit = chartTit;
    }	     
    public String getChartTime() {
        return chartTime;
    }    
    public void setChartTime(String chartTime) {
    	this.chartTime = chartTime;
    }	   
    /**
     * The id is an Integer, so callers that call toString on it, as the assign dialog does, need
     * it set first.
     */
    public Integer getChartId() {
        return chartID;
    }    
    public void setChartId(Integer chartID) {
    	this.chartID = chartID;
    }	    
    public String getChartUser() {
        return chartUser;
    }    
    public void setChartUser(String chartUser) {
    	this.chartUser = chartUser;
    }	     
    public String getChartInfo() {
        return chartInfo;
    }    
    public void setChartInfo(String chartInfo) {
    	this.chartInfo = chartInfo;
    }	

}
