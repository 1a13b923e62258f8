/*
 * Lists the supported SQL servers with their display names and resolves a raw name to its
 * constant.
 */
package com.pelladex.intview.enums;

public enum SqlServerType {
	MYSQL("MySQL"), POSTGRESQL("PostgreeSQL"), DB2400("DB2400");

	private String serverName = null;

	private SqlServerType(String serverName) {
		this.serverName = serverName;
	}

	public final String getServerName() {
		return serverName;
	}

	/**
	 * Exact, case-sensitive name match; null or unknown names return null.
	 */
	public static SqlServerType getFromRaw(String rawName) {
		for (SqlServerType stype : values()) {
			if (stype.getServerName().equals(rawName)) {
				return stype;
			}
		}
		return null;
	}
}
