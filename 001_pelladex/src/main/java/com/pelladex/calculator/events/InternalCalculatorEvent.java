package com.pelladex.calculator.events;

import com.pelladex.calculator.Operation;

import java.util.EventObject;

/**
 * Carries an operation together with its computed result; the operation is also the event source,
 * so it must not be null, as EventObject rejects a null source.
 */
public class InternalCalculatorEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private Operation operation = null;
	private double result = 0;
	
	/**
	 * @return the operation
	 */
	public Operation getOperation() {
		return operation;
	}
	
	/**
	 * @return the result
	 */
	public double getResult() {
		return result;
	}

	/**
	 * @param operation the operation, also used as event source
	 * @param result the result
	 */
	public InternalCalculatorEvent(Operation operation, double result) {
		super(operation);
		this.operation = operation;
		this.result = result;
	}
}
