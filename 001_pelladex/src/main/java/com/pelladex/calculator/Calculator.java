package com.pelladex.calculator;

import com.pelladex.calculator.events.InternalCalculatorEvent;
import com.pelladex.calculator.interfaces.InternalCalculatorListener;
import com.pelladex.intview.video.IntViewEnviroment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Vector;

/**
 * Logic of a calculator that works as a HP.
 */
public class Calculator {
	/**
	 * Event type to fire.
	 */
	private enum EventsType {
		/**
		 * Update the operation stack.
		 */
		UPDATE_STACK,
		/**
		 * Update the result.
		 */
		UPDATE_RESULT,
		/**
		 * Clear the operation stack.
		 */
		CLEAR_STACK
	}

	/**
	 * Supported operation to calculate.
	 */
	public enum OperationType {
		/**
		 * Add operation.
		 */
		ADD("+"),
		/**
		 * Subtract operation.
		 */
		SUB("-"),
		/**
		 * Multiply operation.
		 */
		MULT("*"),
		/**
		 * Divide operation.
		 */
		DIV("/"),
		/**
		 * Equal operation.
		 */
		EQUAL("="),
		/**
		 * Total operation.
		 */
		TOTAL("T"),
		/**
		 * Clear all operation.
		 */
		CLEAR_ALL("CL");

		/**
		 * Operation text.
		 */
		private String opText = null;

		/**
		 * Creates a new OperationType with a text associated.
		 * 
		 * @param textOp
		 *            the text.
		 */
		private OperationType(String textOp) {
			opText = textOp;
		}

		/**
		 * Returns the text of an operation.
		 * 
		 * @return the text.
		 */
		public String getOpText() {
			return opText;
		}
	}

	/**
	 * List of listeners.
	 */
	private Vector<InternalCalculatorListener> listeners = null;
	/**
	 * Stack of mathematical operation.
	 */
	private Vector<Operation> stack = null;
	/**
	 * Result of the operation.
	 */
	private double result = 0;
	/**
	 * Last operation.
	 */
	private OperationType lastOperation = null;
	/**
	 * Number of decimal to show.
	 */
	private int numOfDecimal = -1;

	/**
	 * Constant value to use AUTO as decimal number.
	 */
	public static final int AUTO_ADJUST_DECIMAL = -1;
	/**
	 * Number formatter for numbers.
	 */
	private DecimalFormat numberFormatter = null;

	/**
	 * Call to {@link Calculator#localInit()} to initiate variables and
	 * structures.
	 */
	public Calculator() {
		// init information
		localInit();
	}

	/**
	 * Calculate the operation and add it to the stack. If the operation is EQUAL, then the TOTAL is
	 * automatically added to the stack. After a CLEAR_ALL action the result is ZERO; after an EQUAL/CLEAR_ALL
	 * action the current pending operation is ADD.
	 * 
	 * @param oper
	 *            the operation to calculate.
	 * @return <tt>true</tt> if the operation is successfully calculated and put on the stack. <tt>false</tt> otherwise.
	 * @throws Exception
	 */
	public boolean calculate(Operation oper) throws Exception {
		try {
			if (oper.getOpType() == OperationType.CLEAR_ALL) {
				clearOperation();
				return true;
			}
			double d = oper.getNumber();
			if (oper.isPercentage()) {
				// A percentage operand becomes a share of the running result: with result 200 and
				// number 10, d is 20, rounded to the configured decimals.
				d = fixDecimal(getResult() / 100 * oper.getNumber());
			}
			// The pending operator applied here is the previous one, not oper's own type: entering
			// "5 +" then "3 =" adds 3 under the stored ADD. EQUAL and TOTAL have no case, so
			// lastOperation must never hold them when this runs.
			switch (lastOperation) {
			case ADD:
				setResult(getResult() + d);
				break;
			case DIV:
				// Dividing by zero yields infinity or NaN rather than an exception; fixDecimal
				// then turns it to 0 when decimals are fixed, or keeps it in auto mode.
				setResult(getResult() / d);
				break;
			case MULT:
				// A percentage under MULT replaces the result with the already computed share, so
				// 200 * 10% gives 20, not 200 * 20.
				setResult(oper.isPercentage() ? d : getResult() * d);
				break;
			case SUB:
				setResult(getResult() - d);
				break;
			}
		} catch (Exception e) {
			// some error ... ignore calculation
			return false;
		}
		// add the operation
		addStack(oper);

		// Stored only after a successful calculation, so a failed step leaves the pending operator
		// unchanged and nothing is added to the stack.
		lastOperation = oper.getOpType();
		if (oper.getOpType() == OperationType.EQUAL) {
			// The TOTAL row is pushed after the EQUAL row so listeners draw the operand first and
			// the total below it.
			addStack(new Operation(getResult(), OperationType.TOTAL,false));
			// convert the total to an add operation
			lastOperation = OperationType.ADD;
		}

		return true;
	}

	/**
	 * Initiate the calculator.
	 */
	private void localInit() {
		listeners = new Vector<InternalCalculatorListener>();
		stack = new Vector<Operation>();
		clearOperation();
	}

	/**
	 * Clear the operation stack, set result to zero and last operation to add.
	 */
	private void clearOperation() {
		clearStack();
		setResult(0);
		lastOperation = OperationType.ADD;
	}

