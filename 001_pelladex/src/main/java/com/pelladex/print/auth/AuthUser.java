/*
 * Describes one sending account: its sender key, server, encryption level and credentials, saved
 * by AuthManager through Gson. The password and the OAuth refresh token are stored only in their
 * TextEncoder-encoded form. Their transient plain copies are decoded on first read and cleared
 * whenever the encoded value is set directly. For GMAIL_OAUTH2 accounts, getDecodedPassword reuses
 * the access token while it is valid. Otherwise it refreshes the token and saves the file through
 * the AuthManager passed in.
 */
package com.pelladex.print.auth;

import com.pelladex.common.security.TextEncoder;
import com.pelladex.print.auth.oauth2.GMailOauthClient;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Objects;

public class AuthUser {

	public enum EncryptionLvl {
		NONE, SSL, SSL_TLS, STARTTLS, GMAIL_OAUTH2
	}

	/**
	 * Sender of the fallback entry; AuthData returns it for a null sender or one with no match.
	 */
	public static final String DEFAULT_SENDER = "*";

	private String symbolicName;
	private String sender;
	private boolean smtpAuth;
	private String username;
	private String oauthUsername;

	/**
	 * Transient, so Gson neither writes nor reads the plain password; only encPassword reaches the
	 * file.
	 */
	private transient String password;
	private String encPassword;

	private String server;

	private EncryptionLvl encLevel;

	/**
	 * Saved as plain text, unlike the refresh token, so a reload keeps a token that is still
	 * usable.
	 */
	private String oauthToken;

	private transient String oauthRefreshToken;
	private String encOauthRefreshToken;

	/**
	 * Local time before which oauthToken counts as valid. AOauthClient sets it ten seconds before
	 * the expiry the server reports.
	 */
	private LocalDateTime oauthDue;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		// Decodes once and caches the result; a null encPassword gives null.
		if (password == null && encPassword != null) {
			synchronized (this) {
				password = TextEncoder.decode(encPassword);
			}
		}
		return password;
	}

	public void setPassword(String password) {
		synchronized (this) {
			if (password == null) {
				this.encPassword = null;
			} else {
				this.encPassword = TextEncoder.encode(password);
			}
		}
		this.password = password;
	}

	public String getEncPassword() {
		return encPassword;
	}

	public void setEncPassword(String encPasswpord) {
		// Clearing the plain copy makes the next getPassword decode this value rather than return
		// an older one.
		this.password = null;
		this.encPassword = encPasswpord;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public EncryptionLvl getEncLevel() {
		return encLevel;
	}

	public void setEncLevel(EncryptionLvl encLevel) {
		this.encLevel = encLevel;
	}

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getOauthRefreshToken() {
		if (oauthRefreshToken == null && encOauthRefreshToken != null) {
			synchronized (this) {
				this.oauthRefreshToken = TextEncoder.decode(encOauthRefreshToken);
			}
		}
		return this.oauthRefreshToken;
	}

	public void setOauthRefreshToken(String oauthRefreshToken) {
		synchronized (this) {
			if (oauthRefreshToken == null) {
				this.encOauthRefreshToken = null;
			} else {
				this.encOauthRefreshToken = TextEncoder.encode(oauthRefreshToken);
			}
		}
		this.oauthRefreshToken = oauthRefreshToken;
	}

	public String getEncOauthRefreshToken() {
		return encOauthRefreshToken;
	}

	public void setEncOauthRefreshToken(String encOauthRefreshToken) {
		// As in setEncPassword, the plain copy is dropped so the next read decodes the new value.
		this.oauthRefreshToken = null;
		this.encOauthRefreshToken = encOauthRefreshToken;
	}

	public LocalDateTime getOauthDue() {
		return oauthDue;
	}

	public void setOauthDue(LocalDateTime oauthDue) {
		this.oauthDue = oauthDue;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public void setSymbolicName(String symbolicName) {
		this.symbolicName = symbolicName;
	}

	public boolean isSmtpAuth() {
		return smtpAuth;
	}

	public void setSmtpAuth(boolean smtpAuth) {
		this.smtpAuth = smtpAuth;
	}

	/**
	 * For OAuth2, returns the stored access token only when it is not blank and the current time
	 * is still before oauthDue. Otherwise it runs the refresh flow and calls storeData, because
	 * the token and its due time have changed. refreshToken throws RuntimeException when no
	 * refresh token is stored. For every other level the result is the decoded password.
	 */
	public String getDecodedPassword(AuthManager authManager) throws IOException {
		if (getEncLevel() == EncryptionLvl.GMAIL_OAUTH2) {
			if (getOauthToken() != null && !getOauthToken().isBlank()
					&& LocalDateTime.now().compareTo(getOauthDue()) < 0) {
				return getOauthToken();
			}
			// Refresh and save run under this object's lock, so two callers on the same account
			// never interleave them.
			synchronized (this) {
				var result = new GMailOauthClient().refreshToken(this).getOauthToken();
				authManager.storeData();
				return result;
			}
		}
		return getPassword();
	}

	public String getOauthUsername() {
		return oauthUsername;
	}

	public void setOauthUsername(String oauthUsername) {
		this.oauthUsername = oauthUsername;
	}

	@Override
	public int hashCode() {
		// Leaves out oauthToken, oauthDue and encOauthRefreshToken, so refreshing a token never
		// changes equality or the hash.
		return Objects.hash(encLevel, encPassword, oauthUsername, sender, server, smtpAuth, symbolicName, username);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AuthUser other = (AuthUser) obj;
		return encLevel == other.encLevel && Objects.equals(encPassword, other.encPassword)
				&& Objects.equals(oauthUsername, other.oauthUsername) && Objects.equals(sender, other.sender)
				&& Objects.equals(server, other.server) && smtpAuth == other.smtpAuth
				&& Objects.equals(symbolicName, other.symbolicName) && Objects.equals(username, other.username);
	}

}
