package com.pelladex.calculator.events;

import java.util.EventObject;

/**
 * The Class CalculatorEvent.
 */
public class CalculatorEvent extends EventObject {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The value str. */
	private String valueStr = null;
	
	/** The value dbl. */
	private double valueDbl = 0;
	
	/**
	 * Gets the value str.
	 *
	 * @return the valueStr
	 */
	public String getValueStr() {
		return valueStr;
	}
	
	/**
	 * Gets the value dbl.
	 *
	 * @return the valueDbl
	 */
	public double getValueDbl() {
		return valueDbl;
	}

	/**
	 * Instantiates a new calculator event.
	 *
	 * @param source the source, also kept as the value str
	 * @param valueDbl the value dbl
	 */
	public CalculatorEvent(String source, double valueDbl) {
		super(source);
		// The source string doubles as the value string, so getSource() and getValueStr() return
		// the same object; a null source makes EventObject throw IllegalArgumentException.
		this.valueStr = source;
		this.valueDbl = valueDbl;
	}
}
