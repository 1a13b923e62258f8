package com.pelladex.intview.video.customactions.parms;

import com.pelladex.intview.video.customactions.parms.SqlParams.ParmType;

/**
 * One parameter of a parameter definition (see SqlParams): type, caption, default value and the
 * type-specific length (STRING), precision and scale (NUMBER) or date pattern (DATE).
 */
public class SqlParam {

	private ParmType type;
	private String caption;
	private String dft;
	private int length;
	/**
	 * Only the fields for the type apply: length for STRING, precision and scale for NUMBER, and
	 * datePattern for DATE. The rest keep 0 or null.
	 */
	private int precision;
	private int scale;
	private String datePattern;

	public ParmType getType() {
		return type;
	}

	public void setType(ParmType type) {
		this.type = type;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDft() {
		return dft;
	}

	public void setDft(String dft) {
		this.dft = dft;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}
}