	/**
	 * Add a new listener to this calculator.
	 * 
	 * @param listener
	 *            the new listener.
	 */
	public synchronized void addCalculatorListener(InternalCalculatorListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove a listener from this calculator.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public synchronized void removeCalculatorListener(InternalCalculatorListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fires the calc event.
	 * 
	 * @param calcEvent
	 *            the calc event.
	 * @param eventType
	 *            the type of event to call.
	 */
	protected void fireCalculatorEvent(InternalCalculatorEvent calcEvent, EventsType eventType) {
		Iterator<InternalCalculatorListener> i = listeners.iterator();
		while (i.hasNext()) {
			InternalCalculatorListener l = (InternalCalculatorListener) i.next();
			switch (eventType) {
			case UPDATE_STACK:
				l.updateStack(calcEvent);
				break;
			case CLEAR_STACK:
				l.clearStack(calcEvent);
				break;
			case UPDATE_RESULT:
				l.updateResult(calcEvent);
				break;
			}
		}
	}

	/**
	 * Returns the actual result of the calculation.
	 * 
	 * @return the result of the calculation.
	 */
	public double getResult() {
		return result;
	}

	/**
	 * Changes the result of the calculation.
	 * 
	 * @param newResult
	 *            the new result.
	 */
	protected void setResult(double newResult) {
		newResult = fixDecimal(newResult);

		// Listeners are told only when the rounded value differs, so repeating the same result
		// fires no UPDATE_RESULT.
		if (result != newResult) {
			// The event carries a dummy operation with a null type; listeners must read only the
			// result from it.
			fireCalculatorEvent(new InternalCalculatorEvent(new Operation(0, null, false), newResult), EventsType.UPDATE_RESULT);
		}
		result = newResult;
	}

	/**
	 * Fix the decimals of the given number. 
	 * 
	 * @param number the number.
	 * @return the number rounded to the configured decimals, or unchanged in auto mode.
	 */
	private double fixDecimal(double number) {
		// BigDecimal throws on NaN or infinity, which is why the fixed-decimal path falls back to
		// 0.
		if (getNumOfDecimal() != AUTO_ADJUST_DECIMAL) {
			try {
				BigDecimal bd = new BigDecimal(number);
				// HALF_UP on the exact binary value: 2.675 is stored slightly below itself, so at
				// two decimals it may give 2.67.
				return bd.setScale(getNumOfDecimal(), BigDecimal.ROUND_HALF_UP).doubleValue();
			} catch (Exception e) {
				//Invalid number; result zero
				return 0;
			}
		}
		return number;
	}
	
	/**
	 * Returns the actual decimal number.
	 * 
	 * @return the actual decimal number.
	 */
	public int getNumOfDecimal() {
		return numOfDecimal;
	}

	/**
	 * Changes the decimal number of the calculations and resultS.
	 * 
	 * @param numOfDecimal
	 *            the new decimal number.
	 */
	public void setNumOfDecimal(int numOfDecimal) {
		// The formatter is rebuilt lazily on the next format or parse, so the new precision shows
		// from then on.
		if (this.numOfDecimal != numOfDecimal) {
			// reset the formatter
			numberFormatter = null;
		}
		this.numOfDecimal = numOfDecimal;
	}

	/**
	 * Returns a formatted number, using the actual formatter. If the formatter
	 * not exists then it is created.
	 * 
	 * @param number
	 *            the number to be formatted.
	 * @return the string value of the number.
	 */
	public String getFormattedNumber(double number) throws Exception {
		if (numberFormatter == null) {
			loadFormatter();
		}
		return numberFormatter.format(number);
	}

	/**
	 * Returns a parsed number from a formatted text. I used the actual
	 * formatter. If the formatter is <tt>null</tt> then will be created.
	 * 
	 * @param number
	 *            the text of a formatted number.
	 * @return the double value of the text.
	 */
	public double parseNumber(String number) throws Exception {
		if (numberFormatter == null) {
			loadFormatter();
		}
		return numberFormatter.parse(number).doubleValue();
	}

	/**
	 * Creates a new instance of number formatter.
	 */
	private void loadFormatter() {
		String fs = "#,##0";
		int d = getNumOfDecimal();
		if (d == AUTO_ADJUST_DECIMAL) {
			// Auto mode still formats and parses with five decimals, even though results are left
			// unrounded.
			d = 5;
		}
		// Example: d = 2 builds "#,##0.00"; d = 0 leaves "#,##0" with no decimal point.
		for (int i = 0; i < d; i++) {
			if (i == 0) {
				fs += ".";
			}
			fs += "0";
		}
		// Grouping and decimal separators follow the client locale, so parsing of vResult text
		// depends on that locale.
		numberFormatter = new DecimalFormat(fs, new DecimalFormatSymbols(IntViewEnviroment.getClientLocale()));
	}

	/**
	 * Clear the operation stack and fire a CLEAR_STACK event.
	 */
	private void clearStack() {
		stack.clear();
		// Fired even when the stack is already empty, which includes construction, before any
		// listener is added.
		fireCalculatorEvent(new InternalCalculatorEvent(new Operation(0, null, false), 0), EventsType.CLEAR_STACK);
	}

	/**
	 * Add an operation to the operation stack.
	 * 
	 * @param oper
	 *            the operation to add.
	 */
	private void addStack(Operation oper) {
		stack.add(oper);
		// The event result is always 0; listeners read the value from the operation.
		fireCalculatorEvent(new InternalCalculatorEvent(oper, 0), EventsType.UPDATE_STACK);
	}
}
