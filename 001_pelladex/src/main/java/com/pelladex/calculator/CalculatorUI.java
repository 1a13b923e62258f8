/*
 * Builds and runs an SWT calculator window that turns button clicks and typed keys into operations
 * for a Calculator and shows what it reports back. Each key goes through pressKey, which edits the
 * display text or sends an Operation to the Calculator. The Calculator then calls back
 * updateResult, updateStack or clearStack to refresh the display and the history table. A flag set
 * by updateResult makes the next digit start a new number instead of extending the result. The
 * window is either embedded in a parent composite's display or runs its own event loop, and the
 * "R" key hands the final value to registered CalculatorListeners.
 */
package com.pelladex.calculator;

import com.pelladex.calculator.events.CalculatorEvent;
import com.pelladex.calculator.events.InternalCalculatorEvent;
import com.pelladex.calculator.interfaces.CalculatorListener;
import com.pelladex.calculator.interfaces.InternalCalculatorListener;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.video.IntViewEnviroment;

import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CalculatorUI implements InternalCalculatorListener, Listener {

	private Composite parent = null;
	private Shell shell = null;
	Display display = null;
	Font font = null;
	Text resultText = null;
	Calculator calculator = null;
	private Listener buttonListener = null;
	/**
	 * Set by updateResult so the next digit or comma replaces the shown result instead of being
	 * appended to it.
	 */
	private boolean replaceOnNextInput = false;
	/**
	 * Set when the sign key is pressed on a shown result, so the number typed next keeps the minus.
	 */
	private boolean signOnNextInput = false;
	/**
	 * Toggled by the "%" key, attached to the next arithmetic Operation, and cleared by "C" and by
	 * each new result.
	 */
	private boolean percentMode = false;

	Table stackTable = null;
	Button equalsButton = null; 

	/**
	 * CalculatorListeners that receive the final value when "R" closes the window.
	 */
	private Vector listeners = null;

	/**
	 * Main - TEST
	 */
	public static void main(String[] args) {
		// Standalone there is no IntView session to set the client locale: the JVM's one is used.
		IntViewEnviroment.setClientLocale(Locale.getDefault());
		CalculatorUI ui = new CalculatorUI(null);
		ui.open();
	}

	public CalculatorUI(Composite parent) {

		this.parent = parent;

		// Must run before createWidgets, which registers this object on the calculator created
		// here.
		resetState();
		createWidgets();
	}

	public void open() {
		shell.open();

		// When embedded, the parent's event loop already dispatches events, so only the standalone
		// window runs its own loop.
		if(parent != null) return;

		while(!shell.isDisposed())
			if (!display.readAndDispatch()) display.sleep();
		display.dispose();

		// Standalone, closing the window ends the whole JVM.
		System.exit(0);
	}

	private void resetState() {
		calculator = new Calculator();
		listeners = new Vector();
	}

	private void createWidgets() {

		final CalculatorUI ui = this;

		// With no parent, this object owns a new Display; otherwise it shares the parent's
		// display.
		if (parent == null){
			Display.setAppName("Vela Calculator");
			display = new Display();
		}
		else  display = parent.getDisplay();

		shell = new Shell(display, SWT.CLOSE | SWT.TITLE);
		shell.setText("Vela Calc");

		// A missing icon is ignored: loadImage returns null on failure and the exception from
		// building the Image is swallowed.
		try {
			shell.setImage(new Image(display, loadImage("images/calc.gif")));
		} catch (Exception e) {
		}

		// The bold font is created by this class, so it is disposed when the shell closes.
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				try {
					font.dispose();
				} catch (Exception e2) {
				}
			}
		});

		GridLayout shellLayout = new GridLayout(3, false);
		shell.setLayout(shellLayout);

		// Result display
		resultText = new Text(shell, SWT.RIGHT | SWT.BORDER);
		resultText.setToolTipText(Messages.getString("tooltip.calc.result"));
		resultText.setEditable(false);

		GridData g1 = new GridData(GridData.FILL_HORIZONTAL);
		resultText.setLayoutData(g1);
		font = new Font(display, display.getSystemFont().getFontData()[0].getName(), 11, SWT.BOLD);
		resultText.setFont(font);
		resultText.setBackground(display.getSystemColor(SWT.COLOR_GREEN));

		// Decimal Combo
		Label label = new Label(shell, SWT.NONE);
		label.setText(Messages.getString("text.calc.decnbr"));
		final Combo combo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		// WRATCH OUT THIS ... NEED VALUES to set numOfDecimal directly 0 - 9
		combo.setItems(new String[]{ Messages.getString("text.calc.autodec"), " 0 ", " 1 ", " 2 ", " 3 ", " 4 ", " 5 ", " 6 ", " 7 ", " 8 ", " 9 "});
		combo.setToolTipText(Messages.getString("text.calc.decnbr"));
		combo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Index 0 is the "auto" entry and maps to -1; entry k maps to k-1 decimals, e.g. "
				// 2 " at index 3 gives 2.
				int i = combo.getSelectionIndex() - 1;
				if(i < 0) i = -1;
				calculator.setNumOfDecimal(i);
			}
		});

		combo.select(0);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Buttons
		Canvas calcCanvas = new Canvas(shell, SWT.NONE);
		calcCanvas.setLayout(new GridLayout(4, false));

		// The filter sees KeyDown events for every shell on the display; handleEvent keeps only
		// those for this window.
		display.addFilter(SWT.KeyDown, ui);

		Button b = createButton(calcCanvas, "C", Messages.getString("text.calc.cancel")); // CANCEL
		b = createButton(calcCanvas, "Cl", Messages.getString("text.calc.cancelall")); // CLEAR ALL
		b = createButton(calcCanvas, "R", Messages.getString("text.calc.exitandreturn")); // RETURN
		// "R" returns a value to the embedding code, so it is enabled only when a parent exists.
		b.setEnabled(parent != null);
		b = createButton(calcCanvas, "+", Messages.getString("text.calc.add")); // ADD


		b = createButton(calcCanvas, "1", "1");
		b = createButton(calcCanvas, "2", "2");
		b = createButton(calcCanvas, "3", "3");
		b = createButton(calcCanvas, "--", Messages.getString("text.calc.sub")); // SUB

		b = createButton(calcCanvas, "4", "4");
		b = createButton(calcCanvas, "5", "5");
		b = createButton(calcCanvas, "6", "6");
		b = createButton(calcCanvas, "*", Messages.getString("text.calc.mult")); // MULTIPLY

		b = createButton(calcCanvas, "7", "7");
		b = createButton(calcCanvas, "8", "8");
		b = createButton(calcCanvas, "9", "9");
		b = createButton(calcCanvas, "/",Messages.getString("text.calc.div") ); // DIV

		b = createButton(calcCanvas, ",", Messages.getString("text.calc.dec")); // ,
		b = createButton(calcCanvas, "0", "0");
		b = createButton(calcCanvas, "-",Messages.getString("text.calc.negative")); // NEGATIVE
		b = createButton(calcCanvas, "%",Messages.getString("text.calc.perc")); // PERCENT
		equalsButton = createButton(calcCanvas, "=", Messages.getString("text.calc.tot")); // EQUALS
		// Keyboard focus starts on "=" and is moved back there after each key and table
		// double-click.
		equalsButton.forceFocus();

		GridData g2 = new GridData(GridData.FILL_HORIZONTAL);
		g2.horizontalSpan = 4;
		g2.heightHint = 40;
		equalsButton.setLayoutData(g2);

		// Stack Table
		stackTable = new Table(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION );
		stackTable.setToolTipText(Messages.getString("tooltip.calc.2click"));
		stackTable.setHeaderVisible(false);
		GridData g3 = new GridData(GridData.FILL_VERTICAL);
		g3.horizontalSpan = 2;
		stackTable.setLayoutData(g3);

		TableColumn tc1 = new TableColumn(stackTable, SWT.NONE);   
		tc1.setText(Messages.getString("text.calc.op"));   
		tc1.setWidth(20);
		tc1.setAlignment(SWT.CENTER);

		TableColumn tc2 = new TableColumn(stackTable, SWT.NONE);   
		tc2.setText(Messages.getString("text.calc.value"));
		tc2.setAlignment(SWT.RIGHT);
		tc2.setWidth(120);

		TableColumn tc3 = new TableColumn(stackTable, SWT.NONE);
		tc3.setText("%");   
		tc3.setWidth(20);
		tc3.setAlignment(SWT.CENTER);

		// A default selection (double-click or Enter on a row) copies that row's value column into
		// the display.
		stackTable.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				try {
					// set to display
					int i = stackTable.getSelectionIndex();
					if(i >= 0)
						resultText.setText(stackTable.getItem(i).getText(1));
					stackTable.deselectAll();
					if(equalsButton == null) return;
					equalsButton.setFocus();
				} catch (Exception e2) {
					showError(e2);
				}
			}
		});

		// From here on, every calculate call can call back updateResult, updateStack and
		// clearStack on this object.
		calculator.addCalculatorListener(this);

		shell.pack();

		shell.addListener(SWT.Close,new Listener() {
			public void handleEvent(Event event) {
				try {
					// The display-wide key filter outlives the shell, so it is removed when the
					// window closes.
					display.removeFilter(SWT.KeyDown, ui);
				} catch (Exception e) {
				}
			}
		});

	}

	private void createStackTable() {

		stackTable = new Table(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION );
		stackTable.setToolTipText(Messages.getString("tooltip.calc.2click"));
		stackTable.setHeaderVisible(false);
		GridData g3 = new GridData(GridData.FILL_VERTICAL);
		g3.horizontalSpan = 2;
		stackTable.setLayoutData(g3);

		TableColumn tc1 = new TableColumn(stackTable, SWT.NONE);   
		tc1.setText(Messages.getString("text.calc.op"));   
		tc1.setWidth(20);
		tc1.setAlignment(SWT.CENTER);

		TableColumn tc2 = new TableColumn(stackTable, SWT.NONE);   
		tc2.setText(Messages.getString("text.calc.value"));
		tc2.setAlignment(SWT.RIGHT);
		tc2.setWidth(120);

		TableColumn tc3 = new TableColumn(stackTable, SWT.NONE);
		tc3.setText("%");   
		tc3.setWidth(20);
		tc3.setAlignment(SWT.CENTER);

		stackTable.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				try {
					// set to display
					int i = stackTable.getSelectionIndex();
					if(i >= 0)
						resultText.setText(stackTable.getItem(i).getText(1));
					stackTable.deselectAll();
					if(equalsButton == null) return;
					equalsButton.setFocus();
				} catch (Exception e2) {
					showError(e2);
				}
			}
		});

	}

	/**
	 * Central key handler for both buttons and keyboard; keys are the button labels, with "--"
	 * meaning subtract and "-" meaning change sign.
	 */
	private void pressKey(String key)  {
		try {
			if(equalsButton != null)
				equalsButton.setFocus();
			boolean ret = true;

			if(key.equals("C")) {
				resultText.setText("");
				percentMode = false;
				signOnNextInput = false;
				return;
			}
			if(key.equals("%")) {
				percentMode = !percentMode;
			} 
			else if(key.equals("+")) {
				String s = resultText.getText();
				// An empty display or a lone minus sign counts as 0, so parseNumber gets a number
				// to read.
				if(s.isEmpty() || s.equals("-") ) s = "0";
				ret = calculator.calculate(new Operation(calculator.parseNumber(s),Calculator.OperationType.ADD,percentMode));

			} 
			else if(key.equals("--")) {
				String s = resultText.getText();
				if(s.isEmpty() || s.equals("-") ) s = "0";
				ret = calculator.calculate(new Operation(calculator.parseNumber(s),Calculator.OperationType.SUB,percentMode));
			} 
			else if(key.equals("*")) {
				String s = resultText.getText();
				if(s.isEmpty() || s.equals("-") ) s = "0";
				ret = calculator.calculate(new Operation(calculator.parseNumber(s),Calculator.OperationType.MULT,percentMode));
			} 
			else if(key.equals("/")) {
				String s = resultText.getText();
				if(s.isEmpty() || s.equals("-") ) s = "0";
				ret = calculator.calculate(new Operation(calculator.parseNumber(s),Calculator.OperationType.DIV,percentMode));
			} 
			else if(key.equals("=")) {
				String s = resultText.getText();
				if(s.isEmpty() || s.equals("-") ) s = "0";
				ret = calculator.calculate(new Operation(calculator.parseNumber(s),Calculator.OperationType.EQUAL,percentMode));
			} 
			else if(key.equals("Cl")) {
				// Clear-all ignores the display value; the Calculator is expected to call
				// clearStack back.
				ret = calculator.calculate(new Operation(0,Calculator.OperationType.CLEAR_ALL,false));

			} 
			else if(key.equals("-")) {
				String s = resultText.getText();
				// Toggles a leading minus on the shown text: "12" becomes "-12" and back.
				if(s.startsWith("-")) resultText.setText(s.substring(1)); else resultText.setText("-" + s);
				// After a result, the sign key changes the result shown and the sign of the number typed next.
				if(replaceOnNextInput) signOnNextInput = !signOnNextInput;

			} 
			else if(key.equals(",")) {
				String s = resultText.getText();
				// After a result, the comma key starts a new number.
				if(replaceOnNextInput) {
					replaceOnNextInput = false;
					s = signOnNextInput ? "-" : "";
					signOnNextInput = false;
				}
				// Appends a comma only if the text has none, so "3,5" stays as it is.
				if(s.indexOf(',')==-1)
					resultText.setText(s+key);
			} 
			else if(key.equals("R")) { // RETURN
				finish();
				return;
			}
			else {
				// After a result, a digit starts a fresh number, keeping a minus if the sign key
				// was pressed since: result "5", then "-", then "3" gives "-3".
				if(replaceOnNextInput) {
					replaceOnNextInput = false;
					resultText.setText(signOnNextInput ? "-" : "");
					signOnNextInput = false;
				}
				resultText.setText(resultText.getText()+key);
			}

			// calculate returned false, so the user gets a warning instead of a new result.
			if(!ret) {
				MessageBox m=new MessageBox(shell,SWT.ICON_WARNING | SWT.OK); 
				m.setMessage(Messages.getString("message.calc.calc"));
				m.setText(Messages.getString("default.warning"));
				m.open();
			}

		} catch (Exception e) {
			showError(e);
		}
	}

	private void finish() {
		try {
			// The text is read before the shell, and with it the Text widget, is disposed.
			String r = resultText.getText();
			shell.dispose();
			if(r.isEmpty()) r = "0";
			fireCalculatorEvent(new CalculatorEvent(r, calculator.parseNumber(r)));
			// Listeners are dropped once the value has been delivered.
			listeners = null;
		} catch (Exception e2) {
			showError(e2);
		}
	}

	private void showError(Exception e) {
		MessageBox m = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK); 
		m.setMessage(e.toString());
		m.setText(Messages.getString("default.error"));
		m.open();
	}

	/**
	 * Each button's label doubles as its key code: the shared listener passes the label text to
	 * pressKey.
	 */
	private Button createButton(Canvas parent, String buttonValue,String tooltip) {

		Button b = new Button(parent, SWT.PUSH);
		b.setText(buttonValue);
		b.setToolTipText(tooltip);
		GridData buttonGrid = new GridData();
		buttonGrid.widthHint = 40;
		buttonGrid.heightHint = 40;
		b.setLayoutData(buttonGrid);
		b.addListener(SWT.Selection, this);

		// One listener instance is created on first use and reused for all buttons.
		if (buttonListener == null) {
			buttonListener = new Listener() {
				public void handleEvent(Event evt) {
					String key = ((Button) evt.widget).getText();
					pressKey(key);
				}
			};
		}
		b.addListener(SWT.Selection, buttonListener);
		return b;
	}

	/**
	 * Loads an image from the class path and returns null on any failure, printing the exception.
	 */
	private static ImageData loadImage(String imageName) {
		try {
			ClassLoader classLoader = CalculatorUI.class.getClassLoader();
			URL imageURL = classLoader.getResource(imageName);
			return new ImageData(imageURL.openStream());
		} catch (Exception exc) {
			System.out.println(exc.toString());
			return null;
		}
	}


	@Override
	public void clearStack(InternalCalculatorEvent ev) {

		// CLEAR
		stackTable.removeAll();

	}

	/**
	 * Shows the Calculator's result formatted, then resets input state so the next digit starts a
	 * new number with no sign or percent carried over.
	 */
	@Override
	public void updateResult(InternalCalculatorEvent ev) {

		// update result
		try {
			resultText.setText(calculator.getFormattedNumber(ev.getResult()));
			replaceOnNextInput = true;
			signOnNextInput = false;
			percentMode = false;
		} catch (Exception e) {
			showError(e);
		}
	}


	/**
	 * Appends a history row with the operator text, the formatted number and a "%" mark when the
	 * operation was a percentage.
	 */
	@Override
	public void updateStack(InternalCalculatorEvent ev) {
		// update table
		try {
			TableItem item = new TableItem(stackTable, SWT.NONE);
			item.setText(0, ev.getOperation().getOpType().getOpText());
			item.setText(1, this.calculator.getFormattedNumber(ev.getOperation().getNumber()));
			item.setText(2, ev.getOperation().isPercentage() ? "%" : "");

			// Totals are drawn in blue and negative numbers in red; other rows keep the default
			// color.
			if(ev.getOperation().getOpType() == Calculator.OperationType.TOTAL) item.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
			else if(ev.getOperation().getNumber()<0) item.setForeground(display.getSystemColor(SWT.COLOR_RED));
			// Scrolls so the newest row is visible.
			stackTable.setTopIndex(stackTable.getItemCount()-1);
		} catch (Exception e) {
			showError(e);
		}		
		
	}

	/**
	 * Display KeyDown filter that maps typed characters onto the same keys the buttons use.
	 */
	public void handleEvent(Event event) {

		// Ignores keys while another shell, such as a message box, is active.
		if(display.getActiveShell() != shell) return;

		char character = event.character;

		// Characters 48 to 57 are the digits '0' to '9'.
		if( (character >= 48 && character <= 57) || character=='+' || character=='*' || character=='/' || character==',' || character=='=' || character=='%')
			pressKey(String.valueOf(character));

		// A typed minus means subtraction, a period acts as the decimal comma, character 127
		// (Delete) clears the entry and 'c' clears all.
		if(character=='-') pressKey("--");
		if(character=='.') pressKey(",");
		if(character==127) pressKey("C");
		if(character=='c') pressKey("Cl");
	}

	/**
	 * Adds the specified calculator listener to receive result events from
	 * an instance of this class.
	 * 
	 * @param listener The calculator listener
	 */
	public synchronized void addCalculatorListener(CalculatorListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes the specified calculator listener
	 * @param listener The calculator listener
	 */
	public synchronized void removeCalculatorListener(CalculatorListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fires the specified calculator event
	 * 
	 * @param event The calculator event
	 */
	protected void fireCalculatorEvent(CalculatorEvent event) {
		// Calls each registered listener in the order it was added.
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			CalculatorListener listener = (CalculatorListener) iterator.next();
			listener.calcReturnValue(event);			
		}
	}

}
