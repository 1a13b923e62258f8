package com.pelladex.intview.manager;

import com.pelladex.common.security.TextEncoder;

public class IntviewConnection {

	/**
	 * IntviewConnections looks connections up and deletes them by this name, so it must be
	 * non-null once the connection is in that list.
	 */
	private String connectionName; // sort of alias
	private String systemName;
	private String systemUser;
	private String systemPassword;
	private boolean systemSavePassword;
	private boolean systemSecureConnection;
	/**
	 * Ports default to 2200 for logon and 2201 for the repository until a setter replaces them.
	 */
	private int systemLogonPort = 2200;
	private String repositoryName;
	private int repositoryPort = 2201;
	private String localeName = null;

	public IntviewConnection() {
	}
	/**
	 * @return the systemName
	 */
	public String getSystemName() {
		return systemName;
	}
	/**
	 * @param systemName the systemName to set
	 */
	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}
	/**
	 * @return the systemUser
	 */
	public String getSystemUser() {
		return systemUser;
	}
	/**
	 * @param systemUser the systemUser to set
	 */
	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}
	/**
	 * @return the systemPassword
	 */
	public String getSystemPassword() {
		return systemPassword;
	}
	/**
	 * @param systemPassword the systemPassword to set
	 */
	public void setSystemPassword(String systemPassword) {
		this.systemPassword = systemPassword;
	}

	/**
	 * Reverses the encoding done by setEncodedSystemPassword. A null password stays null and never
	 * reaches TextEncoder.
	 */
	public String getDecodedSystemPassword() {
		if (systemPassword == null) {
			return null;
		}
		return TextEncoder.decode(systemPassword);
	}

	/**
	 * Takes the plain-text password and stores it encoded. setSystemPassword instead stores its
	 * argument unchanged, so callers of that setter must pass an already encoded value.
	 */
	public void setEncodedSystemPassword(String password) {
		if (password == null) {
			systemPassword = null;
		}
		else {
			systemPassword = TextEncoder.encode(password);
		}
	}
	
	/**
	 * @return the systemSavePassword
	 */
	public boolean isSystemSavePassword() {
		return systemSavePassword;
	}
	/**
	 * @param systemSavePassword the systemSavePassword to set
	 */
	public void setSystemSavePassword(boolean systemSavePassword) {
		this.systemSavePassword = systemSavePassword;
	}
	/**
	 * @return the systemLogonPort
	 */
	public int getSystemLogonPort() {
		return systemLogonPort;
	}
	/**
	 * @param systemLogonPort the systemLogonPort to set
	 */
	public void setSystemLogonPort(int systemLogonPort) {
		this.systemLogonPort = systemLogonPort;
	}
	/**
	 * @return the repositoryName
	 */
	public String getRepositoryName() {
		return repositoryName;
	}
	/**
	 * @param repositoryName the repositoryName to set
	 */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}
	/**
	 * @return the repositoryPort
	 */
	public int getRepositoryPort() {
		return repositoryPort;
	}
	/**
	 * @param repositoryPort the repositoryPort to set
	 */
	public void setRepositoryPort(int repositoryPort) {
		this.repositoryPort = repositoryPort;
	}
	/**
	 * @return the localeName
	 */
	public String getLocaleName() {
		return localeName;
	}
	/**
	 * @param localeName the localeName to set
	 */
	public void setLocaleName(String localeName) {
		this.localeName = localeName;
	}
	/**
	 * @return the connectionName
	 */
	public String getConnectionName() {
		return connectionName;
	}
	/**
	 * @param connectionName the connectionName to set
	 */
	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}
	public boolean isSystemSecureConnection() {
		return systemSecureConnection;
	}
	public void setSystemSecureConnection(boolean systemSecureConnection) {
		this.systemSecureConnection = systemSecureConnection;
	}
}
