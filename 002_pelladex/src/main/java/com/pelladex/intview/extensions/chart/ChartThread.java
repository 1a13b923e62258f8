/*
 * Builds and refreshes a panel of charts for the active video record on a background thread. Each
 * pass, engine looks up the record's chart definitions, fills the $name$ placeholders in each
 * chart's SQL, runs the queries and stores the results in grafici under keys 0..conta-1. It then
 * queues three UI tasks on the SWT display, in order: clear the panel, show a form for parameters
 * that still lack a value, and add one browser chart per non-empty result. The thread then waits
 * on its own monitor. The AVVIA button, a click reported by a chart, or stopRunning wakes it, and
 * the pass runs again. reloadmancanti and mancanti are shared with the caller and are written from
 * both threads.
 */
package com.pelladex.intview.extensions.chart;

import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.graph.TestSqlEditor;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.manager.IntViewVideo;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.VideoRecord;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class ChartThread extends Thread {
	/**
	 * Volatile because stopRunning sets it from another thread while run and the query loop in
	 * engine read it.
	 */
	private volatile boolean stopThread = false;
	/**
	 * Reset for each chart; set when any placeholder of that chart has no value, which makes
	 * engine skip the chart.
	 */
	private boolean mancante = false;
	/**
	 * Reset at the start of each pass and set by the first browser that finishes loading; title
	 * changes are ignored as clicks until it is true.
	 */
	private boolean browsercaricato = false;
	/**
	 * Number of charts built in the current pass, and the next key creaGrafico uses in grafici.
	 */
	private int conta;
	/**
	 * Chart definitions of the active record; clickGrafico searches it by title.
	 */
	private List<ActionChart> q;
	private VideoFile vdfile;
	/**
	 * Field values by placeholder name; a key with the suffix ":and" holds text appended to the
	 * value of the base name.
	 */
	private Map<String, VideoField> parametri;
	private IntView manager;
	private Map<String, Map<String, List<ActionChart>>> queries;
	/**
	 * Values typed in the form or picked by a chart click; used only for placeholders that
	 * parametri lacks.
	 */
	private Map<String, String> reloadmancanti;
	/**
	 * Placeholder names that had no value; this class only adds to it, and each name at most once.
	 */
	private List<String> mancanti;
	private Composite destro;
	/**
	 * Text widgets of the missing-parameter form, in the same order as mancanti, so AVVIA can pair
	 * them by index.
	 */
	private List<Widget> wList = new ArrayList<Widget>();
	/**
	 * Titles of charts whose loadGraph script has been called; rebuilt on each pass.
	 */
	private List<String> graficivisibili;
	/**
	 * Entries from an earlier pass beyond the current conta stay in the map but are never read.
	 */
	private final Map<Integer, PassaDato> grafici = new HashMap<Integer, PassaDato>();
	private Display display;
	/**
	 * Whether the panel has a form or at least one chart; decides whether the right panel opens or
	 * closes.
	 */
	private boolean contiene = false;

	public void run() {

		try {
			while (!stopThread) {
				// Queries run on this thread; only the queued tasks touch widgets.
				engine(parametri);
				// Returns before queuing UI work if a stop arrived while the queries ran.
				if (stopThread) {
					return;
				}
				contiene = false;
				// asyncExec tasks run in the order they were queued, so the old widgets are
				// disposed before the form and the charts are added.
				pulisciPannello();
				gestisciMancanti(mancanti);
				popolaPannello();
				synchronized (this) {
					try {
						// Sleeps until notify is called by stopRunning, the AVVIA button or
						// clickGrafico.
						this.wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * permette di fermare il thread
	 */
	public synchronized void stopRunning() {
		stopThread = true;
		this.notify();
	}

	public ChartThread(Map<String, VideoField> parametri, IntView manager,
			Map<String, Map<String, List<ActionChart>>> queries, Map<String, String> reloadmancanti,
			List<String> mancanti, Composite destro, VideoFile vdfile) {

		this.parametri = parametri;
		this.manager = manager;
		this.queries = queries;
		this.reloadmancanti = reloadmancanti;
		this.mancanti = mancanti;
		this.destro = destro;
		// The display is captured here so this thread can queue work with asyncExec, because
		// widgets may only be used on the UI thread.
		this.display = destro.getDisplay();
		this.vdfile = vdfile;
	}

	/**
	 * When the active record has no chart definitions under its father's video name and its own
	 * record name, this returns early with conta at 0, so no chart is added.
	 */
	private void engine(Map<String, VideoField> parametri) {
		String essecuelle;
		conta = 0;
		browsercaricato = false;
		ArrayList<String> para = new ArrayList<String>();

		VideoRecord vr = manager.getVideoMgr().getActiveRecord();

		// costruisce la mappa delle Query per il record su cui si trova
		Map<String, List<ActionChart>> recordQueries = queries.get(vr.getFather().getVideoName());
		if (recordQueries == null) {
			return;
		}
		// prende l'elenco dei grafici di quel record
		q = recordQueries.get(vr.getRecordName());
		if (q == null) {
			return;
		}

		for (int z = 0; z < q.size() && !this.stopThread; z++) {

			essecuelle = q.get(z).getChartSql();

			// dal file delle chart estraggo il codice del libver del file corrente

			if (essecuelle.contains("$LIBFILE$")) {
				String libver = vdfile.getFileLibName();
				essecuelle = essecuelle.replace("$LIBFILE$", libver);
			}

			if (essecuelle.contains("$")) {
				// For "A = $CLI$ AND B = $ANNO$" this yields [CLI, ANNO].
				para = stringheTraApici(essecuelle);

				mancante = false;
				for (String valPar : para) {
					if (parametri.get(valPar) != null) {
						String sost = "$" + valPar + "$";
						String valoreAnd = "";
						// c'e' un valore ":and" da accodare al parametro
						if (parametri.get(valPar + ":and") != null) {
							valoreAnd = parametri.get(valPar + ":and").getFieldRawValue();
							String lungtot = parametri.get(valPar).getFieldRawValue() + valoreAnd;
							// With an ":and" value, both parts are joined, quotes are doubled and
							// the result is wrapped in single quotes: CLI "AB" plus CLI:and "C'D"
							// becomes 'ABC''D'.
							essecuelle = essecuelle.replace(sost, "'" + lungtot.replace("'", "''") + "'");
						} else {
							// Without ":and", the value goes in without surrounding quotes, so the
							// template has to supply them; embedded quotes are still doubled, so
							// O'Neil becomes O''Neil.
							essecuelle = essecuelle.replace(sost, parametri.get(valPar).getFieldRawValue().replace("'", "''"));
						}

					} else {
						// qualcosa manca ma potrebbe essere di reload
						if (!reloadmancanti.isEmpty()) {
							if (!(reloadmancanti.get(valPar) == null)) {
								String sostmanc = "$" + valPar + "$";
								essecuelle = essecuelle.replace(sostmanc, reloadmancanti.get(valPar).replace("'", "''"));
							} else {
								// parametro mancante
								mancante = true;
								if (!mancanti.contains(valPar)) {
									mancanti.add(valPar);
								}
							}
						} else {

							// parametro mancante
							mancante = true;
							if (!mancanti.contains(valPar)) {
								mancanti.add(valPar);
							}
						}
					}

				}
				// The chart is built only when every placeholder got a value.
				if (!mancante) {
					creaGrafico(q.get(z), essecuelle);
				}

			} else {
				// SQL without any $ runs as written.
				creaGrafico(q.get(z), essecuelle);
			}
		}

	}

	/**
	 * Returns the text between each pair of $ signs, scanning left to right; an unpaired final $
	 * is ignored. "a $X$ b $Y$ c $Z" gives [X, Y], "$X$ $X$" gives [X, X], and "$$" gives one
	 * empty name.
	 */
	public static ArrayList<String> stringheTraApici(String testo) {
		ArrayList<String> l = new ArrayList<String>();
		int indice;

		while ((indice = testo.indexOf("$")) >= 0) {
			testo = testo.substring(indice + 1);
			if ((indice = testo.indexOf("$")) < 0)
				return l;

			l.add(testo.substring(0, indice));
			testo = testo.substring(indice + 1);

		}

		return l;
	}

	private void creaGrafico(ActionChart ac, String essecuelle) {
		TestSqlEditor tse = new TestSqlEditor();
		String value = ac.getChartParms();
		String titolo = ac.getChartTit();
		// The parameters are semicolon-separated: index 6 is the chart type, 3 the click parameter
		// and 5 the axes. String.split drops trailing empty fields, so fewer than seven resulting
		// fields throws ArrayIndexOutOfBoundsException, which reaches run's outer catch and ends
		// the thread.
		String[] v = value.split(";");
		String scelta = v[6];
		String info = ac.getChartInfo();
		String clickmax = v[3];
		String assi = v[5];
		String sql = essecuelle;
		try {
			// The returned string is later passed to the page's script as a literal, unquoted.
			String passaDati = tse.faiQueryEditor(manager.getSqlSystemAgent(), scelta, sql);
			PassaDato p = new PassaDato();
			p.setJson(passaDati);
			p.setScelta(scelta);
			p.setSql(sql);
			p.setTitolo(titolo);
			p.setAssi(assi);
			p.setInfo(info);
			p.setClickmax(clickmax);
			// On IntViewException or SQLException this is skipped and conta is not advanced, so
			// the keys stay contiguous.
			grafici.put(conta, p);
			conta = conta + 1;
		} catch (IntViewException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Disposes every child of destro on the UI thread, including the form and charts of the
	 * previous pass.
	 */
	private void pulisciPannello() {
		this.display.asyncExec(new Runnable() {
			public void run() {
				for (Control control : destro.getChildren()) {
					control.dispose();

				}

			}
		});

	}

	private void gestisciMancanti(List<String> mancanti) {

		// Cleared on this thread before the form task is queued; the task refills it.
		wList.clear();
		if (mancanti.isEmpty() == false) {
			this.display.asyncExec(new Runnable() {
				public void run() {
					GridLayout griglia = new GridLayout(1, false);
					griglia.marginLeft = 50;
					Canvas formparm = new Canvas(destro, SWT.NONE);

					formparm.setLayout(griglia);
					// mancanti and reloadmancanti are read when the task runs on the UI thread,
					// not when it is queued.
					for (int f = 0; f < mancanti.size(); f++) {
						Label spaceLabel = new Label(formparm, SWT.NONE);
						String titolo = mancanti.get(f);
						GridData gridData1 = new GridData();
						gridData1.horizontalSpan = 2;
						spaceLabel.setText("Inserire il parametro mancante:  " + titolo.toUpperCase());
						spaceLabel.setLayoutData(gridData1);

						Text nameText = new Text(formparm, SWT.BORDER | SWT.WRAP);

						GridData gridData2 = new GridData();
						gridData2.horizontalAlignment = SWT.FILL;
						gridData2.widthHint = 250; // Larghezza widgets
						nameText.setLayoutData(gridData2);
						// Pre-fills a value entered or clicked earlier, so the user sees what the
						// last pass used.
						if (reloadmancanti.get(titolo) != null) {
							nameText.setText(reloadmancanti.get(titolo));
						} else {
							nameText.setText("");
						}

						Mancante m = new Mancante();
						m.setTitolo(titolo);
						m.setValore(nameText.getText());
						m.setTipo("");
						// The Mancante attached to the field carries its parameter name back to
						// the AVVIA handler.
						nameText.setData(m);
						wList.add(nameText);

					}

					// Set so the right panel opens even when no chart has data.
					contiene = true;

					/* Button Avvia */
					Button avvia = new Button(formparm, SWT.PUSH);
					avvia.setText("AVVIA");
					GridData gridData3 = new GridData();
					gridData3.widthHint = 293;
					avvia.setLayoutData(gridData3);
					avvia.addListener(SWT.Selection, event -> {

						// Copies each field into reloadmancanti and wakes the thread, so the next
						// engine pass substitutes these values.
						for (int h = 0; h < mancanti.size(); h++) {
							Widget w = wList.get(h);
							Mancante p = (Mancante) w.getData();
							String valore = ((Text) w).getText();
							p.setValore(valore);
							reloadmancanti.put(p.getTitolo(), valore);
						}
						// Synchronized because notify must be called while holding the monitor of
						// the waiting thread.
						synchronized (ChartThread.this) {
							ChartThread.this.notify();
						}

					});

				}
			});
		}

	}

	/**
	 * Runs on the UI thread. For each built chart with data it creates a Browser inside an
	 * ExpandItem, loads the page named after the chart type, and calls that page's loadGraph once
	 * loading completes.
	 */
	private void popolaPannello() {
		this.display.asyncExec(new Runnable() {
			public void run() {
				graficivisibili = new ArrayList<String>();
				ExpandBar bar = null;
				// The bar exists only when at least one chart was built; if all results are empty
				// it stays without items.
				if (conta > 0) {
					// Create ExpandBar widget
					bar = new ExpandBar(destro, 4);
					bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
					// passa il colore al ExpandBar
					bar.setBackground(Display.getCurrent().getSystemColor(37));

					// passa il font al ExpandBar
					Font Segoe10Bold = new Font(null, "Segoe UI", 10, SWT.BOLD);
					bar.setFont(Segoe10Bold);
				}

				// Create item with Composite
				int indice = 0;
				for (int t = 0; t < conta; t++) {
					String tipo = grafici.get(t).getScelta();
					String datiPassati = grafici.get(t).getJson();
					String datiTitolo = grafici.get(t).getTitolo();
					String datiAssi = grafici.get(t).getAssi();
					String datiInfoCh = grafici.get(t).getInfo();
					String daticlickmax = grafici.get(t).getClickmax();

					// A result of "[]" or "" adds no item and leaves contiene unchanged.
					if (!(datiPassati.equals("[]") || datiPassati.equals(""))) {
						contiene = true;
						Composite composite = new Composite(bar, SWT.NONE);
						GridLayout layout = new GridLayout();
						composite.setLayout(layout);
						Browser browser = new Browser(composite, SWT.BORDER);

						// Looks first on the classpath for grafici/<type>.html, then falls back to
						// lib/grafici/<type>.html under the working directory.
						URL url_file = getClass().getClassLoader().getResource("grafici/" + tipo + ".html");
						if (url_file == null) {
							File f = new File("");
							Path p = Paths.get(f.toURI()).resolve("lib").resolve("grafici").resolve(tipo + ".html");
							try {
								url_file = p.toFile().toURI().toURL();
							} catch (MalformedURLException e) {
								throw new RuntimeException(e);
							}
						}
						browser.setUrl(url_file.toString());
						browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
						browser.setJavascriptEnabled(true);

						browser.setVisible(true);
						browser.setSize(600, 400);
						browser.addProgressListener(new ProgressListener() {
							public void changed(ProgressEvent event) {
							}

							// Each chart type calls a different script object. Axes "Importo@Mese"
							// give assey "Importo" and assex "Mese". Title and info go inside
							// double quotes and the result is passed as a script literal. An empty
							// or unknown type calls nothing but still sets browsercaricato.
							public void completed(ProgressEvent event) {
								String assex = "";
								String assey = "";
								String datiInfo = "";
								if (datiInfoCh != null) {
									datiInfo = datiInfoCh;
								}
								switch (tipo) {
								case "gauge":
									// nome ; valore
									if (datiAssi.contains("@")) {
										// l'asse y sul valore; l'asse x sul nome;
										String[] assi = datiAssi.split("@");
										assey = assi[0];
										assex = assi[1];
									}
									// Only gauge also passes the click parameter field.
									browser.execute("carica2.loadGraph(" + datiPassati + ", \"" + datiTitolo
											+ "\" , \"" + assey + "\", \"" + assex + "\", \"" + daticlickmax
											+ "\" , \"" + datiInfo + "\" )");
									graficivisibili.add(datiTitolo);
									break;
								case "pie":
									// categoria ; valore
									browser.execute("carica3.loadGraph(" + datiPassati + ", \"" + datiTitolo
											+ "\" , \"" + datiInfo + "\" )");
									graficivisibili.add(datiTitolo);
									break;
								case "barre":
									// categoria ; valore
									if (datiAssi.contains("@")) {
										// l'asse y sulla categoria; l'asse x sui valori;
										String[] assi = datiAssi.split("@");
										assey = assi[0];
										assex = assi[1];
									}
									browser.execute("carica4.loadGraph(" + datiPassati + ", \"" + datiTitolo
											+ "\", \"" + assey + "\", \"" + assex + "\" , \"" + datiInfo + "\" )");
									graficivisibili.add(datiTitolo);
									break;
								case "":
									break;
								case "time":
									// categoria ; data ; valore
									if (datiAssi.contains("@")) {
										// l'asse x su data ; l'asse y su valore;
										String[] assi = datiAssi.split("@");
										assey = assi[0];
										assex = assi[1];
									}
									browser.execute("carica5.loadGraph(" + datiPassati + ", \"" + datiTitolo
											+ "\", \"" + assey + "\", \"" + assex + "\" , \"" + datiInfo + "\" )");
									graficivisibili.add(datiTitolo);
									break;
								case "linea":
									// data ; valore

									if (datiAssi.contains("@")) {
										// l'asse x su data ; l'asse y su valore;
										String[] assi = datiAssi.split("@");
										assey = assi[0];
										assex = assi[1];
									}
									browser.execute("carica6.loadGraph(" + datiPassati + ", \"" + datiTitolo
											+ "\", \"" + assey + "\", \"" + assex + "\" , \"" + datiInfo + "\" )");
									graficivisibili.add(datiTitolo);
									break;
								case "stacked":
									// categoria ; data ; valore
									if (datiAssi.contains("@")) {
										// l'asse x su data ; l'asse y su valore;
										String[] assi = datiAssi.split("@");
										assey = assi[0];
										assex = assi[1];
									}
									browser.execute("carica7.loadGraph(" + datiPassati + ", \"" + datiTitolo
											+ "\", \"" + assey + "\", \"" + assex + "\" , \"" + datiInfo + "\" )");
									graficivisibili.add(datiTitolo);
									break;
								case "multitime":
									// categoria ; data ; valore
									if (datiAssi.contains("@")) {
										// l'asse x su data ; l'asse y su valore;
										String[] assi = datiAssi.split("@");
										assey = assi[0];
										assex = assi[1];
									}
									browser.execute("carica8.loadGraph(" + datiPassati + ", \"" + datiTitolo
											+ "\", \"" + assey + "\", \"" + assex + "\" , \"" + datiInfo + "\" )");
									graficivisibili.add(datiTitolo);
									break;
								}
								browsercaricato = true;
							}
						});
						// indice counts only the items actually added, so positions stay
						// contiguous when empty results are skipped.
						ExpandItem item0 = new ExpandItem(bar, SWT.NONE, indice);
						item0.setText(datiTitolo);
						// The item height is the composite's preferred height.
						item0.setHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
						item0.setControl(composite);
						item0.setExpanded(true);
						indice++;
						// The page reports a click by changing its document title, which reaches
						// clickGrafico only after some browser has finished loading.
						browser.addTitleListener(new TitleListener() {
							public void changed(TitleEvent event) {
								if (browsercaricato) {
									clickGrafico(event);
								}
							}
						});
					}

				}
				IntViewVideo iv = manager.getVideoMgr().getManager();
				if (contiene) {
					iv.openRightPanel();
				} else {
					iv.closeRightPanel();
				}
				destro.layout(true);
			}
		});

	}

	/**
	 * Expects a title of the form "value;chart title": "MI;Vendite" gives value "MI" for the first
	 * chart in q titled "Vendite". That chart's parameter field 3 names the placeholder to set.
	 * The value goes into reloadmancanti and the thread wakes, so the next pass applies it
	 * wherever parametri lacks that name.
	 */
	private void clickGrafico(TitleEvent event) {
		ActionChart chclick = null;
		String clicktitolo = event.title;

		String charttitolo = "";
		String chartvalore = "";

		// A title without ";" is ignored.
		if (clicktitolo.contains(";")) {
			String[] v = clicktitolo.split(";");

			chartvalore = v[0];
			charttitolo = v[1];

			int h = 0;
			boolean trovato = false;
			while (!trovato) {
				if (q.get(h).getChartTit().equals(charttitolo)) {
					trovato = true;
					chclick = q.get(h);
				}
				h++;
			}

			String[] b = chclick.getChartParms().split(";");

			String paramclick = b[3];
			// An empty click-parameter field makes the click do nothing.
			if (!paramclick.equals("")) {
				reloadmancanti.put(paramclick, chartvalore);
				synchronized (this) {
					this.notify();
					return;
				}
			}

		}

	}

}
