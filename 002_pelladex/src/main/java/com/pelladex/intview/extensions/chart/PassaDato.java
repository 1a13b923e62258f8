/*
 * Carries one executed chart from the worker thread to the UI task: its type, query result,
 * resolved SQL, title, axes, info and click parameter. ChartThread.creaGrafico fills one per
 * successful query, and popolaPannello reads it back by index.
 */
package com.pelladex.intview.extensions.chart;

public class PassaDato {

	private String scelta = null;
	/**
	 * Query result text, inserted into the chart page's script call; "[]" or "" means the chart is
	 * not shown.
	 */
	private String json = null;
	private String sql = null;
	private String titolo = null;
	private String assi = null;
	private String info = null;
	private String clickmax = null;

	/**
	 * Repeats the null initializers; every getter returns null until its setter is called.
	 */
	public PassaDato() {
		scelta = null;
		json = null;
		sql = null;
		titolo = null;
		assi = null;
		info = null;
		clickmax = null;
	}
	public String getScelta() {
		return scelta;
	}

	public void setScelta(String scelta) {
		this.scelta = scelta;
	}
	
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
	
	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
	public String getTitolo() {
		return titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	public String getAssi() {
		return assi;
	}

	public void setAssi(String assi) {
		this.assi = assi;
	}
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
	public String getClickmax() {
		return clickmax;
	}

	public void setClickmax(String clickmax) {
		this.clickmax = clickmax;
	}
}
