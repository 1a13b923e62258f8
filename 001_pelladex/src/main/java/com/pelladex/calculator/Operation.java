/*
 * Holds one calculator step: the operand, the operation type and a percentage flag, set only by
 * the constructor and read back for calculation and history display.
 */
package com.pelladex.calculator;

public class Operation {
	
	private double number = 0.0;
	private Calculator.OperationType opType = null;
	private boolean percentage = false;
	
	public Operation(double number, Calculator.OperationType type,boolean percentage) {
		this.number = number;
		opType = type;
		this.percentage = percentage;
	}
	public double getNumber() {
		return number;
	}
	public Calculator.OperationType getOpType() {
		return opType;
	}
	public boolean isPercentage() {
		return percentage;
	}

}
