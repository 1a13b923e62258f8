package com.pelladex.intview.extensions.qrcode;

import java.math.BigDecimal;

/**
 * Cliente letto dal piano dei conti (PIANO01E/PIANO02F) per il codice fiscale del QrCode.
 */
public class QrCodeDB {

	private int codice;
	private String indirizzo = null;
	private String luogo = null;
	private String provincia = null;
	private String nome = null;
	private String codfiscale = null;
	private BigDecimal piva = null;
	private int tipo;

	public int getCodice() {
		return codice;
	}

	public void setCodice(int codice) {
		this.codice = codice;
	}

	public String getIndirizzo() {
		return indirizzo;
	}

	public void setIndirizzo(String indirizzo) {
		this.indirizzo = indirizzo;
	}

	public String getLuogo() {
		return luogo;
	}

	public void setLuogo(String luogo) {
		this.luogo = luogo;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCodfiscale() {
		return codfiscale;
	}

	public void setCodfiscale(String codfiscale) {
		this.codfiscale = codfiscale;
	}

	public BigDecimal getPiva() {
		return piva;
	}

	public void setPiva(BigDecimal piva) {
		this.piva = piva;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
}
