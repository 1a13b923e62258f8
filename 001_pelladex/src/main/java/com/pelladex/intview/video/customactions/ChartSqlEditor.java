/*
 * Builds an SWT form for editing a chart action: a title, a row of chart type radio buttons, the
 * SQL text, two axis fields, a click parameter and an info text. load creates every widget inside
 * one Canvas and fills them from a semicolon-separated string. check validates the input and
 * records the chosen chart type in scelta. save rebuilds the string from the widgets and from
 * scelta, so it needs scelta to have been set first by load or by check.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.graph.ChartTest;
import com.pelladex.intview.graph.ExampleChartHelp;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ChartSqlEditor extends GenericCustomActionEditor {
	private Text tSql = null;
	private Text tParmsX = null;
	private Text tParmsY = null;
	private Text tParmInfo = null;
	private Text tParmClick = null;
	private Text tTitle = null;
	private Spinner sRefreshTime = null;
	private Canvas cBase = null;
	private Button pieButton, gaugeButton, barButton, lineButton, stackedButton, timeButton;
	/**
	 * Chart type code, one of "pie", "gauge", "barre", "linea", "stacked" or "time". load sets it
	 * from field 6 and check sets it from the radio buttons; save writes it as the last field.
	 */
	private String scelta;
	/**
	 * Handed to ChartTest when the test button runs the SQL; it is only set through setSqlAgent.
	 */
	private SqlAgent agent;
	private IntView intview;

	/**
	 * Widgets exist only after load, so check, save, getTitoloChart and info all require load to
	 * have run.
	 */
	public ChartSqlEditor() {
		super();
		tSql = null;
		tParmsX = null;
		tParmsY = null;
		tParmClick = null;
		tParmInfo = null;
		tTitle = null;
		sRefreshTime = null;
	}

	@Override
	public boolean check() {
		// Checks run in order: SQL, then title, then chart type. The first failure shows a warning
		// and returns false; for the two text fields it also moves focus there.
		if (tSql.getText().isEmpty()) {
			tSql.setFocus();
			final MessageBox mb = new MessageBox(cBase.getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Inserire Codice SQL!");
			mb.open();
			return false;
		}
		if (tTitle.getText().isEmpty()) {
			tTitle.setFocus();
			final MessageBox mb = new MessageBox(cBase.getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Inserire Titolo del Grafico!");
			mb.open();
			return false;
		}
		// The selected type is stored in scelta as a side effect, so save writes the type that was
		// selected when check last passed.
		if (pieButton.getSelection()) {
			scelta = "pie";
			return true;
		}
		if (gaugeButton.getSelection()) {
			scelta = "gauge";
			return true;
		}
		if (barButton.getSelection()) {
			scelta = "barre";
			return true;
		}
		if (lineButton.getSelection()) {
			scelta = "linea";
			return true;
		}
		if (stackedButton.getSelection()) {
			scelta = "stacked";
			return true;
		}
		if (timeButton.getSelection()) {
			scelta = "time";
			return true;
		} else {
			final MessageBox mb = new MessageBox(cBase.getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("Selezionare un tipo di grafico!");
			mb.open();
			return false;
		}
	}

	@Override
	public void load(Composite father, String value) {
		// Every widget is a child of this Canvas, so close only needs to dispose the Canvas.
		cBase = new Canvas(father, SWT.NULL);
		// Uses a two-column grid: each label sits in the left column and its field in the right
		// one.
		cBase.setLayout(new GridLayout(2, false));
		Label lab = new Label(cBase, SWT.NULL);
		lab.setText(Messages.getString("text.video.sqltitle"));
		tTitle = new Text(cBase, SWT.BORDER);
		tTitle.setLayoutData(new GridData(SWT.FILL, SWT.NULL, true, false));
		final Label labtipo = new Label(cBase, SWT.NULL);
		labtipo.setText(Messages.getString("text.video.sqltypechart"));
		final Composite blocco1 = new Composite(cBase, SWT.NONE);
		final GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		blocco1.setLayoutData(gridData);
		final RowLayout radiogroup = new RowLayout();
		radiogroup.justify = true;
		blocco1.setLayout(radiogroup);
		gaugeButton = new Button(blocco1, SWT.RADIO);
		gaugeButton.setText("Gauge");
		pieButton = new Button(blocco1, SWT.RADIO);
		pieButton.setText("Torta");
		barButton = new Button(blocco1, SWT.RADIO);
		barButton.setText("Barre");
		lineButton = new Button(blocco1, SWT.RADIO);
		lineButton.setText("Linea");
		stackedButton = new Button(blocco1, SWT.RADIO);
		stackedButton.setText("Giacenza");
		timeButton = new Button(blocco1, SWT.RADIO);
		timeButton.setText("Tempo");
		// Bar is selected by default, so a new action already has a type; a stored value may
		// replace it below.
		barButton.setSelection(true);
		lab = new Label(cBase, SWT.NULL);
		lab.setText(Messages.getString("text.video.sqlcode"));
		tSql = new Text(cBase, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 100;
		gd.widthHint = 350;
		// The SQL box spans three rows of the right column. The next two buttons therefore fill
		// the left column under the SQL label, beside the tall text.
		gd.verticalSpan = 3;
		tSql.setLayoutData(gd);
		final Button help2 = new Button(cBase, SWT.PUSH);
		help2.setText(Messages.getString("text.video.sqlexample"));
		help2.setToolTipText(Messages.getString("text.video.sqlexample.tooltip"));
		help2.addListener(SWT.Selection, ls -> {
			final ExampleChartHelp hw = new ExampleChartHelp(cBase.getShell());
			try {
				hw.open();
			} catch (final IntViewException e) {
				e.printStackTrace();
			}
		});
		final Button help3 = new Button(cBase, SWT.PUSH);
		help3.setText("Testa");
		help3.setToolTipText(Messages.getString("text.video.sqlexample.tooltip"));
		help3.addListener(SWT.Selection, ls -> {
			final ChartTest ce = new ChartTest(cBase.getShell());
			// Reads the radio buttons directly instead of scelta, so the test uses the current,
			// unsaved choice. The code stays an empty string when no button is selected.
			String sceltaPassa = "";
			if (pieButton.getSelection()) {
				sceltaPassa = "pie";
			} else if (gaugeButton.getSelection()) {
				sceltaPassa = "gauge";
			} else if (barButton.getSelection()) {
				sceltaPassa = "barre";
			} else if (lineButton.getSelection()) {
				sceltaPassa = "linea";
			} else if (stackedButton.getSelection()) {
				sceltaPassa = "stacked";
			} else if (timeButton.getSelection()) {
				sceltaPassa = "time";
			}
			try {
				ce.passaDati(tSql.getText(), sceltaPassa, agent);
				ce.open();
			} catch (final IntViewException e) {
				e.printStackTrace();
			}
		});
		Label laby = new Label(cBase, SWT.NULL);
		laby.setText(Messages.getString("text.video.chartaxisy"));
		tParmsY = new Text(cBase, SWT.BORDER);
		tParmsY.setLayoutData(new GridData(SWT.FILL, SWT.NULL, true, false));
		Label labx = new Label(cBase, SWT.NULL);
		labx.setText(Messages.getString("text.video.chartaxisx"));
		tParmsX = new Text(cBase, SWT.BORDER);
		tParmsX.setLayoutData(new GridData(SWT.FILL, SWT.NULL, true, false));
		final Label labclick = new Label(cBase, SWT.NULL);
		labclick.setText(Messages.getString("text.video.chartclickparm"));
		tParmClick = new Text(cBase, SWT.BORDER);
		tParmClick.setLayoutData(new GridData(SWT.FILL, SWT.NULL, true, false));
		lab = new Label(cBase, SWT.NULL);
		lab.setText(Messages.getString("text.video.chartinfo"));
		tParmInfo = new Text(cBase, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 50;
		gd.widthHint = 350;
		tParmInfo.setLayoutData(gd);
		// Fields are read by index: 0 SQL, 2 title, 3 click parameter, 5 axes as "Y@X", 6 chart
		// type, 7 info; fields 1 and 4 are not read. String.split drops trailing empty fields, and
		// any field past the array's end leaves its widget at the default. For example, "select
		// a,b from t;false;Sales;id;1;Qty@Month;barre" gives title Sales, Y axis Qty, X axis Month
		// and a bar chart.
		if (value != null) {
			final String v[] = value.split(";");
			tSql.setText(v[0]);
			int length = v.length;
			if (v.length > 2) {
				tTitle.setText(v[2]);
			}
			if (v.length > 3) {
				tParmClick.setText(v[3]);
			}
			int count = v.length;
			// split : se contiene la @ separo l'asse y dall'asse x
			if (v.length > 5 && v[5].contains("@")) {
				final String assi[] = v[5].split("@");
				tParmsY.setText(assi[0]);
				tParmsX.setText(assi[1]);
			}
			// Campo 7 - La Scelta del tipo di grafico
			if (v.length > 6) {
				scelta = v[6];
				// A code that matches no case leaves the default bar button selected, while scelta
				// keeps the stored string.
				switch (scelta) {
				case "pie":
					pieButton.setSelection(true);
					gaugeButton.setSelection(false);
					barButton.setSelection(false);
					lineButton.setSelection(false);
					stackedButton.setSelection(false);
					timeButton.setSelection(false);
					// Disabilita se Torta
					tParmsX.setEnabled(false);
					tParmsY.setEnabled(false);
					break;
				case "gauge":
					pieButton.setSelection(false);
					gaugeButton.setSelection(true);
					barButton.setSelection(false);
					lineButton.setSelection(false);
					stackedButton.setSelection(false);
					timeButton.setSelection(false);
					// Rinomina etichette per Gauge
					laby.setText(Messages.getString("text.video.chartsogliarossa"));
					labx.setText(Messages.getString("text.video.chartsogliagialla"));
					labclick.setText(Messages.getString("text.video.chartsogliaverde"));
					break;
				case "barre":
					pieButton.setSelection(false);
					gaugeButton.setSelection(false);
					barButton.setSelection(true);
					lineButton.setSelection(false);
					stackedButton.setSelection(false);
					timeButton.setSelection(false);
					break;

				case "linea":
					pieButton.setSelection(false);
					gaugeButton.setSelection(false);
					barButton.setSelection(false);
					lineButton.setSelection(true);
					stackedButton.setSelection(false);
					timeButton.setSelection(false);
					break;
				case "stacked":
					pieButton.setSelection(false);
					gaugeButton.setSelection(false);
					barButton.setSelection(false);
					lineButton.setSelection(false);
					stackedButton.setSelection(true);
					timeButton.setSelection(false);
					break;
				case "time":
					pieButton.setSelection(false);
					gaugeButton.setSelection(false);
					barButton.setSelection(false);
					lineButton.setSelection(false);
					stackedButton.setSelection(false);
					timeButton.setSelection(true);
					break;
				}
			}

			// Campo 8 - Parametro Info Chart
			if (v.length > 7 && v[7] != null && !v[7].equals("null")) {
				tParmInfo.setText(v[7]);
			}
		}

		// The listener runs for each radio button whose selection changes, but only acts on the
		// one that became selected. It matches on the button text, so the labels "Torta" and
		// "Gauge" must stay in step with the texts set above. Every non-pie type enables the axis
		// fields again, and every non-gauge type restores the axis and click labels.
		final SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final Button source = (Button) e.getSource();
				if (source.getSelection()) {
					if ("Torta".equals(source.getText())) {
						tParmsX.setEnabled(false);
						tParmsY.setEnabled(false);
					} else {
						tParmsX.setEnabled(true);
						tParmsY.setEnabled(true);
					}
					if ("Gauge".equals(source.getText())) {
						laby.setText(Messages.getString("text.video.chartsogliarossa"));
						labx.setText(Messages.getString("text.video.chartsogliagialla"));
						labclick.setText(Messages.getString("text.video.chartsogliaverde"));
					} else {
						laby.setText(Messages.getString("text.video.chartaxisy"));
						labx.setText(Messages.getString("text.video.chartaxisx"));
						labclick.setText(Messages.getString("text.video.chartclickparm"));
					}
				}
			}
		};

		pieButton.addSelectionListener(selectionListener);
		gaugeButton.addSelectionListener(selectionListener);
		barButton.addSelectionListener(selectionListener);
		lineButton.addSelectionListener(selectionListener);
		stackedButton.addSelectionListener(selectionListener);
		timeButton.addSelectionListener(selectionListener);
	}

	@Override
	public String save() {
		// Gestione Split per la Torta
		String assipass = "";
		String titolo = "";
		String info = "";
		// scelta must be non-null here. For a pie chart the axis fields are cleared first, so no
		// axes are written.
		if (scelta.equals("pie")) {
			tParmsX.setText("");
			tParmsY.setText("");
		}
		// Axes are written only when X is non-empty, as Y + "@" + X, which load splits apart
		// again. For example, Y "Qty" and X "Month" give "Qty@Month"; a Y value alone is dropped.
		if (!tParmsX.getText().equals("")) {
			assipass = tParmsY.getText() + "@" + tParmsX.getText();
		}

		// Campi separati da ";": sql, flag, titolo, parametro click, 1, assi, tipo grafico
		return tSql.getText() + ";" + false + ";" + tTitle.getText() + ";" + tParmClick.getText() + ";" + 1 + ";"
				+ assipass + ";" + scelta;
	}

	/**
	 * Returns the live text of the title field, not a value that save has stored.
	 */
	public String getTitoloChart() {
		return tTitle.getText();
	}

	public void setSqlAgent(SqlAgent sqlAgent) {
		agent = sqlAgent;
	}

	public void setIntView(IntView intview) {
		this.intview = intview;

	}

	@Override
	public void close() {
		// The null and disposed checks let close run before load or more than once.
		try {
			if (cBase != null && !cBase.isDisposed()) {
				cBase.dispose();
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Each run of CR and LF characters becomes the two characters backslash and n, so the text
	 * stays on one line. For example, "a\r\nb\n\nc" becomes "a\nb\nc" with literal backslashes.
	 */
	public String info() {
		final String str = tParmInfo.getText();
		final String repl = str.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n");
		return repl;
	}

}
