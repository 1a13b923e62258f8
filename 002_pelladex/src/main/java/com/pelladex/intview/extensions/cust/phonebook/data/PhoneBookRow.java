/*
 * Holds one phone book entry as plain mutable fields, each null until its setter is called; the
 * only logic is in getType, which turns a stored two-letter code into a display label.
 */
package com.pelladex.intview.extensions.cust.phonebook.data;

import java.util.Vector;

public class PhoneBookRow {
	private String code		= null;
	private String name		= null;
	private String tel1		= null;
	private String tel2		= null;
	private String fax		= null;
	private String note		= null;
	private String skype	= null;
	private String email	= null;
	private String place	= null;
	private String type		= null;

	/**
	 * Raw Vector kept by reference: setInternals stores the caller's object and getInternals hands
	 * back that same object, so changes made through either are shared.
	 */
	private Vector internals	= null;

	public PhoneBookRow() {
		super();
	}

	public Vector getInternals() {
		return internals;
	}

	public void setInternals(Vector internals) {
		this.internals = internals;
	}

	/**
	 * Codice della voce (RUBCOD su otto cifre)
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel1() {
		return tel1;
	}

	public void setTel1(String tel1) {
		this.tel1 = tel1;
	}

	public String getTel2() {
		return tel2;
	}

	public void setTel2(String tel2) {
		this.tel2 = tel2;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getSkype() {
		return skype;
	}

	public void setSkype(String skype) {
		this.skype = skype;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPlace() {
		return place;
	}
	
	/**
	 * Maps five known codes to Italian labels, e.g. a stored UM reads back as Magazzino; any other
	 * value, including null or lowercase um, is returned unchanged, since equals is
	 * case-sensitive.
	 */
	public String getType() {
		if("UC".equals(type)) {
			return "Contabilità";
		} else if("UA".equals(type)) {
			return "Acquisti";
		} else if("UV".equals(type)) {
			return "Vendite";
		} else if("UM".equals(type)) {
			return "Magazzino";
		} else if("UN".equals(type)) {
			return "Note spedizione";
		}
		return type;
	}

	/**
	 * Stores the raw code; translation happens only when read back.
	 */
	public void setType(String type) {
		this.type = type;
	}
}
