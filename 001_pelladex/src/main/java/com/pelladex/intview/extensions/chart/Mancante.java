package com.pelladex.intview.extensions.chart;

/**
 * Parametro mancante di un grafico: nome del parametro, valore inserito dall'utente e tipo.
 */
public class Mancante {

	/**
	 * All three fields stay null until set.
	 */
	private String titolo = null;
	private String valore = null;
	private String tipo = null;

	public String getTitolo() {
		return titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	public String getValore() {
		return valore;
	}

	public void setValore(String valore) {
		this.valore = valore;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
