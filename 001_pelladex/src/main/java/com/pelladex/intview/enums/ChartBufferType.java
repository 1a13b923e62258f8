/*
 * Maps one-letter buffer codes to chart buffer kinds, from INIT through SHOW.
 */
package com.pelladex.intview.enums;

public enum ChartBufferType {
	INIT, HEADER, SERIES, XVALUES, SERIEVALUES,
	/* SHOW = for show graph */
	SHOW;

	/**
	 * The match is exact and case-sensitive, so "O" gives SHOW and unknown codes give null. A null
	 * argument throws NullPointerException.
	 */
	public static synchronized ChartBufferType getChartBufferTypeByString(String bufferType) {
		if (bufferType.equals("I")) {
			return INIT;
		} else if (bufferType.equals("H")) {
			return HEADER;
		} else if (bufferType.equals("S")) {
			return SERIES;
		} else if (bufferType.equals("X")) {
			return XVALUES;
		} else if (bufferType.equals("V")) {
			return SERIEVALUES;
		} else if (bufferType.equals("O")) {
			return SHOW;
		}
		return null;
	}
}
