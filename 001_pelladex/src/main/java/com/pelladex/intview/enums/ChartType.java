/*
 * Lists the chart kinds and converts both numeric codes "1" to "7" and localized labels from
 * Messages into constants.
 */
package com.pelladex.intview.enums;

import com.pelladex.intview.commons.Messages;

public enum ChartType {
	BAR, PIE, LINE, SCATTER, AREA, DIFFERENCE, BUBBLE;

	/**
	 * Codes follow declaration order, so "3" gives LINE; anything else returns null.
	 */
	public static synchronized ChartType getChartTypeByString(String type) {
		if (type.equals("1")) {
			return BAR;
		} else if (type.equals("2")) {
			return PIE;
		} else if (type.equals("3")) {
			return LINE;
		} else if (type.equals("4")) {
			return SCATTER;
		} else if (type.equals("5")) {
			return AREA;
		} else if (type.equals("6")) {
			return DIFFERENCE;
		} else if (type.equals("7")) {
			return BUBBLE;
		}
		return null;
	}

	/**
	 * Reads the label from Messages on every call rather than caching it.
	 */
	public final String getDescription() {
		switch (this) {
		case AREA:
			return Messages.getString("text.graph.area");
		case BAR:
			return Messages.getString("text.graph.bar");
		case BUBBLE:
			return Messages.getString("text.graph.bubble");
		case DIFFERENCE:
			return Messages.getString("text.graph.diff");
		case LINE:
			return Messages.getString("text.graph.line");
		case PIE:
			return Messages.getString("text.graph.pie");
		case SCATTER:
			return Messages.getString("text.graph.scatter");
		}
		return "";
	}

	/**
	 * Compares against each constant's current label, so the input must be the exact localized
	 * text; if two labels match, the earlier-declared constant wins.
	 */
	public static synchronized ChartType getChartTypeByDescription(String descr) {
		for (ChartType chType : values()) {
			if (chType.getDescription().equals(descr)) {
				return chType;
			}
		}
		return null;
	}
}
