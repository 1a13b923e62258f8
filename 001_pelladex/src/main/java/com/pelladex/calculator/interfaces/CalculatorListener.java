/*
 * Callback contract: implementers are handed a CalculatorEvent through calcReturnValue, following
 * Java's EventListener marker convention.
 */
package com.pelladex.calculator.interfaces;

import com.pelladex.calculator.events.CalculatorEvent;

import java.util.EventListener;

public interface CalculatorListener extends EventListener { 
	public void calcReturnValue(CalculatorEvent evt);
}
