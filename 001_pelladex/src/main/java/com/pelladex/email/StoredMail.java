/*
 * A plain mutable holder for one mail: the user, the raw message bytes, text fields and three
 * boolean flags. Each field is read and set through its own getter and setter with no checks, so
 * any field may still be null or false.
 */
package com.pelladex.email;

import com.pelladex.print.auth.AuthUser;

public class StoredMail {
	private AuthUser user;
	private byte[] message;
	private boolean trustSsl;
	private String htmlTxt;
	private String dest;
	private String mitt;
	private String sogg;
	private boolean ans;
	private boolean honorDns;
	public AuthUser getUser() {
		return user;
	}
	public void setUser(AuthUser user) {
		this.user = user;
	}
	/**
	 * Returns the stored array itself, not a copy, so changes made by the caller alter the held
	 * message.
	 */
	public byte[] getMessage() {
		return message;
	}
	public void setMessage(byte[] message) {
		this.message = message;
	}
	public boolean isTrustSsl() {
		return trustSsl;
	}
	public void setTrustSsl(boolean trustSsl) {
		this.trustSsl = trustSsl;
	}
	public String getHtmlTxt() {
		return htmlTxt;
	}
	public void setHtmlTxt(String htmlTxt) {
		this.htmlTxt = htmlTxt;
	}
	public String getDest() {
		return dest;
	}
	public void setDest(String dest) {
		this.dest = dest;
	}
	public String getMitt() {
		return mitt;
	}
	public void setMitt(String mitt) {
		this.mitt = mitt;
	}
	public String getSogg() {
		return sogg;
	}
	public void setSogg(String sogg) {
		this.sogg = sogg;
	}
	public boolean isAns() {
		return ans;
	}
	public void setAns(boolean ans) {
		this.ans = ans;
	}
	public boolean isHonorDns() {
		return honorDns;
	}
	public void setHonorDns(boolean honorDns) {
		this.honorDns = honorDns;
	}	
}
