package com.pelladex.calculator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.pelladex.intview.video.IntViewEnviroment;

/** The calculator's keys, as a user presses them (Italian client locale: decimal comma). */
class CalculatorUITest {

	private Display display;

	@AfterEach
	void close() {
		// Null when the test never opened the UI, as in the direct Calculator test.
		if (display != null)
			display.dispose();
	}

	private CalculatorUI open() {
		// Set before the UI is built, since every expected string below uses the Italian decimal
		// comma.
		IntViewEnviroment.setClientLocale(Locale.ITALY);
		display = Display.getDefault();
		CalculatorUI ui = new CalculatorUI(new Shell(display));
		ui.open();
		return ui;
	}

	private static void press(CalculatorUI ui, String... keys) {
		for (String key : keys)
			button(ui, key).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	/**
	 * Only children of a Canvas are searched, and each of them is cast to Button; AssertionError
	 * when no key has this text.
	 */
	private static Button button(CalculatorUI ui, String key) {
		for (Control c : ui.resultText.getShell().getChildren())
			if (c instanceof Canvas)
				for (Control b : ((Canvas) c).getChildren())
					if (((Button) b).getText().equals(key))
						return (Button) b;
		throw new AssertionError("no key " + key);
	}

	private static List<String> stack(CalculatorUI ui) {
		List<String> rows = new ArrayList<>();
		// Column 0, a space, then columns 1 and 2 joined with no separator, e.g. "=", " ",
		// "10,00000" and "%" give "= 10,00000%".
		for (TableItem item : ui.stackTable.getItems())
			rows.add(item.getText(0) + " " + item.getText(1) + item.getText(2));
		return rows;
	}

	@Test
	void percentDecimalsAndTheStackAsAUserKeysThem() {
		CalculatorUI ui = open();
		// One-element array because the listener lambda cannot assign a local variable.
		double[] returned = new double[1];
		ui.addCalculatorListener(e -> returned[0] = e.getValueDbl());

		// 200 + 10 % = : the percentage is of the running total
		press(ui, "2", "0", "0", "+", "1", "0", "%", "=");
		assertEquals("220,00000", ui.resultText.getText());
		assertEquals(List.of("+ 200,00000", "= 10,00000%", "T 220,00000"), stack(ui));

		// after a result the sign key changes the number shown and the sign of the one typed next
		press(ui, "Cl", "5", "+", "-");
		assertEquals("-5,00000", ui.resultText.getText());
		press(ui, "3", "=");
		assertEquals("2,00000", ui.resultText.getText());
		assertEquals(List.of("+ 5,00000", "= -3,00000", "T 2,00000"), stack(ui));
		// and the comma starts a new decimal number
		press(ui, "Cl", "5", "+", ",", "5", "=");
		assertEquals("5,50000", ui.resultText.getText());

		// two decimals, then 1,5 * 3 =
		Combo decimals = null;
		for (Control c : ui.resultText.getShell().getChildren())
			if (c instanceof Combo)
				decimals = (Combo) c;
		decimals.select(3);
		// select() fires no Selection event, so the listener is notified by hand.
		decimals.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		press(ui, "Cl", "1", ",", "5", "*", "3", "=");
		assertEquals("4,50", ui.resultText.getText());

		// the stack is the memory: a double click brings a value back to the display
		ui.stackTable.select(0);
		ui.stackTable.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
		assertEquals("1,50", ui.resultText.getText());

		// division by zero with fixed decimals gives 0
		press(ui, "Cl", "5", "/", "0", "=");
		assertEquals("0,00", ui.resultText.getText());

		// R returns the shown value to the caller
		press(ui, "7", "R");
		assertEquals(7, returned[0]);
	}

	@Test
	void divisionByZeroInAutoDecimalsIsInfinite() throws Exception {
		// Straight on Calculator, without the UI or its decimals setting.
		Calculator calc = new Calculator();
		calc.calculate(new Operation(5, Calculator.OperationType.DIV, false));
		calc.calculate(new Operation(0, Calculator.OperationType.EQUAL, false));
		assertEquals(Double.POSITIVE_INFINITY, calc.getResult());
	}
}
