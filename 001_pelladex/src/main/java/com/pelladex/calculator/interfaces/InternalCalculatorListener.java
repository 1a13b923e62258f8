/*
 * Callback contract with three methods, each receiving an InternalCalculatorEvent, so implementers
 * can handle stack and result notifications separately.
 */
package com.pelladex.calculator.interfaces;

import com.pelladex.calculator.events.InternalCalculatorEvent;

import java.util.EventListener;

public interface InternalCalculatorListener extends EventListener { 
	public void clearStack(InternalCalculatorEvent evt);
	public void updateStack(InternalCalculatorEvent evt);
	public void updateResult(InternalCalculatorEvent evt);
}
