/*
 * Builds a modal SWT dialog that asks the user for a value for each SQL parameter and writes the
 * answers back into the given SqlParams. open lays out one caption label and one input widget per
 * parameter, then runs the event loop until the shell is disposed. Each input widget carries its
 * SqlParam as widget data, and setValues reads the widgets in creation order, so the value list
 * lines up with the parameter list.
 */
package com.pelladex.intview.video.customactions.parms;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Gestisce l'editor parametri
 * 
 *
 */
class ParamsEditor extends Dialog {

	private SqlParams params;
	/**
	 * Only the OK button sets this, so closing the window or pressing Annulla leaves it false.
	 */
	private boolean okParms = false;
	/**
	 * Kept in the same order as params.getParms(), which setValues depends on.
	 */
	private List<Widget> wList = new ArrayList<>();

	public ParamsEditor(Shell parent) {
		this(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
	}

	public ParamsEditor(Shell parent, int style) {
		super(parent, style);
		setText("Richiesta parametri");
	}

	/**
	 * Blocks in the SWT event loop until the shell is disposed by OK, Annulla or the window close,
	 * then reports whether OK was pressed.
	 */
	public boolean open(SqlParams params) {
		this.params = params;

		Shell shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		createContents(shell);
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return okParms;
	}

	private void createContents(Shell shell) {

		// Two equal columns: each parameter fills a row with its label and input widget, and the
		// two buttons share the last row.
		shell.setLayout(new GridLayout(2, true));

		params.getParms().stream().map(p -> buildField(shell, p)).forEach(wList::add);

		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		GridData data = new GridData(SWT.FILL, 0, true, false);
		ok.setLayoutData(data);
		ok.addListener(SWT.Selection, e -> {
			// Values are read before dispose, because the widgets can no longer be queried once
			// the shell is disposed.
			setValues();
			okParms = true;
			shell.dispose();
		});

		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Annulla");
		data = new GridData(SWT.FILL, 0, true, false);
		cancel.setLayoutData(data);
		cancel.addListener(SWT.Selection, e -> shell.dispose());

		shell.setDefaultButton(ok);
	}

	private void setValues() {

		List<Object> values = new ArrayList<>();
		for (Widget widget : wList) {
			SqlParam param = (SqlParam) widget.getData();
			switch (param.getType()) {
			case NUMBER:
				// The display uses a comma as decimal separator, so it is swapped for a dot before
				// parsing; an empty field counts as zero, like unparsable text in the modify listener.
				String number = ((Text) widget).getText().replace(",", ".");
				values.add(number.isEmpty() ? BigDecimal.ZERO : new BigDecimal(number));
				break;
			case DATE:
				values.add(parseDate((DateTime) widget, param.getDatePattern()));
				break;
			case COMBOSTRING:
				values.add(((Combo) widget).getText());
				break;
			default:
				values.add(((Text) widget).getText());
				break;
			}
		}
		params.setParmsValues(values);
	}

	/**
	 * Builds a date at midnight from the picker; with a pattern the date is formatted and parsed
	 * as an int, so the pattern must produce digits only, e.g. yyyyMMdd gives an eight-digit
	 * number.
	 */
	private Object parseDate(DateTime w, String pattern) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(w.getYear(), w.getMonth(), w.getDay(), 0, 0, 0);
		if (pattern.isEmpty()) {
			// Senza pattern -> data sql
			return new java.sql.Date(calendar.getTime().getTime());
		} else if (pattern.startsWith("x")) {
			// A leading x is dropped from the pattern and the year is moved back by 40 before
			// formatting.
			pattern = pattern.substring(1);
			calendar.set(w.getYear() - 40, w.getMonth(), w.getDay(), 0, 0, 0);
		}
		DateFormat format = new SimpleDateFormat(pattern);
		return Integer.parseInt(format.format(calendar.getTime()));
	}

	private Widget buildField(Shell shell, SqlParam param) {

		Label label = new Label(shell, 0);
		label.setText(param.getCaption());

		switch (param.getType()) {
		case STRING:
			Text text = new Text(shell, SWT.BORDER);
			text.setData(param);
			text.setText(param.getDft());
			text.setTextLimit(param.getLength());
			text.addListener(SWT.FocusIn, event -> {
				Text txt = (Text) event.widget;
				txt.selectAll();
			});
			GridData gridData = new GridData();
			gridData.widthHint = 150;
			text.setLayoutData(gridData);
			return text;
		case NUMBER:
			text = new Text(shell, SWT.BORDER | SWT.RIGHT);
			text.setData(param);
			text.setText(param.getDft());
			text.addListener(SWT.FocusIn, event -> {
				Text txt = (Text) event.widget;
				txt.selectAll();
			});
			gridData = new GridData();
			gridData.widthHint = 150;
			text.setLayoutData(gridData);

			// Reformats on every edit: keeps only digits, minus and comma, then rounds to the
			// parameter scale. With scale 2, typing 12,345 parses as 12.345 and is rounded
			// HALF_DOWN to 12,34.
			text.addModifyListener(event -> {
				Text textWidget = (Text) event.widget;
				String txt = textWidget.getText();
				if (txt.isEmpty()) {
					return;
				}
				StringBuilder newTxt = new StringBuilder();
				for (char ch : txt.toCharArray()) {
					if ((ch >= '0' && ch <= '9') || ch == '-' || ch == ',') {
						newTxt.append(ch);
					}
				}
				try {
					String original = newTxt.toString();
					BigDecimal decimal = new BigDecimal(original.replaceAll(",", "."));
					if (decimal.scale() > param.getScale()) {
						decimal = decimal.setScale(param.getScale(), RoundingMode.HALF_DOWN);
					}
					txt = decimal.toPlainString().replaceAll("\\.", ",");
					// A trailing comma is kept so decimals can still be typed: 12, parses as 12
					// and is shown again as 12,.
					if (original.toString().endsWith(",")) {
						txt += ",";
					}
				} catch (NumberFormatException nfe) {
					// Text that is not a valid number, such as a lone minus, becomes 0.
					txt = "0";
				}
				// setText fires this listener again, so writing only on a change is what ends the
				// recursion.
				if (!txt.equals(textWidget.getText())) {
					textWidget.setText(txt);
				}
			});

			return text;
		case DATE:
			DateTime dateTime = new DateTime(shell, SWT.MEDIUM | SWT.DATE | SWT.DROP_DOWN);
			dateTime.setData(param);
			// The default must be yyyyMMdd; the month is lowered by one because the SWT date
			// widget counts months from zero.
			if (!param.getDft().isEmpty() && param.getDft().length() == 8) {
				dateTime.setDate(Integer.parseInt(param.getDft().substring(0, 4)),
						Integer.parseInt(param.getDft().substring(4, 6)) - 1,
						Integer.parseInt(param.getDft().substring(6)));
			}
			return dateTime;
		case COMBOSTRING:
			Combo combo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
			combo.setData(param);
			// The default holds the comma-separated choices, and the first one is preselected.
			combo.setItems(param.getDft().split(","));
			combo.select(0);
			return combo;
		}

		return null;
	}
}
